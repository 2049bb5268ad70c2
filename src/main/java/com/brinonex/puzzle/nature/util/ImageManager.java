/*
 * Keeps one shared image store plus asset loaders. put() compresses a bitmap into the single value
 * slot of a DiskLruCache entry, getBitmap() decodes that slot back, and containsImage() only
 * probes it; all three treat int keys as decimal strings. Caching needs init() first, and
 * destroy() deletes the cache and drops the shared instance, so a later getInstance() needs init()
 * again. The asset methods work independently of the cache: they read from the app's assets,
 * decode, scale and sometimes crop or rotate. When an error is caught, they return what they had
 * at that point.
 */
package com.brinonex.puzzle.nature.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.jakewharton.disklrucache.DiskLruCache;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;

/**
 * Singleton over a DiskLruCache of bitmaps, plus helpers that decode and scale asset images.
 * Until init() opens the cache, mDiskCache is null and the cache holds nothing.
 */
public class ImageManager {

	// Debugging
	private static final String TAG = "DiskLruImageCache";

	// Compression settings when writing images to disk cache
	private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
	/**
	 * Quality from 0 to 100 passed to Bitmap.compress; JPEG uses it, while lossless formats such
	 * as PNG ignore it.
	 */
	private int mCompressQuality = 75;

	/**
	 * Passed to DiskLruCache.open; a cache written under a different app version is discarded when
	 * opened.
	 */
	private static final int APP_VERSION = 1;
	/**
	 * One value per entry, which is why writes and reads use stream index 0.
	 */
	private static final int VALUE_COUNT = 1;

	/**
	 * 8 KiB buffer used both for writing compressed bitmaps and for reading them back.
	 */
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	private DiskLruCache mDiskCache;
	private static ImageManager self;

	/**
	 * Lazily creates the shared instance on first call; after destroy() the next call builds a
	 * fresh one whose cache is not yet opened.
	 */
	public static ImageManager getInstance() {
		if (self == null) {
			self = new ImageManager();
		}
		return self;
	}

	/**
	 * On IOException the error is only logged and mDiskCache keeps its previous value. While it is
	 * null, puts are dropped and every key counts as missing.
	 */
	public void init(Context ctx, String uniqueName, int diskCacheSize) {

		try {
			final File diskCacheDir = getDiskCacheDir(ctx, uniqueName);

			// diskCacheSize is a byte budget; once it is exceeded the library evicts least
			// recently used entries.
			mDiskCache = DiskLruCache.open(diskCacheDir, APP_VERSION,
					VALUE_COUNT, diskCacheSize);

		} catch (final IOException e) {
			Log.e(TAG, "lru cache error");
		}
	}

	/**
	 * Only affects later puts. Entries already on disk keep their format, and with the default
	 * JPEG any transparent pixels are stored opaque.
	 */
	public void setComressionFormat(Bitmap.CompressFormat newFormat) {
		mCompressFormat = newFormat;
	}

	private File getDiskCacheDir(Context context, String uniqueName) {
		// Uses the external cache when external storage is mounted or is built in, and the
		// internal cache otherwise; e.g. an unmounted removable card sends the cache to
		// context.getCacheDir().
		final String cachePath = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState())
				|| !isExternalStorageRemovable() ? getExternalCacheDir(context)
				.getPath() : context.getCacheDir().getPath();

