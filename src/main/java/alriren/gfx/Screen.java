/*
 * Screen is a full-screen SurfaceView that runs a drawing loop on its own AppThread and forwards
 * key, touch, focus and accelerometer input to whatever AppModule that thread currently holds. The
 * constructor fixes the orientation, records the display size and registers the surface callback
 * and the accelerometer listener. surfaceCreated starts the thread, or replaces one that has
 * ended, and surfaceDestroyed stops it and waits for it. Each loop pass calls the module's
 * onProcess, then onPaint on a locked canvas, then sleeps to hold the frame rate. The display
 * helpers map the real display size onto a fixed table of portrait sizes and stages.
 */
package alriren.gfx;

import java.util.List;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup.LayoutParams;

public class Screen extends SurfaceView implements SurfaceHolder.Callback, SensorEventListener {
	public static final int ORIENTATION_LANDSCAPE = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
	public static final int ORIENTATION_PORTRAIT = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

	private int displayWidth, displayHeight, screenOrientation;
	private AppThread thread;
	private SensorManager sensorMgr;

	/**
	 * These three arrays are parallel: index f gives a portrait width, height and stage, and every
	 * display helper indexes them together, so they must keep the same length.
	 */
	int[] widths = { 240, 240, 240, 320, 480, 480 };
	int[] heights = { 320, 400, 432, 480, 800, 854 };
	int[] stages = { 1, 1, 1, 2, 3, 3 };

