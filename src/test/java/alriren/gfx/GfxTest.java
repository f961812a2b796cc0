/*
 * Robolectric tests for the graphics helpers: word tokenizing, measuring, wrapping and aligned
 * drawing with the raster font, sprite frame slicing, the screen's drawing thread across a surface
 * recreation, and the screen's choice of display size. The font tests load the font2 drawable cut
 * by SCHEME, so glyph widths come from that image, and the assertions compare widths with each
 * other rather than with fixed pixel counts. The screen tests build a real activity and read back
 * the module calls or the display row and stage that Screen chose.
 */
package alriren.gfx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alriren.tools.StringTokenizer;
import ru.telbemex.fireaccident.R;

@RunWith(RobolectricTestRunner.class)
public class GfxTest {
	/**
	 * One glyph per character in strip order; the font test checks that the letter count equals
	 * this length.
	 */
	static final String SCHEME = "0123456789.,?!\"[]<>/@+-=*&%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:;";

	static RasterFont font() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		return RasterFont.fromRes(res, R.drawable.font2, SCHEME);
	}

	@Test
	public void tokenizerKeepsLineBreaksAndFoldsSpaces() {
		// With the flag set, outer spaces vanish, a run of spaces folds to one space token, and
		// each line break stays its own token. With the flag unset, every space is a separate
		// token.
		assertEquals(Arrays.asList("a", " ", "b", "\n", "\n", "c"), StringTokenizer.Tokenize(" a   b\n\n  c ", true));
		assertEquals(Arrays.asList("a", " ", " ", "b"), StringTokenizer.Tokenize("a  b", false));
	}

	@Test
	public void fontSplitsItsStripAndMeasuresStrings() {
		RasterFont rf = font();
		assertEquals(SCHEME.length(), rf.getLettersCount());
		// A string's width is the plain sum of its glyph widths, with no spacing added between
		// them.
		assertEquals(rf.getCharWidth('A') + rf.getCharWidth('1'), rf.getStringWidth("A1"));
		// a character outside the scheme advances by the space width
		assertEquals(rf.getSpaceWidth() * 2 + rf.getCharWidth('[') + rf.getCharWidth(']'), rf.getStringWidth("[ ]~"));
		assertTrue(rf.getCharWidth('W') > rf.getCharWidth('i'));
	}

	@Test(timeout = 20000)
	public void paragraphWrapsLinesAndSplitsAWordWiderThanTheWidth() {
		RasterFont rf = font();
		// The line break puts "go" on a line of its own, and twelve Ws cannot fit in 60 pixels, so
		// that word must be cut across lines.
		ArrayList<String> lines = rf.prepareParagraph("go\nto WWWWWWWWWWWW", 60, true);
		String joined = "";
		for (String line : lines) {
			// Every line must stay strictly under the requested width.
			assertTrue(rf.getStringWidth(line) < 60);
			joined += line + "|";
		}
		// Merging each "W|W" rejoins the cut word, so the check holds however many Ws each line
		// receives.
		assertEquals("go|to |WWWWWWWWWWWW|", joined.replaceAll("W\\|W", "WW"));
		// More than three lines means the W word took at least two.
		assertTrue(lines.size() > 3);
		// a width narrower than one glyph gives a glyph a line
		assertEquals(Arrays.asList("W", "W"), rf.prepareParagraph("WW", 1, true));
	}

	/**
	 * Returns how many fully transparent columns come before the first column with any non-zero
	 * alpha, counted from the left or the right edge. Returns -1 when every column is transparent.
	 */
	static int firstOpaqueColumn(Bitmap b, boolean fromRight) {
		for (int i = 0; i < b.getWidth(); i++) {
			int x = fromRight ? b.getWidth() - 1 - i : i;
			for (int y = 0; y < b.getHeight(); y++) if (Color.alpha(b.getPixel(x, y)) > 0) return i;
		}
		return -1;
	}

	@Test
	public void paragraphAlignsShortLinesLeftCentreOrRight() {
		RasterFont rf = font();
		ArrayList<String> lines = new ArrayList<String>(Arrays.asList("WWWWWWWW", "i"));
		Bitmap left = rf.bitmapParagraph(lines, 255, false, false, RasterFont.ALIGN_LEFT);
		Bitmap right = rf.bitmapParagraph(lines, 255, false, false, RasterFont.ALIGN_RIGHT);
		Bitmap centre = rf.bitmapParagraph(lines, 255, false, false, RasterFont.ALIGN_CENTER);
		int h = rf.getFontHeight();
		int w = left.getWidth();
		// The bitmap is as wide as the widest line and one font height tall per line.
		assertEquals(rf.getStringWidth("WWWWWWWW"), w);
		assertEquals(2 * h, left.getHeight());
		// Crops the second row, the one holding "i", to measure its margin.
		int leftGap = firstOpaqueColumn(Bitmap.createBitmap(left, 0, h, w, h), false);
		int rightGap = firstOpaqueColumn(Bitmap.createBitmap(right, 0, h, w, h), true);
		int centreGap = firstOpaqueColumn(Bitmap.createBitmap(centre, 0, h, w, h), false);
		assertTrue(leftGap < 3);
		assertTrue(rightGap < 3);
		// Centring should leave about half the spare width, (w minus the width of i) / 2, on the
		// left. The 3-pixel slack allows for transparent edges inside glyphs.
		assertTrue(Math.abs(centreGap - (w - rf.getCharWidth('i')) / 2) < 3);
	}

	@Test
	public void spriteSlicesFramesAndWrapsThem() {
		// Makes three 10-pixel bands: red in columns 0 to 9, green in 10 to 19 and blue in 20 to
		// 29.
		Bitmap src = Bitmap.createBitmap(30, 4, Bitmap.Config.ARGB_8888);
		int[] colours = { Color.RED, Color.GREEN, Color.BLUE };
		for (int x = 0; x < 30; x++) for (int y = 0; y < 4; y++) src.setPixel(x, y, colours[x / 10]);
		// Three frames over a 30-pixel strip give frames 10 pixels wide.
		Sprite spr = Sprite.createFromBitmap(src, 3);
		assertEquals(10, spr.getFrameWidth());
		// From frame 0, stepping with false wraps back to the last frame, 2, and stepping with
		// true from 2 wraps forward to 0.
		spr.nextFrame(false);
		assertEquals(2, spr.getCurrentFrame());
		spr.nextFrame(true);
		assertEquals(0, spr.getCurrentFrame());
		// Frame 4 of three wraps to frame 1, the green band, which paint draws at the origin.
		spr.setCurrentFrame(4);
		Bitmap out = Bitmap.createBitmap(10, 4, Bitmap.Config.ARGB_8888);
		spr.paint(new Canvas(out), 0, 0);
		assertEquals(Color.GREEN, out.getPixel(5, 2));
		// A frame count of zero yields null instead of a sprite.
		assertNull(Sprite.createFromBitmap(src, 0));
	}

	@Test
	public void aRecreatedSurfaceRunsTheModuleAgain() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Screen screen = new Screen(activity, Screen.ORIENTATION_PORTRAIT);
		AtomicInteger processed = new AtomicInteger();
		// A dynamic proxy serves as the module, counting onProcess calls and returning false from
		// boolean methods and null from all others.
		screen.getThread().setCurrentModule((AppModule) Proxy.newProxyInstance(AppModule.class.getClassLoader(),
				new Class<?>[] { AppModule.class }, (proxy, method, args) -> {
					if (method.getName().equals("onProcess")) processed.incrementAndGet();
					return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
				}));
		// Two rounds show that the drawing thread starts again after a destroy. Each round waits
		// up to 5 s (250 × 20 ms) for a new onProcess call.
		for (int f = 0; f < 2; f++) {
			int before = processed.get();
			screen.surfaceCreated(screen.getHolder());
			for (int t = 0; t < 250 && processed.get() == before; t++) Thread.sleep(20);
			screen.surfaceDestroyed(screen.getHolder());
			assertTrue(processed.get() > before);
		}
	}

	static int index(String qualifiers, int orientation) {
		RuntimeEnvironment.setQualifiers(qualifiers);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Screen screen = new Screen(activity, orientation);
		// Packs the chosen row and stage as row × 10 + stage, so 43 means row 4, stage 3.
		return screen.getDisplayIndex() * 10 + screen.getDisplayStage();
	}

	@Test
	public void displayTablePicksExactThenLargestFittingSize() {
		assertEquals(43, index("w480dp-h800dp", Screen.ORIENTATION_PORTRAIT));
		// 600×1024 has no exact entry, so the largest size that fits, the 480×800 entry, is
		// chosen.
		assertEquals(43, index("w600dp-h1024dp", Screen.ORIENTATION_PORTRAIT));
		assertEquals(32, index("w320dp-h500dp", Screen.ORIENTATION_PORTRAIT));
		// A screen smaller than every entry falls back to row 0, stage 1.
		assertEquals(1, index("w200dp-h300dp", Screen.ORIENTATION_PORTRAIT));
		assertEquals(53, index("w854dp-h480dp-land", Screen.ORIENTATION_LANDSCAPE));
	}
}
