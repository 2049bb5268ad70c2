/*
 * Tests the ImageManager singleton: its disk cache from init through put, lookup and destroy, and
 * the asset loaders that crop, scale, mask and rotate an image to a requested size. Native
 * graphics mode gives bitmaps real pixels, so PNG bytes and pixel alpha can be checked.
 */
package com.brinonex.puzzle.nature.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;

/** The disk cache and the asset images. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageManagerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void diskCacheKeepsBitmapsUntilDestroyed() throws Exception {
		ImageManager cache = ImageManager.getInstance();
		cache.init(ctx, "test", 1024 * 1024);
		// PNG is chosen so the stored file's header can be checked below.
		cache.setComressionFormat(Bitmap.CompressFormat.PNG);
		cache.put("key", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		// An int key is stored under its decimal string, so containsImage("5") finds it.
		cache.put(5, Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));

		assertEquals(30, cache.getBitmap("key").getWidth());
		assertTrue(cache.containsImage("5"));
		assertEquals(10, cache.getBitmap(5).getHeight());
		assertFalse(cache.containsImage("missing"));
		assertNull(cache.getBitmap(6));

		File folder = cache.getCacheFolder();
		assertEquals(new File(ctx.getExternalCacheDir(), "test"), folder);
		// An entry is stored as the key plus ".0"; 0x89 followed by 'P' begins the PNG signature.
		try (FileInputStream in = new FileInputStream(new File(folder, "key.0"))) {
			assertEquals(0x89, in.read());
			assertEquals('P', in.read());
		}

		cache.destroy();
		assertEquals(0, folder.list().length);
		// destroy drops the singleton, so getInstance builds a new one.
		assertNotSame(cache, ImageManager.getInstance());

		// A file where the folder should be: the cache fails to open and holds nothing.
		assertTrue(new File(ctx.getExternalCacheDir(), "file").createNewFile());
		ImageManager broken = ImageManager.getInstance();
		broken.init(ctx, "file", 1024 * 1024);
		broken.put("key", Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888));
		assertFalse(broken.containsImage("key"));
		assertNull(broken.getBitmap("key"));
		broken.destroy();
	}

	@Test
	public void assetImagesAreCroppedScaledCentredAndRotated() {
		ImageManager images = ImageManager.getInstance();
		Bitmap crop = images.getAssetImage(ctx, 100, 60, "sea_preview1.jpg");
		assertEquals(100, crop.getWidth());
		assertEquals(60, crop.getHeight());
		// 300 / (300 / 230f) comes to 229.99998.
		Bitmap tall = images.getAssetImage(ctx, 200, 230, "sea_preview1.jpg");
		assertEquals(200, tall.getWidth());
		// The height is still 230, not 229, despite the float quotient in the comment above.
		assertEquals(230, tall.getHeight());

		// With rotation 0 the result is 100 wide, transparent at its corner and right edge and
		// opaque at (11, 11) and (88, 88).
		Bitmap tile = images.getAssetImage(ctx, "sea_preview1.jpg", 80, 100, 0);
		assertEquals(100, tile.getWidth());
		assertEquals(Color.TRANSPARENT, tile.getPixel(5, 5));
		assertEquals(Color.TRANSPARENT, tile.getPixel(95, 50));
		assertEquals(255, Color.alpha(tile.getPixel(11, 11)));
		assertEquals(255, Color.alpha(tile.getPixel(88, 88)));

		Bitmap turned = images.getAssetImage(ctx, "sea_preview1.jpg", 80, 100, 90);
		int same = 0;
		int text = 0;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 100; y++) {
				// A quarter turn clockwise moves (x, y) to (99 - y, x).
				same += near(tile.getPixel(x, y), turned.getPixel(99 - y, x)) ? 1 : 0;
				text += near(tile.getPixel(x, y), turned.getPixel(x, y)) ? 0 : 1;
			}
		}
		// Over 9950 of the 10000 pixels must match their turned position, leaving room for
		// resampling noise, while over 100 must differ in place so a missing turn fails.
		assertTrue(same > 9950);
		assertTrue(text > 100);

		Bitmap simple = images.getAssetImageSimple(ctx, 100, 60, "sea_preview1.jpg");
		assertEquals(100, simple.getWidth());
		// The simple loader returns a 100 px square even though 60 was asked as the height.
		assertEquals(100, simple.getHeight());

		Bitmap background = ((BitmapDrawable) images.getBackground(ctx, 200, 120, "background.jpg")).getBitmap();
		assertEquals(200, background.getWidth());
		assertEquals(120, background.getHeight());
		background = ((BitmapDrawable) images.getBackground(ctx, 200, 230, "sea_preview1.jpg")).getBitmap();
		// A taller request, 230 against 200, yields a 230 px high background.
		assertEquals(230, background.getHeight());
	}

	private static boolean near(int a, int b) {
		// Pixels count as near when their four channel differences sum to less than 40.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
				+ Math.abs(Color.blue(a) - Color.blue(b)) + Math.abs(Color.alpha(a) - Color.alpha(b)) < 40;
	}
}