		return new File(cachePath + File.separator + uniqueName);
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private boolean isExternalStorageRemovable() {
		if (hasGingerbread()) {
			return Environment.isExternalStorageRemovable();
		}
		// Before Gingerbread removability can't be queried, so storage is assumed removable and
		// the mounted state alone decides.
		return true;
	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private File getExternalCacheDir(Context context) {
		if (hasFroyo()) {
			return context.getExternalCacheDir();
		}

		// Before Froyo we need to construct the external cache dir ourselves
		final String cacheDir = "/Android/data/" + context.getPackageName()
				+ "/cache/";
		return new File(Environment.getExternalStorageDirectory().getPath()
				+ cacheDir);
	}

	private boolean writeBitmapToFile(Bitmap bitmap, DiskLruCache.Editor editor)
			throws IOException, FileNotFoundException {
		OutputStream out = null;
		try {
			out = new BufferedOutputStream(editor.newOutputStream(0),
					IO_BUFFER_SIZE);
			// compress returns false when the bitmap can't be encoded, and the caller then aborts.
			// The finally closes the stream, flushing the 8 KiB buffer, before the caller commits,
			// so the committed value holds all written bytes.
			return bitmap.compress(mCompressFormat, mCompressQuality, out);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}

	/**
	 * Int keys become their decimal text, so put(42, b) and getBitmap("42") address the same
	 * entry; the int overloads of getBitmap and containsImage do the same.
	 */
	public void put(int key, Bitmap data) {
		put(String.valueOf(key), data);
	}

	/**
	 * Adds a bitmap image to the cache
	 * 
	 * @param key
	 *            - key to identify bitmap
	 * @param data
	 *            - bitmap to be cached
	 */
	public void put(String key, Bitmap data) {
		DiskLruCache.Editor editor = null;

		try {
			editor = mDiskCache == null ? null : mDiskCache.edit(key);
			// No editor means the cache failed to open or the entry can't be edited right now; the
			// bitmap is dropped without an error.
			if (editor == null) {
				return;
			}

			if (writeBitmapToFile(data, editor)) {
				// commit publishes the written value; flush then writes the cache journal out so
				// the entry is recorded on disk.
				editor.commit();
				mDiskCache.flush();
				Log.e("cache_test_DISK_", "image put on disk cache " + key);
			} else {
				editor.abort();
				Log.e("cache_test_DISK_", "ERROR on: image put on disk cache "
						+ key);
			}

		} catch (IOException e) {
			Log.e("cache_test_DISK_", "ERROR on: image put on disk cache "
					+ key);

			// Aborting releases the edit so later puts on the same key can get an editor again; a
			// failed abort is ignored.
			try {
				if (editor != null) {
					editor.abort();
				}
			} catch (IOException e2) {
			}
		}
	}

	public Bitmap getBitmap(int key) {
		return getBitmap(String.valueOf(key));
	}

	/**
	 * Returns null when the cache is unopened, the key is missing, reading fails, or the stored
	 * bytes don't decode.
	 */
	public Bitmap getBitmap(String key) {

		Bitmap bitmap = null;
		DiskLruCache.Snapshot snapshot = null;
		try {

			snapshot = mDiskCache == null ? null : mDiskCache.get(key);
			if (snapshot == null) {
				return null;
			}

			final InputStream in = snapshot.getInputStream(0);
			if (in != null) {
				final BufferedInputStream buffIn = new BufferedInputStream(in,
						IO_BUFFER_SIZE);
				bitmap = BitmapFactory.decodeStream(buffIn);
			}

		} catch (final IOException e) {

		} finally {
			// Closing the snapshot closes its input stream, whether decoding succeeded or not.
			if (snapshot != null) {
				snapshot.close();
			}
		}
		Log.e("cache_test_DISK_", bitmap == null ? "" : "image read from disk "
				+ key);

		return bitmap;

	}

	public boolean containsImage(int key) {
		return containsImage(String.valueOf(key));
	}

	/**
	 * Opens a snapshot only to test presence and closes it at once; an I/O error is logged and
	 * reported as absent. The lookup still counts as a read for LRU ordering.
	 */
	public boolean containsImage(String key) {
		boolean contained = false;
		DiskLruCache.Snapshot snapshot = null;

		try {
			snapshot = mDiskCache == null ? null : mDiskCache.get(key);
			contained = snapshot != null;
		} catch (final IOException e) {
			Log.e(TAG, "error!");
		} finally {
			if (snapshot != null) {
				snapshot.close();
			}
		}

		return contained;
	}

	/**
	 * Needs a successful init(); otherwise mDiskCache is null here.
	 */
	public File getCacheFolder() {
		return mDiskCache.getDirectory();
	}

	/**
	 * Closes the cache and deletes its stored files, ignoring errors. Clearing self means the next
	 * getInstance() starts over, and init() must be called again before anything is cached.
	 */
	public void destroy() {
		Log.e("cache_test_DISK_", "disk cache CLEARED");
		try {
			if (mDiskCache != null) {
				mDiskCache.delete();
			}
		} catch (final IOException e) {
		}
		self = null;
	}

	private boolean hasGingerbread() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD;
	}

	private boolean hasFroyo() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO;
	}

