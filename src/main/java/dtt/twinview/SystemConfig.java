/*
 * Holds vehicle, gauge and app settings with built-in defaults, and stores them in
 * SharedPreferences under fixed keys. The constructor loads at once, so each field keeps its
 * default unless a stored value exists. LoadConfiguration also passes the logging state to the
 * supervisor's logger, an average fuel figure to hotel, and disabled skin names to mNotChecked.
 * SaveConfiguration can add a final distance and fuel amount, keeps the fuel level in range and
 * writes every field back. LoadOriginal and RestoreOriginal take and restore a snapshot of six
 * running totals.
 */
package dtt.twinview;

import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class SystemConfig {

	float mFuelCapacity = 18.9F;
	int mDnShiftPoint = 2600;
	int mUpShiftPoint = 5000;
	int mRaceUpShiftPoint = 7500;
	int mRPMRedline = 9000;
	int mMinCoolantTemp = 85;
	int mMaxCoolantTemp = 117;
	int mStartFanTemp = 103;
	int mStopFanTemp = 98;
	float mSpeedCalibration = 1.0F;
	float mFuelCalibration = 1.0F;
	/**
	 * Field initializers run in order, so mFuelCapacity is already set here and the default is a
	 * full tank.
	 */
	float mFuelLevel = mFuelCapacity;
	int mSpeedCalMethod = 0;
	float mTempOffset = 0.0F;
	float mVoltageOffset = 0.0F;
	float mOdometer = 0.0F;
	float mTripOdometer = 0.0F;
	float mTripFuelOdo = 0.0F;    
	float mTripFuel = 0.0F; 
	float mServiceInterval = 8000;
	/**
	 * With the odometer starting at 0, this defaults to one interval.
	 */
	float mServiceDistance = mOdometer + mServiceInterval;
	boolean mABSEquipped = false;
    boolean mLogData = false;
    boolean mLogDataOnly = false;
    
    /**
     * Snapshot fields filled by LoadOriginal and read by RestoreOriginal.
     */
    float mOdometerOrig;
    float mTripOdometerOrig;
    float mTripFuelOdoOrig;    
    float mTripFuelOrig;
    float mFuelLevelOrig;
    float mServiceDistanceOrig;

	String mActiveSkin = "Default.skin";
	String mBTAddress = "00:06:66:49:52:D3";
	String mKey = "459C4CE1BFA6FD6C9961C62159EC14C8";
	
	SharedPreferences mPrefs;
	Supervisor mSupervisor;

	static final int AUTO = 1;
	static final int MANUAL = 0;
	static final int GPS = 2; 
		    
	public SystemConfig(SharedPreferences prefs, Supervisor supervisor)
	{
		mPrefs = prefs;
		mSupervisor = supervisor;
		LoadConfiguration();
	}
	
	/**
	 * Example: a stored odometer of 1200 plus 15 from the sensor gives a trip start of 1215.
	 */
	public void ResetTripOdometer(float currentOdo) {
		mTripOdometer = mOdometer + currentOdo;
	}

	/**
	 * Stores the current readings negated, so a sensor distance of 40 is kept as -40, and a later
	 * reading of 55 added to it gives 15.
	 */
	public void ResetTripFuel(float currentSensorFuel, float currentSensorOdo) {
		mTripFuelOdo = -currentSensorOdo;
		mTripFuel = -currentSensorFuel;
	}

	/**
	 * Example: a capacity of 18.9 with 2.0 counted so far stores 20.9.
	 */
	public void ResetFuelLevel(float currentFuelUsed) {
		mFuelLevel = mFuelCapacity + currentFuelUsed;
	}

	public void ResetServiceDistance() {
		mServiceDistance = mOdometer + mServiceInterval;		
	}
	
	/**
	 * Takes distance and fuel back out of the stored totals, the reverse of the isFinish step in
	 * SaveConfiguration, with the odometer kept at or above 0 and the fuel level at or below
	 * capacity.
	 */
	public void VehicleAdjustment(float odometer, float fuel_consumption) {
		mOdometer -= odometer;
		if (mOdometer < 0.0)
			mOdometer = 0.0f;
		mFuelLevel += fuel_consumption;				
		if (mFuelLevel > mFuelCapacity)
			mFuelLevel = mFuelCapacity;
	}

	public void LoadConfiguration() {
		
		mFuelCapacity = mPrefs.getFloat("FuelCapacity", mFuelCapacity);
		mUpShiftPoint = mPrefs.getInt("UpShiftPoint", mUpShiftPoint);
		mDnShiftPoint = mPrefs.getInt("DownShiftPoint", mDnShiftPoint);
		mRaceUpShiftPoint = mPrefs.getInt("RaceUpShiftPoint", mRaceUpShiftPoint);
		mRPMRedline = mPrefs.getInt("RPMRedline", mRPMRedline);
		// A stored redline of zero or less falls back to 9000.
		if (mRPMRedline <= 0)
			mRPMRedline = 9000;
		mMinCoolantTemp = mPrefs.getInt("MinCoolantTemp", mMinCoolantTemp);
		mMaxCoolantTemp = mPrefs.getInt("MaxCoolantTemp", mMaxCoolantTemp);
		mStartFanTemp = mPrefs.getInt("StartFanTemp", mStartFanTemp);
		mStopFanTemp = mPrefs.getInt("StopFanTemp", mStopFanTemp);
		mFuelCalibration = mPrefs.getFloat("FuelCalibration", mFuelCalibration);
		mSpeedCalibration = mPrefs.getFloat("SpeedCalibration", mSpeedCalibration);
		mSpeedCalMethod = mPrefs.getInt("SpeedCalMethod", mSpeedCalMethod);
		mTempOffset = mPrefs.getFloat("TempOffset", mTempOffset);
		mVoltageOffset = mPrefs.getFloat("VoltageOffset", mVoltageOffset);
		mServiceInterval = mPrefs.getFloat("ServiceInterval", mServiceInterval);
		mABSEquipped = mPrefs.getBoolean("ABSEquipped", mABSEquipped);
        mLogData = mPrefs.getBoolean("LogData", mLogData);
        // The logger's enable result replaces the stored flag, so logging reads as off if it
        // cannot start; log-only is then kept only while logging is on.
        if (mLogData)
        	mLogData = mSupervisor.logger.enable();
        mLogDataOnly = mPrefs.getBoolean("LogDataOnly", mLogDataOnly);
        if (mLogDataOnly)
        	mLogDataOnly = mLogData;
		mOdometer = mPrefs.getFloat("Odometer", mOdometer);
		mFuelLevel = mPrefs.getFloat("FuelLevel", mFuelLevel);
		// The fallback adds the loaded odometer to the default, so with no stored value an
		// odometer of 12000 gives 20000.
		mServiceDistance = mPrefs.getFloat("ServiceDistance", mServiceDistance + mOdometer);
		mTripOdometer = mPrefs.getFloat("TripOdometer", mTripOdometer);
		// A trip value larger than the odometer is cleared to 0.
		if (mOdometer < mTripOdometer)
			mTripOdometer = 0.0f;
		mTripFuelOdo = mPrefs.getFloat("TripFuelOdo", mTripFuelOdo);
		mTripFuel = mPrefs.getFloat("TripFuel", mTripFuel);
		// With no trip fuel, small seed values keep the division below away from zero; 0.01 /
		// 0.00071428 comes to about 14.
		if (mTripFuel <= 0.0f) {
			mTripFuelOdo = 0.01f;
			mTripFuel = 0.00071428f;
		}
		mSupervisor.hotel.fuel_consumption_average = mTripFuelOdo/mTripFuel;
		
        String btAddr = mPrefs.getString("BluetoothAddr", mBTAddress);
		mBTAddress=btAddr.toUpperCase();
		mKey = mPrefs.getString("LicenseKey", mKey);
		mActiveSkin = mPrefs.getString("ActiveSkin", mActiveSkin);
		// Comma-separated skin names, each put into mNotChecked with value 0.
		String disabledSkins = mPrefs.getString("DisabledSkins", null);
		if (disabledSkins != null) {
			String[] skinlist = disabledSkins.split(",");
			for (int i = 0; i < skinlist.length; i++) {
				mSupervisor.mNotChecked.put(skinlist[i], 0);
			}
		}
	}
	

	/**
	 * When isFinish is set, the session's distance and fuel are added to the odometer and trip
	 * totals and the fuel is taken from the fuel level. The fuel level is then kept between 0 and
	 * capacity before every field is written.
	 */
	public void SaveConfiguration(float odometer, float fuel_consumption, boolean isFinish)
	{
		SharedPreferences.Editor spe = mPrefs.edit();

		if (isFinish) {
			mOdometer += odometer;
			mFuelLevel -= fuel_consumption;
			mTripFuelOdo += odometer;
			mTripFuel += fuel_consumption;
		}
		
		if (mFuelLevel < 0.0F)
			mFuelLevel = 0.0F;
		else if (mFuelLevel > mFuelCapacity)
			mFuelLevel = mFuelCapacity;
		
		spe.putFloat("FuelCapacity", mFuelCapacity);		
		spe.putInt("UpShiftPoint", mUpShiftPoint);
		spe.putInt("DownShiftPoint", mDnShiftPoint);
		spe.putInt("RaceUpShiftPoint", mRaceUpShiftPoint);
		spe.putInt("RPMRedline", mRPMRedline);
		spe.putInt("MinCoolantTemp", mMinCoolantTemp);
		spe.putInt("MaxCoolantTemp", mMaxCoolantTemp);
		spe.putInt("StartFanTemp", mStartFanTemp);
		spe.putInt("StopFanTemp", mStopFanTemp);
		spe.putFloat("SpeedCalibration", mSpeedCalibration);
		spe.putFloat("FuelCalibration", mFuelCalibration);
		spe.putInt("SpeedCalMethod", mSpeedCalMethod);
		spe.putFloat("Odometer", mOdometer);
		spe.putFloat("TripOdometer", mTripOdometer);
		spe.putFloat("TripFuelOdo", mTripFuelOdo);
		spe.putFloat("TripFuel", mTripFuel);
		spe.putFloat("FuelLevel",  mFuelLevel);		
		spe.putFloat("TempOffset", mTempOffset);
		spe.putFloat("VoltageOffset", mVoltageOffset);
		spe.putFloat("ServiceInterval", mServiceInterval);
		spe.putFloat("ServiceDistance", mServiceDistance);
		spe.putBoolean("ABSEquipped", mABSEquipped);
		spe.putBoolean("LogData", mLogData);
		spe.putBoolean("LogDataOnly", mLogDataOnly);
		spe.putString("BluetoothAddr", mBTAddress.toUpperCase());
		spe.putString("LicenseKey", mKey);
		spe.putString("ActiveSkin", mActiveSkin);
		// Joins the names with commas only between them, so A and B give "A,B"; an empty set
		// removes the key, so a later load finds nothing.
		String disabledSkins = "";
		Set<Map.Entry<String, Integer>> set = mSupervisor.mNotChecked.entrySet();
        Iterator<Map.Entry<String, Integer>> it = set.iterator();
        while (it.hasNext()) {
        	Map.Entry<String, Integer> entry = it.next();
			disabledSkins += entry.getKey();
			if (it.hasNext()) disabledSkins += ',';
        }
		if (disabledSkins.length() > 0)
			spe.putString("DisabledSkins", disabledSkins);
		else
			spe.remove("DisabledSkins");
		// commit writes to storage synchronously before returning.
		spe.commit();	 			
	} 

	/**
	 * RestoreOriginal copies these fields back, so without an earlier call here it restores zeros.
	 */
	public void LoadOriginal() {
		mServiceDistanceOrig = mServiceDistance;
		mOdometerOrig = mOdometer;
		mTripOdometerOrig = mTripOdometer;
		mTripFuelOdoOrig = mTripFuelOdo;    
		mTripFuelOrig = mTripFuel; 
		mFuelLevelOrig = mFuelLevel;		
	}

	public void RestoreOriginal() {
		mServiceDistance = mServiceDistanceOrig;
		mOdometer = mOdometerOrig;
		mTripOdometer = mTripOdometerOrig;
		mTripFuelOdo = mTripFuelOdoOrig;    
		mTripFuel = mTripFuelOrig; 
		mFuelLevel = mFuelLevelOrig;		
	}

	}
