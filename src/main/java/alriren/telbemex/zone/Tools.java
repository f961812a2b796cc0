/*
 * Holds static helpers shared by the zone code: a hashed device id used in service URLs, a
 * blocking HTTP GET that reads the whole response body, and a text formatter for timestamps stored
 * as fixed-position digit strings.
 */
package alriren.telbemex.zone;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;

import alriren.tools.Fast;

public class Tools {
	/**
	 * Returns the MD5 of the telephony device id from Fast.md5, or null if any step throws.
	 */
	public static String getDevId(Context context) {
		String s = null;
		try {
			TelephonyManager tmgr = (TelephonyManager)(context.getSystemService(Context.TELEPHONY_SERVICE));
			s = Fast.md5(tmgr.getDeviceId());
		} catch (Exception e) { }
		return s;
	}
	
	/**
	 * Reads the body the same way as HighScores.loadFile. A known length must arrive in full or
	 * EOFException is thrown, and an empty body of unknown length returns null.
	 */
	public static byte[] getUrl(String surl, int connectTimeout, int readTimeout) throws Exception {
		URL url = new URL(surl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setRequestMethod("GET");
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);		
		conn.connect();
				
		DataInputStream dis = new DataInputStream(conn.getInputStream());
		
		int clen = conn.getContentLength();
		byte[] ret;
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
	
	
	// intime is "YYYYMMDDhhiiss"; a backslash in the template emits the next character literally
	public static final String formatTime(String intime, String template) {
		String ret;
		if (template == null) return intime;
		if (template.trim().length() < 1) return intime;
		ret = "";		
		boolean missNext = false;
		for (int f = 0; f < template.length(); f++) {
			if (!missNext) {
				String ct = template.substring(f,f+1);
				// The backslash itself is dropped, and the else branch below copies the next
				// character as is.
				if (ct.equals("\\")) {
					missNext = true;
				} else {
					if (ct.equals("Y"))
						ret += intime.substring(0, 4);
					else if (ct.equals("M"))
						ret += intime.substring(4, 6);
					else if (ct.equals("D"))
						ret += intime.substring(6, 8);
					else if (ct.equals("h"))
						ret += intime.substring(8, 10);
					else if (ct.equals("i"))
						ret += intime.substring(10, 12);
					else if (ct.equals("s"))
						ret += intime.substring(12, 14);
					else ret += ct;
				}
			} else {
				ret += template.substring(f,f+1);
				missNext = false;
			}
		}
		return ret;
	}
}
