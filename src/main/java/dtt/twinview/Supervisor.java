package dtt.twinview;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * Holds what the activity's parts share: the vehicle data, the three configurations, the gauges
 * and their skin. The data sources write hotel and diagData; GaugesView draws each frame through
 * DrawGauges.
 */
public class Supervisor {
	static final String TAG = "Supervisor";
	static final String DEFAULT_SKIN = "Default.skin";

	/** Litres one injector delivers per millisecond that it is open (300 cc a minute). */
	static final float LITRES_PER_INJECTOR_MS = 0.000005f;

	/* Unit labels: index 0 metric, 1 US or UK */
	static String[] mDistanceLabels = { "km", "miles" };
	static String[] mFuelEconLabels = { "km/l", "mpg" };
	static String[] mCapacityLabels = { "litres", "gal" };
	static String[] mGearLabels = { "Gear", "Gear" };

	Context mContext;
	HashMap<String, Integer> mNotChecked;	// skins left out of the cycle
	Logging logger;
	Hotel hotel;
	DiagnosticData diagData;
	GpsFix gpsFix;
	double gpsPrevLat = 0;
	double gpsPrevLon = 0;
	SystemConfig sConfig;
	GearConfig gConfig;
	DisplayConfig dConfig;
	Decoder decoder;
	Playback mPlaybackThread = null;

	boolean mDemoMode = true;
	boolean mConnected = false;
	boolean mIgnoreMessages = false;
	boolean mIsModified = false;
	boolean mNeedScaling = false;
	float mXScale = 1.0f;
	float mYScale = 1.0f;
	int mOrientation = Configuration.ORIENTATION_PORTRAIT;
	int mCanvasWidth;	// the skin's width: gauges draw in the skin's coordinates
	boolean mLowLight = false;
	Bitmap mBackgroundBitmap = null;
	String mBluetoothDevice;	// this phone's adapter address

	IndicatorObj mLowFuelIndicator;
	IndicatorObj mABSIndicator;
	IndicatorObj mConnectionIndicator;
	IndicatorObj mDiagnosticModeIndicator;
	IndicatorsObj mIndicators;

	FuelGaugeObj mFuelGauge;
	AnalogFuelGaugeObj mAnalogFuelGauge;
	GearObj mGear;
	FuelDTEObj mFuelDTE;
	FuelLeftObj mFuelLeft;
	FuelInstantObj mFuelInstant;
	FuelEconomyObj mFuelEconomy;
	OdometerObj mOdometer;
	IATObj mIAT;
	MAPObj mMAP;
	TPSObj mTPS;
	TGSObj mTGS;
	InjPWObj mFrontInjPW;
	InjPWObj mRearInjPW;
	WEGOObj mFrontWEGO;
	WEGOObj mRearWEGO;
	Vector<GaugeObj> mGauges = new Vector<GaugeObj>();

	private String mSkinDir;
	private int mSkinWidth = 480;
	private int mSkinHeight = 800;
	private int mSurfaceWidth = 0;
	private int mSurfaceHeight = 0;
	private long mLastFrameTime;
	private ClientThread mSerialThread = null;
	private TextToSpeech mTts = null;

	/**
	 * The parts are made in the order they need each other: SystemConfig reads logger, hotel and
	 * mNotChecked, the gauges read the configs, and the demo playback reads sConfig and hotel.
	 */
	public Supervisor(Context context, String skinDir) {
		mContext = context;
		mNotChecked = new HashMap<String, Integer>();
		logger = new Logging(context);
		hotel = new Hotel();
		diagData = new DiagnosticData();
		gpsFix = new GpsFix();
		mSkinDir = skinDir + "/";

		SharedPreferences prefs = context.getSharedPreferences("TwinView", Context.MODE_PRIVATE);
		sConfig = new SystemConfig(prefs, this);
		gConfig = new GearConfig(prefs);
		dConfig = new DisplayConfig(prefs);
		decoder = new Decoder(this);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null)
			mBluetoothDevice = adapter.getAddress();

		mFuelGauge = new FuelGaugeObj(this);
		mAnalogFuelGauge = new AnalogFuelGaugeObj(this);
		mGear = new GearObj(this);
		mFuelDTE = new FuelDTEObj(this);
		mFuelLeft = new FuelLeftObj(this);
		mFuelInstant = new FuelInstantObj(this);
		mFuelEconomy = new FuelEconomyObj(this);
		mOdometer = new OdometerObj(this);
		mIAT = new IATObj(this);
		mMAP = new MAPObj(this);
		mTPS = new TPSObj(this);
		mTGS = new TGSObj(this);
		mFrontInjPW = new InjPWObj(this);
		mFrontInjPW.SetPosition(39);
		mRearInjPW = new InjPWObj(this);
		mRearInjPW.SetPosition(40);
		mFrontWEGO = new WEGOObj(this);
		mFrontWEGO.SetPosition(41);
		mRearWEGO = new WEGOObj(this);
		mRearWEGO.SetPosition(42);
		mGauges.addAll(Arrays.asList(mFuelGauge, mAnalogFuelGauge, mGear, mFuelDTE, mFuelLeft, mFuelInstant, mFuelEconomy,
				mOdometer, mIAT, mMAP, mTPS, mTGS, mFrontInjPW, mRearInjPW, mFrontWEGO, mRearWEGO));
		mIndicators = new IndicatorsObj(this);
		LoadNextSkin(0);
		mLastFrameTime = SystemClock.elapsedRealtime();

