package dtt.twinview;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts MainActivity as the system does, with the stored settings a test gives, and stops its
 * threads after the test. The phone's Bluetooth is on; no scantool address is stored unless given.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Dashboard {
	static final String NO_ADDRESS = "00:00:00:00:00:00";
	ActivityController<MainActivity> controller;
	MainActivity activity;
	Supervisor supervisor;
	SurfaceStandIn surface;
	boolean paused = false;

	/** Settings are name, value pairs; a null value leaves the setting unstored. */
	void start(Object... settings) {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		SharedPreferences.Editor e = prefs().edit().putString("BluetoothAddr", NO_ADDRESS);
		for (int i = 0; i < settings.length; i += 2) {
			String name = (String) settings[i];
			Object v = settings[i + 1];
			if (v == null) e.remove(name);
			else if (v instanceof Integer) e.putInt(name, (Integer) v);
			else if (v instanceof Float) e.putFloat(name, (Float) v);
			else if (v instanceof Boolean) e.putBoolean(name, (Boolean) v);
			else e.putString(name, (String) v);
		}
		e.commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		supervisor = ReflectionHelpers.getField(activity, "mSupervisor");
	}

	static SharedPreferences prefs() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("TwinView", 0);
	}

	/** The skin folder MainActivity makes; the ride logs are under it. */
	static File skinDir() {
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "dtt.twinview");
		dir.mkdirs();
		return dir;
	}

	/** Pairs an ECM stand-in answering with the given "NAME=raw value" pairs at the address. */
	static void ecm(String address, String... values) {
		Properties raw = new Properties();
		for (String v : values)
			raw.setProperty(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1));
		new EcmStandIn(raw).pair(address);
	}

	GaugesView view() {
		return activity.findViewById(R.id.pdash);
	}

	/** Gives the dashboard a surface as the system would; the frames land in surface.bitmap. */
	void surface(int width, int height) {
		surface = new SurfaceStandIn(width, height);
		surface.attach(view());
	}

	/** One frame drawn on the test's own thread. */
	void frame() {
		supervisor.DrawGauges(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
	}

	void touch(int action, float x, float y) {
		view().onTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	Dialog menu(int item) {
		shadowOf(activity).clickMenuItem(item);
		return ShadowDialog.getLatestDialog();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets time pass, main looper and clock included, until the condition holds (10 s at most). */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		assertTrue(condition.getAsBoolean());
	}

	void pause() {
		if (surface != null) view().surfaceDestroyed(surface);
		surface = null;
		if (!paused) controller.pause();
		paused = true;
	}

	@After
	public void stop() {
		if (controller != null) pause();
	}
}
