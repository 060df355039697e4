package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * Half-dial fuel gauge in mRect: the needle turns about the box's centre from empty (left) to full
 * (right), and the fuel left is written at mPoint.
 */
public class AnalogFuelGaugeObj extends GaugeObj {
	float mMaxValue;

	public AnalogFuelGaugeObj(Supervisor supervisor) {
		super(supervisor);
		mLabels = Supervisor.mCapacityLabels;
	}

	@Override
	public void Init() {
		super.Init();
		mMaxValue = mSupervisor.sConfig.mFuelCapacity;
	}

	@Override
	public void Draw(Canvas c, float consumption) {
		if (!mShow) return;

		float fuelLeft = Math.max(0.0f, Math.min(mMaxValue, mSupervisor.sConfig.mFuelLevel - consumption));
		float cx = mRect.exactCenterX();
		float cy = mRect.exactCenterY();
		float r = Math.min(mRect.width(), mRect.height()) / 2.0f;
		double angle = Math.PI * (1.0 - fuelLeft / mMaxValue);
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		c.drawArc(new RectF(cx - r, cy - r, cx + r, cy + r), 180, 180, false, mPaint);
		c.drawLine(cx, cy, cx + (float) (r * Math.cos(angle)), cy - (float) (r * Math.sin(angle)), mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		super.Draw(c, (mSupervisor.dConfig.mUnits != DisplayConfig.METRIC) ? mSupervisor.dConfig.ConvertLiquid(fuelLeft) : fuelLeft);
	}

	/**
	 * Turns a touch on the dial into a fuel level: the needle's angle gives the fuel left, and the
	 * fuel used this session is added as AdjustFuelLevel does. A touch below the pivot keeps level.
	 */
	public float AdjustLevel(int x, int y, float max, float level) {
		float cx = mRect.exactCenterX();
		float cy = mRect.exactCenterY();
		if (y > cy) return level;
		double angle = Math.atan2(cy - y, x - cx);
		return (float) (max * (1.0 - angle / Math.PI)) + mSupervisor.hotel.fuel_consumption;
	}
}