	/**
	 * Returns a square: the asset is stretched to size×size, ignoring its aspect ratio, then
	 * centered on a transparent fullSize×fullSize canvas when the two differ; e.g. size 80 in
	 * fullSize 100 leaves a 10-pixel margin on each side.
	 */
	public Bitmap getAssetImage(Context ctx, String name, int size, int fullSize, int angle) {
		Bitmap b = null;
		try{ 
			InputStream in = ctx.getAssets().open(name);
			b = BitmapFactory.decodeStream(in);
			in.close();
			b = Bitmap.createScaledBitmap(b, size, size, true);
			if (size != fullSize) {

				Bitmap b2 = Bitmap.createBitmap(fullSize, fullSize, Bitmap.Config.ARGB_8888);
				Canvas c = new Canvas(b2);
				c.drawBitmap(b, (fullSize - size) / 2, (fullSize - size) / 2, null);
				b = Bitmap.createBitmap(b2);
			}
			// angle -1 picks 0, 90, 180 or 270 at random; 0 or any other non-positive angle skips
			// the rotation.
			if (angle == -1) {
				angle = (new Random()).nextInt(4) * 90;
			}
			if (angle > 0) {
				Matrix matrix = new Matrix();
				matrix.preRotate(angle, size / 2, size / 2);
				// The matrix is applied to the whole fullSize square, so for multiples of 90 the
				// result stays fullSize on each side.
				b = Bitmap.createBitmap(b, 0, 0, fullSize, fullSize, matrix, true);
			}
		} catch(Throwable e){
			// Any failure, out-of-memory included, lands here, and b is returned as it stood: null
			// if decoding failed, otherwise the last completed step.
			Log.e(TAG, "oooops (2): "+e.getMessage());
		}
		return b;
	}