	public Screen(Activity context, int screenOrientation) {
		super(context);

		setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		context.setRequestedOrientation(screenOrientation);
		this.screenOrientation = screenOrientation;

		Display display = context.getWindowManager().getDefaultDisplay();
		displayWidth = display.getWidth();
		displayHeight = display.getHeight();

		SurfaceHolder holder = getHolder();
		holder.addCallback(this);

		// The thread is only created here; surfaceCreated starts it once a surface exists for
		// lockCanvas.
		thread = new AppThread(holder, this);

		setFocusable(true);

		// Without an accelerometer, get(0) throws and sensorMgr is left null, which later code
		// checks before registering or unregistering the listener.
		try {
			sensorMgr = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);

			List<Sensor> sensors = sensorMgr
					.getSensorList(Sensor.TYPE_ACCELEROMETER);

			Sensor accSensor = sensors.get(0);

			sensorMgr.registerListener(this, accSensor,
					SensorManager.SENSOR_DELAY_GAME);

			Log.d("app", "Accelerometer sensor listener installed");
		} catch (Exception e) {
			sensorMgr = null;
		}
	}

	/**
	 * translate(0, 0) inside save/restore leaves the canvas matrix unchanged; the text uses the
	 * thread's FPS paint.
	 */
	public void debugStr(Canvas c, int x, int y, String txt) {
		c.save();
		c.translate(0, 0);

		c.drawText(txt, x, y, thread.fpsPaint);

		c.restore();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// A Thread can be started only once, so a thread that ended with the last surface is
		// replaced by a new one with its module and rate, and the accelerometer listener that
		// the ended thread removed is registered again.
		if (thread.getState() == Thread.State.TERMINATED) {
			AppThread old = thread;
			thread = new AppThread(holder, this);
			thread.setFps(old.getFps());
			thread.setPaintFps(old.paintFps);
			thread.setCurrentModule(old.getCurrentModule());
			if (sensorMgr != null)
				sensorMgr.registerListener(this, sensorMgr.getSensorList(Sensor.TYPE_ACCELEROMETER).get(0),
						SensorManager.SENSOR_DELAY_GAME);
		}
		// running must be true before start, or run's loop exits at once.
		thread.setRunning(true);
		// The exception from starting a thread that is still running is ignored.
		try {
			thread.start();
		} catch (Exception exc) {
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		boolean retry = true;

		// Clearing running lets the loop finish its current pass; join then blocks until run
		// returns, so nothing draws after the surface is gone, and an interrupted join is retried.
		thread.setRunning(false);
		while (retry) {
			try {
				thread.join();
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	public int getDisplayWidth() {
		return displayWidth;
	}

	public int getDisplayHeight() {
		return displayHeight;
	}

	public int getDisplayStage() {
		return stages[getDisplayIndex()];
	}

	/**
	 * Finds the table entry for this display in portrait terms: an exact match wins, otherwise the
	 * largest entry fitting both dimensions, else 0. Because widths must strictly grow,
	 * equal-width entries never replace an earlier one: 240x420 gives index 0, not 1. 480x840
	 * steps 0 to 3 to 4 and skips 854, returning 4.
	 */
	public int getDisplayIndex() {
		int portraitWidth = (screenOrientation == ORIENTATION_PORTRAIT ? displayWidth
				: displayHeight);
		int portraitHeight = (screenOrientation == ORIENTATION_PORTRAIT ? displayHeight
				: displayWidth);

		for (int f = 0; f < stages.length; f++)
			if ((widths[f] == portraitWidth) && (heights[f] == portraitHeight))
				return f;

		int bestw = 0;
		int besth = 0;
		int best = 0;
		for (int f = 0; f < stages.length; f++) {
			if ((widths[f] <= portraitWidth) && (widths[f] > bestw))
				if ((heights[f] <= portraitHeight) && (heights[f] > besth)) {
					best = f;
					bestw = widths[f];
					besth = heights[f];
				}
		}

		return best;
	}

	/**
	 * Converts a table entry back to the current orientation; an out-of-range index is caught and
	 * gives -1.
	 */
	public int getDisplayIndexWidth(int index) {
		int ret = -1;

		try {
			ret = (screenOrientation == ORIENTATION_PORTRAIT ? widths[index]
					: heights[index]);
		} catch (Exception exc) {
		}

		return ret;
	}

	public int getDisplayIndexHeight(int index) {
		int ret = -1;

		try {
			ret = (screenOrientation == ORIENTATION_PORTRAIT ? heights[index]
					: widths[index]);
		} catch (Exception exc) {
		}

		return ret;
	}

	/**
	 * True only when the display exactly matches one table entry, with no fallback to a smaller
	 * size.
	 */
	public boolean isDisplayTrueAndroidSize() {
		int portraitWidth = (screenOrientation == ORIENTATION_PORTRAIT ? displayWidth
				: displayHeight);
		int portraitHeight = (screenOrientation == ORIENTATION_PORTRAIT ? displayHeight
				: displayWidth);

		for (int f = 0; f < stages.length; f++)
			if ((widths[f] == portraitWidth) && (heights[f] == portraitHeight))
				return true;

		return false;
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		// Module exceptions in input callbacks are swallowed, so a failing module cannot break
		// event delivery; unhandled keys return false.
		if (thread.fCurrentModule != null) {
			try {
				thread.fCurrentModule.onWindowFocusChanged(this, hasWindowFocus);
			} catch (Exception exc) {
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		if (thread.fCurrentModule != null) {
			try {
				return thread.fCurrentModule.onKeyDown(this, keyCode, msg);
			} catch (Exception exc) {
			}
		}

		return false;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent msg) {
		if (thread.fCurrentModule != null) {
			try {
				return thread.fCurrentModule.onKeyUp(this, keyCode, msg);
			} catch (Exception exc) {
			}
		}

		return false;
	}

	public AppThread getThread() {
		return thread;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (thread.fCurrentModule != null) {
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
				try {
					thread.fCurrentModule.onAccelerometer(event.values[0],
							event.values[1], event.values[2]);
				} catch (Exception exc) {
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;
		if (thread.fCurrentModule != null) {
			try {
				ret = thread.fCurrentModule.onTouchEvent(event);
			} catch (Exception exc) {
			}
		}

		// The superclass handles the touch when the module returns false or throws.
		if (!ret)
			ret = super.onTouchEvent(event);

		return ret;
	}

	public class AppThread extends Thread {
		private SurfaceHolder fSurfaceHolder;
		private String fpsTxt;
		private Screen fScreen;
		/**
		 * Volatile because setRunning is called from the UI thread while run reads the flag in its
		 * loop.
		 */
		private volatile boolean running = false;
		private boolean paused = false;
		private long startTime;
		private Paint fpsPaint;
		private boolean paintFps = false;
		private int fps;
		private float currentFps;
		private int frameDelay;
		private boolean iterationStarted;
		private int framePossible;
		private long lastFpsTime;
		private AppModule fCurrentModule = null;

		public AppThread(SurfaceHolder surfaceHolder, Screen screen) {
			fScreen = screen;
			fSurfaceHolder = surfaceHolder;
			fpsPaint = new Paint();
			fpsPaint.setAntiAlias(true);
			fpsPaint.setStrokeWidth(6);
			fpsPaint.setTextSize(16);
			fpsPaint.setTextAlign(Align.LEFT);
			fpsPaint.setColor(Color.WHITE);
			fpsTxt = "";

			setFps(25);
			setPriority(Thread.MAX_PRIORITY);
		}

		/**
		 * The delay is whole milliseconds: 25 gives 40 and 30 gives 33. Values of zero or below,
		 * or the current rate, are ignored, and since fps starts at 0 the first call always
		 * applies.
		 */
		public void setFps(int fps1) {
			if ((fps1 > 0)&&(fps1 != fps)) {
				Log.d("app", "FPS set to " + fps1);
				fps = fps1;
				frameDelay = 1000 / fps;
			}
		}

		public int getFps() {
			return fps;
		}

		public void setPaintFps(boolean state) {
			paintFps = state;
			Log.d("app", "paintFps set to " + state);
		}

		/**
		 * Logging a null module throws and is caught, so null still clears the module.
		 */
		public synchronized void setCurrentModule(AppModule newState) {
			if ((newState instanceof AppModule)||(newState == null)) {
				fCurrentModule = newState;
				try {
					Log.d("app", "running = " + running + ", paused = "
							+ paused);
					Log.d("app", "currentmodule = " + newState.toString());
				} catch (Exception exc) {
				}
			}
		}

		public AppModule getCurrentModule() {
			return fCurrentModule;
		}

		public void setRunning(boolean newRunning) {
			this.running = newRunning;
		}

		public void setPaused(boolean newPaused) {
			this.paused = newPaused;
		}

		public void quit() {
			this.setRunning(false);
		}

		@Override
		public void run() {
			currentFps = fps;
			startTime = System.currentTimeMillis();
			framePossible = 0;
			iterationStarted = false;
			lastFpsTime = startTime;

			// framePossible is a time budget in milliseconds: each pass adds frameDelay and
			// subtracts the time spent working and sleeping. With a delay of 40 and 15 ms of work
			// it sleeps 25; an overshoot of 2 leaves -2, so the next budget is 38.
			while (running) {
				startTime = System.currentTimeMillis();
				framePossible = framePossible + frameDelay;
				iterationStarted = true;

				if ((!paused) && (running) && (fCurrentModule != null)) {
					try {
						fCurrentModule.onProcess(fScreen);
					} catch (Exception exc) {
					}
				}

				// Painting is skipped only when the carried deficit is at least one full
				// frameDelay.
				if ((framePossible > 0) && (!paused) && (running)) {
					Canvas c = null;
					try {
						try {
							// unlockCanvasAndPost sits in finally so the surface is released even
							// when onPaint throws.
							c = fSurfaceHolder.lockCanvas(null);

							if (fCurrentModule != null)
								fCurrentModule.onPaint(fScreen, c);

							if (paintFps) {
								c.save();
								c.translate(0, 0);

								c.drawText(fpsTxt, 2, 18, fpsPaint);

								c.restore();
							}
						} finally {
							if (c != null) {
								fSurfaceHolder.unlockCanvasAndPost(c);
							}
						}
					} catch (Exception exc) {
						Log.d("app", exc.toString() + " " + exc.getMessage());
						StackTraceElement[] ste = exc.getStackTrace();
						for (int f = 0; f < ste.length; f++)
							Log.d("app", ste[f].toString());
					}
				}

				if (iterationStarted) {
					iterationStarted = false;
					framePossible = (int) (framePossible - (System
							.currentTimeMillis() - startTime));
					try {
						long now = System.currentTimeMillis();
						// Once a second, fpsTxt shows the frames counted since the last update.
						// Math.round returns a long, so dividing by 10 gives a whole number: 24
						// frames gives 240 / 10 = 24.
						if ((now - lastFpsTime) >= (1000)) {
							float roundedFps = (Math.round(currentFps * 10f) / 10);

							fpsTxt = "FPS: " + roundedFps;
							currentFps = 0;
							lastFpsTime = now;
						}
						currentFps++;

						if (framePossible > 0) {
							Thread.sleep(framePossible);
							framePossible = (int) (framePossible - (System
									.currentTimeMillis() - now));
						} else {
							Thread.yield();
							framePossible = 0;
						}

					} catch (Exception exc) {
					}
				}
			}

			// The listener is removed when the loop ends, which is why surfaceCreated registers it
			// again for a replacement thread.
			if (fScreen.sensorMgr != null) {
				try {
					fScreen.sensorMgr.unregisterListener(fScreen);
				} catch (Exception exc) {
				}
			}
		}
	}
}
