/*
 * Gauge with id 31 for intake air temperature; when display units are not metric, the value goes
 * through the configuration's temperature conversion before the base gauge draws it.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class IATObj extends GaugeObj {
 
	public IATObj(Supervisor supervisor) {
		super(supervisor);
        
		mId = 31;
		mColorId = R.id.iatcolorbut_obj;

		mLabels = new String[2];
		mLabels[0] = "IAT °C";
		mLabels[1] = "IAT °F";
    }

    @Override
    public void Draw(Canvas lockedCanvas, float value) {
        if(!mShow) return;

        if (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC)
        	value = mSupervisor.dConfig.ConvertTemperature(value);
        super.Draw(lockedCanvas, value);
    }
}
