package dtt.twinview;

import android.graphics.Canvas;

public class RightSignalLightObj extends IndicatorObj {

	RightSignalLightObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "rightturnsignal";
		mBitmapIds[ENABLED_STATE] = R.drawable.rightturnsignal;
		mBitmapIds[DISABLED_STATE] = R.drawable.rightturnsignaldim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// Bit 0x1 of the exterior lamp flags lights this signal.
		mState = (mSupervisor.hotel.exterior_lamps & 0x1) != 0x0;

		super.Update(lockedCanvas);
	}
}
