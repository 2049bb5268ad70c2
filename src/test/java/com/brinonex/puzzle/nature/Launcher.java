/*
 * Runs Main on Robolectric and captures what it shows. The media provider and inline executor must
 * be set before the activity is built, because onCreate creates the MediaPlayer and the fragment
 * loads previews in background tasks. Idling the main looper then flushes posted work such as the
 * fragment commit, so the drawn screen and the tap see a settled layout.
 */
package com.brinonex.puzzle.nature;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;

/**
 * The start command's host: Robolectric stands for the Android device. It starts Main with the
 * category of -Dcategory on a landscape screen, lets it settle, writes the screen to
 * target/screen.png, taps the view tagged -Dtap (a preview index or a button's tag) if given, and
 * prints Main's log lines.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-normal-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	@Test
	public void start() throws Exception {
		// The device's part: it knows the media and runs background work.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AsyncTasks run inline on the calling thread, so previews are decoded before the
		// screenshot.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		intent.putExtra("category", System.getProperty("category", "flowers"));
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		// Runs everything queued on the main thread, including the fragment transaction committed
		// in onCreate.
		shadowOf(Looper.getMainLooper()).idle();

		View screen = main.getWindow().getDecorView();
		// The bitmap takes the decor view's size after layout under the landscape qualifier.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			// PNG is lossless, so the quality argument has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");

		String tap = System.getProperty("tap");
		if (tap != null) {
			// findViewWithTag compares with equals, so digits become an Integer to match the
			// previews' numeric tags; "2" finds the preview tagged 2, while any other text is
			// matched as a String tag.
			screen.findViewWithTag(tap.matches("\\d+") ? (Object) Integer.valueOf(tap) : tap).performClick();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only Main's tag is printed, which carries the play request logged by OnAction.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Main.TAG)) {
			System.out.println(item.tag + ": " + item.msg);
		}
	}
}
