/*
 * Service reminder: lights once the total distance passes the service distance.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class ServiceReminderObj extends IndicatorObj {

	ServiceReminderObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "servicereminder";
		mBitmapIds[ENABLED_STATE] = R.drawable.servicereminder;
		mBitmapIds[DISABLED_STATE] = R.drawable.servicereminderdim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// Adding this session's distance lets the light come on mid-ride; exactly reaching the
		// limit keeps it dim.
		mState = (mSupervisor.sConfig.mOdometer + mSupervisor.hotel.odometer) > mSupervisor.sConfig.mServiceDistance;

		super.Update(lockedCanvas);
	}
}
