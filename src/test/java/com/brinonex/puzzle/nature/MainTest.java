/*
 * Drives Main end to end on Robolectric. Each test starts the activity with a category extra,
 * idles the main looper so the select fragment finishes its work, then checks views, Settings'
 * static fields and the media objects read from Main's private fields. Settings fields are static
 * and outlive a test, so setUp resets the ones the assertions rely on. tearDown destroys the
 * ImageManager singleton so the next start decodes previews afresh; tests that start Main twice
 * destroy it in between for the same reason.
 */
package com.brinonex.puzzle.nature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.brinonex.puzzle.nature.classes.Settings;
import com.brinonex.puzzle.nature.util.ImageManager;
import com.google.ads.AdView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/** The puzzle-select screen as Main shows it. */
@RunWith(RobolectricTestRunner.class)
public class MainTest {

	@Before
	public void setUp() {
		Settings.MODE_USUAL_LEVEL = 0;
		Settings.PAGE_LEVEL2 = 0;
		Settings.IS_PREMIUM = false;
		// Gives every data source a 1000 ms length with no preparation delay, so
		// MediaPlayer.create in onCreate can prepare the raw music.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		// Empties the cache folder and drops the singleton, as ImageManagerTest confirms.
		ImageManager.getInstance().destroy();
	}

