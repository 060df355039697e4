package dtt.twinview;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: runs TwinView here, with Robolectric as the host system. It launches MainActivity,
 * pairs the ECM stand-in (raw values from stubs/ecm.properties) at the configured address, accepts
 * the disclaimer, gives the dashboard a surface, feeds GPS fixes and a battery broadcast, lets it
 * run a few seconds, then writes the frame to target/dashboard.png and prints what the gauges drew.
 * Run it with: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {
	@Test
	public void run() throws Exception {
		Properties raw = new Properties();
		try (InputStream in = new FileInputStream("stubs/ecm.properties")) {
			raw.load(in);
		}
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
		MainActivity activity = controller.get();
		Supervisor supervisor = ReflectionHelpers.getField(activity, "mSupervisor");
		new EcmStandIn(raw).pair(supervisor.sConfig.mBTAddress);
		controller.start().postCreate(null).resume().visible().windowFocusChanged(true);

		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		SurfaceStandIn surface = new SurfaceStandIn(480, 800);
		GaugesView view = activity.findViewById(R.id.pdash);
		surface.attach(view);

		activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", 84).putExtra("scale", 100)
				.putExtra("temperature", 215));

		// Time passes as on a device: the main looper and the clock move with the wall clock, and
		// a GPS fix arrives each second.
		LocationManager locations = activity.getSystemService(LocationManager.class);
		for (int i = 0; i < 40; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (i % 10 == 0) {
				Location fix = new Location(LocationManager.GPS_PROVIDER);
				fix.setLatitude(43.0731 + i * 0.0001);
				fix.setLongitude(-89.4012);
				fix.setSpeed(12.5f);
				fix.setTime(System.currentTimeMillis());
				fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
				shadowOf(locations).simulateLocation(fix);
			}
		}

		Bitmap frame;
		synchronized (view.mSurfaceHolder) {
			frame = surface.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		try (OutputStream out = new FileOutputStream("target/dashboard.png")) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Hotel hotel = supervisor.hotel;
		DiagnosticData ecm = supervisor.diagData;
		if (supervisor.mDemoMode)
			System.out.println("Demo mode (no licence key): the demo ride's rpm, speed, TPS, MAP and GPS play too");
		System.out.printf("ECM link up: %b; rpm %d, speed %.0f km/h, battery %.2f V, coolant %.0f C, IAT %d C%n",
				supervisor.mConnected, hotel.rpms, hotel.speed, hotel.battery, hotel.coolant_temp, ecm.intakeTemp);
		System.out.printf("AFR %.1f / %.1f, injectors %.3f / %.3f ms, advance %.1f, baro %.2f inHg, status 0x%04x%n",
				ecm.wegoFront, ecm.wegoRear, ecm.frontInjPW, ecm.rearInjPW, ecm.frontAdvance, ecm.pressure, ecm.status);
		System.out.printf("Phone: charge %d%%, ambient %.1f C; GPS fix %.4f, %.4f%n", hotel.charge, hotel.ambient_temp,
				supervisor.gpsFix.latitude, supervisor.gpsFix.longitude);
		for (GaugeObj gauge : supervisor.mGauges)
			System.out.printf("%-20s %s%n", gauge.mName, gauge.mShow ? gauge.mText : "(hidden)");
		for (IndicatorObj indicator : supervisor.mIndicators.mIndicators)
			System.out.printf("%-20s %s%n", indicator.mName, indicator.mState ? "lit" : "dim");
		System.out.println("Frame written to target/dashboard.png");

		view.surfaceDestroyed(surface);
		controller.pause();
	}
}
