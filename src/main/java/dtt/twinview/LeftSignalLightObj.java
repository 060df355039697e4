/*
 * Left turn-signal indicator; each Update sets mState from bit 0x2 of the exterior lamp state and
 * then draws the matching bitmap.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class LeftSignalLightObj extends IndicatorObj {

	LeftSignalLightObj(Supervisor supervisor) {
		super(supervisor);
        
		mBitmapName = "leftturnsignal";
		mBitmapIds[ENABLED_STATE] = R.drawable.leftturnsignal;
		mBitmapIds[DISABLED_STATE] = R.drawable.leftturnsignaldim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		mState = (mSupervisor.hotel.exterior_lamps & 0x2) != 0x0;

		super.Update(lockedCanvas);
	}
}
