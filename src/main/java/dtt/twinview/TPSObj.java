/*
 * Gauge that turns a raw TPS sensor reading into a percentage through a piecewise-linear curve and
 * passes it to GaugeObj for drawing, but only while mShow is set. The constructor sets gauge id
 * 34, its color button and both labels.
 */
package dtt.twinview;

import android.graphics.Canvas;

public class TPSObj extends GaugeObj {
	
	public TPSObj(Supervisor supervisor){
		super(supervisor);
		mId = 34;
		mColorId = R.id.tpscolorbut_obj;
		mLabels = new String[2];
		mLabels[0] = "TPS";
		mLabels[1] = "TPS";
	   }
		
	public void Draw(Canvas c, float sensorValue) {
		if (mShow) {
			// The cast truncates toward zero, so 100.7 becomes 100.
			float tps_percent = linearizeTPS((int)sensorValue);		
			super.Draw(c, tps_percent);
		}
	}

	// Piecewise-linear mapping of the raw sensor value to a percentage
	float linearizeTPS (int t) {		
		float  tps_percent;
		
		// Segment ends join: 64 gives 10, 80 gives 15, 96 gives 22.5, 112 gives 35, 128 gives 50,
		// 144 gives 70 and 158 gives 98, and anything above 158 gives 100. For example, 100 gives
		// 22.5 + 4*12.5/16 = 25.625.
		if      (t <=  64 ) tps_percent=  0.0F + (t - 0.0F)     * 10.0F / 64.0F;
		else if (t <=  80 ) tps_percent= 10.0F + (t - 64.0F)    *  5.0F / 16.0F;
		else if (t <=  96 ) tps_percent= 15.0F + (t - 80.0F)    *  7.5F / 16.0F;
		else if (t <= 112 ) tps_percent= 22.5F + (t - 96.0F)    * 12.5F / 16.0F;
		else if (t <= 128 ) tps_percent= 35.0F + (t - 112.0F)   * 15.0F / 16.0F;
		else if (t <= 144 ) tps_percent= 50.0F + (t - 128.0F)   * 20.0F / 16.0F;
		else if (t <= 158 ) tps_percent= 70.0F + (t - 144.0F)   * 30.0F / 15.0F;
		else tps_percent = 100.0F;
		
		return tps_percent;
	}	
	
}
