/*
 * Tests of skin files in the shared skin folder: which skin a tap makes active, how a skin places
 * and colours what it draws, and the built-in default used when the stored skin is gone. Helpers
 * write skin text and small solid PNG images before MainActivity starts, so the supervisor loads
 * them. One test reads pixels from the surface bitmap to check the skin's layout scaled to the
 * surface.
 */
package dtt.twinview;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SkinTest extends Dashboard {
	static void write(String name, String text) throws IOException {
		// Skin text is written as ISO-8859-1 bytes.
		Files.write(new File(skinDir(), name).toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * A 10 × 10 PNG of a single colour, creating any folders in the path.
	 */
	static void png(String name, int color) throws IOException {
		Bitmap b = Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		new File(skinDir(), name).getParentFile().mkdirs();
		try (OutputStream out = new FileOutputStream(new File(skinDir(), name))) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@Test
	public void tapsStepThroughTheEnabledSkinsInPortraitOnly() throws Exception {
		for (String name : new String[] { "A.skin", "B.skin", "C.skin" })
			write(name, "Width=480\nHeight=800\n");
		start("DisabledSkins", "B.skin");
		// A tap on the right half of the portrait 480-pixel width goes to the next enabled skin,
		// skipping B; the tap at x 100 goes back.
		touch(MotionEvent.ACTION_DOWN, 300, 100);
		assertEquals("A.skin", supervisor.sConfig.mActiveSkin);
		touch(MotionEvent.ACTION_DOWN, 300, 100);
		assertEquals("C.skin", supervisor.sConfig.mActiveSkin);
		touch(MotionEvent.ACTION_DOWN, 300, 100);
		assertEquals("Default.skin", supervisor.sConfig.mActiveSkin);
		touch(MotionEvent.ACTION_DOWN, 100, 100);
		assertEquals("C.skin", supervisor.sConfig.mActiveSkin);
		// Turning the surface to 800 × 480 landscape makes taps leave the skin unchanged.
		view().surfaceChanged(null, 0, 800, 480);
		touch(MotionEvent.ACTION_DOWN, 700, 100);
		assertEquals("C.skin", supervisor.sConfig.mActiveSkin);
		pause();
		// The pause saves the active skin, and a new Supervisor reads it back.
		assertEquals("C.skin", new Supervisor(activity, skinDir().getPath()).sConfig.mActiveSkin);
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aSkinPlacesAndColoursTheFrameScaledToTheSurface() throws Exception {
		// The 240 × 400 skin is drawn doubled on the 480 × 800 surface.
		write("Default.skin", "Width=240\nHeight=400\nBackgroundColor=#0000FF\nBackgroundImage=bg.png\n"
				+ "IndicatorDir=lights\nLowFuelObj=100,20\nFuelGaugeObj=200,200,20,100,#00FF00,10\n");
		png("bg.png", Color.RED);
		png("lights/dimlowfuel.png", Color.YELLOW);
		start();
		surface(480, 800);
		// Blue appears once a frame has been drawn, because nothing covers (300, 700).
		waitFor(() -> surface.bitmap.getPixel(300, 700) == Color.BLUE);
		synchronized (view().mSurfaceHolder) { // between frames
			// The background image covers (0, 0) to (20, 20), so (18, 18) is red.
			assertEquals(Color.RED, surface.bitmap.getPixel(18, 18));
			// The 10-pixel dim low fuel image at (100, 20) covers (200, 40) to (220, 60) doubled;
			// (222, 62) is just past it.
			assertEquals(Color.YELLOW, surface.bitmap.getPixel(218, 58));
			assertEquals(Color.BLUE, surface.bitmap.getPixel(222, 62));
			// The fuel gauge at (200, 200), 20 by 100, covers (400, 400) to (440, 600).
			assertEquals(Color.GREEN, surface.bitmap.getPixel(420, 420));
		}
		// The odometer is not in this skin, so it is hidden.
		assertFalse(supervisor.mOdometer.mShow);
	}

	@Test
	public void withNoSkinFilesTheBuiltInDefaultIsUsed() {
		start("ActiveSkin", "Gone.skin");
		assertEquals("Default.skin", supervisor.sConfig.mActiveSkin);
		assertTrue(supervisor.mOdometer.mShow);
		// The built-in default places the odometer at (440, 620).
		assertEquals(440, supervisor.mOdometer.mPoint.x);
		assertEquals(620, supervisor.mOdometer.mPoint.y);
	}
}
