/*
 * Animates one background fireman. He waits off screen for a random delay, runs across the whole
 * width in a random direction while rocking, then waits again. Game calls process once per tick,
 * after setting processStartTime in ms, and calls paint every frame.
 */
package ru.telbemex.fireaccident;

import android.graphics.Canvas;

import alriren.gfx.Sprite;

public class Fireman {
    final int DIR_LEFT = 0;
    final int DIR_RIGHT = 1;
    final int STATE_WAIT = 0;
    final int STATE_RUN = 1;
    final float STAY_MIN_ANGLE = -8.0f;
    final float STAY_MAX_ANGLE = 8.0f;
    final float ANGLE_ACC = 2.0f;
    final int MOVE_SPEED = 4;

    Sprite sprFireman;
    int y;
    int w;
    int x;
    int dir;
    float angle;
    float angleAcc;
    int state;

    long nextTime = -1L;
    

    public Fireman(Sprite sprBase, int aY) {
	sprFireman = sprBase;
	w = sprBase.getFrameWidth();
	y = aY;
	x = -w;
	
	// The tilt starts at -8 plus a random step. Each tick adds angleAcc and flips its sign once a
	// bound is passed, so the angle can overshoot by one step, e.g. 7 → 9 → 7.
	angle = STAY_MIN_ANGLE + Main.rnd(16);
	angleAcc = (Main.rnd(2) == 0) ? -ANGLE_ACC : ANGLE_ACC;
	
	state = STATE_WAIT;
    }
    
    public void process() {
	if (state == STATE_WAIT) {
	    if (nextTime < 0L) {
		nextTime = Game.getInstance().processStartTime + Main.rnd(2000);
	    } else if (nextTime < Game.getInstance().processStartTime) {
		if (Main.rnd(2) == 0) {
		    dir = DIR_RIGHT;
		    x = -w;
		} else {
		    dir = DIR_LEFT;
		    x = Main.inst.dwidth + w;
		}
		state = STATE_RUN;
	    }
	    return;
	}
	

	if (state == STATE_RUN) {
	    angle += angleAcc;
	    if ((angle < STAY_MIN_ANGLE) || (angle > STAY_MAX_ANGLE)) angleAcc = -angleAcc;
	
	    if (dir == DIR_LEFT) {
		x -= MOVE_SPEED;
		if (x < -w) {
		    state = STATE_WAIT;
		    nextTime = Game.getInstance().processStartTime + Main.rnd(2000);
		}
	    } else {
		x += MOVE_SPEED;
		if (x > Main.inst.dwidth + w) {
		    state = STATE_WAIT;
		    nextTime = Game.getInstance().processStartTime + Main.rnd(2000);
		}
	    }
	    return;
	}
	
    }

    public void paint(Canvas aC) {
	sprFireman.setAngle(angle);
	sprFireman.setCurrentFrame((dir == DIR_LEFT) ? 0 : 1);
	// Lifts the figure by the size of the tilt so it bobs as it rocks. Frame 0 faces left and
	// frame 1 faces right.
	sprFireman.paint(aC, x, y - (int)Math.abs(angle));
    }

}
