package dtt.twinview;

import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives real pixels in the surface bitmap, which the drawing tests read back.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoTest extends Dashboard {
	@Test
	public void aFirstStartPlaysTheDemoRideAndIgnoresLiveGps() throws Exception {
		// A null value removes the NO_ADDRESS start() stores, so no address is stored at all and
		// the demo runs.
		start("BluetoothAddr", null);
		assertTrue(supervisor.mDemoMode);
		surface(480, 800);
		waitFor(() -> supervisor.diagData.rpms > 0 && supervisor.hotel.rpms > 0 && supervisor.hotel.speed > 0
				&& supervisor.gpsFix.latitude != 0);
		Location live = new Location(LocationManager.GPS_PROVIDER);
		live.setLatitude(10);
		live.setLongitude(10);
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(live);
		idle();
		// gpsPrevLat stays 0, so the simulated fix at latitude 10 never reached the GPS handling.
		assertEquals(0, supervisor.gpsPrevLat, 0);
	}

	@Test
	public void theDemoRideLeavesTheStoredTotalsAsTheyWere() throws Exception {
		start("Odometer", 500f);
		surface(480, 800);
		waitFor(() -> supervisor.hotel.speed > 0);
		frame();
		// Ten minutes pass between the two frames, so the demo speed adds distance to the
		// odometer.
		ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
		frame();
		assertTrue(supervisor.hotel.odometer > 0);
		pause();
		// After the pause the ride's distance is dropped and the stored total is still 500.
		assertEquals(0, supervisor.hotel.odometer, 0);
		assertEquals(500f, supervisor.sConfig.mOdometer, 0);
	}

	@Test
	public void whenTheDemoRideHasEndedNothingIsDrawn() throws Exception {
		start();
		surface(480, 800);
		// Waits up to 30 s for playback to finish.
		supervisor.mPlaybackThread.join(30000);
		assertTrue(supervisor.CheckDemoMode());
		Thread.sleep(200); // a frame that was under way
		// Holding the surface holder's lock keeps the erase from overlapping a frame being drawn.
		synchronized (view().mSurfaceHolder) {
			surface.bitmap.eraseColor(0);
		}
		Thread.sleep(400);
		// Both pixels are still 0 after 400 ms, so no frame has been drawn since the erase.
		assertEquals(0, surface.bitmap.getPixel(240, 400));
		assertEquals(0, surface.bitmap.getPixel(440, 300));
	}

	@Test
	public void aSurfaceRecreatedBeforeTheStoppedDemoHasEndedComesBack() throws Exception {
		start();
		CountDownLatch decoding = new CountDownLatch(1), release = new CountDownLatch(1);
		// This decoder blocks on its first record, keeping the playback thread alive in the middle
		// of the ride.
		supervisor.decoder = new Decoder(supervisor) {
			@Override
			int Decode(byte[] msg, int len, int[] data, boolean isBinary) {
				decoding.countDown(); // the demo ride holds here, still running
				try {
					release.await();
				} catch (InterruptedException e) {
				}
				return 0;
			}
		};
		surface(480, 800);
		assertTrue(decoding.await(10, TimeUnit.SECONDS));
		// The surface is destroyed and recreated while playback is still blocked.
		view().surfaceDestroyed(surface);
		surface(480, 800);
		release.countDown();
		assertTrue(view().mSurfaceExists);
	}

	@Test
	public void settingsShowTheUnlicensedAddressInTheInvalidColour() {
		start("BluetoothAddr", null);
		Dialog settings = menu(R.id.preferences);
		ColorDrawable field = (ColorDrawable) settings.findViewById(R.id.btaddress_obj).getBackground();
		// 0xffff6666 is the colour the field shows for an address the app does not accept.
		assertEquals(0xffff6666, field.getColor());
	}

	@Test
	public void aDecodedRecordGivesTheValuesClientThreadReads() throws Exception {
		ecm("00:06:66:00:00:03", "FirmwareID=TCFI Gen 4", "RPM=96", "VSS=80", "TPS=70", "MAP=150", "INJ1=1000", "DIAG=515");
		start("BluetoothAddr", "00:06:66:00:00:03");
		waitFor(() -> supervisor.diagData.status != 0);
		DiagnosticData recorded = new DiagnosticData();
		// Each tag byte is followed by its value; two-byte values come low byte first, so 0xe8, 3
		// is 1000 (INJ1) and 3, 2 is 515 (DIAG).
		byte[] record = { 0x27, 96, 0x28, 80, 0x22, 70, 0x21, (byte) 150, 0x29, (byte) 0xe8, 3, 0x2f, 3, 2 };
		// The parse needs no supervisor, so null is passed.
		new Decoder(null).ParseTCFITuple(recorded, record, record.length);
		DiagnosticData live = supervisor.diagData;
		assertEquals(live.rpms, recorded.rpms);
		assertEquals(live.speed, recorded.speed);
		assertEquals(live.tps, recorded.tps);
		assertEquals(live.map, recorded.map, 0);
		assertEquals(live.frontInjPW, recorded.frontInjPW, 0);
		assertEquals(live.status, recorded.status);
	}
}
