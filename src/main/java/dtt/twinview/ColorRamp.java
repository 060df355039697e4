package dtt.twinview;

/**
 * A gauge's colour ramp: its low and high values and its ramp factor. Only kept; no gauge colours
 * by it yet.
 */
public class ColorRamp {
	float mLow;
	float mHigh;
	float mFactor;

	public ColorRamp(float low, float high, float factor) {
		mLow = low;
		mHigh = high;
		mFactor = factor;
	}
}