	private Main start(String category) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), Main.class);
		// A null category leaves the extra out, exercising Main's "flowers" fallback.
		if (category != null) {
			intent.putExtra("category", category);
		}
		Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main;
	}

	private void click(Main main, int id) {
		main.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static int shown(Main main, int id) {
		// The shadow records which drawable resource made the image, so button states are compared
		// by resource id.
		return shadowOf(((ImageView) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static boolean played(Main main, int sound) {
		// Reads Main's private fields by name, so renaming soundPool or music in Main breaks these
		// helpers.
		SoundPool soundPool = ReflectionHelpers.getField(main, "soundPool");
		return shadowOf(soundPool).wasResourcePlayed(sound);
	}

	private static boolean musicPlaying(Main main) {
		MediaPlayer music = ReflectionHelpers.getField(main, "music");
		return music.isPlaying();
	}

	@Test
	public void opensTheCategoryWithItsPreviewsButtonsAndBackground() {
		// Level 2 is expected to light btnHard and leave btnEasy off; the sound switch is saved as
		// off in the "Main" preferences file before start, so onCreate reads it.
		Settings.MODE_USUAL_LEVEL = 2;
		RuntimeEnvironment.getApplication().getSharedPreferences("Main", 0).edit()
				.putBoolean(Settings.SOUND_SETTINGS, false).commit();
		Main main = start("mountains");

		// The first page holds three previews per row, six in all, and there is a single dot.
		ViewGroup page = (ViewGroup) ((ViewPager) main.findViewById(R.id.pager)).getChildAt(0);
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.layoutRowTop)).getChildCount());
		assertEquals(3, ((ViewGroup) page.findViewById(R.id.layoutRowBottom)).getChildCount());
		assertEquals(1, ((ViewGroup) main.findViewById(R.id.layoutDots)).getChildCount());
		// The default screen is 320x470, so a preview is 106 px square.
		for (int i = 0; i < 6; i++) {
			assertTrue(ImageManager.getInstance().containsImage("mountains" + i));
			assertEquals(106, ImageManager.getInstance().getBitmap("mountains" + i).getWidth());
		}
		// The category and the file prefix differ: mountains decode mountain_preview files, and
		// desert decodes sea_preview1.jpg below.
		assertTrue(decoded("mountain_preview6.jpg 106/106"));
		// The background is scaled to the 320 px screen width.
		assertEquals(320, ((BitmapDrawable) ((ImageView) main.findViewById(R.id.bg)).getDrawable()).getBitmap().getWidth());

		assertEquals(R.drawable.ic_hard, shown(main, R.id.btnHard));
		assertEquals(R.drawable.ic_easy_off, shown(main, R.id.btnEasy));
		assertEquals(R.drawable.ic_music_on, shown(main, R.id.btnMusic));
		assertEquals(R.drawable.ic_sound_off, shown(main, R.id.btnSound));

		// Clearing the log and the cache forces desert's previews to be decoded and logged again
		// rather than read from disk.
		ShadowLog.clear();
		ImageManager.getInstance().destroy();
		start("desert");
		assertTrue(decoded("sea_preview1.jpg 106/106"));
	}

	private static boolean decoded(String message) {
		// The cache logs each decode as the file name followed by width/height.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DiskLruImageCache")) {
			if (item.msg.equals(message)) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void levelButtonLightsUpStoresAndClicks() {
		Main main = start("forest");
		// Very hard stores level 3, lights its own button, turns easy off and plays the second
		// click.
		click(main, R.id.btnVeryHard);
		assertEquals(3, Settings.MODE_USUAL_LEVEL);
		assertEquals(R.drawable.ic_very_hard, shown(main, R.id.btnVeryHard));
		assertEquals(R.drawable.ic_easy_off, shown(main, R.id.btnEasy));
		assertTrue(played(main, R.raw.click2));
	}

	@Test
	public void musicTurnsOffAndOnAndIsSaved() {
		Main main = start("forest");
		assertTrue(musicPlaying(main));
		click(main, R.id.btnMusic);
		assertFalse(Settings.MUSIC_ENABLED);
		assertEquals(R.drawable.ic_music_off, shown(main, R.id.btnMusic));
		assertFalse(musicPlaying(main));

		// Forcing the static back to true proves the next start restores the saved false from
		// preferences.
		Settings.MUSIC_ENABLED = true;
		Main next = start("forest");
		assertFalse(Settings.MUSIC_ENABLED);
		assertFalse(musicPlaying(next));

		click(next, R.id.btnMusic);
		assertTrue(Settings.MUSIC_ENABLED);
		assertEquals(R.drawable.ic_music_on, shown(next, R.id.btnMusic));
		assertTrue(musicPlaying(next));
	}

	@Test
	public void soundOffSilencesClicksAndIsSaved() {
		Main main = start("forest");
		click(main, R.id.btnSound);
		// The easy tap comes after sound is off; no click2 may have been played at all.
		click(main, R.id.btnEasy);
		assertFalse(Settings.SOUND_ENABLED);
		assertEquals(R.drawable.ic_sound_off, shown(main, R.id.btnSound));
		assertFalse(played(main, R.raw.click2));

		Settings.SOUND_ENABLED = true;
		start("forest");
		assertFalse(Settings.SOUND_ENABLED);
	}

	@Test
	public void backClicksAndLeaves() {
		Main main = start("forest");
		click(main, R.id.btnBack);
		assertTrue(played(main, R.raw.click2));
		assertTrue(main.isFinishing());
	}

	@Test
	public void previewTapSendsAPlayRequest() {
		// No category gives flowers; after choosing hard, tapping the preview tagged 2 logs
		// flower3.jpg with imageIndex 3 and level 2, and afterwards the pager has no adapter.
		Main main = start(null);
		click(main, R.id.btnHard);
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		pager.findViewWithTag(2).performClick();

		assertTrue(played(main, R.raw.click1));
		assertEquals("play file=flower3.jpg imageIndex=3 level=2", ShadowLog.getLogsForTag(Main.TAG).get(0).msg);
		assertNull(pager.getAdapter());
	}

	@Test
	public void bannerShowsUnlessPremium() {
		// The banner is the first child of the content layout unless IS_PREMIUM is set before
		// start.
		View first = ((ViewGroup) start("forest").findViewById(R.id.layoutContent)).getChildAt(0);
		assertTrue(first instanceof AdView);

		ImageManager.getInstance().destroy();
		Settings.IS_PREMIUM = true;
		first = ((ViewGroup) start("forest").findViewById(R.id.layoutContent)).getChildAt(0);
		assertFalse(first instanceof AdView);
	}
}
