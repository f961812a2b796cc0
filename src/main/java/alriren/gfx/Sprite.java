package alriren.gfx;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * Provides sprite basic routines. If sprite image consist of more than one
 * frame, be sure to supply all frames on the same sprite image, otherwise frame
 * size and count will be calculated wrong.
 * 
 */
public class Sprite {
	private int pivotX, pivotY;
	private int frameWidth, frameHeight;
	private Bitmap[] frame;
	private int frameCount;
	private Matrix mx = new Matrix();
	private Paint pnt = new Paint();
	private float scaleX = 1, scaleY = 1, angle = 0;
	private int currentFrame = 0;

	private Sprite() {
		pnt.setColor(Color.WHITE);
		// New sprites start fully opaque.
		setAlpha(255);
	}

	/**
	 * Creates instance of Sprite class from Bitmap on given number of frames.
	 * 
	 * @param src
	 *            source Bitmap
	 * @param frames
	 *            frames on source Bitmap
	 * @return instance of Sprite class, null if error occured during creation
	 */
	public final static Sprite createFromBitmap(Bitmap src, int frames) {
		Sprite ret = new Sprite();
		try {
			// Frames sit side by side horizontally. The width is truncated: 200 px with 3 frames
			// gives 66 px frames, and the last 2 columns are unused. Zero or negative frames
			// throw, and null is returned.
			ret.frameWidth = src.getWidth() / frames;
			ret.frameHeight = src.getHeight();
			ret.frameCount = frames;

			ret.frame = new Bitmap[ret.frameCount];
			for (int f = 0; f < ret.frameCount; f++) {
				ret.frame[f] = Bitmap.createBitmap(src, ret.frameWidth * f, 0,
						ret.frameWidth, ret.frameHeight);
			}
		} catch (Exception exc) {
			return null;
		}

		return ret;
	}

	/**
	 * Returns sprite frame width
	 * 
	 * @return frame width
	 */
	public int getFrameWidth() {
		return frameWidth;
	}

	/**
	 * Returns sprite frame height
	 * 
	 * @return frame height
	 */
	public int getFrameHeight() {
		return frameHeight;
	}

	/**
	 * Returns currently set frame
	 * 
	 * @return current frame number
	 */
	public int getCurrentFrame() {
		return currentFrame;
	}

	/**
	 * Returns total frame count in sprite
	 * 
	 * @return total frame count in sprite
	 */
	public int getFrameCount() {
		return frameCount;
	}

	/**
	 * Moves to next frame
	 * 
	 * @param forward
	 *            if true moves to next frame else to previous frame
	 */
	public void nextFrame(boolean forward) {
		if (forward) {
			currentFrame++;
			// Wraps at either end, which assumes currentFrame is already in range.
			if (currentFrame >= frameCount)
				currentFrame -= frameCount;
		} else {
			currentFrame--;
			if (currentFrame < 0)
				currentFrame += frameCount;
		}
	}

	/**
	 * Sets currently shown frame
	 * 
	 * @param frame
	 *            number of frame to show
	 */
	public void setCurrentFrame(int frame) {
		// Positive numbers wrap, so 9 with 4 frames shows frame 1.
		currentFrame = frame % frameCount;
	}

	/**
	 * Returns currently set alpha for sprite
	 * 
	 * @return alpha value for sprite
	 */
	public int getAlpha() {
		return pnt.getAlpha();
	}

	/**
	 * Sets alpha value for sprite
	 * 
	 * @param alpha
	 *            alpha value to set
	 */
	public void setAlpha(int alpha) {
		// Values above 255 wrap: 300 becomes 44.
		pnt.setAlpha(alpha % 256);
	}

	/**
	 * Returns currently set angle of rotation around pivot point
	 * 
	 * @return angle of rotation in degrees
	 */
	public float getAngle() {
		return angle;
	}

