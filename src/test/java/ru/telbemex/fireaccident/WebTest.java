/*
 * Robolectric tests of score submission and rank updates against a local ZoneServer, reached
 * through the HTTP proxy properties. call sends a raw request to the score address as a given
 * device, with | URL-encoded as %7C, so tests can add rival records, plant a stale record and ask
 * for a record's rank. Each test then checks the place the app stores in its record, in scores.xml
 * and on the menu's score page.
 */
package ru.telbemex.fireaccident;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import alriren.gfx.Sprite;
import alriren.telbemex.zone.HighScores;
import alriren.telbemex.zone.Tools;
import zoneserver.ZoneServer;

/** The game's score jobs against the stand-in score service. */
public class WebTest extends Phone {
	ZoneServer server;

	@Before
	public void startServer() throws Exception {
		server = new ZoneServer();
		proxy(server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	static void proxy(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + port);
	}

	static String call(String did, String act) throws Exception {
		return new String(Tools.getUrl(P.HS_URL + "?did=" + did + "&apid=FIREACCIDENT&act=" + act, 5000, 5000));
	}

	static Bitmap picture(Sprite spr) {
		Bitmap b = Bitmap.createBitmap(spr.getFrameWidth(), spr.getFrameHeight(), Bitmap.Config.ARGB_8888);
		spr.paint(new Canvas(b), spr.getPivotX(), spr.getPivotY());
		return b;
	}

	/** Waits until CLEANUP has removed this device's record "stale" from the service. */
	static void waitForCleanup(String did) {
		Phone.waitFor(() -> {
			try {
				// An empty answer to RANK means the record no longer exists on the service.
				return call(did, "RANK%7Cstale").isEmpty();
			} catch (Exception e) {
				return false;
			}
		});
	}

	@Test
	public void submittedRecordGetsItsPlaceOnTheScorePageAndInScoresXml() throws Exception {
		// A rival scoring 900 from another device pushes the local 500 down to second place.
		call("other", "SUBMIT%7C1%7CZed%7C900");
		Main main = Phone.launchToMenu();
		String did = Tools.getDevId(main);
		// Plants a record under this device that the app's cleanup is expected to remove.
		call(did, "SUBMIT%7Cstale%7CBob%7C10");
		Phone.submit(main, "Bob", 500);
		HighScores.Record bob = main.highScores.records.get(0);
		waitForCleanup(did);
		assertEquals(2, bob.place);
		assertEquals(bob.submitId + "|2", call("other", "RANK%7C" + bob.submitId));
		assertTrue(Phone.read(main, "scores.xml").contains("<Place>2</Place>"));
		Bitmap shown = picture(main.menu.spr[2]);
		main.menu.prepareScoresPage();
		// The page already showed place 2, so rebuilding it draws an identical picture.
		assertTrue(shown.sameAs(picture(main.menu.spr[2])));
	}

	@Test
	public void menuUpdateAsksRanksSavesChangedPlacesAndCleansUp() throws Exception {
		Main main = Phone.launchToMenu();
		String did = Tools.getDevId(main);
		Phone.submit(main, "Bob", 500);
		HighScores.Record bob = main.highScores.records.get(0);
		Phone.waitFor(() -> bob.place == 1);
		call("other", "SUBMIT%7C1%7CZed%7C900");
		call(did, "SUBMIT%7Cstale%7CBob%7C10");
		// Zero makes the next menu step start an update.
		main.menu.nextHsUpdate = 0;
		Phone.step(1);
		waitForCleanup(did);
		assertEquals(2, bob.place);
		assertTrue(Phone.read(main, "scores.xml").contains("<Place>2</Place>"));
		// After an update, the next one is scheduled more than 50 minutes ahead.
		assertTrue(main.menu.nextHsUpdate > System.currentTimeMillis() + 50 * 60000);
	}

	@Test
	public void recordNotSentWhileTheServiceIsDownIsSentAtALaterUpdate() throws Exception {
		// A port that was just closed refuses connections, so the service is unreachable.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		proxy(closed.getLocalPort());
		Main main = Phone.launchToMenu();
		Phone.submit(main, "Bob", 500);
		HighScores.Record bob = main.highScores.records.get(0);
		Phone.waitFor(() -> main.menu.nextHsUpdate > 0);
		// A record that was not sent has no submit id and no place.
		assertNull(bob.submitId);
		assertEquals(-1, bob.place);
		proxy(server.getPort());
		main.menu.nextHsUpdate = 0;
		Phone.step(1);
		Phone.waitFor(() -> bob.place == 1);
		// Once the service is back, the later update sends the record and it takes first place.
		assertEquals(bob.submitId + "|1", call("other", "RANK%7C" + bob.submitId));
	}
}
