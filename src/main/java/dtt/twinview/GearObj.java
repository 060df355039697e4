/*
 * Draws the current gear as a number, or a green "N" for neutral, with an optional label beneath,
 * and keeps a click area that Init places just left of and above the text anchor.
 */
package dtt.twinview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;


public class GearObj extends GaugeObj {

	int mDefaultColor;
	Rect mArea; // click-area

	public void Draw(Canvas c, int gear){
		if( !mShow ) return;
	
		mText = (gear != 0) ? mF.format(gear) : "N";
		if( gear == 0 ) mPaint.setColor(Color.GREEN);
		else mPaint.setColor(mDefaultColor);
		
		int    labelWidth = (int)(mPaint.measureText(mText) + .5f);
		if( gear != 0 && mUseLCD ) super.drawLCD(c, mText, mPoint.x+((mRect.width()-labelWidth)/2), mPoint.y);
		else c.drawText(mText, mPoint.x-((mRect.width()-labelWidth)/2), mPoint.y, mPaint);

        if( mShowLabel ){
            mPaint.setColor(mColor);
   			mPaint.setTextSize(mLabelSize);
    		labelWidth = (int)(mPaint.measureText(mLabels[0]) + .5f);
            c.drawText(mLabels[0], mPoint.x-((mRect.width()-labelWidth)/2), mPoint.y+mLabelSize, mPaint);
			mPaint.setTextSize(mTextSize);
        }
	}
	
	public void Init(){
		super.Init();
		// Saved after super.Init so Draw can restore the configured color after painting a green
		// N; the area spans mRect's size ending at mPoint, so point (100,50) with a 40×30 rect
		// gives 60,20 to 100,50.
		mDefaultColor = mColor;
	    mArea.top = mPoint.y - (mRect.bottom - mRect.top);
	    mArea.left = mPoint.x - (mRect.right - mRect.left);
	    mArea.bottom = mPoint.y;
	    mArea.right = mPoint.x;
	}
	
	public GearObj(Supervisor supervisor) {
		super(supervisor);
		mId = 13;
	    mColorId = R.id.gearcolorbut_obj;
	    mArea = new Rect();
		mF.applyPattern("0");
		mText = "N";
		mMaxText = "N";
        mLabels = Supervisor.mGearLabels;
		mFontSize = mFontSize * 3;
	}
}
