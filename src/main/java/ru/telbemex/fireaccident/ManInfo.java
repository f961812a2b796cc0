/*
 * Holds one person's save time and score and gives them a random name, taken from the male or
 * female pool and removed from it; an empty pool is refilled first, and any failure yields
 * Civilian.
 */
package ru.telbemex.fireaccident;

import java.util.ArrayList;

public class ManInfo {
	
	public static final long DEAD = -1;
	
	public long saveTime = -2;
	public long score;
	public String name;
	
	public ManInfo(long saveTime, long score, boolean male) {
		this.saveTime = saveTime;
		this.score = score;
		try {
			ArrayList<String> names = male?Main.maleNames:Main.femaleNames;
	        if (names.size()<1) {
	        	Main.prepareNames();
	        	names = male?Main.maleNames:Main.femaleNames;
	        }
	        int rname = Main.rnd(names.size());
	        name = names.get(rname);
	        names.remove(rname);
		} catch (Exception e) {
			name = "Civilian";
		}
	}
	
}
