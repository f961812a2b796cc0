/*
 * Declares the callbacks an application module implements: accelerometer, key, touch, pause and
 * window-focus events, plus a per-tick process step and painting onto a Canvas, most of them
 * receiving the Screen.
 */
package alriren.gfx;

import android.graphics.Canvas;
import android.view.KeyEvent;
import android.view.MotionEvent;

public interface AppModule {
    public void onAccelerometer(float ax, float ay, float az);
    public boolean onKeyDown(Screen screen, int keyCode, KeyEvent event);
    public boolean onKeyUp(Screen screen, int keyCode, KeyEvent event);
    public void onPaint(Screen screen, Canvas cvs);
    public void onPause(Screen screen, boolean pause);
    public void onProcess(Screen screen);
    public boolean onTouchEvent(MotionEvent event);
    public void onWindowFocusChanged(Screen screen, boolean hasFocus);
}
