/*
 * Checks a launch that has a created surface. While loadingGate is closed the Loading module is
 * shown; once it opens, loading finishes and the menu appears with its first two pictures, no
 * score picture, and music playing.
 */
package ru.telbemex.fireaccident;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/** The start: Main launched as Android launches it, run to the menu. */
public class StartTest extends Phone {
	@Test
	public void launchShowsLoadingThenTheMenuWithMusic() {
		Phone.loadingGate = new CountDownLatch(1);
		Main main = Phone.launch(true);
		assertTrue(Phone.current() instanceof Loading);
		Phone.loadingGate.countDown();
		Phone.waitFor(() -> Phone.current() instanceof Menu);
		assertNotNull(main.menu.spr[0]);
		assertNotNull(main.menu.spr[1]);
		assertNull(main.menu.spr[2]);
		assertTrue(main.mpMusic.isPlaying());
	}
}
