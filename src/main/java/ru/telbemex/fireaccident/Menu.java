/*
 * Runs the title screen: it animates and fades in the fire logo, then cross-fades in turn through
 * pre-rendered pages for instructions, authors and the high-score table, holding each for a set
 * time. The prepare methods render each page once into a sprite in spr, and a null entry means
 * that page is skipped. onProcess moves the mode and alpha state forward and also starts an hourly
 * web refresh of high scores; onPaint only draws from that state. A touch or a center-key press
 * fades the screen to black, then resets the game and makes it the current module.
 */
package ru.telbemex.fireaccident;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import alriren.gfx.AppModule;
import alriren.gfx.RasterFont;
import alriren.gfx.Screen;
import alriren.gfx.Sprite;
import alriren.telbemex.zone.HighScores;

public class Menu implements AppModule
{
	/**
	 * Number of pages; it sizes spr, sprX and SHOW_TIME, and index SCR_COUNT-1 is the score table.
	 */
	static final int SCR_COUNT = 3;
	public int srcLogoY;
	/**
	 * The logo advances one frame every FIRE_DELAY onProcess calls.
	 */
	static final int FIRE_DELAY = 2;
	/**
	 * Alpha step per tick; a fade from 0 reaches 255 after 32 ticks (32 * 8 = 256).
	 */
	static final int ALPHA_ACC = 8;
	
	static final int MODE_IN = 0;
	static final int MODE_TRANSITION = 1;
	static final int MODE_SHOW = 2;
	static final int MODE_OUT = 3;
	/**
	 * Hold time in milliseconds per page, indexed by curscr: instructions 15 s, authors 5 s,
	 * scores 10 s.
	 */
	static final long SHOW_TIME[] = { 15000, 5000, 10000 }; 
	
	int logoY;
	int logoX;
	int scrY;
	Sprite spr[] = new Sprite[SCR_COUNT];
	int sprX[];
	
	Main main;
	
	int fireDelay;
	int curscr;
	/**
	 * Page fading out during a transition; -1 means there is none, as in the first fade after the
	 * logo.
	 */
	int lastscr;
	int mode;
	int alpha;
	/**
	 * -1 until the player taps; then the alpha of a black overlay rising toward 255.
	 */
	int outalpha;
	
	long nextTransition;
	/**
	 * Wall-clock time of the next web refresh; 0 makes the first onProcess request one.
	 */
	public long nextHsUpdate = 0;
	
	public Menu ()
	{
		main = Main.inst;
		logoX = main.dwidth/2;
		logoY = Math.round(64/main.scalefactor);
		// Pages start below the logo plus a margin; positions are divided by scalefactor, so a
		// scalefactor of 2 gives logoY = 32.
		scrY = logoY + main.sprLogofire.getFrameHeight() + Math.round(P.GENERIC_MARGIN/main.scalefactor);		
		for (int i = 0; i < SCR_COUNT; i++)
			spr[i] = null;
		sprX = new int[SCR_COUNT];
		init(false);
	}
	
