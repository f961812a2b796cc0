/*
 * Stand-in for the score and guestbook web services (a game's server is not rebuilt here): one
 * plain HTTP server on loopback that answers hsapi1.php (HighScores) and fapi1.php (Guestbook)
 * from what it is sent, kept in memory. The app reaches it unchanged when the JVM's
 * http.proxyHost and http.proxyPort point at it: the request line then carries the whole URL.
 * It reads the request line itself, since CLEANUP and KILLALL send raw '|' characters.
 */
package zoneserver;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import javax.imageio.ImageIO;

public class ZoneServer {
	static class Score {
		String did, id, name;
		int score;
	}

	private final ServerSocket socket;
	private final Thread accept;
	private final List<Score> scores = new ArrayList<Score>();
	private final List<String[]> messages = new ArrayList<String[]>();
	private final Random random = new Random();

	/** Starts listening on a free loopback port. */
	public ZoneServer() throws Exception {
		socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		accept = new Thread(() -> {
			while (!socket.isClosed()) {
				try (Socket client = socket.accept()) {
					serve(client);
				} catch (Exception e) {
				}
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	/** Returns once the stand-in takes no more connections. */
	public void close() throws Exception {
		socket.close();
		accept.join();
	}

	private void serve(Socket client) throws Exception {
		BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), "UTF-8"));
		String url = in.readLine().split(" ")[1];
		for (String header = in.readLine(); header != null && header.length() > 0; header = in.readLine()) {
		}
		HashMap<String, String> query = new HashMap<String, String>();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		String did = query.get("did");
		String[] act = query.getOrDefault("act", "").split("\\|", -1);
		byte[] body;
		String type = "text/plain";
		synchronized (this) {
			if (url.contains("hsapi1.php")) {
				body = scoreService(did, act).getBytes("UTF-8");
			} else if (act[0].equals("CAPTCHA")) {
				body = captcha();
				type = "image/png";
			} else {
				body = guestbookService(act).getBytes("UTF-8");
				type = "text/xml";
			}
		}
		OutputStream out = client.getOutputStream();
		out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
				+ "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
		out.write(body);
		out.flush();
	}

	private String scoreService(String did, String[] act) {
		if (act[0].equals("SUBMIT") && act.length >= 4) {
			Score s = find(act[1]);
			if (s == null) {
				s = new Score();
				scores.add(s);
			}
			s.did = did;
			s.id = act[1];
			s.name = act[2];
			s.score = Integer.parseInt(act[3].trim());
			return s.id + "|" + place(s);
		} else if (act[0].equals("RANK") && act.length >= 2) {
			Score s = find(act[1]);
			return s == null ? "" : s.id + "|" + place(s);
		} else if (act[0].equals("KILLALL")) {
			scores.removeIf(s -> s.did.equals(did));
		} else if (act[0].equals("CLEANUP")) {
			List<String> keep = Arrays.asList(act).subList(1, act.length);
			scores.removeIf(s -> s.did.equals(did) && !keep.contains(s.id));
		}
		return "OK";
	}

	private Score find(String id) {
		for (Score s : scores) if (s.id.equals(id)) return s;
		return null;
	}

	private int place(Score s) {
		int place = 1;
		for (Score other : scores) if (other.score > s.score) place++;
		return place;
	}

	private String guestbookService(String[] act) {
		StringBuilder data = new StringBuilder();
		if (act[0].equals("GB_HISTORY")) {
			for (String[] m : messages) data.append(message(m));
		} else if (act[0].equals("GUESTBOOK") && act.length >= 4) {
			String[] why = { "Captcha is empty", "Name is empty", "Text is empty" };
			for (int f = 1; f <= 3; f++) {
				if (act[f].trim().length() < 1) return result("ERROR", why[f - 1], "");
			}
			String[] m = { act[2], new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()), act[3] };
			messages.add(m);
			data.append(message(m));
		} else {
			return result("ERROR", "Unknown request", "");
		}
		return result("OK", "", data.toString());
	}

	private static String message(String[] m) {
		return "<message><name>" + escape(m[0]) + "</name><time>" + m[1] + "</time><body>" + escape(m[2]) + "</body></message>";
	}

	private static String result(String status, String details, String data) {
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><response><result><status>" + status + "</status><details>"
				+ escape(details) + "</details></result><data>" + data + "</data></response>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** A small picture of a random four-digit code. */
	private byte[] captcha() throws Exception {
		BufferedImage img = new BufferedImage(64, 24, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 64, 24);
		g.setColor(Color.BLACK);
		g.drawString(String.valueOf(1000 + random.nextInt(9000)), 8, 18);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		return png.toByteArray();
	}
}
