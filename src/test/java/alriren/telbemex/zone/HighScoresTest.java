/*
 * Unit tests for HighScores, a capped score table saved to an XML file, and for the Tools and Fast
 * helpers. table fills a fresh table through addRecord and names each record p<score>_<index>, so
 * tests can tell equal scores apart and check order by name. Records, their submit ids and their
 * places are read straight from the public fields.
 */
package alriren.telbemex.zone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import alriren.tools.Fast;

@RunWith(RobolectricTestRunner.class)
public class HighScoresTest {
	static HighScores table(int max, int... scores) {
		HighScores hs = new HighScores(RuntimeEnvironment.getApplication(), "t.xml", max);
		// The suffix is the record count before the add, so names stay unique even when scores are
		// equal.
		for (int s : scores) hs.addRecord("p" + s + "_" + hs.records.size(), s, null, false);
		return hs;
	}

	static String names(HighScores hs) {
		String s = "";
		for (HighScores.Record r : hs.records) s += r.name + " ";
		return s.trim();
	}

	@Test
	public void isInHiscoresBeatsOneOfTheTopOrFillsAFreePlace() {
		HighScores hs = table(3, 70, 90, 80);
		// 75 beats 70, the lowest of the three.
		assertTrue(hs.isInHiscores(75));
		// Equalling the lowest score is not enough.
		assertFalse(hs.isInHiscores(70));
		// a fourth record past the cap does not count
		hs.addRecord("low", 10, null, false);
		assertFalse(hs.isInHiscores(50));
		// With fewer records than the cap, even a score of 1 qualifies.
		assertTrue(table(3, 90, 80).isInHiscores(1));
	}

	@Test
	public void sortIsHighestFirstAndKeepsTiesInOrder() {
		HighScores hs = table(5, 5, 9, 5, 7);
		hs.Sort();
		// The sort is stable: the two 5s keep their insertion order, p5_0 before p5_2.
		assertEquals("p9_1 p7_3 p5_0 p5_2", names(hs));
	}

	@Test
	public void saveKeepsTheTopRecordsAndLoadCapsInFileOrder() {
		HighScores hs = table(4, 10, 40, 30, 20);
		// Special XML characters in a name and in a value check that saving escapes them.
		hs.records.get(0).name = "<A&B> \"q\"";
		hs.records.get(1).values.put("reaction", "0.5 & <1>");
		HashMap<String, String> extras = new HashMap<String, String>();
		extras.put("lastname", "x<y");
		hs.saveToXml(extras);
		HighScores two = table(2);
		HashMap<String, String> read = new HashMap<String, String>();
		two.loadFromXml(read);
		assertEquals("x<y", read.get("lastname"));
		// A table capped at 2 reads only the first two records in the file, which are the top
		// scores, 40 and 30.
		assertEquals("p40_1 p30_2", names(two));
		assertEquals("0.5 & <1>", two.records.get(0).values.get("reaction"));
		assertEquals("x", two.records.get(0).submitId);
		HighScores.Record low = hs.records.get(3);
		assertEquals("<A&B> \"q\"", low.name);
		// a table of 3 saves only its 3 best
		hs.recordsMaxCount = 3;
		hs.saveToXml(null);
		HighScores all = table(9);
		all.loadFromXml(read);
		// The records past the third were not saved, so even a cap of 9 reads back three.
		assertEquals("p40_1 p30_2 p20_3", names(all));
	}

	@Test
	public void submitAcceptTakesThePlaceOnlyForItsOwnId() {
		HighScores.Record r = table(1, 50).records.get(0);
		r.submitId = "123";
		// A reply has the form id|place. Another id, a non-numeric place, or a reply without a
		// separator all leave place at -1.
		assertFalse(r.submitAccept("124|2"));
		assertFalse(r.submitAccept("123|x"));
		assertFalse(r.submitAccept("garbage"));
		assertEquals(-1, r.place);
		// Spaces around either part are accepted.
		assertTrue(r.submitAccept(" 123 | 4 "));
		assertEquals(4, r.place);
	}

	@Test
	public void submitRequestsGiveEachRecordItsOwnIdAndSkipRecordsNeverToBeSent() {
		HighScores hs = table(9, 10);
		for (int f = 0; f < 5; f++) hs.addRecord("s" + f, 20 + f, null, true);
		// Only the five records added with the last flag set produce requests.
		assertEquals(5, hs.submitRequests(true).size());
		HashSet<String> ids = new HashSet<String>();
		for (HighScores.Record r : hs.records) ids.add(r.submitId);
		// All six records, including the one never sent, end up with distinct ids.
		assertEquals(6, ids.size());
		// The reply sets the place only on the record whose id it carries.
		assertTrue(hs.submitAccepts(new ArrayList<String>(Arrays.asList(hs.records.get(3).submitId + "|1"))));
		assertEquals(1, hs.records.get(3).place);
		assertEquals(-1, hs.records.get(1).place);
	}

	@Test
	public void formatTimeFillsTheTemplateAndEscapes() {
		// D, M, Y, h, i and s in the template are filled from the 14-digit stamp, and a backslash
		// makes the following letter literal.
		assertEquals("17.12.2026 18:43:05 Y", Tools.formatTime("20261217184305", "D.M.Y h:i:s \\Y"));
		// A blank template returns the stamp unchanged.
		assertEquals("20261217184305", Tools.formatTime("20261217184305", " "));
	}

	@Test
	public void md5IsHexWithLeadingZerosAndNullIsEmpty() {
		// The digest comes out as 32 lowercase hex digits with leading zeros kept.
		assertEquals("900150983cd24fb0d6963f7d28e17f72", Fast.md5("abc"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", Fast.md5(null));
	}
}
