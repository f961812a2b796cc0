/*
 * Keeps a guestbook for an Android list, built from XML that is read from a private app file at
 * construction and later fetched from a remote API. updateFromWeb, getCaptcha and addRecord each
 * start a TaskThread that requests apiLink plus an action suffix, then report to the
 * GuestbookEvents callback from that worker thread. Parsed messages become rows of name, time and
 * body Spanned values held by a SimpleAdapter. getDataAdapter returns whichever adapter was built
 * last, so callers must fetch it again after a successful update.
 */
package alriren.telbemex.zone;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.widget.SimpleAdapter;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import alriren.tools.SimpleXML;
import alriren.tools.TaskThread;

public class Guestbook {
	
	Context context;
	String gbFile;
	String appId;
	String devId;
	String timeFormat;
	String apiLink;
	SimpleAdapter saGuestbook;
	GuestbookEvents gbeCallback;
	/**
	 * Set to null when each update starts, and set to the server's details text when the status is
	 * not OK.
	 */
	public String lastWebMessage;
	int itemLayoutRes;
	int[] itemElementsRes;
	
	static final String API_LINK = "http://api.example/services/fapi1.php?did=(devid)&apid=(appid)&act=";
	
	public Guestbook(Context context, String guestbookFile, GuestbookEvents gbEvents, String timeFormat, String appId, int itemLayoutRes, int[] itemElementsRes){
		this.context  = context;
		this.gbFile   = guestbookFile;
		this.gbeCallback = gbEvents;
		this.timeFormat = timeFormat;
		this.appId = appId;
		this.itemLayoutRes = itemLayoutRes;
		this.itemElementsRes = itemElementsRes;
		devId  = Tools.getDevId(this.context);
		// The link ends in "act=", so each request appends only its action, such as GB_HISTORY or
		// CAPTCHA.
		apiLink = API_LINK.replace("(devid)", this.devId).replace("(appid)",this.appId);
		// Runs synchronously so an adapter exists before getDataAdapter is called; a missing or
		// unreadable file leaves xml null, which yields an empty adapter.
		this.loadGuestbookFromFile(gbFile);
	}
	
	public void loadGuestbookFromFile(String guestbookFilename){
		SimpleXML xml = null;
		try{
        	xml = SimpleXML.loadXml(context.openFileInput(guestbookFilename));
        }catch(Exception ex){
        }
		recreateDataAdapter(xml);
	}
	
	public void updateFromWeb(){
		final Guestbook guestbook = this;
		Thread thr = new TaskThread(){
			@Override
            public void run(){
				Log.d("app","guestbook update begin");
				boolean result = false;
				lastWebMessage = null;
				try{
					byte[] b = this.loadFile(apiLink+"GB_HISTORY", 10000, 10000);
					SimpleXML xml = SimpleXML.loadXml(new ByteArrayInputStream(b));
					// Only an OK status replaces the stored file and the adapter; any other status
					// keeps the previous adapter.
					if(xml.getNodeByPath("result\\status", false).getText().equals("OK")){
						try{
							// The old file is deleted and the whole response is written back, so
							// the next constructor call shows this history.
							context.deleteFile(gbFile);
				        }catch(Exception ex){
				        }
						try{
							FileOutputStream fos = context.openFileOutput(gbFile, Context.MODE_PRIVATE);
							OutputStreamWriter osr =  new OutputStreamWriter(fos, "Utf-8");
							osr.write(SimpleXML.saveXml(xml));
							osr.close();
				        }catch(Exception ex){
				        }
						recreateDataAdapter(xml);
						result = true;
					}else{
						lastWebMessage = xml.getNodeByPath("result\\details",true).getText();
					}
				}catch(Exception ex){
				}
				try{
					// result is true only when the OK branch completed; failed requests and parse
					// errors report false.
					gbeCallback.onGuestbookUpdated(guestbook, result);
				}catch(Exception ex){

				}
				Log.d("app","guestbook update end");
			}
		};
		thr.start();
	}
	
