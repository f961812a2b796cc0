/*
 * Holds one high-score entry: the player's name, score and average reaction.
 */
package ru.telbemex.fireaccident;

public class HighScoreRec {
    public String name;
    public float avgReaction;
    public int score;

    public boolean blink = true;


    public HighScoreRec(float aReaction, int aScore, String aName) {
	avgReaction = aReaction;
	score = aScore;
	name = aName;
    }
}
