/*
 * Splits text into word tokens and separate " " and "\n" tokens using a three-state machine (word,
 * space, line break). The input is trimmed, CRLF becomes "\n" and lone "\r" characters are
 * dropped. When all_spaces is true, a run of spaces collapses to one SPACE token and spaces after
 * a line break are dropped. For example, "a  b" gives [a, " ", b] with true and [a, " ", " ", b]
 * with false. Null input makes the catch return an empty list.
 */
package alriren.tools;

import java.util.ArrayList;

public class StringTokenizer {
	public static final String CRLF = "\n";
	public static final String SPACE = " ";
	private static final int MODE_SPACE = 0;
	private static final int MODE_WORD = 1;
	private static final int MODE_CRLF = 2;
	public static final ArrayList<String> Tokenize(String textToTokenize, boolean all_spaces){
		ArrayList<String> al = new ArrayList<String>();
		try{
		    String ntext = textToTokenize.trim().replace("\r\n", CRLF).replace("\r", "");
			int lastWordPos = 0;
			int mode = MODE_WORD;
			int spaceCount = 0;
			int tlen = ntext.length();
			for(int f=0;f<tlen;f++){
				String nletter = ntext.substring(f, f+1);
				if(mode==MODE_WORD){
					if(nletter.equals(CRLF)){
						if(lastWordPos<f){
							al.add(ntext.substring(lastWordPos,f));
						}
						lastWordPos = f+1;
						al.add(CRLF);
						mode = MODE_CRLF;
						continue;
					}
					if(nletter.equals(SPACE)){
						if(lastWordPos<f){
							al.add(ntext.substring(lastWordPos,f));
						}
						lastWordPos = f+1;
						mode = MODE_SPACE;
						spaceCount++;
						al.add(SPACE);
						continue;
					}
				}
				if(mode==MODE_SPACE){
					if(nletter.equals(CRLF)){
						al.add(CRLF);
						lastWordPos = f+1;
						mode = MODE_CRLF;
						continue;
					}
					if(nletter.equals(SPACE)){
						// spaceCount is already 1 on entering this mode from a word, so with
						// all_spaces set, later spaces in the run are skipped.
						if(!all_spaces || spaceCount<1){
							al.add(SPACE);
						}
						spaceCount++;
						lastWordPos = f+1;
						continue;
					}
					lastWordPos = f;
					spaceCount = 0;
					mode = MODE_WORD;
					continue;
				}
				if(mode==MODE_CRLF){
					if(nletter.equals(CRLF)){
						al.add(CRLF);
						lastWordPos = f+1;
						continue;
					}
					if(nletter.equals(SPACE)){
						if(!all_spaces){
							al.add(SPACE);
							mode = MODE_SPACE;
							spaceCount++;
						}
						lastWordPos = f+1;
						continue;
					}
					lastWordPos = f;
					mode = MODE_WORD;
					continue;
				}
			}
			// Flushes a trailing word, because words are otherwise emitted only when a separator
			// follows them.
			if(mode==MODE_WORD && lastWordPos<tlen){
				al.add(ntext.substring(lastWordPos, tlen));
			}
		}catch(Exception ex){
		}
		return al;
	}
}
