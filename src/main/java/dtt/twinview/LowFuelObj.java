/*
 * Low-fuel indicator, lit when the configured fuel level minus the fuel consumed falls below
 * 3.78541 litres. With audio warnings on, it speaks the distance to empty through the value-based
 * announce, which fires once dte reaches 50 and again after each further drop of 5 or more between
 * calls.
 */
package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Rect;

public class LowFuelObj extends IndicatorObj {

	LowFuelObj(Supervisor supervisor) {
		super(supervisor);
        
		mBitmapName = "lowfuel";
		mBitmapIds[ENABLED_STATE] = R.drawable.lowfuel;
		mBitmapIds[DISABLED_STATE] = R.drawable.lowfueldim;

		initAnnounce(50, -5);
	}

	@Override
	public void Init() {
        super.Init();
        
        int x = mPoint.x;
        int y = mPoint.y;
		// mArea is the screen rectangle covered by the enabled bitmap at mPoint; the existing Rect
		// is reused when Init runs again.
		if(mArea == null)
			mArea = new Rect(x, y, x + mBitmaps[ENABLED_STATE].getWidth(), y + mBitmaps[ENABLED_STATE].getHeight());
		else {
			mArea.left = x;
			mArea.top = y;
			mArea.right = x + mBitmaps[ENABLED_STATE].getWidth();
			mArea.bottom = y + mBitmaps[ENABLED_STATE].getHeight();
		}

    }

	@Override
	public void Update( Canvas lockedCanvas ) {

		/* Less than one gallon (in litres) remaining */
		if((mSupervisor.sConfig.mFuelLevel - mSupervisor.hotel.fuel_consumption) < 3.78541f) mState = true;
		else mState = false;

		// mState is set above first because announce fires only while it is true.
		if(mSupervisor.dConfig.mAudioWarnings)
		{
			if(announce(mSupervisor.hotel.dte))
			{
				String msg;
				String u = (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) ? " miles " : " kilometers ";
				msg = "Warning. " + mSupervisor.hotel.dte + u + "until empty.  Prompt refuel is advised";
	
				mSupervisor.Say(msg);
			}
    	}

		super.Update(lockedCanvas);
    	
	}

}
