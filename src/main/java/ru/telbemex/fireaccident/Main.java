/*
 * Runs the game's single activity: it measures the display to derive scale factors, decodes and
 * rescales every sprite to them, and holds the shared MediaPlayer fields, which other classes
 * reach through the static inst reference. onCreate loads only the loading-screen art and starts
 * the Loading module, then a background thread loads the rest and switches the render thread to
 * the menu. When a round ends, setHighscoreScreen swaps the canvas for an inflated form. Its
 * buttons record the score, save it with the last name and submit choice, rebuild the canvas and
 * return to the menu. finish tears all of this down once.
 */
package ru.telbemex.fireaccident;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.admob.android.ads.AdView;

import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import alriren.gfx.RasterFont;
import alriren.gfx.Screen;
import alriren.gfx.Sprite;
import alriren.gfx.Tools;
import alriren.telbemex.zone.HighScores;

public class Main extends Activity {
	/**
	 * Set in onCreate; static code such as prepareNames, and other classes, reach the activity's
	 * resources, sprites and players through it.
	 */
	public static Main inst = null;
	
	// Данные для устройства
	public int dwidth, dheight;
	/**
	 * Divisor from the 320x480 design size to this display, set in initGraphics; image sizes are
	 * divided by it, so a value below 1 enlarges them.
	 */
	public float scalefactor = 1f;
	public float hscalefactor = 1f; // Фон масштабируется только по ширине.
	
	// Данные для всего приложения
	public Menu menu;
	public Game game;
	public static Screen screen;
	public HighScores highScores;
	/**
	 * Seeded in onCreate with the current time; rnd reads it, so rnd must not run before onCreate.
	 */
	public static Random r;
	/**
	 * Pools of names split from string resources by prepareNames; ManInfo removes each name it
	 * takes from them.
	 */
	public static ArrayList<String> maleNames;
	public static ArrayList<String> femaleNames;
	
	// Представления
	public View vScreen;
	/**
	 * Inflated once in initGraphics and reused for every high-score entry; setHighscoreScreen
	 * refills its fields each time.
	 */
	public View vHiscore;
	
	// Музыка и всё звуковое
	public MediaPlayer mpMusic, mpSiren, mpBodyfall, mpApplause, mpPenalty;
	
