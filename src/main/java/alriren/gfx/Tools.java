package alriren.gfx;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

public class Tools {
	/**
	 * Sets given Activity to go in full screen mode
	 * 
	 * @param activity
	 *            Activity to set to full screen mode
	 */
	public final static void fullScreen(Activity activity) {
		Window w = activity.getWindow();
		w.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		// Window features must be requested before the content view is set. Android throws if they
		// are requested later.
		activity.requestWindowFeature(Window.FEATURE_NO_TITLE);
		activity.requestWindowFeature(Window.FEATURE_PROGRESS);
	}
}
