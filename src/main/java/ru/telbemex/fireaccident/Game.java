/*
 * Runs one round of the catching game as a singleton AppModule. onProcess advances the scenery and
 * drives a state machine around fallingMan, and onPaint draws back to front. Each jump picks a
 * random standing man. A tap or centre key during his jump or fall rescues him. A miss records a
 * death, and a tap with nobody to catch adds a penalty. After SURVIVE_COUNT results, makeSummary
 * builds a score panel, and the next tap leads to the high scores or the menu. InitGame must run
 * before play, because the constructor leaves gmode at GMODE_NONE.
 */
package ru.telbemex.fireaccident;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.util.ArrayList;

import alriren.gfx.AppModule;
import alriren.gfx.RasterFont;
import alriren.gfx.Screen;
import alriren.gfx.Sprite;

public class Game implements AppModule {

    
    Sprite sprSummary;
    
    /**
     * Created lazily by getInstance and dropped by Done, so the next getInstance builds a fresh
     * Game.
     */
    private static Game inst = null;
    final int GMODE_NONE = -1;
    final int GMODE_MENU = 0;
    final int GMODE_GAME = 1;
    final int GMODE_SUMMARY = 2;
    
    final int MIG_ALPHA_MAX = 128;
    
    final int MAN_COUNT = 10;
    final int SURVIVE_COUNT = 5;
    
    Main m;

    int zarevoY;
    int zarevoAlpha;
    int zarevoMaxAlpha;
    int zarevoAlphaAcc;

    /**
     * Holds, for each fire site, its current animation frame and the ticks left until the next
     * frame. Both arrays share their index with P.FIRE_SITES_T.
     */
    int[] fireSitesF;
    int[] fireSitesD;
    
    long nextFallTime;
    long lastFallTime;
    
    Suicidal[] man;
    Fireman[] fireMan;
    /**
     * The man whose jump is in progress. It is null between jumps, which is when onProcess fades
     * messages or picks the next jumper.
     */
    Suicidal fallingMan = null;

    /**
     * Holds one record per finished jump: rescues are added in makeSurvive and deaths in
     * onProcess. Reaching SURVIVE_COUNT entries ends the round.
     */
    ArrayList<ManInfo> manInfo;
    
    
    RasterFont rf;
    
    public long processStartTime;
        
    int carAcc;
    int carX;
    
    int deadAlpha = 0;
    int penaltyAlpha = 0;
    
    long deadShowTill = 0L;
    long penaltyShowTill = 0L;

    Sprite sprRescued;
    int rescuedAlpha = 0;
    int rescuedX = 0;
    int rescuedY = 0;
    
    int carBlink = 0;
    long carTime = 0L;
    
    public int gmode;
    
    public int score;
    
    public int penaltyCount = 0; // Each false tap costs 660 points
    
    public float avgReaction;
    
    
    public Game() {
	m = Main.inst;
	
	manInfo = new ArrayList<ManInfo>();
	
	zarevoY = Math.round(P.ZAREVO_Y / m.hscalefactor);
	
	zarevoAlpha = P.ZAREVO_ALPHA_MIN;
	
	zarevoMaxAlpha = P.ZAREVO_ALPHA_MIN + Main.rnd(P.ZAREVO_ALPHA_MAX - P.ZAREVO_ALPHA_MIN);
	
	zarevoAlphaAcc = P.ZAREVO_ALPHA_ACC + Main.rnd(3);
	
	fireSitesF = new int[P.FIRE_SITES_COUNT];
	fireSitesD = new int[P.FIRE_SITES_COUNT];
	

	for (int f=0; f<P.FIRE_SITES_COUNT; f++) {
	    // Gives each site a random start frame and delay so the fire sites do not animate in step.
	    fireSitesF[f] = Main.rnd(P.FIRE_FRAMES_COUNT[P.FIRE_SITES_T[f]]);
		fireSitesD[f] = Main.rnd(P.FIRE_FRAME_DELAY);
		
	}
	
	rf = m.rf;
	
	fireMan = new Fireman[P.FIREMAN_COUNT];
	
	for (int f=0; f<P.FIREMAN_COUNT; f++) {
	    fireMan[f] = new Fireman(m.sprFireman, m.dheight);
	}
	
	int ytop = Math.round(P.MAN_TOP / m.hscalefactor);
	
	man = new Suicidal[MAN_COUNT];
	
	for (int f=0; f<MAN_COUNT; f++) {
	    int mtype = f % P.MAN_TYPES_COUNT;
	    man[f] = new Suicidal(m.sprManStay[mtype], m.sprManFall[mtype], m.sprManParachute[mtype], m.sprBlood, ytop, m.dwidth, m.dheight, P.IS_MALE[mtype]);
	}

	deadAlpha = 0;
	deadShowTill = 0L;
	penaltyShowTill = 0L;
	sprRescued = null;
	rescuedX = rescuedY = 0;
	
	penaltyCount = 0;
	
	gmode = GMODE_NONE;
    }

