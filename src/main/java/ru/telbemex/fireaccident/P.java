/*
 * Constants for the high-score service and its limits, the banner height, and the game's layout,
 * timing and animation tables. Several arrays are parallel and must keep matching lengths.
 */
package ru.telbemex.fireaccident;

public class P 
{
	public static final boolean IS_LITE = true;
	public static final int GENERIC_MARGIN = 10;
	public static final int BANNER_HEIGHT = 54;
	public static final String HS_XML = "scores.xml";
	public static final String HS_URL = "http://hiscores.example/services/hsapi1.php";
	public static final String APPID = "APP_ID_PLACEHOLDER";
	/**
	 * Maximum number of rows in the menu's score table.
	 */
	public static final int HISCORES_MAX = 5;
	/**
	 * One hour between web refreshes of high scores; the error interval below is one minute.
	 */
	public static final long HS_UPDATE_INTERVAL = 3600000;
	public static final long HS_UPDATE_ERROR_INTERVAL = 60000;
    public static final String SOMA_PUBLISHER_ID = "SOMA_PUBLISHER_ID_PLACEHOLDER";
    public static final String SOMA_ADSPACE_ID = "SOMA_ADSPACE_ID_PLACEHOLDER";
	
	public static final int FALLING_FRAMES_COUNT = 20;
	public static final int MAN_TOP = 117;
	/**
	 * Parallel with JUMP_FRAME: step i gives the vertical offset and the animation frame; both
	 * hold 7 entries.
	 */
	public static final int JUMP_TRAJECTORY[] = { -20, -10, -5, 0, 5, 10, 20 };
	public static final int JUMP_FRAME[] = { 0, 0, 0, 0, 1, 1, 2 };
	public static final int MAN_TYPES_COUNT = 5;
	public static final int MIN_PAUSE = 2000;
	public static final int INTERVAL_PAUSE = 5000;
	public static final int DEAD_PAUSE = 1000;
	public static final int FIREMAN_COUNT = 4;
	public static final int FIRE_SITES_COUNT = 8;
	public static final int MIGALKA_COUNT = 2;
	public static final int CAR_ACC = 8;	
	public static final int ZAREVO_Y = 22;	
	public static final int ZAREVO_ALPHA_MIN = 40;	
	public static final int ZAREVO_ALPHA_MAX = 180;	
	public static final int ZAREVO_ALPHA_ACC = 3;
	public static final int FIRE_FRAME_DELAY = 6;
	public static final int FIRE_TYPES_COUNT = 2;
	public static final int FIRE_FRAMES_COUNT[] = { 4, 4 };
	/**
	 * FIRE_SITES_X, FIRE_SITES_Y and FIRE_SITES_T are parallel with FIRE_SITES_COUNT (8) entries
	 * each. T selects a fire type below FIRE_TYPES_COUNT, which indexes FIRE_FRAMES_COUNT.
	 */
	public static final int[] FIRE_SITES_X = { 18, 107, 176, 18, 176, 265, 265, 107 };
	public static final int[] FIRE_SITES_Y = { 187, 187, 187, 297, 297, 297, 187, 297 };
	public static final int FIRE_SITES_T[] = { 0, 0, 0, 0, 0, 0, 1, 1 };
	public static final int CAR_BLINK_X[] = { 14, 130 };
	public static final int CAR_BLINK_Y = 7;
	public static final int CAR_MIN_INTERVAL = 1000;
	public static final int CAR_MAX_INTERVAL = 2000;
	/**
	 * Ten alpha steps rising from 20 to 180 and back down to 0.
	 */
	public static final int CAR_BLINK_ALPHA[] = { 20, 60, 100, 140, 180, 140, 100, 60, 20, 0 };
	/**
	 * One entry per person type, MAN_TYPES_COUNT in all.
	 */
	public static final boolean IS_MALE[] = { true, false, true, true, false };
	
}
