package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import java.text.DecimalFormat;

/**
 * A value gauge. The skin places it: mRect is its box and mPoint the box's bottom-right corner,
 * where the value is drawn right-aligned, with the unit label under it.
 */
public class GaugeObj {
	Supervisor mSupervisor;
	String mName;
	int mId;
	int mColorId;
	String[] mLabels;
	boolean mShow = true;
	String mText = "";
	String mMaxText = "888.8";
	DecimalFormat mF = new DecimalFormat("0.0");
	Paint mPaint = new Paint();
	int mColor = Color.WHITE;
	float mFontSize = 24;
	float mTextSize;
	float mLabelSize;
	boolean mShowLabel = false;
	boolean mUseLCD = false;
	Point mPoint = new Point();
	Rect mRect = new Rect();
	ColorRamp mRamp;

	public GaugeObj(Supervisor supervisor) {
		mSupervisor = supervisor;
		// mName becomes the simple class name, such as OdometerObj.
		String[] s = getClass().getName().split("\\.");
		mName = s[s.length - 1];
	}

	public void Init() {
		mTextSize = mFontSize;
		mLabelSize = mFontSize / 2;
		mPaint.setAntiAlias(true);
		mPaint.setTextAlign(Paint.Align.RIGHT);
		mPaint.setColor(mColor);
		mPaint.setTextSize(mTextSize);
	}

	public void Draw(Canvas c, float value) {
		if (!mShow) return;

		mText = mF.format(value);
		mPaint.setColor(mColor);
		if (mUseLCD) drawLCD(c, mText, mPoint.x, mPoint.y);
		else c.drawText(mText, mPoint.x, mPoint.y, mPaint);

		if (mShowLabel) {
			// Index 0 is the metric label, 1 the US or UK one.
			mPaint.setTextSize(mLabelSize);
			c.drawText(mLabels[(mSupervisor.dConfig.mUnits == DisplayConfig.METRIC) ? 0 : 1], mPoint.x, mPoint.y + mLabelSize, mPaint);
			mPaint.setTextSize(mTextSize);
		}
	}

	/**
	 * Draws dim 8s, as many as mMaxText has digits, then the text over them, right-aligned at x.
	 */
	public void drawLCD(Canvas c, String text, int x, int y) {
		mPaint.setColor((mColor & 0x00ffffff) | 0x30000000);
		c.drawText(mMaxText.replaceAll("[^.:]", "8"), x, y, mPaint);
		mPaint.setColor(mColor);
		c.drawText(text, x, y, mPaint);
	}
}