    public void InitGame() {
	for (int f=0; f<MAN_COUNT; f++) {
	    man[f].InitMan();
	}
	
	m.playSound(m.mpSiren);
	
	fallingMan = null;

	carAcc = 0;

	deadAlpha = 0;
	deadShowTill = 0L;
	penaltyAlpha = 0;
	penaltyShowTill = 0L;
	sprRescued = null;
	rescuedX = rescuedY = 0;

	penaltyCount = 0;
	
	InitFall();
	
	gmode = GMODE_GAME;
	
	manInfo.clear();
	
    }

    
    
    public void makeSummary() {
	Log.d("app", "makeSummary");
	try {
	String smText = "";
	    
	int civdivider = 0;
	long alltime = 0L;
	
	score = 0;
	
	// A saveTime above ManInfo.DEAD marks a rescue. Only rescues add to the total time, the score
	// and the divisor. Deaths only get a line of text.
	for(ManInfo mi : manInfo) {
	    String civname = mi.name;
	    String civresult = m.getString(R.string.txt_died);
	    if (mi.saveTime > ManInfo.DEAD) {
		alltime += mi.saveTime;
		score += mi.score;
		civdivider++;
		civresult = Float.valueOf(mi.saveTime / 1000F).toString() + " " + m.getString(R.string.txt_sec);
	    }
	    smText = smText + civname + ": " + civresult  + "\n";
	}
	// Forcing the divisor to 1 avoids a division by zero when nobody was rescued, and the average
	// then comes out as 0.
	if (civdivider == 0) {
	    civdivider = 1;
	}
	

	score -= penaltyCount * 660;
	
	smText = smText + "\n" + m.getString(R.string.txt_avg_reaction) + ": ";
	
	// alltime / civdivider is long division, so the mean is cut to whole ms first: rescues of 1500
	// and 2001 ms give 3501 / 2 = 1750, shown as 1.75 s.
	avgReaction = (alltime / civdivider) / 1000F;
	if (civdivider > 0) {
	    smText = smText + avgReaction + " " + m.getString(R.string.txt_sec);
	} else {
	    smText = smText + m.getString(R.string.txt_unknown);
	}

	smText = smText + "\n";

	if (penaltyCount > 0) {
	    smText = smText + m.getString(R.string.txt_penalties) + " " + penaltyCount + "\n";
	}
	
	smText = smText + m.getString(R.string.txt_score) + " " + score;
	
	RasterFont rfSum = m.rf1;
	RasterFont rfDet = m.rf2;
	
	
	ArrayList<String> par = rfDet.prepareParagraph(smText, 300, true);
	Bitmap parTxt = rfDet.bitmapParagraph(par, 255, true, true, RasterFont.ALIGN_LEFT);
	parTxt = m.resizeImage(parTxt, m.scalefactor, 1);
	
	int parAppW = parTxt.getWidth();
	int parAppH = rfSum.getFontHeight() * 2 + parTxt.getHeight();
	
	String titlesw = m.getString(R.string.txt_summary);
	
	if (parAppW < rfSum.getStringWidth(titlesw)) {
	    parAppW = rfSum.getStringWidth(titlesw);
	}
	
	// The 38 extra pixels on each axis leave a border around the content. The content starts at
	// offset 19 inside the frame that npCorner draws.
	Bitmap parApp = Bitmap.createBitmap(parAppW+18+20, parAppH+18+20, Bitmap.Config.ARGB_8888);
	
	Canvas c = new Canvas(parApp);
	c.drawColor(Color.argb(0, 0, 0, 0));
	m.npCorner.draw(c, new Rect(0, 0, parAppW+18+20, parAppH+18+20));
	
	rfSum.drawString(c, 19, 19, titlesw, 255, true, true);
	
	Paint tpnt = new Paint();
	tpnt.setAntiAlias(true);
	    
	c.drawBitmap(parTxt, 19, 19+rfSum.getFontHeight()*2, tpnt);
	
	// The panel is scaled by scalefactor and given a centred pivot, so onPaint can draw it at the
	// screen centre.
	sprSummary = Sprite.createFromBitmap(m.resizeImage(parApp, m.scalefactor, 1), 1);
	sprSummary.setPivotCenter();
	
	m.mpSiren.pause();
	
	gmode = GMODE_SUMMARY;
	} catch (Exception e) {
	    Log.d("app", e.toString());
	    StackTraceElement[] stackTrace = e.getStackTrace();
            for (StackTraceElement el : stackTrace) {
                Log.d("app", el.toString());
            }	    
	}
		
	Log.d("app", "makeSummary /"); 
    }
    
