/*
 * Keeps a local high-score table of records in memory, stored as XML in a private app file, and
 * syncs it with a web service through GET requests on background threads. Records carry a submit
 * id: null means not yet sent, "x" means never send, and any other value is the id the service
 * knows. Sorting by score, highest first, happens before saving and checking, so only the top
 * recordsMaxCount entries are written, counted or cleaned up. The web methods build pipe-separated
 * commands, and the service answers "id|place" lines that set each record's place.
 */
package alriren.telbemex.zone;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import alriren.tools.SimpleXML;

public class HighScores {

	/**
	 * Callback run on the worker thread of updateFromTheWeb once its pass ends, even when the pass
	 * failed.
	 */
	public static interface AfterUpdateEvent {
		/**
		 * After updating event handler.
		 * @param forScore - score object that was updated.
		 * @param succeeded - true = update ran through without error, false = it failed.
		 * @param updatedTimes - number of updated records.
		 */
		void onAfterUpdate(HighScores forScore, boolean succeeded, int updatedTimes);
	}
	
	Context context;
	String filename;
	public int recordsMaxCount;
	public ArrayList<Record> records;
	public HighScores(Context context, String filename, int maxCount) {
		this.context = context;
		this.filename = filename;
		this.recordsMaxCount = maxCount;
		// Clamped so every cap check below keeps at least one record.
		if (recordsMaxCount < 1) recordsMaxCount = 1;
		this.records = new ArrayList<Record>();
	}

	// Ids are the clock in ms, moved on by one where two records would otherwise get the same id.
	static long lastSubmitId = 0L;
	static synchronized String newSubmitId() {
		// Example: with lastSubmitId 1000 and the clock also at 1000, the result is max(1001,
		// 1000) = 1001, so ids stay unique and rising within a process.
		lastSubmitId = Math.max(lastSubmitId + 1, System.currentTimeMillis());
		return "" + lastSubmitId;
	}

	public void clear() {
		Log.d("app",  "HighScores.clear()");
		records.clear();
	}
	public void addRecord(String name, int score, HashMap<String, String> values, boolean doSubmit) {
		Record nrec = new Record(name, score, values); 
		// "x" marks a record that is never sent to the web service
		if (doSubmit) nrec.submitId = null;
		else nrec.submitId = "x";
		records.add(nrec);
	}
	/**
	 * Inner class, so each Record is tied to its HighScores instance and shares the static id
	 * counter.
	 */
	public class Record {
		public String submitId = null;
		public int score;
		public String name;
		public int place;
		public HashMap<String, String> values;
		public Record(String name, int score, HashMap<String, String> values) {
			this.score = score;
			this.name = name;
			// -1 means the service has not yet ranked this record.
			this.place = -1;
			this.values = new HashMap<String, String>();
			if ((values != null) && (values.size() > 0)) this.values.putAll(values);
		}
		public void Save(SimpleXML parent) {  
			SimpleXML rc = parent.createChild("Record");
			rc.createChild("Name").setText(this.name);
			rc.createChild("Score").setText("" + this.score);
			rc.createChild("Place").setText("" + this.place);
			// A null or blank id is not written, so it loads back as null and the record counts as
			// unsent again.
			if ((this.submitId != null) && (!this.submitId.trim().equals("")))
				rc.createChild("SubmitId").setText(this.submitId);
			if ((this.values != null) && (this.values.size() > 0)) {
				SimpleXML vrc = rc.createChild("Entries");
				for (Map.Entry<String, String> ekv : this.values.entrySet()) {
					SimpleXML vrcc = vrc.createChild("Entry");
					vrcc.setAttr("key", ekv.getKey());
					vrcc.setAttr("value", ekv.getValue());
				}				
			}
		}
		/**
		 * Fields are filled in order, and any failure stops there. If the Entries node is missing,
		 * name, score, place and submitId are already set and values stays as it was.
		 */
		public void Load(SimpleXML item) { 
			try {
				this.name = item.getNodeByPath("Name", true).getText();
				this.score = Integer.parseInt(item.getNodeByPath("Score", false).getText());
				this.place = Integer.parseInt(item.getNodeByPath("Place", false).getText());
				try {
					this.submitId = item.getNodeByPath("SubmitId", false).getText();
				} catch (Exception e) { this.submitId = null; }  
				Vector<SimpleXML> vrc = item.getNodeByPath("Entries", false).getChildren("Entry");
				this.values.clear();
				for (SimpleXML entry : vrc) {
					values.put(entry.getAttr("key"), entry.getAttr("value"));
				}				
			} catch (Exception e) { return; }  
		}
		
		/**
		 * Gives an unsent record an id first. Any "|" in the name becomes "!" so the command
		 * always has four fields. Returns null if URL encoding fails.
		 */
		public String submitRequest() {
			if (submitId == null) submitId = newSubmitId();
			String s = "SUBMIT|" + submitId + "|" + name.replace("|", "!") + "|" + score;
			String rete = null;
			try {
				rete = URLEncoder.encode(s, "UTF-8");				 
			} catch (Exception e) { }
			return rete;
		}
		public String rankRequest() {
			// Unsent records have no id the service could rank.
			if (submitId == null) return null;
			String s = "RANK|" + submitId;
			String rete = null;
			try {
				rete = URLEncoder.encode(s, "UTF-8");				 
			} catch (Exception e) { }
			return rete;
		}		
		
