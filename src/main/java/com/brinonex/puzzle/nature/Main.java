/*
 * Sets up the launcher activity. onCreate copies the music and sound switches from the activity's
 * private preferences into Settings' static fields, and only then starts the image cache, sounds
 * and music that depend on them. The select fragment is added on first creation only. Other
 * screens reach the activity through getInstance to play clicks, save switches and start or stop
 * music. A switch change must update the Settings field before musicStartStop or playClick reads
 * it, and onDestroy releases both players.
 */
package com.brinonex.puzzle.nature;

import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseIntArray;

import com.brinonex.puzzle.nature.classes.Settings;
import com.brinonex.puzzle.nature.util.ImageManager;

/**
 * The launcher activity: loads the settings, the image cache and the sounds, and shows the
 * puzzle-select screen of the category given in the intent's "category" extra.
 */
public class Main extends FragmentActivity implements FragmentSelect.OnActionListener {

	public static final String TAG = "Main";

	/**
	 * Set to the newest activity in onCreate, so getInstance gives null until the first onCreate
	 * has run.
	 */
	private static Main instance;

	private MediaPlayer music;

	private SoundPool soundPool;

	// Raw resource id to the SoundPool id it was loaded as.
	private SparseIntArray sounds = new SparseIntArray();

	public static Main getInstance() {
		return instance;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;

		// Activity.getPreferences names its file after the activity's class, here "Main", which is
		// the file MainTest writes to directly; a missing key reads as true, so a first run has
		// music and sound on.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		Settings.MUSIC_ENABLED = prefs.getBoolean(Settings.MUSIC_SETTINGS, true);
		Settings.SOUND_ENABLED = prefs.getBoolean(Settings.SOUND_SETTINGS, true);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// The cache must be initialised before the put below stores the background; it gets 10 MB
		// and the folder name "images".
		ImageManager.getInstance().init(this, "images", 10 * 1024 * 1024);
		ImageManager.getInstance().put("background", ImageManager.getInstance().getAssetImage(this,
				metrics.widthPixels, metrics.heightPixels, "background.jpg"));

		// At most two click streams play at once; a third play takes one of them over.
		soundPool = new SoundPool(2, AudioManager.STREAM_MUSIC, 0);
		// Keyed by the R.raw id so callers of playClick pass resource ids rather than pool ids.
		sounds.put(R.raw.click1, soundPool.load(this, R.raw.click1, 1));
		sounds.put(R.raw.click2, soundPool.load(this, R.raw.click2, 1));

		music = MediaPlayer.create(this, R.raw.music);
		music.setLooping(true);
		// Starts the music only if the saved switch left MUSIC_ENABLED true.
		musicStartStop();

		// On recreation the fragment manager restores the old fragment, so adding another here
		// would stack a second select screen.
		if (savedInstanceState == null) {
			String category = getIntent().getStringExtra("category");
			Bundle args = new Bundle();
			// With no extra, the screen opens "flowers".
			args.putString("category", category == null ? "flowers" : category);

			FragmentSelect fragment = new FragmentSelect();
			fragment.setArguments(args);
			getSupportFragmentManager().beginTransaction()
					.add(android.R.id.content, fragment, FragmentSelect.TAG).commit();
		}
	}

	@Override
	protected void onDestroy() {
		music.release();
		soundPool.release();
		super.onDestroy();
	}

	public void playClick(int sound) {
		if (Settings.SOUND_ENABLED) {
			// A raw id that was never loaded maps to 0, which holds no SoundPool sample, so
			// nothing plays.
			soundPool.play(sounds.get(sound), 1, 1, 0, 0, 1);
		}
	}

	public void saveSettings(String key, boolean value) {
		// Only persists the value; the caller sets the matching Settings field itself.
		getPreferences(MODE_PRIVATE).edit().putBoolean(key, value).commit();
	}

	/**
	 * pause keeps the playback position, so turning music back on resumes where it stopped rather
	 * than restarting.
	 */
	public void musicStartStop() {
		if (Settings.MUSIC_ENABLED) {
			music.start();
		} else if (music.isPlaying()) {
			music.pause();
		}
	}

	/**
	 * The game that a play request opens is not part of this code, so the request is only logged.
	 */
	public void OnAction(Bundle args) {
		// getInt gives 0 for a missing key, so an absent index or level is logged as 0.
		Log.i(TAG, args.getString("action") + " file=" + args.getString("file") + " imageIndex="
				+ args.getInt("imageIndex") + " level=" + args.getInt("level"));
	}
}
