/*
 * Shows the loading screen, a black background with the animated fire logo and a centred loading
 * label. It consumes every key and touch event.
 */
package ru.telbemex.fireaccident;

import android.graphics.Canvas;
import android.graphics.Color;
import android.view.KeyEvent;
import android.view.MotionEvent;

import alriren.gfx.AppModule;
import alriren.gfx.Screen;

public class Loading implements AppModule {

    Main m;
    
    int logoX;
    int logoY;
    
    int loadingY;
    
    String txtLoading;
    
    int loadingX;
    
    public Loading() {
	
	m = Main.inst;
	
	logoX = m.dwidth / 2;
	
	// Centres the logo and label block vertically, with one font height between them. For example,
	// dheight 480, logo 200 and font 20 give commonh 240, logoY 120 and loadingY 340.
	int commonh = m.sprLogofire.getFrameHeight() + m.rf1.getFontHeight() * 2;
	
	logoY = (m.dheight - commonh) / 2;
	
	loadingY = logoY + m.sprLogofire.getFrameHeight() + m.rf1.getFontHeight();
	
	txtLoading = m.getString(R.string.txt_loading);
	loadingX = (m.dwidth - m.rf1.getStringWidth(txtLoading)) / 2;
    }
    
    @Override
    public void onAccelerometer(float ax, float ay, float az) {
    }
    @Override
    public boolean onKeyDown(Screen scr, int keyCode, KeyEvent msg) {
	// Returning true consumes every key, Back included, while loading is shown.
	return true;
    }
    @Override
    public boolean onKeyUp(Screen scr, int keyCode, KeyEvent msg) {
	return true;
    }
    @Override
    public void onPaint(Screen scr, Canvas c) {
	c.drawColor(Color.argb(255, 0, 0, 0));
	// Draw logo and loading label
	m.sprLogofire.paint(c, logoX, logoY);
	
	m.rf1.drawString(c, loadingX, loadingY, txtLoading, 255, true, true);
    }
    
    @Override
    public void onPause(Screen scr, boolean pause) {
    }
    @Override
    public void onProcess(Screen scr) {
	// Advances the logo animation one frame per tick.
	m.sprLogofire.nextFrame(true);
    }
    @Override
    public boolean onTouchEvent(MotionEvent event) {
	return true;
    }
    @Override
    public void onWindowFocusChanged(Screen scr, boolean hasWindowF) {
    }
    
    
}
