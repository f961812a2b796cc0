/*
 * Models one falling figure in a game: it sways and walks along its start row, then, after
 * InitJump, follows a scripted jump offset per tick, falls while spinning, and either dies at the
 * bottom or floats down if DoSurvive is called in time. process advances the state machine one
 * tick and paint draws the sprite matching the current state, so both should be called once per
 * frame in that order. The outcome is read from score and surviveTime once state reaches ST_OUT,
 * with surviveTime holding either the measured milliseconds or a negative result code.
 */
package ru.telbemex.fireaccident;

import android.graphics.Canvas;

import alriren.gfx.Sprite;

public class Suicidal
{
	/**
	 * Negative codes stored in surviveTime, kept apart from real elapsed times, which are never
	 * negative.
	 */
	public static final long RESULT_DIED = -1;
	public static final long RESULT_PENALTY = -2;
	public int x, y;
	public long score, surviveTime;
	public boolean male;
	public long jumpStartTime;
	final float STAY_MIN_ANGLE = -8, STAY_MAX_ANGLE = 8;
	final float ANGLE_ACC = 2;
	final float FALL_ANGLE_ACC = 25; 
// for animation
	final int FRAME_DELAY = 15;
	final int DEATH_FRAME_DELAY = 2;
	final int PARA_FRAME_DELAY = 4;
	final int MOVE_SPEED = 2;
	public final static int 
// man states
		ST_STAY = 0, 
		ST_JUMP = 1,
		ST_FALL = 2,
		ST_PARACHUTE = 3,
		ST_DEATH = 4,
		ST_OUT = 5;
	Sprite sprStay;
	Sprite sprFall;
	Sprite sprParachute;
	Sprite sprBlood;
	int start_y;
	int dwidth, dheight;
	int hmargin, vmargin;
	/**
	 * substate indexes the jump tables while state is ST_JUMP.
	 */
	int state, substate;
	float angle, angleAcc;
	int frame, framedelay;
	int fallingSpeed;
	int paraSpeed;
	int dir; // direction
	
	public Suicidal(Sprite sprStay,Sprite sprFall, Sprite sprParachute, Sprite sprBlood, 
			int y, int dwidth, int dheight, boolean male)	{
		this.male = male;
		this.sprStay = sprStay;
		this.sprFall = sprFall;
		this.sprParachute = sprParachute;
		this.sprBlood = sprBlood;
		start_y = y;
		this.dwidth = dwidth;
		this.dheight = dheight;
		hmargin = sprStay.getFrameWidth()/2;
		vmargin = sprStay.getFrameHeight()/2;
		// Integer speeds per tick, e.g. dheight 800 and a count of 40 give 20 pixels falling and 5
		// with the parachute.
		fallingSpeed = dheight/P.FALLING_FRAMES_COUNT;
		paraSpeed = fallingSpeed/4;
		InitMan();
	}

	public void InitMan()	{
		x = Main.rnd(dwidth - sprStay.getFrameWidth()) + hmargin;
		state = ST_STAY;
		angle = STAY_MIN_ANGLE + Main.rnd((int)(STAY_MAX_ANGLE - STAY_MIN_ANGLE));
		angleAcc = (Main.rnd(2) == 0) ? -ANGLE_ACC : ANGLE_ACC;
		frame = Main.rnd(sprStay.getFrameCount());
		framedelay = Main.rnd(FRAME_DELAY);
		// Walking speed has magnitude 1 or 2 and a random sign.
		dir = Main.rnd(2) + 1; dir = (Main.rnd(2) == 0) ? -dir : dir; // calculate moving direction
		y = start_y;
	}

	public void InitJump() {
		state = ST_JUMP;
		substate = 0;
		angle = 0;
		frame = P.JUMP_FRAME[0];
		jumpStartTime = System.currentTimeMillis();	
	}
	
	public void DoSurvive() {
		if (state == ST_FALL || state == ST_JUMP) {
			surviveTime = System.currentTimeMillis() - jumpStartTime;
			// the sooner the parachute opens, the higher the score
			score = 660 - surviveTime;
			state = ST_PARACHUTE;
			angle = 0;
			angleAcc = (Main.rnd(2) == 0) ? -ANGLE_ACC : ANGLE_ACC;
			frame = 0;
			framedelay = PARA_FRAME_DELAY;
			Main.inst.playSound(Main.inst.mpApplause);
		} else {
			// Calling too early or too late only records the penalty; the state is left as it was.
			surviveTime = RESULT_PENALTY;
			score = 0;
		}
	}
	