	/**
	 * Fills exactly targetWidth×targetHeight: subsample while decoding, scale so the image covers
	 * the target, then crop the overflow.
	 */
	public Bitmap getAssetImage(Context ctx, int targetWidth,
			int targetHeight, String file) {
		Log.e(TAG, file+" "+targetWidth+"/"+targetHeight);
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// The first pass fills only outWidth and outHeight without allocating pixels; the asset is
		// then reopened because that pass consumed the stream.
		opts.inJustDecodeBounds = true;
		Bitmap b = null;
		try {
			// Очень долгая операция...
			InputStream in = ctx.getAssets().open(file);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			// Integer ratios truncate, and the smaller is taken so subsampling never shrinks a
			// side below its target; e.g. 2048×1536 into 480×800 gives min(4, 1) = 1. A result of
			// 0, from a target larger than the image, acts as 1. A zero target throws
			// ArithmeticException, and the catch then returns null.
			int scaleFactor = Math.min(opts.outWidth / targetWidth,
					opts.outHeight / targetHeight);

			opts.inJustDecodeBounds = false;

			opts.inSampleSize = scaleFactor;
			opts.inPurgeable = true;
			in = ctx.getAssets().open(file);
			b = BitmapFactory.decodeStream(in, null,
				opts);
			in.close();

				Log.e(TAG, "after inJustDecodeBounds: " + b.getWidth()
					+ " x " + b.getHeight());

				// Dividing both sides by the smaller ratio makes one side equal its target and
				// leaves the other at least as large; e.g. a 1024×768 decode for 480×800 gives
				// scale 0.96 and 1067×800.
				float kx = (float) b.getWidth() / targetWidth;
				float ky = (float) b.getHeight() / targetHeight;
				float scale = Math.min(kx, ky);
				b = Bitmap.createScaledBitmap(b,
					Math.round(b.getWidth() / scale),
					Math.round(b.getHeight() / scale), true);

				Log.e(TAG, "after createScaledBitmap: " + b.getWidth()
					+ " x " + b.getHeight());

			if ((b.getWidth() != targetWidth)
				|| (b.getHeight() != targetHeight)) {
				// Centers the crop horizontally but always starts at the top row, so an image that
				// is too tall keeps its top part; e.g. width 1067 gives x offset (1067 - 480) / 2
				// = 293.
				b = Bitmap.createBitmap(b,
					(b.getWidth() == targetWidth ? 0 : (b.getWidth() - targetWidth) / 2),
					0, targetWidth, targetHeight);
				Log.e(TAG, "after crop: " + b.getWidth() + " x "
					+ b.getHeight());
			}
		} catch (Throwable e) {
			Log.e(TAG, "oooops (3): " + e.getMessage());
		}
		return b;
	}

	
	/**
	 * Same scaling with no subsampling or crop. One side lands on its target and the other side is
	 * larger.
	 */
	public Bitmap getAssetImageSimple(Context ctx, int targetWidth, int targetHeight, String file) {
		Log.e(TAG, file+" "+targetWidth+"/"+targetHeight);
		Bitmap b = null;
		
		try {
			InputStream in = ctx.getAssets().open(file);
			// Decodes the asset at full resolution in one pass, so memory use follows the asset's
			// size rather than the target's.
			b = BitmapFactory.decodeStream(in);
			in.close();

				Log.e(TAG, "after inJustDecodeBounds: " + b.getWidth()
					+ " x " + b.getHeight());

				float kx = (float) b.getWidth() / targetWidth;
				float ky = (float) b.getHeight() / targetHeight;
				float scale = Math.min(kx, ky);
				b = Bitmap.createScaledBitmap(b,
					Math.round(b.getWidth() / scale),
					Math.round(b.getHeight() / scale), true);

				Log.e(TAG, "after createScaledBitmap: " + b.getWidth()
					+ " x " + b.getHeight());

		} catch (Throwable e) {
			Log.e(TAG, "oooops (3): " + e.getMessage());
		}
		return b;
	}

	
	
	/**
	 * Applies the same subsampling, cover scaling and top-anchored crop as the sized
	 * getAssetImage, then returns the result as a BitmapDrawable bound to the context's resources.
	 */
	public Drawable getBackground(Context ctx, int targetWidth, int targetHeight, String file) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		Bitmap b = null;
		try {
			// Очень долгая операция...
			InputStream in = ctx.getAssets().open(file);
			BitmapFactory.decodeStream(in, null, opts);
			in.close();

			int scaleFactor = Math.min(opts.outWidth / targetWidth,
					opts.outHeight / targetHeight);

			opts.inJustDecodeBounds = false;

			opts.inSampleSize = scaleFactor;
			opts.inPurgeable = true;
			in = ctx.getAssets().open(file);
			b = BitmapFactory.decodeStream(in, null,
					opts);
			in.close();

			float kx = (float) b.getWidth() / targetWidth;
			float ky = (float) b.getHeight() / targetHeight;
			float scale = Math.min(kx, ky);
			b = Bitmap.createScaledBitmap(b, Math.round(b.getWidth() / scale), Math.round(b.getHeight() / scale),
					true);

			if ((b.getWidth() != targetWidth)
					|| (b.getHeight() != targetHeight)) {
				int offset = b.getWidth() == targetWidth ? 0 : (b.getWidth() - targetWidth) / 2;
				b = Bitmap.createBitmap(b, offset, 0, targetWidth, targetHeight);
			}
		} catch (Throwable e) {
		}
		// Errors are swallowed without a log, and whatever b holds, null included, gets wrapped.
		return new BitmapDrawable(ctx.getResources(), b);
	}
	
}
