/*
 * Runs the main screen. It builds a Supervisor whose shared state (hotel, gpsFix, configuration,
 * logger) is written by a battery broadcast receiver and a GPS listener, and it hands that
 * Supervisor to the gauge view, a Bluetooth ClientThread and the settings dialogs. ClientThread
 * reports progress through mHandler, which shows each status code as a toast on the UI thread. The
 * lifecycle calls set the order: onStart builds the battery monitor, the GPS listener and the
 * Bluetooth client, onResume registers and starts them, and onPause stops them and saves
 * configuration. The Supervisor's mIgnoreMessages flag is set in onPause, onStop and onDestroy and
 * while a menu dialog is open, and handleMessage drops every message while it is set.
 */
package dtt.twinview;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener {
	static final String TAG = "TwinView";

	/* Support objects and threads */
	private ClientThread btThread = null; // Bluetooth handle
	/**
	 * Created in onCreate with the skin directory; the battery receiver and the GPS listener read
	 * and write its hotel, gpsFix and configuration fields.
	 */
	private Supervisor mSupervisor = null; // Supervisor class
	private TextToSpeech mTts = null; // TTS object
	/**
	 * Both flags come from the external storage state read in onCreate; only
	 * mExternalStorageAvailable decides whether the skin folder and its .nomedia file are made.
	 */
	boolean mExternalStorageAvailable = false;
	boolean mExternalStorageWriteable = false;
	/**
	 * Built in onCreate on the UI thread and passed to each ClientThread and SysConfigDialog, so
	 * their messages arrive in handleMessage below.
	 */
	Handler mHandler = null;

	/* Local Bluetooth vars */
	String currentBTA = "00:00:00:00:00:00";

	/* Dialogs */
	private SysConfigDialog mSysConfigDialog;
	/**
	 * Kept across menu selections; it is rebuilt when the orientation differs from its mOrient, or
	 * when the configuration changes while it is showing.
	 */
	private FilePickerDialog mFilePickerDialog;
	@SuppressWarnings("unused")
	private Diagnostics mDiagDialog;

	/* GPS */
	private LocationListener mLocationListener;
	private LocationManager mLocationManager;

	/* Battery */
	private BatteryLevelReceiver mBatteryLevelReceiver;
	/**
	 * Stays null until BatteryLevelMonitor runs, so BatteryMonitorResume registers nothing before
	 * onStart has created the receiver.
	 */
	private IntentFilter mBatteryLevelFilter;

	/*
	 * Pause and resume Battery monitoring
	 */
	private void BatteryMonitorPause() {
		// Pause must follow a registration of this same receiver object, because unregistering a
		// receiver that was never registered throws IllegalArgumentException.
		if (mBatteryLevelReceiver != null) {
			unregisterReceiver(mBatteryLevelReceiver);
		}
	}

	private void BatteryMonitorResume() {
		if (mBatteryLevelFilter != null) {
			registerReceiver(mBatteryLevelReceiver, mBatteryLevelFilter);
		}
	}

	/* ************************************************************************************** */
	/*
	 * Battery level, charge rate
	 */
	public class BatteryLevelReceiver extends BroadcastReceiver {
		long lastTime = System.currentTimeMillis() + 60000;
		public void onReceive(Context context, Intent intent) {

			// Extras of ACTION_BATTERY_CHANGED: -1 marks an absent extra, and the temperature
			// arrives in tenths of a degree Celsius.
			int rawlevel = intent.getIntExtra("level", -1);
			int scale = intent.getIntExtra("scale", -1);
			int temp = intent.getIntExtra("temperature", -1);

			if (mSupervisor != null) {

				// Multiplying before the integer division keeps the percentage whole: level 45 on
				// scale 50 gives 4500 / 50 = 90. Requiring a positive scale keeps the division
				// from failing.
				if ((rawlevel >= 0) && (scale > 0)) {
					// Update charge level
					mSupervisor.hotel.charge = ((rawlevel * 100) / scale);
				}

				// A reading of 253 becomes 25.3; any negative value, including the -1 default,
				// leaves the previous temperature in place.
				if (temp >= 0) { // Update ambient temperature
					mSupervisor.hotel.ambient_temp = temp / 10.0f;
				}

				// Log all of this data
				if ((mSupervisor.sConfig.mLogData) && (mSupervisor.logger != null)) {
					mSupervisor.logger.logCharge(mSupervisor.hotel.charge);
					mSupervisor.logger.logTemperature(mSupervisor.hotel.ambient_temp);
				}
			}
		}
	}

	/** setup the battery monitor */
	private void BatteryLevelMonitor() {
		mBatteryLevelReceiver = new BatteryLevelReceiver();
		if (mBatteryLevelReceiver != null) {
			mBatteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		}
	}

	/* ***************************************************************************************** */
	/*
	 * GPS listener
	 */
	private class mylocationlistener implements LocationListener {

		/**
		 * Holds the lowest negative altitude this listener instance has seen; it starts at 0 and
		 * only moves down.
		 */
		double mAltitudeOffset = 0;
		public void onLocationChanged(Location location) {
			// No fix is recorded before the Supervisor exists, and in demo mode live GPS does not
			// overwrite its data.
			if (mSupervisor == null)
				return;
			if (location == null)
				return; // sanity
			if (mSupervisor.mDemoMode)
				return;
			// Pause GPS during playback
			if ((mSupervisor.mPlaybackThread == null) || (mSupervisor.mPlaybackThread.isPaused())) {

				// fields is a bit mask. Each fix resets it to 16, then ORs in 0x20 for position, 1
				// for altitude, 4 for heading and 2 for speed, as the fix provides them.
				mSupervisor.gpsFix.fields = 16L;

				double lat1 = location.getLatitude();
				double lon1 = location.getLongitude();
				double lat2 = mSupervisor.gpsPrevLat;
				double lon2 = mSupervisor.gpsPrevLon;
				float dist = 0;

				// The first fix, while the previous position is still 0,0, seeds that position, so
				// lat1 equals lat2 below and no distance is added.
				if ((lat2 == 0) && (lon2 == 0)) {
					mSupervisor.gpsPrevLat = lat1;
					mSupervisor.gpsPrevLon = lon1;
				}

				float[] results = new float[1];
				if (lat1 != lat2 || lon1 != lon2) {
					// distanceBetween puts metres in results[0], so a move of 250 m adds 0.25 km
					// to the odometer.
					if (lat2 != 0 || lon2 != 0) {
						Location.distanceBetween(lat2, lon2, lat1, lon1, results);
						dist = results[0] / 1000; // convert to km
					}
					// odometer update
					mSupervisor.gpsPrevLat = lat1;
					mSupervisor.gpsPrevLon = lon1;
					mSupervisor.hotel.gps_odometer += dist;
					// fuel consumption
					if (mSupervisor.hotel.fuel_consumption_average > 0) {
						mSupervisor.hotel.gps_fuel_consumption = mSupervisor.hotel.gps_odometer
								/ mSupervisor.hotel.fuel_consumption_average;
					}
					// With no Bluetooth client, or one whose mIsOk is false, the GPS totals are
					// copied into the hotel odometer and fuel consumption.
					if ((btThread == null) || (btThread.mIsOk == false)) {
						mSupervisor.hotel.odometer = mSupervisor.hotel.gps_odometer;
						mSupervisor.hotel.fuel_consumption = mSupervisor.hotel.gps_fuel_consumption;
					}
				}

				// lat/lon
				mSupervisor.gpsFix.latitude = lat1;
				mSupervisor.gpsFix.longitude = lon1;
				mSupervisor.gpsFix.timestamp = location.getTime();
				mSupervisor.gpsFix.fields |= 0x20L;

				// altitude
				if (location.hasAltitude()) {
					double altitude = location.getAltitude();
					// Negative altitudes are shifted by the lowest offset seen so far
					if (altitude < 0.0) {
						// Example: a first reading of -30 sets the offset to -30 and reports 0; a
						// later -10 reports -10 - (-30) = 20. Readings of zero or above are not
						// shifted.
						if (altitude < mAltitudeOffset)
							mAltitudeOffset = altitude;
						altitude -= mAltitudeOffset;
					}
					mSupervisor.gpsFix.altitude = altitude;
					mSupervisor.gpsFix.fields |= 1L;
				}

				// bearing
				if (location.hasBearing()) {
					mSupervisor.gpsFix.heading = location.getBearing();
					mSupervisor.gpsFix.fields |= 4L;
				}

				// speed
				if (location.hasSpeed()) {
					// Location speed is in metres per second and dConfig converts it to km/h; the
					// hotel speed takes it only under the same Bluetooth test as the odometer.
					mSupervisor.gpsFix.velocity = mSupervisor.dConfig.MPSToKPH(location.getSpeed());
					if ((btThread == null) || (btThread.mIsOk == false)) {
						mSupervisor.hotel.speed = (float) mSupervisor.gpsFix.velocity;
					}
					mSupervisor.gpsFix.fields |= 2L;
				}

				// Log the GPS fix
				if ((mSupervisor.sConfig.mLogData) && (mSupervisor.logger != null)) {
					mSupervisor.logger.logGPS(mSupervisor.gpsFix);
				}
			}

		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

	/**
	 * mLocationListener is set only after GPSLocationMonitor has found a LocationManager, so the
	 * manager is non-null whenever this call is reached.
	 */
	private void GPSMonitorPause() {
		if (mLocationListener != null)
			mLocationManager.removeUpdates(mLocationListener);
	}

	private void GPSMonitorResume() {
		if (mLocationListener != null) {
			// Asks the GPS provider for an update at most every 1000 ms, with no minimum distance
			// between updates.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
		}
	}

	@SuppressWarnings("static-access")
	private void GPSLocationMonitor() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mLocationManager != null) {
			// A new listener is made on every onStart, so mAltitudeOffset starts again at 0 each
			// time.
			mLocationListener = new mylocationlistener();
			if (mLocationListener != null)
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, mLocationListener);
			else
				Log.i(TAG, "Failed to Start GPS Listener");
		}
	}

	/* **************************************************************************************** */
	/*
	 * Bluetooth support
	 */
	private void BluetoothResume() {
		// A Thread can be started only once. A client started before, finished or still ending
		// after BluetoothPause, is replaced by a new one, and the Supervisor is given the new one.
		if (btThread == null)
			return;
		if (btThread.getState() != Thread.State.NEW) {
			btThread = new ClientThread(mHandler, mSupervisor);
			if (mSupervisor != null) {
				mSupervisor.SetSerialThread(btThread);
			}
		}
		btThread.start();
	}

	/**
	 * Asks the client to stop, then waits up to 3 s for it. An interrupt restarts the wait but a
	 * timeout does not, so the thread may still be ending when this returns; that is why
	 * BluetoothResume checks its state.
	 */
	private void BluetoothPause() {
		boolean retry;
		if (btThread == null)
			return;
		retry = true;
		btThread.stopRunning();
		while (retry) {
			try {
				btThread.join(3000);
				retry = false;
			} catch (InterruptedException e) {
			}
		}
	}

	/**
	 * Only creates the client; BluetoothResume starts the thread later, in onResume. Nothing is
	 * created when no adapter exists or the configured address is all zeros, and btThread then
	 * keeps its previous value.
	 */
	private void BluetoothStart() {
		Log.i(TAG, "Starting Bluetooth");
		BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		if (bta == null) {
			Toast.makeText(this, "Bluetooth is not available.", Toast.LENGTH_LONG).show();
		} else if ((mSupervisor != null) && (mSupervisor.sConfig.mBTAddress.compareTo("00:00:00:00:00:00") != 0)) {

			// Remembered so the settings dismiss listener can tell when the address has changed.
			currentBTA = mSupervisor.sConfig.mBTAddress; // note active BTA

			// fire up the BT client
			btThread = new ClientThread(mHandler, mSupervisor);
			mSupervisor.SetSerialThread(btThread);
			mSupervisor.SetTts(mTts);
		}
	}

	/* ***************************************************************************************** */
	/*
	 * Activity creation, and handling of activity menu and related activities
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, which is why these calls come
		// first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_main);

		/* Message handler */
		mHandler = new Handler() {
			// ClientThread sends status codes in msg.what. The handler runs on the UI thread, so
			// it can show toasts directly.
			@Override
			public void handleMessage(Message msg) {

				/* Dump messages if set to do so */
				if ((mSupervisor != null) && (mSupervisor.mIgnoreMessages)) {
					// The flag is set in onPause, onStop and onDestroy and while a menu dialog is
					// open, so no status is shown during those periods.
					return;
				}

				String msgString = "";
				switch (msg.what) {
				case ClientThread.INITIALIZING_BLUETOOTH:
					msgString = "Initializing Bluetooth...";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.INITIALIZING_SCANTOOL:
					msgString = "Initializing Scantool...";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.ENTERING_MONITOR_MODE:
					msgString = "Entering Monitor Mode...";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.ENTERING_DIAGNOSTIC_MODE:
					msgString = "Entering Diagnostic Mode...";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.LOGGING_ONLY:
					if (mSupervisor != null) {
						// The screen may sleep only when logging and logging-only mode are both
						// on; any other combination keeps it on.
						if ((mSupervisor.sConfig.mLogData) && (mSupervisor.sConfig.mLogDataOnly)) {
							getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						} else {
							getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						}
					}
					break;

				case ClientThread.CUSTOM_MESSAGE:
					// CUSTOM_MESSAGE carries its text in msg.obj, which must be a String.
					String resp = (String) msg.obj;
					Toast.makeText(getBaseContext(), resp, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_DISCOVERY:
					msgString = "Bluetooth Discovery...";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_ENABLE_FAILED:
					msgString = "Bluetooth Enable Failed.";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_ADAPTOR_FAILED:
					msgString = "Bluetooth Adaptor Failed.";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_DEVICE_FAILED:
					msgString = "Bluetooth Remote Device Failed.";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_SOCKET_FAILED:
					msgString = "Bluetooth Socket Failed.";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.BLUETOOTH_CONNECT_FAILED:
					// The text includes the configured Bluetooth address.
					String smsg = String.format(
							"Bluetooth Connect Failed to Device [%s].\nVerify Bluetooth module is powered and paired",
							mSupervisor.sConfig.mBTAddress);
					Toast.makeText(getBaseContext(), smsg, Toast.LENGTH_LONG).show();
					break;

				case ClientThread.INITIALIZATION_FAILED:
					msgString = "Scantool Initialization Failed.\nCouldn't Communicate with ECM";
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;

				// Codes without a case of their own are shown by number, for example "Sent 42".
				default:
					msgString = "Sent " + msg.what;
					Toast.makeText(getBaseContext(), msgString, Toast.LENGTH_LONG).show();
					break;
				}
			}
		};

		/* check if external storage is available */
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {
			// We can read and write the media
			mExternalStorageAvailable = mExternalStorageWriteable = true;
		} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			// We can only read the media
			mExternalStorageAvailable = true;
			mExternalStorageWriteable = false;
			Toast.makeText(this, "Warning: External Storage mounted read-only.", Toast.LENGTH_LONG).show();
		} else {
			// Something else is wrong. It may be one of many other states, but all we need to know
			// is we can not use it either read or write
			mExternalStorageAvailable = mExternalStorageWriteable = false;
			Toast.makeText(this, "Error: External Storage not available.", Toast.LENGTH_LONG).show();
		}

		// Create the skin root path and set up the no-media sentinel
		String skinDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/"
				+ getPackageName();
		// Read-only storage also counts as available here, so mkdirs and the .nomedia file are
		// still attempted. createNewFile returns false, with no exception, when the file already
		// exists, and .nomedia keeps the media scanner out of the folder.
		if (mExternalStorageAvailable) {
			File file = new File(skinDir);
			if (!file.exists()) {
				file.mkdirs();
			}
			File output = new File(skinDir, ".nomedia");
			try {
				output.createNewFile();
			} catch (IOException e) {
				Log.d(TAG, "Couldn't create .nomedia file");
			}
		}

		// The gauge view must exist before onPause and onResume run, because both call its drawing
		// thread directly.
		mGaugesView = (GaugesView) findViewById(R.id.pdash);
		// skinDir is passed even when storage was unavailable and the folder was never made.
		mSupervisor = new Supervisor(this, skinDir);
		mGaugesView.setSupervisor(mSupervisor);
		// The activity is its own init listener and onInit does nothing; BluetoothStart passes the
		// engine to the Supervisor.
		mTts = new TextToSpeech(this, this);

		// show title with application version included
		String strVersionName = null;
		try {
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			strVersionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			strVersionName = "Cannot load Version!";
		}

		String disclaimerTitle = "TwinView Ver. " + strVersionName + "   WARNING";

		// OK only closes the dialog, while Cancel ends the activity through finish.
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		        .setIcon(R.drawable.disclaimer_dialog_icon)
		        .setTitle(disclaimerTitle)
		        .setMessage(R.string.disclaimer_text)
		        .setPositiveButton(R.string.disclaimer_dialog_ok, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {

			        }
		        })
		        .setNegativeButton(R.string.disclaimer_dialog_cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int whichButton) {
				        finish();
			        }
		        }).create();

		alertDialog.show();

	}

	@Override
	public void onInit(int status) {
	}

	/**
	 * The monitors are created here, but the battery receiver is registered and the Bluetooth
	 * thread started only in onResume, which follows onStart. GPS updates begin here and are
	 * requested again in onResume.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if (mSupervisor != null) {
			mSupervisor.mIgnoreMessages = false; // resume device messages
		}
		BatteryLevelMonitor(); // register battery level monitor
		GPSLocationMonitor(); // start GPS...
		BluetoothStart(); // and BT

	}

	@Override
	public void onStop() {
		/* flush any log stream */
		if (mSupervisor != null) {
			// The logger is used without a null check, so it must exist whenever the Supervisor
			// does; its log is flushed before messages stop.
			mSupervisor.logger.Finish();
			mSupervisor.mIgnoreMessages = true; // stop processing device messages
		}

		super.onStop();

	}

	/**
	 * Battery, Bluetooth, gauge drawing and GPS are stopped before the configuration is saved;
	 * BluetoothPause can block for up to 3 s here.
	 */
	@Override
	public void onPause() {

		BatteryMonitorPause();
		BluetoothPause();
		mGaugesView.getThread().threadPause();
		GPSMonitorPause();

		if (mSupervisor != null) {
			mSupervisor.SaveConfiguration(false); // save dynamic portions of current configuration
			mSupervisor.mIgnoreMessages = true; // stop processing device messages
		}

		super.onPause();
	}

	/**
	 * Restarts what onPause stopped; BluetoothResume does nothing when BluetoothStart made no
	 * client.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (mSupervisor != null) {
			mSupervisor.mIgnoreMessages = false; // resume device messages
		}
		// Resume threads if needed
		BluetoothResume();
		GPSMonitorResume();
		BatteryMonitorResume();
		mGaugesView.getThread().threadResume();
	}

	/**
	 * Saves the full configuration, then finish and System.exit end the process.
	 */
	@Override
	public void onDestroy() {
		if (mSupervisor != null) {
			mSupervisor.mIgnoreMessages = true; // stop processing device messages
			mSupervisor.SaveConfiguration(true); // save overall current configuration
		}
		super.onDestroy();
		finish();
		System.exit(0);
	}

	private GaugesView mGaugesView;

	/**
	 * Each open dialog is rebuilt for the new orientation. The settings dialog is reloaded from
	 * the configuration with ConfigToDialog and init before it is shown, and both dialogs get
	 * their dismiss listeners again so messages resume when they close.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (mSupervisor != null) {
			int orient = getResources().getConfiguration().orientation;
			if ((mSysConfigDialog != null) && (mSysConfigDialog.isShowing())) {
				mSysConfigDialog.dismiss();
				removeDialog(R.id.preferences); /* remove to force recreate */
				mSysConfigDialog = new SysConfigDialog(this, mHandler, mSupervisor);
				mSysConfigDialog.mOrient = orient;
				mSysConfigDialog.setOwnerActivity(this);
				mSysConfigDialog.setOnDismissListener(mSysConfigDismissListener);
				mSysConfigDialog.ConfigToDialog();
				mSysConfigDialog.init();
				mSysConfigDialog.show();
			}
			if ((mFilePickerDialog != null) && mFilePickerDialog.isShowing()) {
				mFilePickerDialog.dismiss();
				removeDialog(R.id.filepicker);
				mFilePickerDialog = new FilePickerDialog(this);
				mFilePickerDialog.mOrient = orient;
				mFilePickerDialog.setOwnerActivity(this);
				mFilePickerDialog.setOnDismissListener(mFilePickerDismissListener);
				mFilePickerDialog.show();
			}

		}
	}

	// On close, device messages resume. The Bluetooth client is started, or restarted, when
	// mBTAddress no longer refers to the string held in currentBTA.
	private final DialogInterface.OnDismissListener mSysConfigDismissListener = new DialogInterface.OnDismissListener() {
		// The dismiss in onConfigurationChanged also triggers this listener, so rotating the
		// screen while settings are open runs this check too.
		public void onDismiss(DialogInterface dialog) {
			mSupervisor.mIgnoreMessages = false; // resume device messages
			if (currentBTA != mSupervisor.sConfig.mBTAddress) {
				// Stops any running client; if one existed, BluetoothResume replaces it with a new
				// ClientThread built from the Supervisor.
				BluetoothPause();
				if (btThread == null)
					BluetoothStart(); // none was made while no address was set
				BluetoothResume();
				currentBTA = mSupervisor.sConfig.mBTAddress;
			}
		}
	};

	private final DialogInterface.OnDismissListener mFilePickerDismissListener = new DialogInterface.OnDismissListener() {
		public void onDismiss(DialogInterface dialog) {
			mSupervisor.mIgnoreMessages = false; // resume device messages
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.system_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (mSupervisor == null)
			return false;
		// Read on every selection, so a cached dialog built in another orientation can be
		// detected.
		int orient = getResources().getConfiguration().orientation;

		switch (item.getItemId()) {
		case R.id.preferences:

			// A cached dialog built in a different orientation is dropped and rebuilt.
			if ((mSysConfigDialog != null) && (mSysConfigDialog.mOrient != orient)) {
				removeDialog(R.id.preferences); /* remove to force recreate */
				mSysConfigDialog = null;
			}
			if (mSysConfigDialog == null) {
				mSysConfigDialog = new SysConfigDialog(this, mHandler, mSupervisor);
				mSysConfigDialog.mOrient = orient;
				mSysConfigDialog.setOwnerActivity(this);
				mSysConfigDialog.setOnDismissListener(mSysConfigDismissListener);
			}
			// Reloads the fields from the current configuration on every opening, even when the
			// dialog is reused.
			mSysConfigDialog.ConfigToDialog();
			mSysConfigDialog.init();
			mSysConfigDialog.show();
			mSupervisor.mIgnoreMessages = true; // stop processing device messages
			// Taken when the dialog opens, so the dismiss listener compares against the address
			// that was in force before editing.
			currentBTA = mSupervisor.sConfig.mBTAddress;
			return true;

		case R.id.filepicker:
			if ((mFilePickerDialog != null) && (mFilePickerDialog.mOrient != orient)) {
				removeDialog(R.id.filepicker); /* remove to force recreate */
				mFilePickerDialog = null;
			}
			if (mFilePickerDialog == null) {
				mFilePickerDialog = new FilePickerDialog(this);
				mFilePickerDialog.mOrient = orient;
				mFilePickerDialog.setOwnerActivity(this);
				mFilePickerDialog.setOnDismissListener(mFilePickerDismissListener);
			}
			mFilePickerDialog.show();
			mSupervisor.mIgnoreMessages = true; // stop processing device messages
			return true;


		}
		// Menu items not handled above go to the default handling.
		return super.onOptionsItemSelected(item);
	}
}