	/**
	 * Sets angle of rotation around pivot point. Acceptable values 0 to 360
	 * degrees, in case of any other values procedure will calculate angle%360
	 * and set this as rotation angle. For example, 400 will be set as 40
	 * degrees.
	 * 
	 * @param a
	 *            rotation angle around pivot point
	 */
	public void setAngle(float a) {
		// Float remainder keeps the sign, so -30 stays -30, which draws the same as 330.
		angle = a % 360;
	}

	/**
	 * Returns currently set scale on X axis
	 * 
	 * @return value of scale on X axis
	 */
	public float getScaleX() {
		return scaleX;
	}

	/**
	 * Returned currently set scale on Y axis
	 * 
	 * @return value of scale on Y axis
	 */
	public float getScaleY() {
		return scaleY;
	}

	/**
	 * Sets scaling values on X and Y axis. 1 means no scaling on specified
	 * axis, 2 means scaling two times, 0.5 mens scaling two times smaller.
	 * 
	 * @param sX
	 * @param sY
	 */
	public void setScale(float sX, float sY) {
		scaleX = sX;
		scaleY = sY;
	}

	/**
	 * Sets scale to rendered like sWidth*sHeight. For example, if sprite is
	 * 64*64 pixesl and need to be rendered far at 32*32 pixels, sWidth and
	 * sHeight must be set to 32
	 * 
	 * @param sWidth
	 *            width to set
	 * @param sHeight
	 *            height to set
	 */
	public void setScaleToSize(int sWidth, int sHeight) {
		// The float cast avoids integer division: 32 / 64 gives 0.5 instead of 0.
		scaleX = (float) sWidth / frameWidth;
		scaleY = (float) sHeight / frameHeight;
	}

	/**
	 * Sets sprite pivot for transformation.
	 * 
	 * @param pX
	 *            position on X axis
	 * @param pY
	 *            position on Y axis
	 */
	public void setPivot(int pX, int pY) {
		pivotX = pX;
		pivotY = pY;
	}

	/**
	 * Sets sprite pivot to center
	 */
	public void setPivotCenter() {
		pivotX = frameWidth / 2;
		pivotY = frameHeight / 2;
	}

	/**
	 * Returns position on X axis of current pivot
	 * 
	 * @return position on X axis
	 */
	public int getPivotX() {
		return pivotX;
	}

	/**
	 * Returns position on Y axis of current pivot
	 * 
	 * @return position on Y axis
	 */
	public int getPivotY() {
		return pivotY;
	}

	/**
	 * Sets whether sprite should be antialiased
	 * 
	 * @param aa
	 *            boolean value, true means antialiased, false means not
	 *            antialiased
	 */
	public void setAntialias(boolean aa) {
		pnt.setAntiAlias(aa);
	}

	/**
	 * Sets whether sprite should use filtering method
	 * 
	 * @param bmf
	 *            whether sprite should use filtering method
	 */
	public void setFilterBitmap(boolean bmf) {
		pnt.setFilterBitmap(bmf);
	}

	/**
	 * Paints current frame of sprite on given position of Canvas
	 * 
	 * @param canvas
	 *            canvas to paint on
	 * @param x
	 *            coordinate on X axis
	 * @param y
	 *            coordinate on Y axis
	 */
	public void paint(Canvas canvas, int x, int y) {
		// The matrix is reused between calls, so it is reset first.
		mx.setTranslate(0, 0);

		// Rotation and scale act about the pivot. The final translate then puts the pivot at (x,
		// y): with a centered 64 px frame and x = 100, the left edge lands at 68.
		if (angle != 0)
			mx.postRotate(angle, pivotX, pivotY);

		if ((scaleX != 1) || (scaleY != 1))
			mx.postScale(scaleX, scaleY, pivotX, pivotY);

		mx.postTranslate(x - pivotX, y - pivotY);
		// currentFrame must be within frame, or this throws.
		canvas.drawBitmap(frame[currentFrame], mx, pnt);
	}
}
