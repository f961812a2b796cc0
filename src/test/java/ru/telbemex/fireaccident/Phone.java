package ru.telbemex.fireaccident;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

import alriren.gfx.AppModule;

/**
 * The phone's part of a launch: it knows the raw sounds and creates Main's surface. Each test
 * leaves the activity the way the game ends it, through finish. Also the steps that several tests
 * share: stepping the current module, filling the high-score form and reading a saved file.
 */
@RunWith(RobolectricTestRunner.class)
abstract class Phone {
	@After
	public void leave() {
		if (Main.inst != null && !Main.inst.finished && Main.inst.mpMusic != null) Main.inst.finish();
	}

	/** Main's loading thread waits here when it creates its first player, until the test opens it. */
	static CountDownLatch loadingGate = new CountDownLatch(0);

	static Main launch(boolean createSurface) {
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			try {
				loadingGate.await();
			} catch (InterruptedException e) {
			}
			return new ShadowMediaPlayer.MediaInfo(400, 0);
		});
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		if (createSurface) {
			ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(Main.screen).getFakeSurfaceHolder();
			for (SurfaceHolder.Callback cb : holder.getCallbacks()) cb.surfaceCreated(holder);
		}
		return main;
	}

	static void waitFor(BooleanSupplier condition) {
		long till = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < till) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
		assertTrue(condition.getAsBoolean());
	}

	static AppModule current() {
		return Main.screen.getThread().getCurrentModule();
	}

	static void step(int ticks) {
		for (int f = 0; f < ticks; f++) Phone.current().onProcess(Main.screen);
	}

	static String read(Main main, String file) throws Exception {
		try (InputStream is = main.openFileInput(file)) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			is.transferTo(bos);
			return bos.toString("UTF-8");
		}
	}

	/** Enters a score through the high-score form with the submit box ticked. */
	static void submit(Main main, String name, int score) {
		main.setHighscoreScreen(score, 0.3f);
		((EditText) main.vHiscore.findViewById(R.id.etName)).setText(name);
		((CheckBox) main.vHiscore.findViewById(R.id.cbHSSubmit)).setChecked(true);
		main.vHiscore.findViewById(R.id.bHSOk).performClick();
	}

	static Main launchToMenu() {
		Main main = launch(false);
		waitFor(() -> current() instanceof Menu);
		return main;
	}
}
