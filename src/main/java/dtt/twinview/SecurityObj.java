/*
 * Security indicator driven by the ECM status word.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class SecurityObj extends IndicatorObj {

	SecurityObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "security";
		mBitmapIds[ENABLED_STATE] = R.drawable.security;
		mBitmapIds[DISABLED_STATE] = R.drawable.securitydim;
	}

	/**
	 * DrawGauges sets tell_tale[15] from bit 15 of diagData.status, the top bit of its high byte.
	 */
	@Override
	public void Update( Canvas lockedCanvas ) {
		// Tell-tale 15 is the security flag.
		mState = mSupervisor.hotel.tell_tale[15];

		super.Update(lockedCanvas);
	}
}
