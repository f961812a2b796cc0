/*
 * Turns one strip image into a bitmap font: columns that are fully opaque and one uniform colour
 * split it into glyphs, and the n-th character of the scheme string maps to the n-th glyph.
 * Characters missing from the scheme advance by spaceWidth, and getStringWidth measures exactly as
 * drawString advances, so measured and drawn text line up. prepareParagraph wraps text into lines
 * by that width, and drawParagraph or bitmapParagraph stack those lines fontHeight apart with
 * left, centre or right alignment. scaleBitmap resizes the glyph bitmaps and fontHeight in place.
 */
package alriren.gfx;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;

import alriren.tools.StringTokenizer;

public class RasterFont {
	private Bitmap letters[];
	private int lettersCount;
	/**
	 * Advance used for any character without a glyph; parseBitmap sets it to half the average
	 * glyph width.
	 */
	private int spaceWidth = 1;
	private int fontHeight;
	private Paint pnt;
	/**
	 * Character at index i of this string is drawn with letters[i]; extra scheme characters beyond
	 * lettersCount fall back to spaceWidth.
	 */
	private String scheme;

	// splits the picture into letters at solid opaque separator columns
	private void parseBitmap(Bitmap pic) {
		letters = null;
		lettersCount = 0;
		int picW = pic.getWidth();
		int picH = pic.getHeight();
		ArrayList<Bitmap> pics = new ArrayList<Bitmap>();
		int letterX = 0;
		for (int x=0; x<picW; x++) {
			if (isSeparator(pic, x)) {
				// Adjacent separator columns give a zero width here, so no empty glyph is created.
				if (x-letterX>0) {
					Bitmap npic = Bitmap.createBitmap(pic, letterX, 0, x-letterX, picH);
					pics.add(npic);
				}
				letterX = x + 1;
			}
		}
		// The last glyph needs no trailing separator; it runs to the right edge of the picture.
		if (picW-letterX>0) {
			Bitmap npic = Bitmap.createBitmap(pic, letterX, 0, picW-letterX, picH);
			pics.add(npic);
		}
		if (pics.size() > 0) {
			lettersCount = pics.size();
			letters = new Bitmap[lettersCount];
			int c = 0, fullw = 0;
			for (Bitmap b : pics) {
				this.letters[c++] = b;
				fullw += b.getWidth();
			}
			// Integer division, e.g. glyph widths 6, 8 and 10 give 24/3/2 = 4; fontHeight is set
			// only when at least one glyph was found.
			spaceWidth = fullw/lettersCount/2;
        	fontHeight = pic.getHeight();
		}
	}

	private boolean isSeparator(Bitmap pic, int lineNum) {
		int firstPixel = pic.getPixel(lineNum, 0);
		// A separator column must start with a pixel of full alpha and keep that exact colour down
		// the whole height; any difference marks it as glyph content.
		if (Color.alpha(firstPixel) >= 255) {
			int picH = pic.getHeight();
			for (int y=1; y<picH; y++) {
				if (firstPixel != pic.getPixel(lineNum, y)) return false;
			}
			return true;
		}
		return false;
	}

	public int getLettersCount() {
		return lettersCount;
	}
	
	public int getSpaceWidth() {
		return spaceWidth;
	}
	
	public void setSpaceWidth(int newSpaceWidth) {
		this.spaceWidth = newSpaceWidth;
	}
	
	public int getFontHeight() {
		return fontHeight;
	}
	
	private RasterFont(Bitmap pic, String scheme) {
		this.pnt = new Paint();
		this.scheme = scheme;
		parseBitmap(pic);
	}

	/**
	 * Returns null when decoding or parsing throws, when no glyphs were found, or when the scheme
	 * is null or empty.
	 */
	public static RasterFont fromRes(Resources res, int id, String scheme) {
		RasterFont ret = null;
		try	{
			Bitmap pic = BitmapFactory.decodeResource(res, id);
			ret = new RasterFont(pic, scheme);
			if (ret.letters == null || ret.lettersCount<1 || ret.scheme == null || ret.scheme.length()<1)
				ret = null;
		} catch (Exception e) {
		}
		return ret;
	}
	
