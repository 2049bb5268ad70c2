/*
 * Public holder for X and Y padding of image and tile, plus a name.
 */
package com.brinonex.puzzle.nature.classes;

public class Pattern {

	public int paddingImageX;
	public int paddingImageY;
	public int paddingTileX;
	public int paddingTileY;

	public String patternName;

}
