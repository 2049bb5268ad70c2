/*
 * Gathers static helpers that share no state. They cover asset previews decoded at reduced size, a
 * subsampling calculator, an identifier built from device and SIM values, a SHA-1 hex digest, and
 * checks for an active network and a large screen. getPreview depends on calculateInSampleSize;
 * the other helpers stand alone.
 */
package com.brinonex.puzzle.nature.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.UUID;

public class Util {

	private static final String TAG = "Util";

	/**
	 * Decodes bounds first, picks a sample size from them, decodes again from a reopened stream,
	 * then stretches to an exact previewSize square, so non-square assets are distorted. Errors
	 * are logged and yield null or the unscaled decode.
	 */
	public static Bitmap getPreview(Context ctx, String file, int previewSize) {
		Bitmap b = null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			// Calculate inSampleSize
			InputStream in = ctx.getAssets().open(file);
			BitmapFactory.decodeStream(in, null,
					options);
			in.close();
			options.inSampleSize = calculateInSampleSize(options, previewSize,
					previewSize);

			options.inJustDecodeBounds = false;
			in = ctx.getAssets().open(file);
			b = BitmapFactory.decodeStream(in, null,
					options);
			in.close();

			if ((b.getWidth() != previewSize)
					|| (b.getHeight() != previewSize)) {
				b = Bitmap
						.createScaledBitmap(b, previewSize, previewSize, true);
			}
		} catch (Throwable e) {
			Log.e(TAG, "oooops");
		}
		return b;
	}

	/**
	 * Returns 1 unless a side exceeds its request; then the shorter side's ratio, rounded to
	 * nearest, is used. E.g. 1600×1200 with 200×200 gives round(1200/200) = 6. A short side under
	 * half its request can round to 0, e.g. 1600×90 gives round(0.45) = 0, which the decoder
	 * treats as 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth,
			int reqHeight) {
		// Raw height and width of image
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;

		if ((height > reqHeight) || (width > reqWidth)) {
			if (width > height) {
				inSampleSize = Math.round((float) height / reqHeight);
			} else {
				inSampleSize = Math.round((float) width / reqWidth);
			}
		}
		return inSampleSize;
	}

	/**
	 * Combines three identifiers into a UUID string that stays the same while they do. Null values
	 * become the text "null" through concatenation, so a missing ID still hashes.
	 */
	public static String getDeviceID(Context ctx, boolean aviaFake) {
		final TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		final String tmDevice, tmSerial, androidId;
		tmDevice = "" + tm.getDeviceId();
		tmSerial = aviaFake ? null : "" + tm.getSimSerialNumber();
		androidId = ""
				+ Settings.Secure.getString(
						ctx.getContentResolver(),
						Settings.Secure.ANDROID_ID);
		final UUID deviceUuid;
		if (tmSerial == null) {
			// With aviaFake true the SIM serial is left out, so the low 32 bits are zero.
			deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32));
		} else {
			// The mask stops a negative int hash from sign-extending over the upper 32 bits that
			// hold the device ID hash; e.g. a hash of -1 contributes 0x00000000ffffffff, not all
			// ones.
			deviceUuid = new UUID(androidId.hashCode(),
					((long) tmDevice.hashCode() << 32) | (tmSerial.hashCode() & 0xffffffffL));
		}
		return deviceUuid.toString();
	}

	/**
	 * Hashes a string with SHA-1
	 * 
	 * @param seed
	 *            : The text to be hashed
	 * @return The 40-character hex digest
	 * @throws Exception
	 */

	public static String encrypt(String seed) throws Exception {

		MessageDigest md = MessageDigest.getInstance("SHA1");
		// getBytes() uses the platform default charset, so text outside ASCII is hashed as that
		// charset encodes it.
		md.update(seed.getBytes());
		byte[] digest = md.digest();

		return bytesToHex(digest);

	}

	private static String bytesToHex(byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		int digestLen = bytes.length;
		String ret = "";
		for (int i = 0; i < digestLen; i++) {
			// & 0xFF turns the signed byte into 0 to 255 (byte -1 becomes 255, "ff"). Values under
			// 0x10 get a leading zero so each byte gives two digits, e.g. 0x0a becomes "0a".
			if ((bytes[i] & 0xFF) < 0x10) {
				ret = ret + "0" + Integer.toHexString(bytes[i]
						& 0xFF);
			} else {
				ret = ret
						+ Integer.toHexString(bytes[i] & 0xFF);
			}
		}
		return ret;
	}

	/**
	 * Returns true whenever the system reports an active network, without looking at its
	 * connection state; no active network gives false.
	 */
	public static boolean checkNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo == null) {
			return false;
		}
		return true;
	}

	/**
	 * True for the large and xlarge screen-size buckets; normal and small screens give false.
	 */
	public static boolean isTablet(Context context) {
		boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
		boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
		return (xlarge || large);
	}

}
