/*
 * Draws the odometer gauge. It adds the stored sConfig odometer to the distance passed in, wraps
 * the sum below one million, converts it when units are not metric, and has GaugeObj draw the
 * result.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class OdometerObj extends GaugeObj {
	
	@Override 
	public void Draw(Canvas c, float odometer) {

		if (mShow) {
			// divide odometer by 1,000,000 and display the remainder
			float odo = mSupervisor.sConfig.mOdometer + odometer;
			// Example: 1,234,567 gives one roll and shows 234,567.
			int nRolls = (int) (odo / 1E06);
			if (nRolls != 0) {
				odo = odo - (nRolls * 1000000);
			}
			if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) {  // convert to display units
				odo = mSupervisor.dConfig.ConvertDistance(odo);
			}
			super.Draw(c, odo);
		}
	}

	public OdometerObj(Supervisor supervisor) {
		super(supervisor);
		mId = 14;
		mColorId = R.id.odometercolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
	}
}
