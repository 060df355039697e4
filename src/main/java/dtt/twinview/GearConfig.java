/*
 * Keeps gearing settings and derives from them per-gear overall reductions and a tire-size scalar.
 * The constructor builds defaults for a 28-tooth sprocket and a 240/40/18 tire, then
 * LoadConfiguration overlays saved preferences and calls Reconfigure only when sprocket or tire
 * differ. SaveConfiguration writes back gear count, flag, sprocket and tire, but not the
 * reductions.
 */
package dtt.twinview;

import android.content.SharedPreferences;

public class GearConfig {

	int mSprocketTeeth = 28;
	String mTireSpec = "240/40/18";
	float mOGR[];
	int mNGears = 5;
	boolean mComputeGear = false;
	
	float mGearScalar;
	
	SharedPreferences  mPrefs;
	
	public GearConfig(SharedPreferences prefs) {
		mPrefs = prefs;
		mGearScalar = ComputeGearScalar(mTireSpec);

		float PGR = 1.828125f; // Primary Gear Reduction
		// With 28 teeth, 72/28 ≈ 2.571 and adjustment ≈ 1.828125 × 2.571 ≈ 4.701, so first gear is
		// 2.50 × 4.701 ≈ 11.75.
		float FGR = 72f/mSprocketTeeth; // Final Gear Reduction
        float adjustment = PGR*FGR;

        mOGR = new float[6]; // gear reductions for gears 1-6
 		mOGR[0] = 2.50f * adjustment;
 		mOGR[1] = 1.68f * adjustment;
 		mOGR[2] = (39f/29f) * adjustment;
 		mOGR[3] = (360f/310f) * adjustment;
 		mOGR[4] = (26f/25f) * adjustment;
 		mOGR[5] = (1f/1f) * adjustment;

 		LoadConfiguration();
	}

	public float ComputeGearScalar(String tireSpec){
		int width=240;
		int aspect=40;
		int diameter=18;		
		// A spec without exactly three parts, or with an empty part, keeps the defaults, while a
		// non-numeric part makes parseInt throw NumberFormatException.
		String params[] = tireSpec.split("/");
		if( params.length == 3 ){
			if( params[0].length() != 0 ) width = Integer.parseInt(params[0].trim());
			if( params[1].length() != 0 ) aspect = Integer.parseInt(params[1].trim());
			if( params[2].length() != 0 ) diameter = Integer.parseInt(params[2].trim());
		}
		// Sidewall height in mm, doubled and divided by 25.4 mm per inch, plus rim inches gives
		// overall diameter; 240/40/18 gives 96/12.7 + 18 ≈ 25.56, then ≈ 0.1217.
		float revs = width * (aspect/100f);
		revs = (revs / 12.7f) + diameter;
		return( revs / 210f );
	}

	public void Reconfigure(int sprocketTeeth, String tireSpec){
		if( sprocketTeeth != mSprocketTeeth ){
			float PGR = 1.828125f; // Primary Gear Reduction
			float FGR = 72f/sprocketTeeth; // Final Gear Reduction
			float adjustment = PGR*FGR;
	 		mOGR[0] = 2.50f * adjustment;
	 		mOGR[1] = 1.68f * adjustment;
	 		mOGR[2] = (39f/29f) * adjustment;
	 		mOGR[3] = (360f/310f) * adjustment;
	 		mOGR[4] = (26f/25f) * adjustment;
	 		mOGR[5] = (1f/1f) * adjustment;
	 		mSprocketTeeth = sprocketTeeth;
		}
		if( tireSpec.compareTo(mTireSpec) != 0 ){
			mGearScalar = ComputeGearScalar(tireSpec);
			mTireSpec = tireSpec;
		}
	}
	
	public void SaveConfiguration(){
        SharedPreferences.Editor spe = mPrefs.edit();
        spe.putInt("NGears", mNGears); 
        spe.putBoolean("ComputeGear", mComputeGear); 
       	spe.putInt("SprocketTeeth", mSprocketTeeth);
       	spe.putString("TireSpec", mTireSpec);
       	spe.commit();
		
	}

	public void LoadConfiguration(){
		
		mNGears = mPrefs.getInt("NGears", mNGears);
		mComputeGear = mPrefs.getBoolean("ComputeGear", mComputeGear);
		int sprocketTeeth = mPrefs.getInt("SprocketTeeth", mSprocketTeeth);
		String tireSpec = mPrefs.getString("TireSpec", mTireSpec);
		boolean readOGRs = false;
		// Stored OGR0, OGR1 and so on are read in order until the first missing key; when any were
		// read, the saved sprocket count is adopted directly so Reconfigure does not overwrite
		// them.
		for( int i=0; i < mNGears; ++i ){
			String varName = "OGR" + i;
			if( !mPrefs.contains(varName) ) break;
			mOGR[i] = mPrefs.getFloat(varName, mOGR[i]);
			readOGRs = true;
		}
		if( readOGRs ) mSprocketTeeth = sprocketTeeth;
		
		if( sprocketTeeth != mSprocketTeeth || mTireSpec.compareTo(tireSpec) != 0 )
			Reconfigure(sprocketTeeth,tireSpec); // perform re-configuration if needed
	}
}
