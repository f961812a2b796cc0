package ru.telbemex.fireaccident;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;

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
 * leaves the activity the way the game ends it, through finish.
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

	static Main launchToMenu() {
		Main main = launch(false);
		waitFor(() -> current() instanceof Menu);
		return main;
	}
}
