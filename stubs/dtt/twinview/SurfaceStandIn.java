package dtt.twinview;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for the system's surface (Robolectric has no compositor, and its own holder's lockCanvas
 * returns null): a SurfaceHolder whose canvas draws into a Bitmap, so the frames land there.
 */
public class SurfaceStandIn implements SurfaceHolder {
	public final Bitmap bitmap;

	public SurfaceStandIn(int width, int height) {
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
	}

	/** Hands the holder to the view and reports the surface as the system would. */
	public void attach(GaugesView view) {
		view.mSurfaceHolder = this;
		view.surfaceCreated(this);
		view.surfaceChanged(this, bitmap.getConfig().ordinal(), bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public Canvas lockCanvas() {
		return new Canvas(bitmap);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
	}

	@Override
	public Rect getSurfaceFrame() {
		return new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}

	@Override
	public Surface getSurface() {
		return null;
	}
}
