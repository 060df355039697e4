/*
 * Base class for on-screen warning indicators. Each one holds two bitmaps, one per state, and
 * draws the enabled or disabled one at mPoint while mShow is set. Init loads both bitmaps from a
 * skin directory, falls back to built-in resources, and clears mState. Subclasses override Update
 * to set mState from vehicle data and may trigger a spoken warning through one of the two announce
 * methods, which share mThreshold, mIncrement and mPrevVal.
 */
package dtt.twinview;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;

import java.io.File;

public class IndicatorObj {
	String mName;
	int mObjType;
	String mBitmapName;
	int[] mBitmapIds;
	boolean mState;
	boolean mShow;
	Supervisor mSupervisor;

	float mScale;
	
	Point mPoint;
	Bitmap[] mBitmaps;
	Rect mArea;

	private long mThreshold;
	private long mIncrement;
	private long mPrevVal;

	static final int DISABLED_STATE = 0;
	static final int ENABLED_STATE = 1;

	/**
	 * Time-based throttle: while mState is true, returns true at most once per mThreshold
	 * milliseconds of uptime and records the time of each true result in mPrevVal. With the
	 * constructor defaults, mPrevVal starts at 120000, so the first true result needs uptime above
	 * 240000 ms.
	 */
	public boolean announce() {
		if(mState)
		{
			long now = SystemClock.uptimeMillis();
			long diff = now - mPrevVal;
			if(diff > mThreshold)
			{
				mPrevVal = SystemClock.uptimeMillis();
				return true;
			}
		}
		return false;
	}

	/**
	 * Value-based trigger: fires once value has reached mThreshold and moved at least |mIncrement|
	 * past mPrevVal, in the direction given by mIncrement's sign (negative means falling). With
	 * LowFuelObj's (50, -5), mPrevVal starts at 55, so a value of 50 gives val 0 and delta 5,
	 * fires, and stores 50.
	 */
	public boolean announce(int value) {
		if(mState)
		{
			long val = value - mThreshold;
			if(mIncrement < 0x0)
				val = - val;
			if(val >= 0x0)
			{
				long delta = value - mPrevVal;
				if(mIncrement < 0x0)
					delta = - delta;
				if(delta >= Math.abs(mIncrement))
				{
					mPrevVal = value;
					return true;
				}
			}
		}
		// Calls that do not fire also store value, so delta is measured from the previous call; a
		// decline of under |mIncrement| per call, such as 50 then 47, does not fire.
		mPrevVal = value;
		return false;
	}

	/**
	 * Re-arms the value trigger so that a first value exactly at mThreshold counts as one full
	 * step.
	 */
	public void reset() {
		mPrevVal = mThreshold - mIncrement;
	}

	public void initAnnounce(int threshold, int increment) {
		mThreshold = threshold;
		mIncrement = increment;
		mPrevVal = mThreshold - mIncrement;		
	}

	public IndicatorObj(Supervisor supervisor) {
		super();
		mBitmapIds = new int[2];
		mState = false;
		mShow = false;
        mScale = 1.0f;
        mSupervisor = supervisor;

        // mName becomes the simple class name, the last dot-separated part of the qualified name.
        String[] s = getClass().getName().split("\\.");
        int len = s.length;
        if(len > 0)
            mName = s[len-1];
		mObjType = 2;
		mPoint = new Point();
        mBitmaps = new Bitmap[2];
        // Default of 120000 ms for the time-based announce; subclasses can replace it after
        // super() returns.
        initAnnounce(120000, 0);
	}

	public void Init() {
		Load(mSupervisor.dConfig.mIndicatorDir, ENABLED_STATE);
		Load(mSupervisor.dConfig.mIndicatorDir, DISABLED_STATE);
        mState = false;
    }

    public void Draw(Canvas lockedCanvas) {
    	if(!mShow) return;

        // Index 1 is drawn when mState is true and index 0 otherwise, matching ENABLED_STATE and
        // DISABLED_STATE.
        lockedCanvas.drawBitmap(mBitmaps[mState ? ENABLED_STATE : DISABLED_STATE], mPoint.x, mPoint.y, null);        
    }

    public void Update( Canvas lockedCanvas ) {
    	Draw( lockedCanvas );
    }

    /**
     * Loads the slot from the built-in resource id only, ignoring skin files, and reports nothing
     * on failure.
     */
    public void Load(int index) {
		Resources res = mSupervisor.mContext.getResources();
		Bitmap b = BitmapFactory.decodeResource(res, mBitmapIds[index]);
		if(b != null)
		{
	        if(mScale != 1.0f) {
	        	// Uniform scaling with filtering; for example, an mScale of 0.5 turns a 64x64
	        	// bitmap into 32x32.
	        	Matrix m = new Matrix();
	        	m.reset();
	        	m.postScale(mScale, mScale);
	        
	        	mBitmaps[index] = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	        	m.reset();
	        } else {
		        mBitmaps[index] = b;
	        }
		}
    }

    public boolean Load(String dName, int index) {
        Bitmap b = null;

        if(dName != null) {
        	// Skin files are named after mBitmapName, with a dim prefix for the disabled state;
        	// lowfuel, for example, gives lowfuel.png and dimlowfuel.png.
        	String fName = mBitmapName;
			if(index == DISABLED_STATE)
				fName = "dim" + mBitmapName;

        	fName = fName + ".png";

			// No separator is inserted between GetSkinDir() and dName, so the skin dir string must
			// already end with one.
			String fileName = mSupervisor.GetSkinDir() + dName + "/" + fName;
            File bitmapFile = new File(fileName);
            if(bitmapFile.exists())
                b = BitmapFactory.decodeFile( fileName );
        }

		if(b == null) {
        	/* If not found, try loading from built-in resource */
        	Resources res = mSupervisor.mContext.getResources();
    		b = BitmapFactory.decodeResource(res, mBitmapIds[index]);
    	}

        // Returns false only when neither the skin file nor the resource decoded, and then leaves
        // the slot unchanged.
        if(b != null) {
	   		if(mScale != 1.0f) {
	       		Matrix m = new Matrix();
	        	m.reset();
	        	m.postScale(mScale, mScale);
	        
	        	mBitmaps[index] = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), m, true);
	        	m.reset();
	        } else {
		        mBitmaps[index] = b;
	        }
        }
        else return false;

        return true;
    }
}
