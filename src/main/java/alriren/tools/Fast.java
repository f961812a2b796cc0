/*
 * Static Android helpers: an MD5 hex digest of a string, package version lookups, stack trace
 * logging, and matrix-based bitmap drawing with rotation, scale and alpha.
 */
package alriren.tools;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Fast {
	public static final String md5(String s) {
		String str = "";
		if(s==null){
			s = "";
		}
		// Null is hashed as the empty string, and the bytes use the platform default charset.
		byte[] defaultBytes = s.getBytes();
	    try{
	        MessageDigest algorithm = MessageDigest.getInstance("MD5");
	        algorithm.reset();
	        algorithm.update(defaultBytes);
	        byte messageDigest[] = algorithm.digest();
	         StringBuffer hexString = new StringBuffer();
	        for (int i=0;i<messageDigest.length;i++) {
	            // Masking gives the unsigned byte value, and the padding below turns 0x0A from "a"
	            // into "0a", so the output is 32 hex characters. If MD5 is unavailable, the empty
	            // string is returned.
	            String hs = Integer.toHexString(0xFF & messageDigest[i]);
	            while(hs.length()<2) {
	            	hs = "0"+hs;
	            }
	            hexString.append(hs);
	        }
	        return hexString.toString();
	 
	    }catch(NoSuchAlgorithmException nsae){
	    }
	    return str;
	}
	
	public static final String getVersionName(Context c){
		String s = null;
		try{
        	PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName() , 0);
        	s = pinfo.versionName;
        }catch(Exception ex){
        }
        return s; 
	}
	
	public static final String getVersionCode(Context c){
		String s = null;
		try{
        	PackageInfo pinfo = c.getPackageManager().getPackageInfo(c.getPackageName() , 0);
        	// The version code is returned as a decimal string, or null if the lookup fails.
        	s = ""+pinfo.versionCode;
        }catch(Exception ex){
        }
        return s; 
	}
	
	public static final void LogStackTrace(String logFacility,Exception ex){
    	for(StackTraceElement ste : ex.getStackTrace()){
    		Log.d(logFacility,ste.getClassName()+"."+ste.getMethodName()+" on Line "+ste.getLineNumber());
    	}
    	
    }

	/**
	 * The bitmap is rotated about (rotX,rotY), then scaled about the same point, then shifted by
	 * (x-rotX, y-rotY) so that the pivot lands on (x,y). Alpha follows Paint's 0 to 255 range.
	 */
	public static final void drawBitmap(Canvas canvas, Bitmap img, int x, int y,int rotX, int rotY, float angle, float scaleX, float scaleY, int alpha){
		try{
			Matrix m = new Matrix();
			Paint pnt = new Paint();
			pnt.setColor(-1);
			pnt.setAlpha(alpha);
			m.setTranslate(0, 0);
			if(angle!=0){
				m.postRotate(angle, rotX, rotY);
			}
			if(scaleX!=1 || scaleY!=1){
				m.postScale(scaleX, scaleY, rotX, rotY);
			}
			m.postTranslate(x-rotX, y-rotY);
			canvas.drawBitmap(img, m, pnt);
		}catch(Exception ex){
		}

	}
	/**
	 * With a zero pivot, no rotation and unit scale, the bitmap's top-left corner is placed at
	 * (x,y).
	 */
	public static final void drawBitmap(Canvas canvas, Bitmap img, int x, int y, int alpha){
		Fast.drawBitmap(canvas, img, x, y, 0, 0, 0, 1, 1, alpha);
	}
}
