/*
 * Holds a float k with int columns and rows, all publicly writable.
 */
package com.brinonex.puzzle.nature.classes;

public class Grid {

	public float k;
	public int columns;
	public int rows;

	public Grid(float k, int columns, int rows) {
		super();
		this.k = k;
		this.columns = columns;
		this.rows = rows;
	}
}
