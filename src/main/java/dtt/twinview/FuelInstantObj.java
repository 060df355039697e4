/*
 * Gauge that shows the consumption passed to Draw as it is, converted only outside metric units;
 * it starts hidden, so it draws nothing until mShow is set.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class FuelInstantObj extends GaugeObj 
{
	public void Draw(Canvas c, float consumption)
	{
		// consumption = current measurement, either distance/liquid or liquid/distance
		if(mShow)
		{
			float instConsumption = consumption;
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			{
				instConsumption = mSupervisor.dConfig.ConvertConsumption(consumption);
			}
			super.Draw(c, instConsumption);
		}
	}
	public FuelInstantObj(Supervisor supervisor) {
		super(supervisor);
		mShow = false;
		mId = 6;
		mColorId = R.id.fuelinstcolorbut_obj;
		mLabels = Supervisor.mFuelEconLabels;
	}
}
