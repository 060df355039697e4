package dtt.twinview;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class SupervisorTest extends Dashboard {
	@Test
	public void batteryBroadcastSetsChargeAndAmbientTemperature() {
		start();
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 87).putExtra("scale", 200)
				.putExtra("temperature", 315));
		idle();
		// 87 of a 200 scale is 43.5 percent, kept as 43; the temperature extra of 315 tenths gives
		// 31.5.
		assertEquals(43, supervisor.hotel.charge);
		assertEquals(31.5f, supervisor.hotel.ambient_temp, 0.001f);
		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 50).putExtra("scale", 0));
		idle();
		assertEquals(43, supervisor.hotel.charge); // no scale, no charge
	}

	/**
	 * Each fix moves the shadow clock on by 2 s before stamping its time, so successive fixes
	 * carry increasing times.
	 */
	private void fix(double lat, double lon, double altitude, float speed) {
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(lat);
		fix.setLongitude(lon);
		fix.setAltitude(altitude);
		fix.setSpeed(speed);
		ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
		fix.setTime(System.currentTimeMillis());
		fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(activity.getSystemService(LocationManager.class)).simulateLocation(fix);
		idle();
	}

	@Test
	public void gpsFixesAdvanceTheOdometerAndSetSpeedAndAltitude() {
		start();
		// As on a licensed phone, with no demo ride: the test's own setting, no key is made.
		supervisor.mDemoMode = false;
		supervisor.mPlaybackThread = null;
		fix(43.0, -89.0, -12, 10);
		// A lone fix adds no distance; the altitude reads 0 after the first fix and 7 after the
		// second, the rise from -12 to -5.
		assertEquals(0, supervisor.hotel.odometer, 0);
		assertEquals(0, supervisor.gpsFix.altitude, 0);
		fix(43.01, -89.0, -5, 20);
		float[] km = new float[1];
		Location.distanceBetween(43.0, -89.0, 43.01, -89.0, km);
		assertEquals(km[0] / 1000, supervisor.hotel.odometer, 0.001f);
		// 20 m/s times 3.6 is 72 km/h.
		assertEquals(72.0f, supervisor.hotel.speed, 0.001f);
		assertEquals(7, supervisor.gpsFix.altitude, 0.001);
		// the stored trip average is 14 km/l
		assertEquals(supervisor.hotel.odometer / 14.0f, supervisor.hotel.fuel_consumption, 0.001f);
	}

	@Test
	public void pauseSavesTotalsAndAFinishingSaveAddsTheRideOnce() {
		start("Odometer", 1000f, "FuelLevel", 10f);
		supervisor.hotel.odometer = 12;
		supervisor.hotel.fuel_consumption = 0.5f;
		pause();
		// The pause leaves the stored total at 1000; the finishing save adds the ride, 1000 + 12 =
		// 1012 km and 10 - 0.5 = 9.5 fuel.
		assertEquals(1000f, prefs().getFloat("Odometer", 0), 0);
		supervisor.SaveConfiguration(true);
		Supervisor next = new Supervisor(activity, skinDir().getPath());
		assertEquals(1012f, next.sConfig.mOdometer, 0.001f);
		assertEquals(9.5f, next.sConfig.mFuelLevel, 0.001f);
	}

	@Test
	public void withTheEcmLinkUpAFrameAdvancesOdometerAndFuelUsed() throws Exception {
		ecm("00:06:66:00:00:01", "FirmwareID=TCFI Gen 4", "RPM=96", "VSS=60", "INJ1=1000", "INJ2=1000");
		start("BluetoothAddr", "00:06:66:00:00:01");
		waitFor(() -> supervisor.mConnected && supervisor.diagData.rearInjPW > 0);
		// Two frames a minute of shadow time apart at 60 km/h give 1 km.
		frame();
		ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
		frame();
		// 60 km/h for a minute; two 4 ms injectors at 3000 rpm, 1500 openings each, 300 cc/min
		assertEquals(1.0f, supervisor.hotel.odometer, 0.01f);
		assertEquals(2 * 4 * 1500 * 0.000005f, supervisor.hotel.fuel_consumption, 0.0001f);
	}
}
