/*
 * Gauge that shows the sConfig tank level minus the consumption passed to Draw, converted as a
 * liquid volume outside metric units, so fuel used beyond the set level shows as a negative value.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class FuelLeftObj extends GaugeObj 
{
	public void Draw(Canvas c, float consumption)
	{
		if(mShow)
		{
			float fuel_left = mSupervisor.sConfig.mFuelLevel - consumption;
			// Could use fuel_level value for auto-color
	
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			{
				fuel_left = mSupervisor.dConfig.ConvertLiquid(fuel_left);
			}
			super.Draw(c, fuel_left);
		}
	}
	public FuelLeftObj(Supervisor supervisor) {
		super(supervisor);
		mId = 7;
		mColorId = R.id.fuelleftcolorbut_obj;
		mLabels = Supervisor.mCapacityLabels;
	}
}
