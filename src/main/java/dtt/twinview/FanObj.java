package dtt.twinview;

import android.graphics.Canvas;

public class FanObj extends IndicatorObj {

	FanObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "fan";
		mBitmapIds[ENABLED_STATE] = R.drawable.fan;
		mBitmapIds[DISABLED_STATE] = R.drawable.fandim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// The fan comes on at the start temperature and stays on until the stop temperature.
		if (mSupervisor.hotel.coolant_temp >= mSupervisor.sConfig.mStartFanTemp)
			mState = true;
		else if (mSupervisor.hotel.coolant_temp <= mSupervisor.sConfig.mStopFanTemp)
			mState = false;

		super.Update(lockedCanvas);
	}
}