	// Графика, рисуемая на этом уровне пользовательского интерфейса
	public Sprite sprLogofire;
	public NinePatch npCorner;
	public Sprite sprDeadMsg, sprPenaltyMsg;
	public Sprite sprBack, sprZarevo, sprBlood;
	public Sprite sprCar, sprCarblink, sprFireman;
	public Sprite[] sprFire;
	public Sprite[] sprManStay, sprManFall, sprManParachute;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    r = new Random(System.currentTimeMillis());
	    inst = this;
        maleNames = new ArrayList<String>();
        femaleNames = new ArrayList<String>();
        // initGraphics must come first: it sets scalefactor, which loadLoadingGraphics and the ad
        // banner height in createScreen depend on.
        initGraphics();
        loadLoadingGraphics();
        Loading lm = new Loading();
	    Tools.fullScreen(Main.this);
        createScreen();
        // The Loading module runs while loadAndRun's thread decodes the remaining assets; that
        // thread later replaces it with the menu.
        screen.getThread().setCurrentModule(lm);
        loadAndRun();
    }
	
	public void createScreen() {
        screen = new Screen(this, Screen.ORIENTATION_PORTRAIT);
        FrameLayout fl1 = new FrameLayout(this);
        FrameLayout.LayoutParams fllp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT);
        fl1.addView(screen, fllp);
        boolean makeAd = true;
        // A private file named g marks that the ad was clicked; finding it skips the banner once
        // and deletes the file, so the next screen creation shows the ad again.
        for (String s:fileList()) {
        	if (s.equals("g")) {
        		makeAd = false;
        		deleteFile("g");
        		break;
        	}
        }
        Log.d("app", "makeAd = "+makeAd);
        if (makeAd) {
	        AdView adView = new AdView(this);
	        // После нажатия на рекламу она не показывается при следующем создании экрана
	        adView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					try {
						// Writes the marker file checked above; any write failure is ignored, so
						// the ad simply shows again next time.
						FileOutputStream fos = openFileOutput("g", MODE_PRIVATE);
						OutputStreamWriter osr = new OutputStreamWriter(fos, "Utf-8");
						osr.write("+");
						osr.close();
					} catch (Exception ee) {		
					}
				}
			});
	        // The banner height is divided by scalefactor like the images, so it keeps the same
	        // share of the screen on every display.
	        RelativeLayout.LayoutParams adViewLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, Math.round(P.BANNER_HEIGHT/scalefactor));
	        fl1.addView(adView, adViewLayoutParams);
        }
        vScreen = fl1;
        setContentView(vScreen);
        screen.setKeepScreenOn(true);
        screen.setFocusable(true);
        screen.setFocusableInTouchMode(true);
        screen.requestFocus();
	    screen.getThread().setFps(30);
	}
	
	public void loadAndRun() {
		Thread lth = new Thread() {
			public void run() {
				 // Both loads run on this thread, off the UI thread, while the Loading module
				 // runs; mpMusic is only created here, so nothing may play it before this point.
				 loadMainGraphics();
				 loadSounds();
				 // finish nulls what the rest reads, so the rest runs only if finish has not run,
				 // and finish waits until it is done.
				 synchronized (Main.this) {
					 if (finished) return;
					 highScores = new HighScores(inst, P.HS_XML, P.HISCORES_MAX);
					 HashMap<String, String> extras = new HashMap<String, String>();
					 highScores.loadFromXml(extras);
					 lastName = extras.get("lastname");
					 if (lastName == null)
						 lastName = "";
					 // Submitting defaults to off: a missing key or any value other than yes gives
					 // false.
					 doSubmit = extras.containsKey("submit")?"yes".equals(extras.get("submit")):false;
					 menu = new Menu();
					 game = Game.getInstance();
					 mpMusic.start();
					 screen.getThread().setCurrentModule(menu);
				 }
			}
		};
		lth.start();
	}
	
	/**
	 * Music and siren loop, the music at half volume; the other three are one-shot effects that
	 * playSound replays from the start.
	 */
	public void loadSounds() {
		mpMusic = MediaPlayer.create(Main.this, R.raw.music);
		mpMusic.setVolume(0.5f, 0.5f);
		mpMusic.setLooping(true);
		mpSiren = MediaPlayer.create(Main.this, R.raw.sirenradio);
		mpSiren.setVolume(0.15f, 0.15f);
		mpSiren.setLooping(true);
		mpBodyfall = MediaPlayer.create(Main.this, R.raw.bodyfall);
		mpBodyfall.setVolume(0.6f, 0.6f);
		mpBodyfall.setLooping(false);
		mpApplause = MediaPlayer.create(Main.this, R.raw.applause);
		mpApplause.setVolume(0.5f, 0.5f);
		mpApplause.setLooping(false);
		mpPenalty = MediaPlayer.create(Main.this, R.raw.penalty);
		mpPenalty.setVolume(0.99f, 0.99f);
		mpPenalty.setLooping(false);
	}
	
	/**
	 * Normalizes the display to portrait by swapping width and height when needed, then derives
	 * the factors. Example: a 480x800 display gives xfactor 320/480 ≈ 0.667 and yfactor 480/800 =
	 * 0.6; scalefactor takes the larger, 0.667, so images grow by 1.5 and still fit both
	 * dimensions, while hscalefactor keeps the width ratio alone.
	 */
	public void initGraphics() {
		Display display = getWindowManager().getDefaultDisplay(); 
		dwidth = display.getWidth();
		dheight = display.getHeight();
		if (dwidth>dheight) { // и горизонтально
			int n = dwidth;
			dwidth = dheight;
			dheight =n;
		}
		float xfactor = 320f/dwidth;
		float yfactor = 480f/dheight;
		scalefactor = xfactor>yfactor?xfactor:yfactor;
		hscalefactor = xfactor;
		Log.d("app", "dwidth: "+dwidth+", dheight: "+dheight+", scalefactor: "+scalefactor);
		vHiscore = getLayoutInflater().inflate(R.layout.highscore, null);
		FrameLayout fl = (FrameLayout)vHiscore.findViewById(R.id.FrameLayout01);
		if (fl != null) {
			try {
				ViewGroup.LayoutParams vgParams = fl.getLayoutParams();
				// The form's top frame takes a quarter of the screen height; any failure leaves
				// the layout's own size in place.
				vgParams.height = dheight/4;
				fl.setLayoutParams(vgParams);
			} catch (Exception ee) {}
		}
	}
	
	RasterFont rf1, rf2;
	
	/**
	 * Decodes only the font and logo the loading screen needs, on the UI thread before anything is
	 * shown; the logo strip holds six frames and pivots at its top middle.
	 */
	public void loadLoadingGraphics() {
        rf1 = RasterFont.fromRes(getResources(),
	    		R.drawable.font1,
	    		"0123456789.,?!\"[]<>/@+-=*&%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        System.gc();
        sprLogofire = Sprite.createFromBitmap(
				resizeImage(BitmapFactory.decodeResource(getResources(), R.drawable.logofire), scalefactor, 6),
				6
        );
		sprLogofire.setPivot(sprLogofire.getFrameWidth()/2, 0);
        System.gc();
	}
	
	RasterFont rf;
	
	/**
	 * Runs on the loading thread. rf is given only digits, the point and s, while rf2 covers the
	 * same set as rf1 plus colon and semicolon.
	 */
	public void loadMainGraphics() {
        rf = RasterFont.fromRes(getResources(),
        		R.drawable.font0,
        		"0123456789.s");
        rf2 = RasterFont.fromRes(getResources(),
	    		R.drawable.font2,
	    		"0123456789.,?!\"[]<>/@+-=*&%ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz:;");
        // Art that must span the screen width (sprBack, sprZarevo, sprFire) scales by
        // hscalefactor; the other sprites scale by scalefactor.
        sprBack = Sprite.createFromBitmap(
				resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.back), hscalefactor, 1),
				1
        );
        Bitmap bmpCorner = BitmapFactory.decodeResource(getResources(), R.drawable.ramka);
        // Decoded without scaling; the nine-patch chunk stored in the resource tells NinePatch
        // which bands stretch.
        npCorner = new NinePatch(bmpCorner, bmpCorner.getNinePatchChunk(), null);
		sprDeadMsg = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.messagedead), scalefactor, 1),
				1
        );
		sprDeadMsg.setPivotCenter();
		sprPenaltyMsg = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.messagepenalty), scalefactor, 1),
				1
        );
		sprPenaltyMsg.setPivotCenter();
		sprBack = inst.sprBack;
		sprZarevo = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.zarevo), hscalefactor, 1),
				1
        );
		sprBlood = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.blood), scalefactor, 7),
				7
        );
		// The pivot sits at the bottom middle of a frame, so blood and car are positioned by that
		// point.
		sprBlood.setPivot(sprBlood.getFrameWidth()/2, sprBlood.getFrameHeight()-1);
		sprCar = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.car), scalefactor, 2),
				2
        );
		sprCar.setPivot(sprCar.getFrameWidth()/2, sprCar.getFrameHeight()-1);
		sprCarblink = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.carblink), scalefactor, 2),
				2
        );
		sprCarblink.setPivot(0, 0);
		sprFireman = Sprite.createFromBitmap(
				inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), R.drawable.fireman), scalefactor, 2),
				2
        );
		sprFireman.setPivotCenter();
		// Огонь
		int[] typesFire = new int[] {R.drawable.fire1, R.drawable.fire2};
		sprFire = new Sprite[P.FIRE_TYPES_COUNT];
		// Fire type f uses the resource typesFire[f] and P.FIRE_FRAMES_COUNT[f] frames, so each
		// type may have its own frame count.
		for (int f=0; f<P.FIRE_TYPES_COUNT; f++) {
			sprFire[f] = Sprite.createFromBitmap(
					inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), typesFire[f]), hscalefactor, P.FIRE_FRAMES_COUNT[f]),
					P.FIRE_FRAMES_COUNT[f]
			);
			sprFire[f].setPivot(0, 0);
		}
		// Люди
		int[] typesStay = new int[] {
			R.drawable.ppl1walk,
			R.drawable.ppl2walk,
			R.drawable.ppl3walk,
			R.drawable.ppl4walk,
			R.drawable.ppl5walk
		};
		int[] typesFall = new int[] {
			R.drawable.ppl1fall,
			R.drawable.ppl2fall,
			R.drawable.ppl3fall,
			R.drawable.ppl4fall,
			R.drawable.ppl5fall
		};
		int[] typesParachute = new int[] {
			R.drawable.ppl1safe,
			R.drawable.ppl2safe,
			R.drawable.ppl3safe,
			R.drawable.ppl4safe,
			R.drawable.ppl5safe
		};
		sprManStay = new Sprite[P.MAN_TYPES_COUNT];
		sprManFall = new Sprite[P.MAN_TYPES_COUNT];
		sprManParachute = new Sprite[P.MAN_TYPES_COUNT];
		// Each person type gets three strips indexed alike: 4 standing frames, 3 falling and 4
		// with the parachute; only the parachute strips are drawn with filtering and antialiasing.
		for (int f=0; f<P.MAN_TYPES_COUNT; f++) {
			sprManStay[f] = Sprite.createFromBitmap(
					inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), typesStay[f]), scalefactor, 4),
					4
			);
			sprManStay[f].setPivotCenter();
			sprManFall[f] = Sprite.createFromBitmap(
					inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), typesFall[f]), scalefactor, 3),
					3
			);
			sprManFall[f].setPivotCenter();
			sprManParachute[f] = Sprite.createFromBitmap(
					inst.resizeImage(BitmapFactory.decodeResource(inst.getResources(), typesParachute[f]), scalefactor, 4),
					4
			);
			sprManParachute[f].setPivotCenter();
			sprManParachute[f].setFilterBitmap(true);
			sprManParachute[f].setAntialias(true);
		}
	}
	
	/**
	 * Scales a horizontal strip of equal frames by dividing each size by ffactor, rounding per
	 * frame so the new width stays an exact multiple of frames. Example: a 600x90 strip with 6
	 * frames and factor 1.5 has frames 100 wide, round(66.7) = 67, giving a 402x60 bitmap.
	 */
	public Bitmap resizeImage(Bitmap src, float ffactor, int frames) {
		int framew = src.getWidth()/frames;
		int fw = Math.round(framew/ffactor);
		int fh = Math.round(src.getHeight()/ffactor);
		return Bitmap.createScaledBitmap(src, fw*frames, fh, true);
	}
	
	public void playSound(MediaPlayer mp) {
		// Rewinding first lets a one-shot effect replay from the start whether it has finished or
		// is still playing.
		mp.seekTo(0);
		mp.start();
	}
	
	/**
	 * Returns 0 to max-1: the remainder lies strictly between -max and max, and abs folds
	 * negatives in. Example: nextInt -17 with max 5 gives -2, then 2. A max of 0 throws
	 * ArithmeticException.
	 */
	public static int rnd(int max) {
		return Math.abs(r.nextInt()%max);
	}
	
	/**
	 * Fills each list only when it is empty, from a resource string whose names are separated by
	 * semicolons; any failure leaves the lists as they are.
	 */
	public static void prepareNames() {
		try {
	        if (maleNames.size()<1)
	        	for (String mnn:inst.getString(R.string.txt_names_male).split(";")) {
	        		maleNames.add(mnn);
	        }
	        if (femaleNames.size()<1)
	        	for (String mnn:inst.getString(R.string.txt_names_female).split(";")) {
	        		femaleNames.add(mnn);
	        }
		} catch (Exception e) {}
	}
	
	public void onPause() {
        super.onPause();
        // Pausing the activity ends it: the full teardown in finish runs instead of keeping state
        // for a resume.
        finish();
	}
    
    public boolean onKeyDown(int key, KeyEvent event) {
    	boolean b = false;
        // Only Back is consumed; other keys return false so the system handles them.
        if (key == KeyEvent.KEYCODE_BACK) {
        	finish();
        	b = true;
        }
    	return b;
    }
	
    /**
     * Guarded by the activity's monitor: finish is synchronized and the loading thread reads it
     * inside synchronized (Main.this).
     */
    boolean finished = false;
    
	public synchronized void finish() {
		// The flag makes finish run only once. The Back key and the following onPause both call
		// it, and the second call would hit players that were already set to null. A player the
		// loading thread has not created yet is null here too.
		if (!finished) {
			Log.d("app", "Finish!");
	        super.finish();
	        finished = true;
	        // Stopping the render thread and clearing its module come before freeing the game,
	        // players and sprites that modules use.
	        screen.getThread().setRunning(false);
	        screen.getThread().setCurrentModule(null);
	        Game.Done();
	        game = null;
	        if (mpMusic != null) { mpMusic.stop(); mpMusic.release(); }
	        mpMusic = null;
	        if (mpSiren != null) { mpSiren.stop(); mpSiren.release(); }
	        mpSiren = null;
	        if (mpBodyfall != null) { mpBodyfall.stop(); mpBodyfall.release(); }
	        mpBodyfall = null;
	        if (mpApplause != null) { mpApplause.stop(); mpApplause.release(); }
	        mpApplause = null;
	        if (mpPenalty != null) { mpPenalty.stop(); mpPenalty.release(); }
	        mpPenalty = null;
	        sprBack = null;
	        npCorner = null;
	        sprLogofire = null;
	        sprDeadMsg = null;
	        sprPenaltyMsg = null;
	        sprCar = null;
	        sprCarblink = null;
	        sprBack = null;
	        sprZarevo = null;
	        sprBlood = null;
	        sprManStay = null;
	        sprManFall = null;
	        sprManParachute = null;
	        sprFire = null;
	        System.gc();
		}
	}
	
	/**
	 * Score and reaction of the round waiting for a name; setHighscoreScreen sets them and
	 * hsrAutomate records them.
	 */
	int lastScore = 0;
	float lastReaction = 0f;
	/**
	 * Restored from the saved scores in loadAndRun and prefilled into the name field.
	 */
	String lastName = "";
	boolean doSubmit = false;
	
	/**
	 * Back on the high-score form returns to the menu without adding a record; menu.init gets
	 * false here and true after a record is saved.
	 */
	View.OnKeyListener oklHighscore = new View.OnKeyListener() {
		public boolean onKey(View v,int keyCode,KeyEvent event) {
			boolean b = false;
			if (keyCode==KeyEvent.KEYCODE_BACK) {
				createScreen();
				menu.init(false);
				screen.getThread().setCurrentModule(menu);
				b=true;
		    }	
			return b;
		}
	};
	
	/**
	 * OK button: records the score on top of the existing table. A blank or whitespace-only name
	 * does nothing and leaves the form open.
	 */
	View.OnClickListener oclBHighscore = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox cbSubmit = (CheckBox)vHiscore.findViewById(R.id.cbHSSubmit);
			// A hidden checkbox never enables submitting, whatever its checked state.
			doSubmit = cbSubmit.getVisibility()== View.VISIBLE ? cbSubmit.isChecked() : false;
			EditText etname = (EditText)vHiscore.findViewById(R.id.etName);
			if (etname != null) {
				String ettext = etname.getText().toString().trim();
				Log.d("app", "ettext = <"+ettext+">");
				if (ettext != null && ettext.length() > 0) {
					lastName = ettext;
					hsrAutomate(false);
				}
			}
		}
	};
	
	/**
	 * Same steps as oclBHighscore, except the table is emptied before the record is added.
	 */
	View.OnClickListener oclBHighscore2 = new View.OnClickListener() {
		public void onClick(View v) {
			CheckBox cbSubmit = (CheckBox)vHiscore.findViewById(R.id.cbHSSubmit);
			doSubmit = cbSubmit.getVisibility()== View.VISIBLE ? cbSubmit.isChecked() : false;
			EditText etname = (EditText)vHiscore.findViewById(R.id.etName);
			if (etname != null) {
				String ettext = etname.getText().toString().trim();
				Log.d("app", "ettext = <"+ettext+">");
				if (ettext != null && ettext.length() > 0) {
					lastName = ettext;
					hsrAutomate(true);
				}
			}
		}
	};
	
	/**
	 * Both callers reach it only with a non-empty lastName. When clearBefore is set, the table is
	 * emptied and nextKillAll is set before adding. The reaction time travels as a string extra,
	 * so 0.35 is stored as "0.35".
	 */
	public void hsrAutomate(boolean clearBefore) {
		if (clearBefore) {
			highScores.clear();
			highScores.nextKillAll = true;
		}
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("reaction", ""+lastReaction);
		highScores.addRecord(lastName, lastScore, values, doSubmit);
		// The name and the submit choice are saved with the scores, and loadAndRun reads them
		// back on the next launch.
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("lastname", lastName);
		extras.put("submit", doSubmit?"yes":"no");
		highScores.saveToXml(extras);
		// Hides the soft keyboard opened for the name field before the form is replaced; failures
		// here are ignored.
		try {
			EditText etname = (EditText)vHiscore.findViewById(R.id.etName);
			if (etname != null) {
				InputMethodManager mgr = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
			    mgr.hideSoftInputFromWindow(etname.getWindowToken(), 0);
			}
		} catch (Exception e) {}
		// createScreen builds a new canvas and layout, which also rechecks the ad marker file.
		createScreen();
		menu.init(true);
		screen.getThread().setCurrentModule(menu);
		// The web update runs only when the player chose to submit; its result arrives in hsaue.
		if (doSubmit)
			highScores.updateFromTheWeb(P.HS_URL, "FIREACCIDENT", hsaue);
	}
	
	public HighScores.AfterUpdateEvent hsaue = new HighScores.AfterUpdateEvent() {
		@Override
		public void onAfterUpdate(HighScores hs, boolean successful, int changesCount) {
			// Schedules the next update from now: the normal interval after success, the error
			// interval after failure.
			menu.nextHsUpdate = System.currentTimeMillis() + (successful?P.HS_UPDATE_INTERVAL:P.HS_UPDATE_ERROR_INTERVAL);
			// Only a successful update that changed entries rewrites the local file, with the same
			// extras as hsrAutomate so the name and submit choice survive, then refreshes the
			// menu's scores page.
			if (successful && changesCount>0) {
				HashMap<String, String> extras = new HashMap<String, String>();
				extras.put("lastname", lastName);
				extras.put("submit", doSubmit?"yes":"no");
				hs.saveToXml(extras);
				menu.prepareScoresPage();
				hs.cleanupWebScores(P.HS_URL, "FIREACCIDENT");
			}
		}
	};
	
	public void setHighscoreScreen(int score, float reaction) {
		lastScore = score;
		lastReaction = reaction;
		// No module runs while the form is shown; the canvas returns only through createScreen,
		// called on Back or after a record is saved.
		screen.getThread().setCurrentModule(null);
		TextView tvHSDesc = (TextView)vHiscore.findViewById(R.id.tvHSDesc);
		if (tvHSDesc != null) {
			try {
				// The (points) placeholder in the description text is replaced by the score, so a
				// score of 120 shows as 120 where the placeholder stood.
				tvHSDesc.setText(getString(R.string.tvHSDesc).replace("(points)", ""+score));
			} catch (Exception e) {
			}
		}
		Button b = (Button)vHiscore.findViewById(R.id.bHSOk);
		if (b != null) {
			try {
				b.setOnClickListener(oclBHighscore);
			} catch (Exception e) {
			}
		}
		Button b1 = (Button)vHiscore.findViewById(R.id.bHSOkClr);
		if (b1 != null) {
			try {
				// The clear-and-save button is hidden each time the form opens.
				b1.setVisibility(View.INVISIBLE);
				b1.setOnClickListener(oclBHighscore2);
			} catch (Exception e) {
			}
		}
		CheckBox cbSubmit = (CheckBox)vHiscore.findViewById(R.id.cbHSSubmit);
		if (cbSubmit != null) {
			try {
				// The checkbox and the name field start from the last saved submit choice and
				// name.
				cbSubmit.setChecked(doSubmit);
			} catch (Exception e) {
			}
		}
		EditText etname = (EditText)vHiscore.findViewById(R.id.etName);
		if (etname != null) {
			try {
				etname.setText(lastName);
			} catch (Exception e) {
			}
		}
		vHiscore.setOnKeyListener(oklHighscore);
		setContentView(vHiscore);
		vHiscore.requestFocus();
	}
	
}
