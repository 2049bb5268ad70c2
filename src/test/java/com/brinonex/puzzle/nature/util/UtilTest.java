/*
 * Tests Util's static helpers on Robolectric: preview decoding and its subsample factor, the
 * device id packed from three hashes, SHA-1 hex output, and the connectivity and screen-size
 * checks.
 */
package com.brinonex.puzzle.nature.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.UUID;

/** Previews, the device id, SHA-1, network and tablet checks. */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void previewIsAnExactSquareSubsampledOnTheShorterSide() {
		Bitmap preview = Util.getPreview(ctx, "forest_preview1.jpg", 70);
		assertEquals(70, preview.getWidth());
		assertEquals(70, preview.getHeight());

		// The factor follows the shorter side: 800 / 200 = 4, 600 / 200 = 3, and a 100 px side
		// already under 200 keeps 1.
		assertEquals(4, Util.calculateInSampleSize(bounds(1200, 800), 200, 200));
		assertEquals(3, Util.calculateInSampleSize(bounds(600, 1000), 200, 200));
		assertEquals(1, Util.calculateInSampleSize(bounds(150, 100), 200, 200));
	}

	private static BitmapFactory.Options bounds(int width, int height) {
		// Only outWidth and outHeight are filled, as a bounds-only decode leaves them.
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.outWidth = width;
		options.outHeight = height;
		return options;
	}

	@Test
	public void deviceIdPacksTheThreeHashes() {
		Settings.Secure.putString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
		TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("356938035643809");
		// This serial's hash is negative, so it must not spill into the device id's half.
		String serial = "89014103211118510720";
		shadowOf(tm).setSimSerialNumber(serial);

		UUID id = UUID.fromString(Util.getDeviceID(ctx, false));
		// The ANDROID_ID hash fills the most significant 64 bits, sign-extended from int.
		assertEquals("a1b2c3".hashCode(), id.getMostSignificantBits());
		// The device id hash sits in the upper 32 bits of the least significant half.
		assertEquals("356938035643809".hashCode(), (int) (id.getLeastSignificantBits() >> 32));
		assertEquals(serial.hashCode(), (int) id.getLeastSignificantBits());

		UUID fake = UUID.fromString(Util.getDeviceID(ctx, true));
		// With the second argument true, the lower 32 bits are zero, so the serial hash is left
		// out.
		assertEquals((long) "356938035643809".hashCode() << 32, fake.getLeastSignificantBits());
	}

	@Test
	public void encryptGivesTheSha1InLowercaseHex() throws Exception {
		// This is the standard SHA-1 value for "abc".
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Util.encrypt("abc"));
	}

	@Test
	public void networkAndTabletChecks() {
		// Robolectric starts with an active network, so only the cleared one gives false.
		assertTrue(Util.checkNetwork(ctx));
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		assertFalse(Util.checkNetwork(ctx));

		assertFalse(Util.isTablet(ctx));
		RuntimeEnvironment.setQualifiers("large");
		// A fresh application is fetched after setQualifiers so isTablet sees the "large"
		// configuration.
		assertTrue(Util.isTablet(RuntimeEnvironment.getApplication()));
	}
}
