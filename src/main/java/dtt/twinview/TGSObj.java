/*
 * Gauge that turns a raw TGS sensor reading into a percentage through a piecewise-linear curve and
 * passes it to GaugeObj for drawing, but only while mShow is set. The constructor sets gauge id
 * 57, its color button and both labels.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class TGSObj extends GaugeObj {
	
	public TGSObj(Supervisor supervisor){
		super(supervisor);
		mId = 57;
		mColorId = R.id.tgscolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "TGS";
		mLabels[1] = "TGS";
	   }
		
	public void Draw(Canvas c, float sensorValue) {
		if (mShow) {
			// The cast truncates toward zero, so 120.9 becomes 120.
			float tgs_percent = linearizeTGS((int)sensorValue);		
			super.Draw(c, tgs_percent);
		}
	}

	// Piecewise-linear mapping of the raw sensor value to a percentage
	float linearizeTGS (int t) {		
		float  tgs_percent;
		
		// Segment ends join: 64 gives 10, 80 gives 15, 96 gives 22.5, 112 gives 35, 128 gives 50,
		// 144 gives 70 and 158 gives 98, and anything above 158 gives 100. For example, 120 gives
		// 35 + 8*15/16 = 42.5.
		if      (t <=  64 ) tgs_percent=  0.0F + (t - 0.0F)     * 10.0F / 64.0F;
		else if (t <=  80 ) tgs_percent= 10.0F + (t - 64.0F)    *  5.0F / 16.0F;
		else if (t <=  96 ) tgs_percent= 15.0F + (t - 80.0F)    *  7.5F / 16.0F;
		else if (t <= 112 ) tgs_percent= 22.5F + (t - 96.0F)    * 12.5F / 16.0F;
		else if (t <= 128 ) tgs_percent= 35.0F + (t - 112.0F)   * 15.0F / 16.0F;
		else if (t <= 144 ) tgs_percent= 50.0F + (t - 128.0F)   * 20.0F / 16.0F;
		else if (t <= 158 ) tgs_percent= 70.0F + (t - 144.0F)   * 30.0F / 15.0F;
		else tgs_percent = 100.0F;
		
		return tgs_percent;
	}	
	
}