		/**
		 * The answer must be "id|place" for this record's id. For example, "123|4" sets place to 4
		 * when submitId is "123". Any other id, or a malformed answer, returns false and leaves
		 * place unchanged.
		 */
		public boolean submitAccept(String answer) {
			try {
				String[] a = answer.split("\\|");
				if (a[0].trim().equals(submitId)) {
					place = Integer.parseInt(a[1].trim());
					return true;
				}
			} catch (Exception e)  { }
			return false;
		}

	}
	
	public void saveToXml(HashMap<String, String> extras) {		
		// Sorting first makes the cap below keep the highest scores.
		Sort();
		SimpleXML xml = new SimpleXML("HighScores");		
		if ((extras != null) && (extras.size() > 0)) {
			SimpleXML ents = xml.createChild("Extras");
			for (Map.Entry<String, String> ekv : extras.entrySet()) {
				SimpleXML ent = ents.createChild("Extra");
				ent.setAttr("name", ekv.getKey());
				ent.setText(ekv.getValue());
			}
		}
		int cnt = 0;
		SimpleXML rcdsx = xml.createChild("Records");
		for (Record rcd : records) {
			rcd.Save(rcdsx);
			cnt++;
			if (cnt >= recordsMaxCount) break;
		}
		try {
			// The old file is removed before writing, and errors are ignored. A failed write can
			// therefore leave no file at all.
			context.deleteFile(filename);
		} catch (Exception e) { }
		try {
			FileOutputStream fos = context.openFileOutput(filename,  Context.MODE_PRIVATE);
			OutputStreamWriter osr = new OutputStreamWriter(fos, "Utf-8");
			osr.write(SimpleXML.saveXml(xml));
			osr.close();
		} catch (Exception e) { }
	}

	public void loadFromXml(HashMap<String, String> extras) {
		SimpleXML xml = null;
		try {
			xml = SimpleXML.loadXml(context.openFileInput(filename));
		} catch (Exception e) { }
		// A missing or unreadable file returns here, leaving records and extras untouched.
		if (xml == null) return;
		try {
			// extras is cleared only once a file has parsed, so a null map ends this block with no
			// extras loaded.
			extras.clear();
			SimpleXML extr = xml.getNodeByPath("Extras", false);
			Vector<SimpleXML> es = extr.getChildren("Extra");
			for (SimpleXML e : es) {
				try {
					String k = e.getAttr("name");
					String v = e.getText();
					extras.put(k, v);
				} catch (Exception e1) { }
			}
		} catch (Exception e) { }
		try {
			records.clear();
			int cnt = 0;
			Vector<SimpleXML> xmlrecs = xml.getNodeByPath("Records", false).getChildren("Record");
			for (SimpleXML xmlrec : xmlrecs) {
				try {
					// Record.Load swallows its own errors, so a partly read record is still added
					// with whatever fields it got.
					Record nrec = new Record("", 0, null);
					nrec.Load(xmlrec);
					records.add(nrec);
					cnt++;
					// Stops at the cap in file order. The file was sorted when it was saved.
					if (cnt >= recordsMaxCount) break;
				} catch (Exception e) { }
			}
			Sort();
		} catch (Exception e) { }
	}
	
	// sorts by score, highest first
	private Comparator<Record> hsComparator = new Comparator<Record>() {
    	public int compare (Record hsr1, Record hsr2) {
    		return (hsr1.score < hsr2.score ? 1 : (hsr1.score > hsr2.score ? -1 : 0));
    	}
	};
	public void Sort() {
		Collections.sort(records, hsComparator);
	}
	
	/**
	 * Walks the sorted top recordsMaxCount entries. A strictly lower score there means the new
	 * score fits. Otherwise it fits only if the table is not full. Example: with a cap of 3 and
	 * scores 50, 40, 30, a score of 35 returns true, but 30 returns false because ties do not
	 * qualify.
	 */
	public boolean isInHiscores(int score) {
		Sort();
		int cnt = 0;
		for (Record r : records) {
			if (r.score < score) return true;
			cnt++;
			if (cnt >= recordsMaxCount) break;
		}
		return (cnt < recordsMaxCount);
		
	}
	
	/**
	 * Without evenNonSubmitted, only records that already have an id are included. With it, unsent
	 * records also get a fresh id through submitRequest.
	 */
	public ArrayList<String> submitRequests(boolean evenNonSubmitted) {
		ArrayList<String> al = new ArrayList<String>();
		for (final Record r : records) {
			if ("x".equals(r.submitId)) continue;
			if ((r.submitId != null) || (evenNonSubmitted)) {
				String rq = r.submitRequest();
				if (rq != null) al.add(rq);
			}
		}
		return al;
	}
	public boolean submitAccepts(ArrayList<String> accepts) {
		boolean ret = false;
		try {
			// Each answer goes to the first record whose id matches. The result is true if at
			// least one answer matched.
			for (String accept : accepts) {
				for (Record r : records) {
					if (r.submitAccept(accept)) {
						ret = true;
						break;
					}
				}
			}
		} catch (Exception e) { }
		return ret;
	}