		CheckLicenseKey();
		if (mDemoMode)
			mPlaybackThread = new Playback(context, context.getResources().openRawResource(R.raw.demo), this);
	}

	void SetSerialThread(ClientThread thread) {
		mSerialThread = thread;
	}

	void SetTts(TextToSpeech tts) {
		mTts = tts;
	}

	void Say(String msg) {
		if (mTts != null)
			mTts.speak(msg, TextToSpeech.QUEUE_ADD, null, TAG);
	}

	/**
	 * A finishing save adds this session's distance and fuel to the stored totals; any other save
	 * rewrites them as they are.
	 */
	void SaveConfiguration(boolean isFinish) {
		sConfig.SaveConfiguration(hotel.odometer, hotel.fuel_consumption, isFinish);
		gConfig.SaveConfiguration();
		dConfig.SaveConfiguration();
	}

	/** Demo mode unless the stored key is the MD5 digest of the scantool's address, in hex. */
	void CheckLicenseKey() {
		mDemoMode = true;
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(sConfig.mBTAddress.getBytes("US-ASCII"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest)
				hex.append(String.format("%02X", b));
			mDemoMode = !hex.toString().equalsIgnoreCase(sConfig.mKey);
		} catch (NoSuchAlgorithmException | IOException e) {
			Log.w(TAG, "Licence check failed");
		}
	}

	/** True when in demo mode no demo ride plays (none made, or it has ended): nothing is drawn. */
	boolean CheckDemoMode() {
		return mDemoMode && ((mPlaybackThread == null) || mPlaybackThread.mDone);
	}

	String GetSkinDir() {
		return mSkinDir;
	}

	void setOrientation(int width, int height) {
		mSurfaceWidth = width;
		mSurfaceHeight = height;
		mOrientation = (width > height) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}

	/** Scales the skin's own size to the surface's. */
	void PrepareSkins() {
		if ((mSurfaceWidth <= 0) || (mSurfaceHeight <= 0))
			return;
		mXScale = (float) mSurfaceWidth / mSkinWidth;
		mYScale = (float) mSurfaceHeight / mSkinHeight;
		mNeedScaling = (mXScale != 1.0f) || (mYScale != 1.0f);
	}

	/**
	 * Steps through Default.skin and the skin folder's other .skin files, leaving out those in
	 * mNotChecked, and loads the one reached; step 0 reloads the active skin.
	 */
	void LoadNextSkin(int step) {
		List<String> skins = new ArrayList<String>();
		skins.add(DEFAULT_SKIN);
		String[] files = new File(mSkinDir).list();
		if (files != null) {
			Arrays.sort(files);
			for (String name : files) {
				if (name.endsWith(".skin") && !name.equals(DEFAULT_SKIN))
					skins.add(name);
			}
		}
		skins.removeAll(mNotChecked.keySet());
		if (skins.isEmpty())
			skins.add(DEFAULT_SKIN);

		int i = skins.indexOf(sConfig.mActiveSkin);
		i = (i < 0) ? 0 : (i + step + skins.size()) % skins.size();
		sConfig.mActiveSkin = skins.get(i);
		LoadSkin(sConfig.mActiveSkin);
		PrepareSkins();
		InitGauges();
	}

	/**
	 * Reads a skin (java.util.Properties): its size, colours, optional background image and
	 * indicator folder, and a line per gauge ("x,y,width,height,color,fontSize[,label][,lcd]") or
	 * indicator ("x,y[,scale]"). A gauge or indicator the skin does not list is hidden.
	 */
	private void LoadSkin(String name) {
		Properties skin = new Properties();
		File file = new File(mSkinDir + name);
		try {
			InputStream in = file.exists() ? new FileInputStream(file) : mContext.getResources().openRawResource(R.raw.default_skin);
			skin.load(in);
			in.close();
		} catch (IOException e) {
			Log.w(TAG, "Couldn't read skin " + name);
		}

		mSkinWidth = Integer.parseInt(skin.getProperty("Width", "480").trim());
		mSkinHeight = Integer.parseInt(skin.getProperty("Height", "800").trim());
		mCanvasWidth = mSkinWidth;
		dConfig.mBackgroundColor[0] = Color.parseColor(skin.getProperty("BackgroundColor", "#000000").trim());
		dConfig.mBackgroundColor[1] = Color.parseColor(skin.getProperty("LowLightColor", "#000000").trim());
		String image = skin.getProperty("BackgroundImage");
		mBackgroundBitmap = (image != null) ? BitmapFactory.decodeFile(mSkinDir + image.trim()) : null;
		String indicatorDir = skin.getProperty("IndicatorDir");
		dConfig.mIndicatorDir = (indicatorDir != null) ? indicatorDir.trim() : null;

		for (GaugeObj gauge : mGauges) {
			String line = skin.getProperty(gauge.mName);
			gauge.mShow = (line != null);
			if (line == null)
				continue;
			String[] v = line.split(",");
			int x = Integer.parseInt(v[0].trim());
			int y = Integer.parseInt(v[1].trim());
			gauge.mRect.set(x, y, x + Integer.parseInt(v[2].trim()), y + Integer.parseInt(v[3].trim()));
			gauge.mPoint.set(gauge.mRect.right, gauge.mRect.bottom);
			gauge.mColor = Color.parseColor(v[4].trim());
			gauge.mFontSize = Float.parseFloat(v[5].trim());
			List<String> flags = new ArrayList<String>();
			for (int i = 6; i < v.length; i++)
				flags.add(v[i].trim());
			gauge.mShowLabel = flags.contains("label");
			gauge.mUseLCD = flags.contains("lcd");
		}
		for (IndicatorObj indicator : mIndicators.mIndicators) {
			String line = skin.getProperty(indicator.mName);
			indicator.mShow = (line != null);
			if (line == null)
				continue;
			String[] v = line.split(",");
			indicator.mPoint.set(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()));
			indicator.mScale = (v.length > 2) ? Float.parseFloat(v[2].trim()) : 1.0f;
		}
	}

	void InitGauges() {
		for (GaugeObj gauge : mGauges)
			gauge.Init();
		mIndicators.Init();
	}

	/**
	 * Brings the derived values up to date, then draws every gauge and the indicators. While ECM or
	 * demo data flows, the distance and fuel used grow by the time since the last frame.
	 */
	void DrawGauges(Canvas c) {
		long now = SystemClock.elapsedRealtime();
		float hours = (now - mLastFrameTime) / 3600000.0f;
		mLastFrameTime = now;

		// Each injector opens once every two revolutions.
		float litresPerHour = (diagData.frontInjPW + diagData.rearInjPW) * (hotel.rpms / 2.0f) * 60.0f
				* LITRES_PER_INJECTOR_MS * sConfig.mFuelCalibration;
		float instantEconomy = (litresPerHour > 0) ? hotel.speed / litresPerHour : 0;	// km per litre
		boolean demoPlaying = (mPlaybackThread != null) && mPlaybackThread.isAlive() && !mPlaybackThread.mDone;
		if (mConnected || demoPlaying) {
			hotel.odometer += hotel.speed * hours * sConfig.mSpeedCalibration;
			hotel.fuel_consumption += litresPerHour * hours;
		}
		for (int i = 0; i < hotel.tell_tale.length; i++)
			hotel.tell_tale[i] = (diagData.status & (1 << i)) != 0;
		int gear = gConfig.mComputeGear ? ComputeGear() : 0;	// 0 is neutral

		mFuelGauge.Draw(c, hotel.fuel_consumption);
		mAnalogFuelGauge.Draw(c, hotel.fuel_consumption);
		mGear.Draw(c, gear);
		mFuelDTE.Draw(c, hotel.fuel_consumption);
		mFuelLeft.Draw(c, hotel.fuel_consumption);
		mFuelInstant.Draw(c, instantEconomy);
		mFuelEconomy.Draw(c, hotel.fuel_consumption_average);
		mOdometer.Draw(c, hotel.odometer);
		mIAT.Draw(c, diagData.intakeTemp);
		mMAP.Draw(c, diagData.map);
		mTPS.Draw(c, diagData.tps);
		mTGS.Draw(c, diagData.tgs);
		mFrontInjPW.Draw(c, diagData.frontInjPW);
		mRearInjPW.Draw(c, diagData.rearInjPW);
		mFrontWEGO.Draw(c, diagData.wegoFront);
		mRearWEGO.Draw(c, diagData.wegoRear);
		mIndicators.Draw(c);
	}

	/** 0 (neutral) when stopped, else the gear whose overall ratio is nearest the measured one. */
	private int ComputeGear() {
		if (hotel.speed <= 0)
			return 0;
		float ratio = hotel.rpms * gConfig.mGearScalar / hotel.speed;
		int gear = 1;
		for (int i = 1; i < gConfig.mNGears; i++) {
			if (Math.abs(gConfig.mOGR[i] - ratio) < Math.abs(gConfig.mOGR[gear - 1] - ratio))
				gear = i + 1;
		}
		return gear;
	}
}
