/*
 * Gauge whose value is sConfig.mFuelLevel minus hotel.fuel_consumption, times
 * hotel.fuel_consumption_average, converted as a distance outside metric units; the passed
 * consumption is ignored, and the result is truncated to an int for both the gauge and hotel.dte.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class FuelDTEObj extends GaugeObj 
{
	boolean mAutoColor;
	public void Draw(Canvas c, float consumption)
	{
		if(mShow)
		{
			float dte = (mSupervisor.sConfig.mFuelLevel - mSupervisor.hotel.fuel_consumption) * mSupervisor.hotel.fuel_consumption_average;
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			{
				dte = mSupervisor.dConfig.ConvertDistance(dte);
			}
			// Could use dte value for auto-color
			
			mSupervisor.hotel.dte = (int) dte;
			super.Draw(c, (int) dte);
		}
	}
	public FuelDTEObj(Supervisor supervisor) {
		super(supervisor);
		mId = 4;
		mColorId = R.id.fueldtecolorbut_obj;
		mLabels = Supervisor.mDistanceLabels;
		mAutoColor = true;
		mRamp = new ColorRamp(0.0f,196.0f,.3f);
	}
}