	public void scaleBitmap(float sfactor)
    {
    	try
    	{
    		for (int f=0; f<lettersCount; f++)
    		{
    			// Each side is rounded on its own, so a 5x9 glyph at factor 1.5 becomes 8x14 (7.5
    			// and 13.5 round up); spaceWidth is left unchanged.
    			letters[f] = Bitmap.createScaledBitmap(letters[f],
    				Math.round(letters[f].getWidth()*sfactor), Math.round(letters[f].getHeight()*sfactor),
    				true);
    		}
    		fontHeight = Math.round(fontHeight*sfactor);
    	} catch (Exception e) {
    		
    	}
    }

	public void drawChar(Canvas canvas, int x, int y, char ch, int alpha, boolean antialias, boolean filterbitmap) {
		pnt.setAlpha(alpha);
		pnt.setAntiAlias(antialias);
		pnt.setFilterBitmap(filterbitmap);
		try	{
			// Characters absent from the scheme or without a glyph draw nothing and, unlike
			// drawString, no advance is reported.
			int ci = scheme.indexOf(ch);
			if (ci>-1 && ci<lettersCount)
				canvas.drawBitmap(letters[ci], x, y, pnt);
		} catch (Exception e) {
			// do nothing;
		}
	}
	
	public void drawString(Canvas canvas, int x, int y, String text, int alpha, boolean antialias, boolean filterbitmap) {
		if (text == null || text.length()<1) return;
		int lx = x;
		int tl = text.length();
		pnt.setAlpha(alpha);
		pnt.setAntiAlias(antialias);
		pnt.setFilterBitmap(filterbitmap);
		for (int f=0; f<tl; f++) {
			try	{
				// The pen moves right by the glyph width, or by spaceWidth for unknown characters,
				// which is how spaces are rendered.
				int ci = scheme.indexOf(text.substring(f,f+1));
				if (ci>-1 && ci<lettersCount) {
					canvas.drawBitmap(letters[ci], lx, y, pnt);
					lx += letters[ci].getWidth();
				} else lx += spaceWidth;
			} catch (Exception e) {
				// Any exception ends the loop, leaving the characters already drawn.
				f=tl+1;
			}
		}
	}
	
	public int getCharWidth(char c) {
		int ret = spaceWidth;
		try	{
				int ci = scheme.indexOf(c);
				if (ci>-1 && ci<lettersCount) ret = letters[ci].getWidth();
		} catch (Exception e) {
		}
		return ret;
	}

	/**
	 * Must keep the same per-character rules as drawString, since bitmapString and paragraph
	 * alignment size their output from this value.
	 */
	public int getStringWidth(String text) {
		if (text == null || text.length()<1) return 0;
		int ret = 0;
		int tl = text.length();
		for (int f=0; f<tl; f++) {
			try	{
				int ci = scheme.indexOf(text.substring(f,f+1));
				if (ci>-1 && ci<lettersCount) ret += letters[ci].getWidth();
					else ret += spaceWidth;
			} catch (Exception e) {
				f = tl+1;
			}
		}
		return ret;
	}
	
