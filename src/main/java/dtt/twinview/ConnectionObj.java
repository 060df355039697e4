/*
 * Lights the connection indicator while the supervisor reports a live connection, and dims it
 * otherwise.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class ConnectionObj extends IndicatorObj {

	ConnectionObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "connection";
		mBitmapIds[ENABLED_STATE] = R.drawable.connection;
		mBitmapIds[DISABLED_STATE] = R.drawable.connectiondim;
	}

	@Override
	public void Update( Canvas lockedCanvas ) {
		// Re-read on every Update call, so the light follows mConnected.
		mState = mSupervisor.mConnected;

		super.Update(lockedCanvas);
	}
}
