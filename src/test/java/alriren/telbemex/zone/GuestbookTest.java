/*
 * Robolectric tests that drive Guestbook through its public calls against a local ZoneServer. The
 * app's HTTP traffic reaches that server because the http.proxyHost and http.proxyPort properties
 * point at it. Guestbook reports its results through listener callbacks, and the listener turns
 * each one into an item on a blocking queue. next takes these items in order, waiting up to 20 s,
 * so a missing callback gives null and a failed assertion instead of a hang.
 */
package alriren.telbemex.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import zoneserver.ZoneServer;

/** Guestbook as a caller uses it, against the stand-in guestbook service. */
@RunWith(RobolectricTestRunner.class)
public class GuestbookTest {
	ZoneServer server;
	LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
	Context context = RuntimeEnvironment.getApplication();

	Guestbook.GuestbookEvents listener = new Guestbook.GuestbookEvents() {
		public void onGuestbookUpdated(Guestbook guestbook, boolean result) {
			events.add(result);
		}
		public void onCaptchaGot(Guestbook guestbook, Bitmap captcha) {
			events.add(captcha);
		}
		public void onRecordAdded(Guestbook guestbook, String nname, String ntime, String ntext) {
			// Flattens a record to name@time:text so that one string check covers all three
			// fields.
			events.add(nname + "@" + ntime + ":" + ntext);
		}
		public void onRecordRejected(Guestbook guestbook, String details) {
			events.add("rejected: " + details);
		}
	};

	@Before
	public void startServer() throws Exception {
		server = new ZoneServer();
		// Set before any request is made; stopServer clears both properties so later tests connect
		// directly.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + server.getPort());
	}

	@After
	public void stopServer() throws Exception {
		server.close();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	Object next() throws Exception {
		return events.poll(20, TimeUnit.SECONDS);
	}

	Guestbook open() {
		return new Guestbook(context, "gb.xml", listener, "D.M.Y h:i", "FIREACCIDENT", android.R.layout.simple_list_item_2,
				new int[] { android.R.id.text1, android.R.id.text2, android.R.id.text1 });
	}

	@Test
	public void historyIsSavedAndLoadedIntoTheAdapter() throws Exception {
		Guestbook gb = open();
		assertEquals(0, gb.getDataAdapter().getCount());
		// The body contains markup; the adapter check below shows the tags stripped.
		gb.addRecord("1234", "Ann", "Hot <b>day</b>");
		assertTrue(next().toString().startsWith("Ann@"));
		gb.updateFromWeb();
		assertEquals(true, next());
		assertEquals(1, gb.getDataAdapter().getCount());
		HashMap<?, ?> item = (HashMap<?, ?>) gb.getDataAdapter().getItem(0);
		assertEquals("Ann", item.get("name").toString());
		assertEquals("Hot day", item.get("body").toString());
		// A second Guestbook over the same file sees the record, which shows the history was saved
		// and reloaded.
		assertEquals(1, open().getDataAdapter().getCount());
	}

	@Test
	public void captchaAndRecordsAreAnsweredOrRejected() throws Exception {
		Guestbook gb = open();
		gb.getCaptcha();
		Bitmap captcha = (Bitmap) next();
		assertTrue(captcha.getWidth() > 0);
		gb.addRecord("1234", "Bob", "Hello");
		// The time follows the "D.M.Y h:i" format given in open, expanded to two-digit day, month,
		// hour and minute and a four-digit year.
		assertTrue(next().toString().matches("Bob@\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:Hello"));
		gb.addRecord("1234", " ", "Hello");
		// A name made only of a space is rejected, and the details string reaches
		// onRecordRejected.
		assertEquals("rejected: Name is empty", next());
		// Once the server is closed, the next add fails and is reported as a System error
		// rejection.
		server.close();
		gb.addRecord("1234", "Bob", "Hello");
		assertEquals("rejected: System error", next());
	}
}