	private void recreateDataAdapter(SimpleXML xml){
		Log.d("app","recreateDataAdapter");
		List<HashMap<String,Spanned>> content = new ArrayList<HashMap<String,Spanned>>();
		try{
			// A null xml or a missing data node throws here, and the catch leaves content empty.
			Vector<SimpleXML> msgs = xml.getNodeByPath("data",false).getChildren("message");
			if(msgs.size()>0){
				for(SimpleXML msg : msgs){
					// Messages without a name or a body are skipped rather than shown with blank
					// fields.
					if(msg.getNodeByPath("name",false)!=null && msg.getNodeByPath("body",false)!=null){
						String rectime = Tools.formatTime(msg.getNodeByPath("time",true).getText(),timeFormat);
						HashMap<String,Spanned> hmc = new HashMap<String,Spanned>();
						hmc.put("name", Html.fromHtml(msg.getNodeByPath("name",false).getText()));
						hmc.put("time", Html.fromHtml(rectime));
						// Replaces the two-character sequence backslash-n with <br /> so that
						// Html.fromHtml renders line breaks.
						hmc.put("body", Html.fromHtml(msg.getNodeByPath("body",false).getText().replace("\\n","<br />")));
						content.add(hmc);
					}
				}
			}
		}catch(Exception ex){
		}
		
		// Keys bind to itemElementsRes by position: name goes to element 0, time to element 1 and
		// body to element 2.
		saGuestbook   = new SimpleAdapter(context, content, itemLayoutRes, new String[] {"name", "time", "body" },itemElementsRes);
	}

	public SimpleAdapter getDataAdapter(){
		return saGuestbook;
	}
	
	public void getCaptcha(){
		final Guestbook guestbook = this;
		Thread thr = new TaskThread(){
			@Override
            public void run(){
				Bitmap ret;
				try{
					// A null result from loadFile makes b.length throw, and the catch turns that
					// into a null bitmap.
					byte[] b = this.loadFile(apiLink+"CAPTCHA", 10000, 10000);
					Log.d("app","Image array length: "+b.length);
					ret = BitmapFactory.decodeByteArray(b, 0, b.length);
					Log.d("app","Image array decoded");
				}catch(Exception ex){
					Log.d("app","getCaptcha() Exception: "+ex.toString());
					ret = null;
				}
				try{
					gbeCallback.onCaptchaGot(guestbook, ret);
				}catch(Exception ex){

				}
			}
		};
		thr.start();
	}
	
	public void addRecord(String captcha, String recname, String rectext){
		// The pipe separates request fields, so pipes typed by the user become "!". For example,
		// "a|b" is sent as "a!b" inside "GUESTBOOK|captcha|name|text".
		String nCaptcha  = captcha.replace("|","!");
		String nRecname  = recname.replace("|","!");
		String nRectext  = rectext.replace("|","!");
		final String req = "GUESTBOOK"+"|"+nCaptcha+"|"+nRecname+"|"+nRectext;
		final Guestbook guestbook = this;
		Thread thr = new TaskThread(){
			@Override
            public void run(){
				String details = null;
				try{
					byte[] b = this.loadFile(apiLink+URLEncoder.encode(req,"UTF-8"), 10000, 10000);
					SimpleXML xml = SimpleXML.loadXml(new ByteArrayInputStream(b));
					if(xml.getNodeByPath("result\\status", false).getText().equals("OK")){
						SimpleXML msg = xml.getNodeByPath("data\\message", false);
						// If the status is OK but no message node is present, details stays null
						// and no callback fires.
						if(msg!=null){
							String nname = msg.getNodeByPath("name", true).getText();
							String ntime = Tools.formatTime(msg.getNodeByPath("time", true).getText(),timeFormat);
							String ntext = msg.getNodeByPath("body", true).getText();
							gbeCallback.onRecordAdded(guestbook, nname, ntime, ntext);
						}
					}else{
						details = xml.getNodeByPath("result\\details",true).getText();
					}
				}catch(Exception ex){
					// This also catches exceptions thrown by onRecordAdded, which then get
					// reported as a rejection.
					details = "System error";
				}
				if(details!=null) try{gbeCallback.onRecordRejected(guestbook, details);}catch(Exception ex){}
			}
		};
		thr.start();
	}
	
	/**
	 * Every method is called on a background thread, so implementations must post any UI changes
	 * themselves.
	 */
	public static interface GuestbookEvents{
		public void onGuestbookUpdated(Guestbook guestbook, boolean result);
		public void onCaptchaGot(Guestbook guestbook, Bitmap captcha);
		public void onRecordAdded(Guestbook guestbook, String nname, String ntime, String ntext);
		public void onRecordRejected(Guestbook guestbook, String details);
	}
}