	public Bitmap bitmapString(String text, int alpha, boolean antialias, boolean filterbitmap) {
		Bitmap ret;
		if (text == null || text.length()<1) ret = null;
		else {
			int tw = getStringWidth(text);
			// Width comes from getStringWidth and height from fontHeight, so the drawn string
			// fills the bitmap exactly.
			ret = Bitmap.createBitmap(tw, getFontHeight(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(ret);
			drawString(c, 0, 0, text, alpha, antialias, filterbitmap);
			ret = Bitmap.createBitmap(ret);
		}
		return ret;
	}
	
	/**
	 * Returns lines each narrower than width, or null on any exception. A glyph that alone is not
	 * narrower than width still takes a line of its own. A "\n" token ends the
	 * pending line; with nothing pending it adds a null entry, which later draws as a blank line.
	 */
	public ArrayList<String> prepareParagraph(String text, int width, boolean removeExtraSpaces) {
		ArrayList<String> words;
		ArrayList<String> ret = null;
		try {
			words = StringTokenizer.Tokenize(text, removeExtraSpaces);
			ArrayList<String> pwords = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			int curStrWidth = 0;
			for (String word : words) {
				if (word.equals("\n")) {
					if (!sb.toString().equals("")) {						
						pwords.add(sb.toString());
						sb = new StringBuilder();
						curStrWidth = 0;
					}
					else pwords.add(null);
				} else {
					// calculate width of word;
					int curWordWidth = getStringWidth(word);
						// Strict comparison: a line whose width would reach exactly width is
						// pushed and the word starts a new line.
						if (curStrWidth+curWordWidth<width) {
							curStrWidth += curWordWidth;
							sb = sb.append(word);
						}
						else {
							if (!sb.toString().equals("")) {
								// push string to paragraph;
								pwords.add(sb.toString());
								sb = new StringBuilder();
							}
							// split a word that is wider than the line
							if (curWordWidth >= width) {
								String halfWord = word;
								do {
									// Tries the longest prefix first and shrinks it until it is
									// narrower than width, or down to one glyph; each piece
									// becomes its own line.
									for (int f=halfWord.length(); f>=0; f--) {
										int halfWordWidth = getStringWidth(halfWord.substring(0,f));
										// The f == 1 test guarantees progress, because a single
										// glyph wider than width is still taken.
										if (halfWordWidth < width || f == 1) {
											// push the fitting part as a line
											pwords.add(halfWord.substring(0,f));
											halfWord = halfWord.substring(f);
											f = -1;
										}
									}
								} while (!halfWord.equals(""));
								
								// Split pieces are already pushed as lines, so the next word
								// starts an empty line.
								curStrWidth = 0;
							} else {
							// start a new line with the word
								curStrWidth = curWordWidth;
								sb.append(word);
							}
						}
				}
			}
			// Flushes the pending text, since the input need not end with a newline token.
			if (!sb.toString().equals("")) pwords.add(sb.toString());
			ret = pwords;
		} catch (Exception e) {}
		return ret;
	}
	
	public void drawParagraph(Canvas canvas, int x, int y, int w, ArrayList<String> paragraph, int alpha, boolean antialias, boolean filterbitmap, byte align) {
		int ly = y;
		int lw = w;
		// A non-positive width means the widest line is used, so alignment is relative to the
		// paragraph itself.
		if (lw <= 0) {
			for (String str : paragraph) {
				int nw = getStringWidth(str);
				if (nw> lw) lw = nw; 
			}				
		}
		try {
			for (String str : paragraph) { 
				int xofs = 0;
				if (align == RasterFont.ALIGN_CENTER) xofs = (lw-getStringWidth(str)) / 2; 
				else if (align == RasterFont.ALIGN_RIGHT) xofs = (lw-getStringWidth(str));
				drawString(canvas, x+xofs, ly, str, alpha, antialias, filterbitmap);
				ly+=fontHeight;
			}
		} catch (Exception e) {}
	}
	
	public final static byte ALIGN_LEFT = 0;
	public final static byte ALIGN_CENTER = 1;
	public final static byte ALIGN_RIGHT = 2;
	/**
	 * Returns null when drawing fails, including when every line is empty, since a zero-width
	 * bitmap cannot be created.
	 */
	public Bitmap bitmapParagraph(ArrayList<String> paragraph, int alpha, boolean antialias, boolean filterbitmap, byte align) {
		Bitmap bitmap = null;
		try {
			int maxw = 0;
			for (String word : paragraph) {
				int cw = getStringWidth(word);
				if (cw > maxw) maxw = cw;
			}
			
			// One fontHeight per entry, null entries included, so blank lines keep their space.
			Bitmap ret = Bitmap.createBitmap(maxw, getFontHeight()*paragraph.size(), Bitmap.Config.ARGB_8888);
			Canvas c = new Canvas(ret);
			drawParagraph(c, 0, 0, maxw, paragraph, alpha, antialias, filterbitmap, align);
			bitmap = Bitmap.createBitmap(ret);
		} catch (Exception e) {}
		return bitmap;		
	}
}
