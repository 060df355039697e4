package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Vertical fuel bar, filled to the fuel left over the tank's capacity. mArea is the bar and mPoint
 * its top-left corner, which GaugesView.AdjustFuelLevel reads when the bar is dragged.
 */
public class FuelGaugeObj extends GaugeObj {
	Rect mArea = new Rect();

	public FuelGaugeObj(Supervisor supervisor) {
		super(supervisor);
		mLabels = Supervisor.mCapacityLabels;
	}

	@Override
	public void Init() {
		super.Init();
		mArea.set(mRect);
		mPoint.set(mRect.left, mRect.top);
	}

	@Override
	public void Draw(Canvas c, float consumption) {
		if (!mShow) return;

		float level = (mSupervisor.sConfig.mFuelLevel - consumption) / mSupervisor.sConfig.mFuelCapacity;
		level = Math.max(0.0f, Math.min(1.0f, level));
		mText = mF.format(level * 100) + "%";
		mPaint.setColor(mColor);
		mPaint.setStyle(Paint.Style.STROKE);
		c.drawRect(mArea, mPaint);
		mPaint.setStyle(Paint.Style.FILL);
		c.drawRect(mArea.left, mArea.bottom - level * mArea.height(), mArea.right, mArea.bottom, mPaint);
	}
}
