package dtt.twinview;

import android.graphics.Canvas;

public class ABSObj extends IndicatorObj {

	ABSObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "abs";
		mBitmapIds[ENABLED_STATE] = R.drawable.abs;
		mBitmapIds[DISABLED_STATE] = R.drawable.absdim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// Tell-tale 11 is the ABS warning; the light is drawn only on an ABS equipped vehicle.
		mState = mSupervisor.hotel.tell_tale[11];
		if (!mSupervisor.sConfig.mABSEquipped)
			return;

		super.Update(lockedCanvas);
	}
}
