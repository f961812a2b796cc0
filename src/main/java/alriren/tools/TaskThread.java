/*
 * A Thread base class that adds a blocking HTTP download into a byte array and a cooperative abort
 * flag; subclasses call loadFile from run().
 */
package alriren.tools;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.net.HttpURLConnection;
import java.net.URL;

public class TaskThread extends Thread {
	/**
	 * The flag is volatile so that a doAbort call from another thread is seen here; it is checked
	 * only after each read returns, so reads are bounded by readTimeout.
	 */
	protected volatile boolean isAborted = false;
	public synchronized void doAbort(){
		this.isAborted = true;
	}
	public byte[] loadFile(String surl, int connectTimeout, int readTimeout) throws Exception{
		URL url = new URL(surl);
		HttpURLConnection conn = (HttpURLConnection)url.openConnection();
		conn.setReadTimeout(readTimeout);
		conn.setConnectTimeout(connectTimeout);
		conn.connect();
		Log.d("app","responce = "+conn.getResponseCode());
        byte[] ret;
        DataInputStream dis = new DataInputStream(conn.getInputStream());        
		int clen = conn.getContentLength();
        // getContentLength returns -1 when the server sends no length.
        if (clen > -1){
        	// Known content length: read exactly that many bytes, growing the buffer as data arrives
        	ByteArrayOutputStream baos = new ByteArrayOutputStream(Math.min(clen, 16384));
        	byte[] buf = new byte[16384];
        	int remaining = clen;
        	while (remaining > 0){
        		// Reads at most the remaining bytes, so nothing past the declared length is
        		// consumed; an early end of stream raises EOFException.
        		int bytesRead = dis.read(buf, 0, Math.min(remaining, buf.length));
        		if(bytesRead < 0){
        			throw new EOFException();
        		}
        		baos.write(buf, 0, bytesRead);
        		remaining -= bytesRead;
        		if(this.isAborted) throw new Exception();
        	}
        	ret = baos.toByteArray();
        }else{
        	// Unknown content length: read in chunks until the stream ends
        	ByteArrayOutputStream baos = new ByteArrayOutputStream();
        	byte[] buf = new byte[16384];
        	int bytesRead;
        	do {
        		bytesRead = dis.read(buf, 0, 16384);
        		if(bytesRead>0){
        			baos.write(buf, 0, bytesRead);
        		}
        		if(this.isAborted) throw new Exception();
        	} while (bytesRead > 0);
        	ret = baos.toByteArray();
        	// An empty body here returns null, whereas a declared length of 0 returns an empty
        	// array.
        	if(ret!=null && ret.length<1){
        		ret = null;
        	}
        }
        System.gc();
        return ret;
	}
}
