package dtt.twinview;

import android.graphics.Canvas;

public class MAPObj extends GaugeObj {
 
	public MAPObj(Supervisor supervisor) {
		super(supervisor);
        
		mId = 32;
		mColorId = R.id.mapcolorbut_obj;
		
		mLabels = new String[2];
		mLabels[0] = "MAP";
		mLabels[1] = "MAP";
    }

    @Override
    public void Draw(Canvas lockedCanvas, float value) {
        if(!mShow) return;

        // US units keep the raw pressure; every other setting converts it first.
        if (mSupervisor.dConfig.mUnits != DisplayConfig.US)
        	value = mSupervisor.dConfig.ConvertPressure(value);
        
        super.Draw(lockedCanvas, value);
    }
}
