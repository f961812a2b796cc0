/*
 * Holds an XML element tree in memory and converts it to and from text. loadXml parses a stream
 * with the platform DOM parser, and fromElement copies each element into a node recursively,
 * keeping attributes in document order and joining its text and CDATA pieces. saveXml walks the
 * tree the same way through write, escaping text and attribute values. Nodes are added by
 * createChild, or by getNodeByPath when create is set, and getChildren finds them by exact name
 * match.
 */
package alriren.tools;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * A small XML tree: a node has a name, attributes, text and child nodes. loadXml reads what
 * saveXml writes.
 */
public class SimpleXML {
	private String name;
	private String text = "";
	/**
	 * Insertion order is kept, so write emits attributes in the order they were set or parsed.
	 */
	private LinkedHashMap<String, String> attrs = new LinkedHashMap<String, String>();
	/**
	 * Kept in insertion order, so write and getChildren see children in the order they were added
	 * or parsed.
	 */
	private Vector<SimpleXML> children = new Vector<SimpleXML>();

	public SimpleXML(String name) {
		this.name = name;
	}

	public SimpleXML createChild(String childName) {
		SimpleXML child = new SimpleXML(childName);
		children.add(child);
		return child;
	}

	public Vector<SimpleXML> getChildren(String childName) {
		Vector<SimpleXML> ret = new Vector<SimpleXML>();
		for (SimpleXML child : children) {
			if (child.name.equals(childName)) ret.add(child);
		}
		return ret;
	}

	/**
	 * Follows child names separated by a backslash, taking the first child of each name. A missing
	 * node is created when create is set, otherwise null is returned.
	 */
	public SimpleXML getNodeByPath(String path, boolean create) {
		SimpleXML node = this;
		// The regex matches one literal backslash, so a path of a, backslash, b walks to child a
		// and then to a's child b.
		for (String part : path.split("\\\\")) {
			Vector<SimpleXML> found = node.getChildren(part);
			// When several children share the name, the earliest added one is followed.
			if (found.size() > 0) node = found.get(0);
			else if (create) node = node.createChild(part);
			else return null;
		}
		return node;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getAttr(String attrName) {
		return attrs.get(attrName);
	}

	public void setAttr(String attrName, String value) {
		attrs.put(attrName, value);
	}

	public static SimpleXML loadXml(InputStream is) throws Exception {
		try {
			return fromElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement());
		} finally {
			// The stream is closed even when parsing throws.
			is.close();
		}
	}

	private static SimpleXML fromElement(Element el) {
		SimpleXML node = new SimpleXML(el.getTagName());
		NamedNodeMap attributes = el.getAttributes();
		for (int f = 0; f < attributes.getLength(); f++) {
			node.setAttr(attributes.item(f).getNodeName(), attributes.item(f).getNodeValue());
		}
		StringBuilder sb = new StringBuilder();
		NodeList nodes = el.getChildNodes();
		for (int f = 0; f < nodes.getLength(); f++) {
			Node n = nodes.item(f);
			if (n.getNodeType() == Node.ELEMENT_NODE) node.children.add(fromElement((Element) n));
			else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) sb.append(n.getNodeValue());
		}
		// Whitespace between child elements is not text.
		node.text = node.children.size() > 0 ? sb.toString().trim() : sb.toString();
		return node;
	}

	public static String saveXml(SimpleXML xml) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		write(sb, xml);
		return sb.toString();
	}

	private static void write(StringBuilder sb, SimpleXML node) {
		sb.append('<').append(node.name);
		for (Map.Entry<String, String> attr : node.attrs.entrySet()) {
			sb.append(' ').append(attr.getKey()).append("=\"").append(escape(attr.getValue())).append('"');
		}
		// Text is written before any child, and a node with children has its text trimmed on load,
		// so leading or trailing spaces in such a text do not survive a round trip.
		sb.append('>').append(escape(node.text));
		for (SimpleXML child : node.children) write(sb, child);
		// Each closing tag is followed by a newline, which lands between sibling elements and is
		// dropped by the trim on load.
		sb.append("</").append(node.name).append(">\n");
	}

	private static String escape(String s) {
		// A null value, such as an attribute set to null, is written as nothing.
		if (s == null) return "";
		// The ampersand is replaced first so the entities added by the later replacements are not
		// escaped again. CR, LF and tab become character references because an XML parser
		// normalises literal ones in attribute values to spaces.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
				.replace("\r", "&#13;").replace("\n", "&#10;").replace("\t", "&#9;");
	}
}
