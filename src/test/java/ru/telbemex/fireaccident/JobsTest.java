/*
 * Robolectric tests that run the game from a launch through Phone: menu paging, play, the summary
 * and the high-score form, the ad, and shutdown. Tests advance the current module by calling
 * onProcess through step instead of waiting for the drawing thread, so a number of steps counts
 * frames, and they shorten the game's timers by writing its fields directly. tap sends one touch
 * down at 100,200 to the screen, and key sends a key down to the given view.
 */
package ru.telbemex.fireaccident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import com.admob.android.ads.AdView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Each job of the game, run from Main's start. */
public class JobsTest extends Phone {

	static void tap() {
		long t = SystemClock.uptimeMillis();
		Main.screen.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 200, 0));
	}

	static void key(View target, int code) {
		target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	/** From the menu, a tap fades to black and starts a game. */
	static Game startGame() {
		tap();
		// 40 steps let the fade finish and the module switch to Game.
		step(40);
		assertTrue(Phone.current() instanceof Game);
		return (Game) Phone.current();
	}

	/** Lets the next man jump now, once the last one and any message are gone, instead of after the 2 to 7 s wait. */
	static Suicidal jump(Game game) {
		// Steps until the previous man is gone and the death and penalty messages have faded.
		// Capping deadShowTill at 1 and zeroing penaltyShowTill starts those fades at once.
		while (game.fallingMan != null || game.deadAlpha > 0 || game.penaltyAlpha > 0) {
			game.deadShowTill = Math.min(game.deadShowTill, 1);
			game.penaltyShowTill = 0;
			step(1);
		}
		// A fall time of 0 is already in the past, so the next step makes a man jump.
		game.nextFallTime = 0;
		step(1);
		assertNotNull(game.fallingMan);
		return game.fallingMan;
	}

	/** Plays five men, tapping while the first ones jump. */
	static Game playToSummary(int rescues) {
		Game game = startGame();
		// Play mode is expected to end into the summary after five men.
		while (game.gmode == game.GMODE_GAME) {
			Suicidal man = jump(game);
			// manInfo gains one entry per finished man, so only the first rescues men are tapped.
			if (game.manInfo.size() < rescues) tap();
			while (game.fallingMan == man) step(1);
		}
		assertEquals(game.GMODE_SUMMARY, game.gmode);
		return game;
	}

	@Test
	public void menuFadesInCyclesPagesAndStartsAGameOnTapOrCentreKey() {
		Main main = Phone.launchToMenu();
		Menu menu = main.menu;
		assertEquals(Menu.MODE_IN, menu.mode);
		// 32 steps of fade-in bring the menu to a transition, and each further 32 finish a
		// transition into a shown page.
		step(32);
		assertEquals(Menu.MODE_TRANSITION, menu.mode);
		int[] shown = new int[4];
		for (int f = 0; f < 4; f++) {
			step(32);
			assertEquals(Menu.MODE_SHOW, menu.mode);
			shown[f] = menu.curscr;
			// Zeroing nextTransition ends the page's display time, so the next step starts a
			// transition.
			menu.nextTransition = 0;
			step(1);
		}
		// no records: the score page is skipped
		assertEquals("[0, 1, 0, 1]", Arrays.toString(shown));
		// The centre key starts a game just as a tap does, and the siren starts with it.
		key(Main.screen, KeyEvent.KEYCODE_DPAD_CENTER);
		step(32);
		assertTrue(Phone.current() instanceof Game);
		assertTrue(main.mpSiren.isPlaying());
	}

	@Test
	public void playRescuesKillsPenalisesAndSumsUpFiveMen() {
		Main main = Phone.launchToMenu();
		Game game = startGame();
		// The first jump is scheduled 2 to 7 s ahead; the 1900 ms bound allows for the time that
		// passed since scheduling.
		long wait = game.nextFallTime - System.currentTimeMillis();
		assertTrue(wait > 1900 && wait <= 7000);
		// a tap with nobody to catch
		tap();
		// The stray tap counts one penalty and shows its message at full alpha.
		assertEquals(1, game.penaltyCount);
		assertEquals(255, game.penaltyAlpha);
		Suicidal man = jump(game);
		assertEquals(Suicidal.ST_JUMP, man.state);
		tap();
		assertEquals(Suicidal.ST_PARACHUTE, man.state);
		// A rescue scores 660 minus the survive time.
		assertEquals(660 - man.surviveTime, man.score);
		assertNotNull(game.sprRescued);
		assertEquals(1, game.manInfo.size());
		man = jump(game);
		while (man.state != Suicidal.ST_OUT) step(1);
		assertEquals(255, game.deadAlpha);
		assertEquals(ManInfo.DEAD, game.manInfo.get(1).saveTime);
		// Three more uncaught men make five in all, which ends in the summary.
		for (int f = 0; f < 3; f++) {
			man = jump(game);
			while (game.fallingMan == man) step(1);
		}
		assertEquals(game.GMODE_SUMMARY, game.gmode);
		assertFalse(main.mpSiren.isPlaying());
		String names = main.getString(R.string.txt_names_male) + ";" + main.getString(R.string.txt_names_female);
		// Every man's name comes from the male or female list, where names are separated by
		// semicolons.
		for (ManInfo mi : game.manInfo) assertTrue(Arrays.asList(names.split(";")).contains(mi.name));
		ManInfo saved = game.manInfo.get(0);
		// Only the first man was saved, so the game score is his score minus 660, and the average
		// reaction is his save time in seconds, within 0.5 ms.
		assertEquals(saved.score - 660, game.score);
		assertEquals(saved.saveTime / 1000f, game.avgReaction, 0.0005f);
	}

	@Test
	public void backDuringAGameReturnsToTheMenuWithTheSirenPaused() {
		Main main = Phone.launchToMenu();
		startGame();
		// a penalty still showing when the player leaves
		tap();
		// Back leaves the game for the menu without finishing the activity.
		key(Main.screen, KeyEvent.KEYCODE_BACK);
		assertSame(main.menu, Phone.current());
		assertFalse(main.mpSiren.isPlaying());
		assertFalse(main.isFinishing());
		Game game = startGame();
		// The new game starts with no penalty showing, and its penalty count starts from zero
		// again.
		assertEquals(0, game.penaltyAlpha);
		tap();
		assertEquals(1, game.penaltyCount);
	}

	@Test
	public void summaryTapOpensTheFormForATopScoreElseTheMenu() {
		Main main = Phone.launchToMenu();
		// With no rescues there is no score, so the summary tap goes straight back to the menu.
		playToSummary(0);
		tap();
		assertSame(main.menu, Phone.current());
		// The stored name and submit choice are expected to prefill the form.
		main.lastName = "Ann";
		main.doSubmit = true;
		Game game = playToSummary(2);
		assertTrue(game.score > 0);
		tap();
		// While the form is shown, no module runs.
		assertNull(Phone.current());
		assertTrue(((android.widget.TextView) main.vHiscore.findViewById(R.id.tvHSDesc)).getText().toString().contains("" + game.score));
		assertEquals("Ann", ((EditText) main.vHiscore.findViewById(R.id.etName)).getText().toString());
		assertTrue(((CheckBox) main.vHiscore.findViewById(R.id.cbHSSubmit)).isChecked());
		assertEquals(View.INVISIBLE, main.vHiscore.findViewById(R.id.bHSOkClr).getVisibility());
	}

	@Test
	public void formRecordsANamedScoreAndANewLaunchReadsItBack() throws Exception {
		Main main = Phone.launchToMenu();
		// A name made only of spaces records nothing and leaves the form up.
		Phone.submit(main, "  ", 420);
		assertEquals(0, main.highScores.records.size());
		assertNull(Phone.current());
		View oldScreen = Main.screen;
		Phone.submit(main, "Bob", 420);
		// Recording a score recreates the screen view and returns to the menu on its last page,
		// the one whose picture is spr[2].
		assertNotSame(oldScreen, Main.screen);
		assertSame(main.menu, Phone.current());
		assertEquals(Menu.SCR_COUNT - 1, main.menu.curscr);
		assertNotNull(main.menu.spr[2]);
		String xml = read(main, "scores.xml");
		assertTrue(xml.contains("Bob"));
		// scores.xml also holds lastname alongside the records.
		assertTrue(xml.contains("lastname"));
		main.finish();

		// A new launch reads scores.xml back, so the record, the score picture and the stored name
		// return.
		main = Phone.launchToMenu();
		assertEquals("Bob", main.highScores.records.get(0).name);
		assertEquals(420, main.highScores.records.get(0).score);
		assertNotNull(main.menu.spr[2]);
		main.setHighscoreScreen(100, 0.5f);
		assertEquals("Bob", ((EditText) main.vHiscore.findViewById(R.id.etName)).getText().toString());
		assertTrue(((CheckBox) main.vHiscore.findViewById(R.id.cbHSSubmit)).isChecked());
	}

	@Test
	public void backOnTheFormLeavesItAndRecordsNothing() {
		Main main = Phone.launchToMenu();
		main.setHighscoreScreen(300, 0.3f);
		// Runs the pending main-thread work so the form is in place before back is sent.
		shadowOf(Looper.getMainLooper()).idle();
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertSame(main.menu, Phone.current());
		assertEquals(0, main.highScores.records.size());
		assertFalse(main.isFinishing());
	}

	static AdView ad(Main main) {
		// Searches only the direct children of the screen view for an AdView, returning null when
		// there is none.
		ViewGroup screen = (ViewGroup) main.vScreen;
		for (int f = 0; f < screen.getChildCount(); f++)
			if (screen.getChildAt(f) instanceof AdView) return (AdView) screen.getChildAt(f);
		return null;
	}

	@Test
	public void tappedAdIsHiddenAtTheNextScreenCreationOnly() {
		Main main = Phone.launchToMenu();
		// After the ad is tapped, only the next createScreen leaves it out; the one after that
		// adds it back.
		ad(main).performClick();
		main.createScreen();
		assertNull(ad(main));
		main.createScreen();
		assertNotNull(ad(main));
	}

	@Test
	public void backOnTheMenuOrLeavingFinishesOnceAndStopsThePlayers() throws Exception {
		Main main = Phone.launchToMenu();
		MediaPlayer music = main.mpMusic;
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		assertFalse(music.isPlaying());
		assertNull(main.mpMusic);
		assertNull(main.mpSiren);
		assertNull(Phone.current());
		// onPause is called again after finishing to check that it runs without error.
		main.onPause();

		// leaving while the loading thread creates the second player
		Thread[] loader = new Thread[1];
		AtomicInteger created = new AtomicInteger();
		CountDownLatch inSecond = new CountDownLatch(1), resume = new CountDownLatch(1);
		// The provider blocks the loading thread inside its second player creation until resume
		// opens, recording that thread so its crashes can be collected.
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			if (created.incrementAndGet() == 2) {
				loader[0] = Thread.currentThread();
				inSecond.countDown();
				try {
					resume.await();
				} catch (InterruptedException e) {
				}
			}
			return new ShadowMediaPlayer.MediaInfo(400, 0);
		});
		main = Robolectric.buildActivity(Main.class).setup().get();
		// Waits until loading is inside the second creation, by which point the first player
		// already exists.
		inSecond.await();
		assertNotNull(main.mpMusic);
		ArrayList<Throwable> crashes = new ArrayList<Throwable>();
		loader[0].setUncaughtExceptionHandler((t, e) -> crashes.add(e));
		// Leaving at this point finishes the activity while loading is still running.
		main.onPause();
		assertTrue(main.isFinishing());
		resume.countDown();
		loader[0].join(20000);
		assertFalse(loader[0].isAlive());
		// The loading thread must end without an uncaught exception and leave no player or module
		// behind.
		assertEquals("[]", crashes.toString());
		assertNull(main.mpMusic);
		assertNull(Phone.current());
	}
}
