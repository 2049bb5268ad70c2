/*
 * Pairs an int image value with a text tag; both fields are public.
 */
package com.brinonex.puzzle.nature.classes;

public class Category {

	public int image;
	public String tag;

	public Category(int imageResourceID, String tag) {
		image = imageResourceID;
		this.tag = tag;
	}

}