	/**
	 * Renders once: the title in rf1 is centered on the first line, and the body, wrapped at 300
	 * and left aligned, starts one rf1 line plus one rf2 line lower, which leaves a blank gap. The
	 * page is then scaled and centered horizontally.
	 */
	public void prepareInstructionsPage ()
	{
		if (spr[0] == null)
		{
			ArrayList<String> ptxt = main.rf2.prepareParagraph(main.getString(R.string.txt_instruction_text), 300, true);
			Bitmap btxt = main.rf2.bitmapParagraph(ptxt, 255, true, true, RasterFont.ALIGN_LEFT);
			Bitmap bscr = Bitmap.createBitmap(btxt.getWidth(), btxt.getHeight() + main.rf2.getFontHeight() + main.rf1.getFontHeight(), Bitmap.Config.ARGB_8888);
			Paint tpnt = new Paint();
			tpnt.setAntiAlias(true);
			Canvas c = new Canvas(bscr);
			// Transparent fill, so only the glyphs cover the black background in onPaint.
			c.drawColor(Color.argb(0, 0, 0, 0));
			String ti = main.getString(R.string.txt_instruction);
			main.rf1.drawString(c, (btxt.getWidth() - main.rf1.getStringWidth(ti)) / 2, 0, ti, 255, true, true);
			c.drawBitmap(btxt, 0, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			spr[0] = Sprite.createFromBitmap(main.resizeImage(bscr, main.scalefactor, 1), 1);
			spr[0].setPivot(0, 0);
			sprX[0] = (Main.inst.dwidth-spr[0].getFrameWidth())/2;
		}
	}

	/**
	 * Same layout as the instructions page, but the body text is centered.
	 */
	public void prepareAboutPage ()
	{
		if (spr[1] == null)
		{
			ArrayList<String> ptxt = main.rf2.prepareParagraph(main.getString(R.string.txt_authors_text), 300, true);
			Bitmap btxt = main.rf2.bitmapParagraph(ptxt, 255, true, true, RasterFont.ALIGN_CENTER);
			Bitmap bscr = Bitmap.createBitmap(btxt.getWidth(), btxt.getHeight() + main.rf2.getFontHeight() + main.rf1.getFontHeight(), Bitmap.Config.ARGB_8888);
			Paint tpnt = new Paint();
			tpnt.setAntiAlias(true);
			Canvas c = new Canvas(bscr);
			c.drawColor(Color.argb(0, 0, 0, 0));
			String ta = main.getString(R.string.txt_authors);
			main.rf1.drawString(c, (btxt.getWidth() - main.rf1.getStringWidth(ta)) / 2, 0, ta, 255, true, true);
			c.drawBitmap(btxt, 0, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			spr[1] = Sprite.createFromBitmap(main.resizeImage(bscr, main.scalefactor, 1), 1);
			spr[1].setPivot(0, 0);
			sprX[1] = (Main.inst.dwidth-spr[1].getFrameWidth())/2;
		}
	}

	public void prepareScoresPage ()
	{	
		prepareScoresPage(-1);
	}

	/**
	 * Builds four columns as newline-joined strings, each being a header, a blank line, then one
	 * row per sorted record, up to HISCORES_MAX rows. It tracks the widest entry in each column
	 * and renders each column with its own alignment. On an exception the error is logged and
	 * spr[2] keeps its previous value, since it is assigned only at the end. hlpos is only logged.
	 */
	public void prepareScoresPage (int hlpos)
	{
		Log.d("app", "prepareScoresPage hlpos = " + hlpos);
		try {
			// With no records, the page is cleared, so init won't open on it and the rotation
			// skips it.
			if (Main.inst.highScores.records.size() < 1) { spr[2] = null; return; }
			int SSPACE = main.rf2.getSpaceWidth() * 2;
			Main.inst.highScores.Sort();
			String ranks = main.getString(R.string.hsrank) + "\n\n"; 
			String names = main.getString(R.string.hshname) + "\n\n";
			String scores = main.getString(R.string.hshscore) + "\n\n";
			String avgs = main.getString(R.string.hshreaction) + "\n\n";
			int cnt = 0;
			int ranksw = main.rf2.getStringWidth(main.getString(R.string.hsrank));
			int namesw = main.rf2.getStringWidth(main.getString(R.string.hshname));
			int scoresw = main.rf2.getStringWidth(main.getString(R.string.hshscore));
			int avgsw = main.rf2.getStringWidth(main.getString(R.string.hshreaction));
			for (HighScores.Record hsr : Main.inst.highScores.records)
			{
				String hsrname = hsr.name;
    			String hsrscore = ""+hsr.score;
    			String placeText;
    			// A place of zero or less is shown as "-".
    			if (hsr.place > 0) placeText = ""+hsr.place;
    			else placeText = "-";
    			String hsravgs = "";
    			// A missing reaction value still adds a newline, so the rows stay aligned across
    			// the columns.
    			if (hsr.values.containsKey("reaction"))
    				hsravgs = hsr.values.get("reaction");
    			names += hsrname + "\n";
    			scores += hsrscore + "\n";
    			avgs += hsravgs + "\n";
    			ranks += placeText + "\n";
    			int rankw = main.rf2.getStringWidth(placeText);
    			if (rankw > ranksw) ranksw = rankw;
    			int namew = main.rf2.getStringWidth(hsrname);
    			if (namew > namesw) namesw = namew;
    			int scorew = main.rf2.getStringWidth(hsrscore);
    			if (scorew > scoresw) scoresw = scorew;
    			int avgw = main.rf2.getStringWidth(hsravgs);
    			if (avgw > avgsw) avgsw = avgw;
    			cnt++;
    			if (cnt >= P.HISCORES_MAX) break;
    		}
			Log.d("app", "Make bitmaps");
			// Each column wraps at twice its widest entry.
			Bitmap bmpRanks = main.rf2.bitmapParagraph(main.rf2.prepareParagraph(ranks, ranksw*2, true), 255, true, true, RasterFont.ALIGN_CENTER);
			Bitmap bmpNames = main.rf2.bitmapParagraph(main.rf2.prepareParagraph(names, namesw*2, true), 255, true, true, RasterFont.ALIGN_LEFT);
			Bitmap bmpScores = main.rf2.bitmapParagraph(main.rf2.prepareParagraph(scores, scoresw*2, true), 255, true, true, RasterFont.ALIGN_RIGHT);
			Bitmap bmpAvgs = main.rf2.bitmapParagraph(main.rf2.prepareParagraph(avgs, avgsw*2, true), 255, true, true, RasterFont.ALIGN_RIGHT);
			Log.d("app", "Paints");
			// Four column widths plus three gaps; with widths 20, 100, 40 and 40 and a space width
			// of 4 (SSPACE 8), this gives 224.
			int commonw = bmpRanks.getWidth()+bmpNames.getWidth()+bmpScores.getWidth()+bmpAvgs.getWidth()+SSPACE*3;
			// Height comes from the names column plus the title line and the blank line.
			int commonh = bmpNames.getHeight() + main.rf2.getFontHeight() + main.rf1.getFontHeight();
			Bitmap bscr = Bitmap.createBitmap(commonw, commonh, Bitmap.Config.ARGB_8888);
			Paint tpnt = new Paint();
			tpnt.setAntiAlias(true);
			Canvas c = new Canvas(bscr);
			c.drawColor(Color.argb(0, 0, 0, 0));
			String th = main.getString(R.string.txt_highscores);
			main.rf1.drawString(c, (commonw - main.rf1.getStringWidth(th)) / 2, 0, th, 255, true, true);
			c.drawBitmap(bmpRanks, 0, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			int bmpx = bmpRanks.getWidth()+SSPACE;
			c.drawBitmap(bmpNames, bmpx, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			bmpx += bmpNames.getWidth()+SSPACE;
			c.drawBitmap(bmpScores, bmpx, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			bmpx += bmpScores.getWidth()+SSPACE;
			c.drawBitmap(bmpAvgs, bmpx, main.rf2.getFontHeight() + main.rf1.getFontHeight(), tpnt);
			spr[2] = Sprite.createFromBitmap(main.resizeImage(bscr, main.scalefactor, 1), 1);
			spr[2].setPivot(0, 0);
			sprX[2] = (Main.inst.dwidth-spr[2].getFrameWidth())/2;
		}
		catch (Exception e)	
		{
			Log.d("app", "prepareScoresPage e: " + e.toString());
		}
		Log.d("app", "prepareScoresPage /");
	}
	
	/**
	 * Pages 0 and 1 are kept if already built, while the score table is rebuilt on every call.
	 * With hiscores set and a score page present, the logo shows at full alpha and the score page
	 * fades in at once; otherwise the logo fades in first.
	 */
	public void init (boolean hiscores)
	{
		prepareInstructionsPage();
		prepareAboutPage();
		prepareScoresPage();
		lastscr = -1;
		curscr = hiscores && (spr[SCR_COUNT-1] != null) ? SCR_COUNT-1 : 0;
		mode = hiscores && (spr[SCR_COUNT-1] != null) ? MODE_TRANSITION : MODE_IN;
		alpha = 0;
		fireDelay = 0;
		outalpha = -1;
	}
	
	public void done ()
	{
		spr = null;
	}
	
	@Override
	public void onAccelerometer(float x, float y, float z) {}

	@Override
	public boolean onKeyDown(Screen scr, int keyCode, KeyEvent msg) 
	{
		// The outalpha check starts the fade-out only once, so a second press does not restart it.
		if ((keyCode == KeyEvent.KEYCODE_DPAD_CENTER) && (outalpha < 0)) { outalpha = 0; return true; }
		return false;
	}

	@Override
	public boolean onKeyUp(Screen scr, int keyCode, KeyEvent msg) { return false; }

	@Override
	public void onPaint(Screen scr, Canvas c) 
	{
		c.drawARGB(255, 0, 0, 0);
		
		// The logo fades only during MODE_IN and stays opaque otherwise.
		main.sprLogofire.setAlpha((mode == MODE_IN) ? alpha : 255);
		main.sprLogofire.paint(c, logoX, logoY);
		
		if (mode == MODE_SHOW)
		{
			spr[curscr].setAlpha(255);
			spr[curscr].paint(c, sprX[curscr], scrY);
		}
		else if (mode == MODE_TRANSITION)
		{
			if (lastscr > -1)
			{
				// The old page fades out as the new one fades in, their alphas summing to 255.
				spr[lastscr].setAlpha(255-alpha);
				spr[lastscr].paint(c, sprX[lastscr], scrY);
			}
			spr[curscr].setAlpha(alpha);
			spr[curscr].paint(c, sprX[curscr], scrY);
		}
		if (outalpha > -1)
			c.drawColor(Color.argb(outalpha, 0, 0, 0), PorterDuff.Mode.SRC_OVER);
	}

	@Override
	public void onPause(Screen scr, boolean pause) {}

	@Override
	public void onProcess(Screen scr) 
	{
		long nowTime = System.currentTimeMillis();
		if (nextHsUpdate < nowTime) 
    	{
    		Log.d("app", "Trying to update high scores from the web");
    		// The next time is set before the request, so at most one request goes out per
    		// interval.
    		nextHsUpdate = P.HS_UPDATE_INTERVAL + nowTime;
    		Main.inst.highScores.updateFromTheWeb(P.HS_URL, P.APPID, Main.inst.hsaue);
    	}
		fireDelay ++;
		if (fireDelay >= FIRE_DELAY)
		{
			fireDelay = 0;
			main.sprLogofire.nextFrame(true);
		}
		if (mode == MODE_IN)
		{
			alpha += ALPHA_ACC;
			// Once the logo is fully visible, page 0 fades in with no old page.
			if (alpha >= 255) { mode = MODE_TRANSITION; lastscr = -1; curscr = 0; alpha = 0; }
		}
		else if (mode == MODE_TRANSITION)
		{
			alpha += ALPHA_ACC;
			if (alpha >= 255) 
			{ 
				mode = MODE_SHOW; 
				// The deadline uses the hold time of the page that just finished fading in.
				nextTransition = System.currentTimeMillis() + SHOW_TIME[curscr]; 
			}
		}
		else if (mode == MODE_SHOW)
		{
			if (nextTransition < System.currentTimeMillis())
			{
				lastscr = curscr;
				// advance to the next page that has been prepared
				do {
					curscr++;
					if (curscr >= SCR_COUNT) 
						curscr -= SCR_COUNT;
				} while (spr[curscr] == null);
				mode = MODE_TRANSITION;
				alpha = 0;
			}
		}
		if (outalpha > -1)
		{
			outalpha += ALPHA_ACC;
			// At full black, the game is reset before it becomes the current module.
			if (outalpha >= 255)
			{
				main.game.InitGame();
				Main.screen.getThread().setCurrentModule(main.game);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) 
	{
		// A touch acts the same as the center key.
		if ((evt.getAction() == MotionEvent.ACTION_DOWN) && (outalpha < 0)) { outalpha = 0; return true; }
		return false;
	}

	@Override
	public void onWindowFocusChanged(Screen scr, boolean hasFocus) {}

}
