package com.miroto.soccerjump.menu;

/**
 * One entry of the local high-score list.
 */
public class Score {
	public String name;
	public int floors;
	public int rank;
	private int score;

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
}
