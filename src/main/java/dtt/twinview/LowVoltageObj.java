/*
 * Low-voltage indicator lit from tell_tale entry 14; with audio warnings on, the time-based
 * announce speaks a warning based on the previous Update's mState.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class LowVoltageObj extends IndicatorObj {

	LowVoltageObj(Supervisor supervisor) {
		super(supervisor);
        
		mBitmapName = "lowvoltage";
		mBitmapIds[ENABLED_STATE] = R.drawable.lowvoltage;
		mBitmapIds[DISABLED_STATE] = R.drawable.lowvoltagedim;
		
		// Only the time-based announce reads these, so 12 is the minimum gap in milliseconds
		// between warnings, and -1 only sets the starting mPrevVal to 13.
		initAnnounce(12, -1);
	}

	@Override
	public void Update( Canvas lockedCanvas ) {

		if(mSupervisor.dConfig.mAudioWarnings)
		{
			if(announce())
			{
				String msg = "Warning. Battery voltage is below recommended level. Check charging system promptly";
				mSupervisor.Say(msg);
			}
    	}
    	
    	mState = mSupervisor.hotel.tell_tale[14];
    	
		super.Update(lockedCanvas);
	}
}