	/**
	 * When set, the next updateFromTheWeb sends KILLALL once and then clears the flag.
	 */
	public boolean nextKillAll = false;
	public void cleanupWebScores(String serviceUrl, String appId) {
		// The ids are appended after "CLEANUP|", joined with "|".
		String surl = serviceUrl + "?did=" + Tools.getDevId(context) + "&apid=" + appId + "&act=CLEANUP|";
		int rcnt = 0;
		String suid = "";
		for (Record rec : records) {
			// Any non-null id is listed, "x" included, from the first recordsMaxCount records.
			if (rec.submitId != null) {
				if (suid != "") suid += "|"; 
				suid += rec.submitId;
			}
			rcnt++;
			if (rcnt >= recordsMaxCount) break;
		}
		// With no ids, no request is made.
		if (suid == "") return;
		final String surl2 = surl + suid;
		// The request runs in the background, and its response and errors are ignored.
		Thread uft = new Thread() {
			@Override public void run() {
				try {
					loadFile(surl2, 10000, 10000);
				} catch (Exception e) { }
			}
		};
		uft.start();
	}
	public void updateFromTheWeb(String serviceUrl, String appId, final AfterUpdateEvent aue) {
		final String surl = serviceUrl + "?did=" + Tools.getDevId(context) + "&apid=" + appId + "&act=";
		final HighScores scores = this;
		Thread uft = new Thread() {
			@Override public void run() {
				int ck = 0;
				boolean success = false;
				try {
					// KILLALL goes out before the per-record requests. If it fails, the whole pass
					// ends with success false.
					if (nextKillAll) { 
						nextKillAll = false;
						loadFile(surl + "KILLALL", 10000, 10000);
					}
					for (final Record r : records) {
						Log.d("app", "SubmitId = " + r.submitId);
						if ("x".equals(r.submitId)) continue;
						if (r.submitId != null) {
							try {
								String rq = r.rankRequest();					
								if (rq != null) {
									Log.d("app", "rq = " + rq);
									// Records with an id ask for their current rank. ck counts
									// only places that changed.
									String sanswer = new String(loadFile(surl + rq, 10000, 10000));
									int oldrank = r.place;
									if (r.submitAccept(sanswer)) {
										if (oldrank != r.place) ck++;
									}
								}
							} catch (Exception e) { }
						} else {
							try {
								// An unsent record gets its id before the request, so the answer
								// can be matched against it.
								r.submitId = newSubmitId();
								String rq = r.submitRequest();
								if (rq != null) {
									Log.d("app", "rq = " + rq);
									String sanswer = new String(loadFile(surl + rq, 10000, 10000));							
									if (r.submitAccept(sanswer)) ck++;
								}
							} catch (Exception e) { 
								// On any failure the id goes back to null, so the next pass
								// submits the record again.
								r.submitId = null;
							}
						}
					}
					// Per-record errors are caught inside the loop, so reaching this line does not
					// mean every request succeeded.
					success = true;
				} catch (Exception e) { }
				try {
					aue.onAfterUpdate(scores, success, ck);
				} catch (Exception e) { }
			}
		};
		uft.start();
	}
	
	/**
	 * Makes a GET request with the given timeouts in milliseconds and returns the body bytes.
	 */
	byte[] loadFile(String surl, int connectTimeout, int readTimeout) throws Exception {
		URL url = new URL(surl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);		
		conn.connect();
				
		DataInputStream dis = new DataInputStream(conn.getInputStream());
		
		int clen = conn.getContentLength();
		byte[] ret;
		// When the server sends a length, exactly that many bytes are read. EOFException is thrown
		// if the stream ends early, and a length of 0 gives an empty array.
		if (clen > -1) {
			int chunk = 16384;
			ByteArrayOutputStream cbaos = new ByteArrayOutputStream(Math.min(clen, chunk));
			byte[] cbuf = new byte[chunk];
			int remaining = clen;
			while (remaining > 0) {
				int n = dis.read(cbuf, 0, Math.min(chunk, remaining));
				if (n < 0) throw new EOFException();
				cbaos.write(cbuf, 0, n);
				remaining -= n;
			}
			ret = cbaos.toByteArray();
		} else {
			int bytesRead;
			int bufsize = 16384;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buf = new byte[bufsize];
			// With no length, reading runs until the stream ends. An empty body returns null.
			do {
				bytesRead = dis.read(buf, 0, bufsize);
				if (bytesRead > 0) {
					baos.write(buf, 0, bytesRead);
				}
			} while (bytesRead > 0);
			ret = baos.toByteArray();
			if ((ret != null) && (ret.length < 1)) ret = null;
		}
		System.gc();
		return ret;
	}

}
