package dtt.twinview;

import android.graphics.Canvas;

public class CheckEngineObj extends IndicatorObj {

	CheckEngineObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "checkengine";
		mBitmapIds[ENABLED_STATE] = R.drawable.checkengine;
		mBitmapIds[DISABLED_STATE] = R.drawable.checkenginedim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// A diagnostic code is stored in the high byte of the ECM status word.
		mState = (mSupervisor.diagData.status >> 8) != 0x0;

		super.Update(lockedCanvas);
	}
}
