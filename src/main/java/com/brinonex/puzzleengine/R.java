package com.brinonex.puzzleengine;

public final class R {

	public static final class id {
		public static final int image = 0x7f09001c;
	}

	public static final class layout {
		public static final int item_puzzle_selector = 0x7f030009;
	}

}