    public void InitFall() {
	// Schedules the next jump MIN_PAUSE plus Main.rnd(INTERVAL_PAUSE) ms from now. onProcess
	// compares this time with processStartTime.
	nextFallTime = System.currentTimeMillis() + P.MIN_PAUSE + Main.rnd(P.INTERVAL_PAUSE);
    }
    
    public static final Game getInstance() {
	if (inst == null) {
	    inst = new Game();
	}
	return inst;
    }
    
    /**
     * Also nulls the large references on the old object, so they can be collected even if
     * something still holds that Game.
     */
    public static final void Done() {
	if (inst != null) {
	    try {
            inst.rf = null;
            inst.man = null;
            inst.fireMan = null;
            inst.manInfo = null;
	    } catch (Exception e) {}
	    inst = null;
	    System.gc();
	}
    }
    
    
    @Override
    public void onAccelerometer(float ax, float ay, float az) {
	// no needs
    }

    @Override
    public boolean onKeyDown(Screen scr, int keyCode, KeyEvent msg) {
	    if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER) {
		makeSurvive();
		return true;
	    } else if (keyCode == KeyEvent.KEYCODE_BACK) {
		m.menu.init(false);
		m.mpSiren.pause();
		Main.screen.getThread().setCurrentModule(m.menu);
		return true;
	    }
	    return false;
    }

    @Override
    public boolean onKeyUp(Screen scr, int keyCode, KeyEvent msg) {
	return false;
    }

    
    @Override
    public void onPaint(Screen scr, Canvas c) {
	if (gmode == GMODE_NONE) return;
	// Background
	m.sprBack.paint(c, 0, 0);
	// Glow
	m.sprZarevo.setAlpha(zarevoAlpha);

	m.sprZarevo.paint(c, 0, zarevoY);

	// Fire sites
	for (int f=0; f<P.FIRE_SITES_COUNT; f++) {
	    m.sprFire[P.FIRE_SITES_T[f]].setCurrentFrame(fireSitesF[f]);
	    
	    m.sprFire[P.FIRE_SITES_T[f]].paint(c, 
		    Math.round(P.FIRE_SITES_X[f] / m.hscalefactor), 
		    Math.round(P.FIRE_SITES_Y[f] / m.hscalefactor));
	}
	
	Paint paintSh = new Paint();
	paintSh.setAlpha(128);
	
	if (gmode == GMODE_GAME) {
	    for (int f=0; f<MAN_COUNT; f++) {
		// standing men are painted behind the car
		if (man[f].state == Suicidal.ST_STAY) {
		    man[f].paint(c);
		}
	    }
	}
	
	// Car
	if (carAcc != 0) {
	    int aniMod;
	    if (carAcc < 0) aniMod = 0; else aniMod = 1;
	    
	    // Bobs the car by 2 px on alternate sixths of the screen width. With dwidth 600, carX 150
	    // gives (150/100)&1 = 1, so 2 px, while carX 250 gives 0.
	    int carAddY = ((carX / (m.dwidth / 6)) & 1) * 2;
	    
	    m.sprCar.setCurrentFrame(aniMod);
	    m.sprCar.paint(c, carX, m.dheight + carAddY);
	    
	    m.sprCarblink.setAlpha(P.CAR_BLINK_ALPHA[carBlink]);
	    m.sprCarblink.setCurrentFrame(aniMod);
	    
	    int cax = Math.round(carX - m.sprCar.getFrameWidth() / 2 + P.CAR_BLINK_X[aniMod] / m.scalefactor);
	    int cay = Math.round(m.dheight - m.sprCar.getFrameHeight() + P.CAR_BLINK_Y / m.scalefactor + carAddY);
	    
	    m.sprCarblink.paint(c, cax, cay);
	}
	
	// Paint background fireman
	for (int f=0; f<P.FIREMAN_COUNT; f++) {
	    fireMan[f].paint(c);
	}
	
	if (gmode == GMODE_GAME) {
	    for (int f=0; f<MAN_COUNT; f++) {
		if (man[f].state != Suicidal.ST_STAY) {
		    man[f].paint(c);
		}
	    }
	}
	
	if (penaltyAlpha > 0) {
	    m.sprPenaltyMsg.setAlpha(penaltyAlpha);
	    m.sprPenaltyMsg.paint(c, m.dwidth / 2, m.dheight / 2);
	}
	
	if (deadAlpha > 0) {
	    m.sprDeadMsg.setAlpha(deadAlpha);
	    m.sprDeadMsg.paint(c, m.dwidth / 2, m.dheight / 2);
	}
	
	if (sprRescued != null) {
	    sprRescued.setAlpha(rescuedAlpha);
	    sprRescued.paint(c, rescuedX, rescuedY);
	}
	
	if (gmode == GMODE_SUMMARY) {
	    sprSummary.paint(c, m.dwidth / 2, m.dheight / 2);
	}
    }

    @Override
    public void onPause(Screen scr, boolean p) {
    }

    @Override
    public void onProcess(Screen scr) {
	if (gmode == GMODE_NONE) return;
	processStartTime = System.currentTimeMillis();
	
	// The glow alpha climbs by zarevoAlphaAcc until it passes zarevoMaxAlpha, then falls until it
	// drops below ZAREVO_ALPHA_MIN. There it is clamped, and a new peak and speed are drawn. The
	// peak can be overshot by one step.
	zarevoAlpha += zarevoAlphaAcc;
	
	if (zarevoAlphaAcc > 0) {
	    if (zarevoAlpha > zarevoMaxAlpha) {
		zarevoAlphaAcc = - zarevoAlphaAcc;
	    }
	} else {
	    if (zarevoAlpha < P.ZAREVO_ALPHA_MIN) {
		zarevoAlpha = P.ZAREVO_ALPHA_MIN;
		zarevoMaxAlpha = P.ZAREVO_ALPHA_MIN + Main.rnd(P.ZAREVO_ALPHA_MAX - P.ZAREVO_ALPHA_MIN);
		zarevoAlphaAcc = P.ZAREVO_ALPHA_ACC + Main.rnd(3);
	    }
	}
	
	if (++carBlink >= P.CAR_BLINK_ALPHA.length) {
	    carBlink= 0;
	}
	
	// A stopped car waits for carTime, which is 0 at first, so it starts on the first tick. It
	// enters fully off screen from a random side and stops again once fully past the other edge.
	if (carAcc == 0) {
	    if (carTime < processStartTime) {
		carAcc = Math.round(P.CAR_ACC / m.scalefactor);
		if (Main.rnd(2) == 0) {
		    carAcc = -carAcc;
		    carX = m.dwidth + m.sprCar.getFrameWidth();
		} else {
		    carX = -m.sprCar.getFrameWidth();
		}
	    }
	} else {
	    carX += carAcc;
	    if ((carX < -m.sprCar.getFrameWidth()) ||
		(carX > m.dwidth + m.sprCar.getFrameWidth())) {
		carAcc = 0;
		carTime = processStartTime + P.CAR_MIN_INTERVAL + Main.rnd(P.CAR_MAX_INTERVAL);
	    }
	}
	
	for (int f=0; f<P.FIREMAN_COUNT; f++) {
	    fireMan[f].process();
	}
	
	// Each site holds a frame for FIRE_FRAME_DELAY + 1 ticks, because the counter must go below
	// zero before the frame advances and wraps.
	for (int f=0; f<P.FIRE_SITES_COUNT; f++) {
	    fireSitesD[f]--;
	    if (fireSitesD[f] < 0) {
		fireSitesD[f] = P.FIRE_FRAME_DELAY;
		fireSitesF[f] ++;
		if (fireSitesF[f] >= P.FIRE_FRAMES_COUNT[P.FIRE_SITES_T[f]]) {
		    fireSitesF[f] = 0;
		}
	    }
	}
	if (gmode == GMODE_GAME) {
	    for (int f=0; f<MAN_COUNT; f++) {
			man[f].process();
	    }
	} 
	
	if (fallingMan == null) {
		if (penaltyCount > 0 && penaltyAlpha > 0) {
			// After penalty message
			if (penaltyShowTill < processStartTime) {
				// Fading from 255 in steps of 32 takes 8 ticks: 255 - 8 × 32 = -1, which clamps to
				// 0 and schedules the next jump.
				penaltyAlpha -= 32;
				if (penaltyAlpha < 0) {
					penaltyAlpha = 0;
					penaltyShowTill = 0L;
					InitFall();
				}
			}
		} else if (deadShowTill > 0L && deadAlpha > 0) {
			// Displays for some seconds
			if (deadShowTill < processStartTime) {
				deadAlpha -= 32;
				if (deadAlpha < 0) {
					deadAlpha = 0;
					deadShowTill = 0L;
					if (manInfo.size() >= SURVIVE_COUNT) {
						// Display summary
						makeSummary();
					} else {
						InitFall();
					}
				}
			}
		} else {
			// Pick a random standing man to jump
			if (nextFallTime < processStartTime) {
			    // Picks the nman-th standing man, counting from index 1 and wrapping. For example,
			    // with nman 3 and men 2, 5 and 7 standing, it stops on man 7. The manc check keeps
			    // the loop finite, and with few standing men it may wrap several times.
			    int manc = 0;
			    for (Suicidal m : man) {
			        if (m.state == Suicidal.ST_STAY) manc++;
			    }
			    if (manc > 0) {
				int nman = Main.rnd(10) + 1;
				int cman = 0;
				Suicidal lastMan = null;
				while (nman > 0) {
				    cman++;
				    if (cman >= MAN_COUNT) cman = 0;
				    if (man[cman].state == Suicidal.ST_STAY) {
					nman--;
					lastMan = man[cman];
				    }
				}
				
				if (lastMan != null) {
				    fallingMan = lastMan;
				    fallingMan.InitJump();
				}
			    }
			}
	    }
	} else {
		// ST_OUT means the jump is over. Only deaths are recorded here, since makeSurvive has
		// already recorded rescues.
		if (fallingMan.state == Suicidal.ST_OUT) {
			if (fallingMan.surviveTime == Suicidal.RESULT_DIED) {
				// Just dead
				deadAlpha = 255;
				deadShowTill = processStartTime + P.DEAD_PAUSE;
				manInfo.add(new ManInfo(Suicidal.RESULT_DIED, fallingMan.score, fallingMan.male));
			    
			} else {
				// rescued, schedule the next jump
				InitFall();
			}
			fallingMan = null;
			Log.d("app", "manInfo.size = " + manInfo.size());
			// dead end, display summary screen
			if (manInfo.size() >= SURVIVE_COUNT) {
				// Display summary
				makeSummary();
				deadAlpha = 0;
			}

		}
	}
	
	// The rescue label rises 1 px and loses 2 alpha per tick, so from 255 it is gone after 128
	// ticks.
	if (sprRescued != null) {
	    rescuedY--;
	    rescuedAlpha-=2;
	    if (rescuedAlpha <= 0) {
		rescuedAlpha = 0;
		sprRescued = null;
	    }
	}

    }

    public void makeSurvive() {
	if (gmode == GMODE_GAME) {
	
		// Only a man in ST_JUMP or ST_FALL can be caught. The record reads surviveTime and score
		// as set by DoSurvive, so that call must come first.
		if (fallingMan != null && (fallingMan.state == Suicidal.ST_FALL || fallingMan.state == Suicidal.ST_JUMP)) {

			// survive bonus
			fallingMan.DoSurvive();

			manInfo.add(new ManInfo(fallingMan.surviveTime, fallingMan.score, fallingMan.male));
		
			// flying time label
			rescuedX = fallingMan.x;
			rescuedY = fallingMan.y - (fallingMan.sprParachute.getFrameHeight() / 2);
			rescuedAlpha = 255;
		
		
			sprRescued = Sprite.createFromBitmap(m.resizeImage(rf.bitmapString(Float.toString(fallingMan.surviveTime / 1000F) + " s", 
				255, 
				true, 
				true), m.scalefactor, 1), 1);
		
			sprRescued.setPivotCenter();

			if (rescuedX < sprRescued.getFrameWidth() / 2) rescuedX = sprRescued.getFrameWidth() / 2;
			if (rescuedX >= m.dwidth - sprRescued.getFrameWidth() / 2) rescuedX = m.dwidth - sprRescued.getFrameWidth() / 2 - 1;
			
		} else {
			// Tap with nobody to catch: penalty
			if (penaltyAlpha == 0 && deadAlpha == 0) {
				// show if other is not shown yet
				if (fallingMan == null || (fallingMan.state != Suicidal.ST_PARACHUTE && fallingMan.state != Suicidal.ST_DEATH)) {
					penaltyAlpha = 255;
					penaltyShowTill = System.currentTimeMillis() + 1000;
					penaltyCount++;
					m.playSound(m.mpPenalty);
				}
			}
		}
    } else if (gmode == GMODE_SUMMARY) {
		// In the summary, a tap opens the high-score entry only for a positive score that
		// qualifies. Otherwise it returns to the menu.
		if (m.highScores.isInHiscores(score) && score > 0) {
			m.setHighscoreScreen(score, avgReaction);
		} else {
			m.menu.init(true);
			Main.screen.getThread().setCurrentModule(m.menu);
		}
    }
}    	
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	if (gmode == GMODE_NONE) return false;

	// Only the initial press counts, so one touch triggers at most one rescue or penalty.
	if (event.getAction() == MotionEvent.ACTION_DOWN) {
	    makeSurvive();
	    return true;
	}
	
	
	return false;
    }

    @Override
    public void onWindowFocusChanged(Screen scr, boolean hasWindowF) {
    }



}
