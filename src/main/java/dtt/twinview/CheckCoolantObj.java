/*
 * Lights the check-coolant indicator while hotel's coolant temperature exceeds the configured
 * maximum.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class CheckCoolantObj extends IndicatorObj {

	CheckCoolantObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "checkcoolant";
		mBitmapIds[ENABLED_STATE] = R.drawable.checkcoolant;
		mBitmapIds[DISABLED_STATE] = R.drawable.checkcoolantdim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// A reading equal to the maximum leaves the light dim.
		mState = mSupervisor.hotel.coolant_temp > mSupervisor.sConfig.mMaxCoolantTemp;

		super.Update(lockedCanvas);
	}
}
