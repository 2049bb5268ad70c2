/*
 * Checks that a Puzzle built from a category and number names its preview and full image files by
 * that number.
 */
package com.brinonex.puzzle.nature.classes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The file names of a puzzle. */
public class PuzzleTest {

	@Test
	public void namesThePreviewAndTheImage() {
		Puzzle puzzle = new Puzzle("forest", 3);
		assertEquals("forest_preview3.jpg", puzzle.preview);
		assertEquals("forest3.jpg", puzzle.image);
	}
}
