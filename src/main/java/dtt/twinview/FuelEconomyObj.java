/*
 * Gauge for fuel economy: once any trip fuel is counted, it replaces the passed reading with total
 * trip distance over total trip fuel, converts outside metric units and caps the shown value at
 * 99.9. Init also places mArea, a box of mRect's size whose bottom-right corner is mPoint.
 */
package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Rect;

public class FuelEconomyObj extends GaugeObj 
{
	Rect mArea;
	public void Init()
	{
		super.Init();
		mArea.top = mPoint.y - (mRect.bottom - mRect.top);
		mArea.left = mPoint.x - (mRect.right - mRect.left);
		mArea.bottom = mPoint.y;
		mArea.right = mPoint.x;
	}
	public void Draw(Canvas c, float consumption)
	{
		// consumption = current measurement, either distance/liquid or liquid/distance
		if(mShow)
		{
			float totalFuelUse = mSupervisor.sConfig.mTripFuel + mSupervisor.hotel.fuel_consumption;
			float totalFuelOdo = mSupervisor.sConfig.mTripFuelOdo + mSupervisor.hotel.odometer;
			// use the trip average once some fuel has been used
			if(totalFuelUse != 0)
			{
				// Example: 300 odometer units over 10 fuel units gives 30.0.
				consumption = totalFuelOdo / totalFuelUse;
			}
			if(mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
			{
				consumption = mSupervisor.dConfig.ConvertConsumption(consumption);
			}
			if(consumption > 99.9f)
			{
				consumption = 99.9f;
			}
			super.Draw(c, consumption);
		}
	}
	public FuelEconomyObj(Supervisor supervisor) {
		super(supervisor);
		mId = 5;
		mArea = new Rect(); 
		mColorId = R.id.fuelavecolorbut_obj;
		mLabels = Supervisor.mFuelEconLabels;
	}
}
