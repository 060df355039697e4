package dtt.twinview;

import android.content.SharedPreferences;

/**
 * Display settings and the unit conversions the gauges use. Units, clock format and audio warnings
 * are stored; the background colours and indicator folder come from the active skin.
 */
public class DisplayConfig {
	static final int METRIC = 0;
	static final int US = 1;
	static final int UK = 2;

	int mUnits = METRIC;
	int mClockFormat = 0;
	boolean mAudioWarnings = true;
	int[] mBackgroundColor = new int[2];	// normal, low light
	String mIndicatorDir;

	SharedPreferences mPrefs;

	public DisplayConfig(SharedPreferences prefs) {
		mPrefs = prefs;
		LoadConfiguration();
	}

	public void LoadConfiguration() {
		mUnits = mPrefs.getInt("Units", mUnits);
		mClockFormat = mPrefs.getInt("ClockFormat", mClockFormat);
		mAudioWarnings = mPrefs.getBoolean("AudioWarnings", mAudioWarnings);
	}

	public void SaveConfiguration() {
		SharedPreferences.Editor spe = mPrefs.edit();
		spe.putInt("Units", mUnits);
		spe.putInt("ClockFormat", mClockFormat);
		spe.putBoolean("AudioWarnings", mAudioWarnings);
		spe.commit();
	}

	public float MPSToKPH(float mps) {
		return mps * 3.6f;
	}

	/** km to miles */
	public float ConvertDistance(float km) {
		return km / 1.609344f;
	}

	/** km per litre to US or UK miles per gallon */
	public float ConvertConsumption(float kmPerLitre) {
		return ConvertDistance(kmPerLitre) / ConvertLiquid(1.0f);
	}

	/** litres to US or UK gallons */
	public float ConvertLiquid(float litres) {
		return litres / ((mUnits == UK) ? 4.54609f : 3.785411784f);
	}

	/** Celsius to Fahrenheit */
	public float ConvertTemperature(float celsius) {
		return celsius * 9.0f / 5.0f + 32.0f;
	}

	/** The ECM's inHg to kPa */
	public float ConvertPressure(float inHg) {
		return inHg * 3.386389f;
	}
}
