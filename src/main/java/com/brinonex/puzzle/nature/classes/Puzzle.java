/*
 * Builds asset file names from a category and number, e.g. ("sea", 3) gives "sea_preview3.jpg" and
 * "sea3.jpg".
 */
package com.brinonex.puzzle.nature.classes;

public class Puzzle {

	public int n;
	public String category;

	public String preview;
	public String image;

	public Puzzle(String category, int number) {
		this.category = category;

		preview = category + "_preview" + number + ".jpg";
		image = category + number + ".jpg";
	}
}