	public void paint(Canvas c) {
		if (state == ST_STAY) {
			sprStay.setCurrentFrame(frame);
			sprStay.setAngle(angle);
			// 1 pixel per angle unit shifting :)
			sprStay.paint(c, x, y - (int)Math.abs(angle));
		} else if (state == ST_JUMP) {
			sprFall.setCurrentFrame(frame);
			sprFall.setAngle(0);
			sprFall.paint(c, x,y);
		} else if (state == ST_FALL) {
			sprFall.setAngle(angle);
			sprFall.paint(c, x,y);
		} else if (state == ST_DEATH) {
			sprBlood.setAngle(0);
			sprBlood.setCurrentFrame(frame);
			sprBlood.paint(c, x, y);
		} else if (state == ST_PARACHUTE) {
			sprParachute.setAngle(angle);
			sprParachute.setCurrentFrame(frame);
			sprParachute.paint(c, x, y);
		}
	}
	
	public void process() {
		if (state == ST_STAY) {
			x += dir; // do moving
			// The position moves before the check, so it may overshoot a margin by up to the speed
			// before turning back.
			if (x < hmargin || x > dwidth - hmargin) dir = -dir;
			angle += angleAcc;
			// The sway reverses only after passing a bound, so the angle can reach just past the
			// limits, e.g. 8 + 2 = 10.
			if (angle < STAY_MIN_ANGLE || angle > STAY_MAX_ANGLE) angleAcc = -angleAcc; 
			if (--framedelay <= 0) {
				framedelay = FRAME_DELAY;
				if (++frame >= sprStay.getFrameCount()) frame -= sprStay.getFrameCount();
			}
		} else if (state == ST_JUMP) { // jumping
			// The scripted offset is divided by the scale factor, and substate then advances
			// through the same index for the frame table.
			y += Math.round(P.JUMP_TRAJECTORY[substate] / Main.inst.scalefactor);
			frame = P.JUMP_FRAME[substate];
			if (++substate >= P.JUMP_TRAJECTORY.length) {
				state = ST_FALL;
				angle = 0;
				angleAcc = (Main.rnd(2) == 0) ? -FALL_ANGLE_ACC : FALL_ANGLE_ACC;
			}
		} else if (state == ST_FALL) {
			angle += angleAcc;
			// Keeps the spin angle within 0 to just under 360 whichever way it turns.
			if (angle < 0) angle += 360;
			else if (angle >= 360) angle -= 360;
			y += fallingSpeed;
			// The body counts as gone once y passes the screen height plus half a standing frame.
			if (y >= dheight + vmargin) { // disappeared;
				score = 0;
				state = ST_DEATH;
				substate = 0;
				frame = 0;
				framedelay = DEATH_FRAME_DELAY;
				Main.inst.playSound(Main.inst.mpBodyfall);
				y = dheight; // to have blood not shifted down to bottom
			}
		} else if (state == ST_DEATH) { // corpse
			if (--framedelay <= 0) {
				framedelay = DEATH_FRAME_DELAY;
				// Death ends one tick after the last blood frame would be reached, setting ST_OUT
				// with RESULT_DIED and the score already zeroed.
				if (++frame >= sprBlood.getFrameCount()) {
					state = ST_OUT;
					surviveTime = RESULT_DIED;
				}
			}			
		} else if (state == ST_PARACHUTE) { // descending with parachute
			angle += angleAcc;
			if (angle < STAY_MIN_ANGLE || angle > STAY_MAX_ANGLE) angleAcc = -angleAcc; 
			if (--framedelay <= 0) {
				framedelay = PARA_FRAME_DELAY;
				if (++frame >= sprParachute.getFrameCount()) frame -= sprParachute.getFrameCount();
			}
			y += paraSpeed;
			// A survivor leaves once a full parachute frame height below the screen, keeping the
			// measured surviveTime.
			if (y > dheight + sprParachute.getFrameHeight()) state = ST_OUT;
		}
	}
}
