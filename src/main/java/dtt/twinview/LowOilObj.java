/*
 * Low-oil indicator lit from tell_tale entry 13; with audio warnings on, the time-based announce
 * speaks a refill warning, using mState from the previous Update, since mState is set after the
 * check.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class LowOilObj extends IndicatorObj {

	LowOilObj(Supervisor supervisor) {
		super(supervisor);
        
		mBitmapName = "checkoil";
		mBitmapIds[ENABLED_STATE] = R.drawable.checkoil;
		mBitmapIds[DISABLED_STATE] = R.drawable.checkoildim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {

		if(mSupervisor.dConfig.mAudioWarnings)
		{
			if(announce())
			{
				String msg = "Warning. Oil level is low. Refill and check system for leaks.";
				mSupervisor.Say(msg);
			}
    	}
    	
    	mState = mSupervisor.hotel.tell_tale[13];
    	
		super.Update(lockedCanvas);
	}
}
