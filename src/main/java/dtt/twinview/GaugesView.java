package dtt.twinview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * Surface view whose create and destroy callbacks start and stop the GaugesThread redraw loop, and
 * also start and stop the optional Playback thread.
 */
public class GaugesView extends SurfaceView implements SurfaceHolder.Callback {

    /** Handle to the surface manager object we interact with */
    public  SurfaceHolder mSurfaceHolder;
    public  Playback      pthread = null;
    public  boolean mSurfaceExists;

    private GaugesThread  thread;          // animation and draw thread
    private Supervisor	  mSupervisor;

    /**
     * Constructor for GaugesView object.
     */
    public GaugesView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // register our interest in hearing about changes to our surface 
        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);
        mSurfaceExists = false;

        // create animation thread
        thread = new GaugesThread(context);

        setFocusable(true);
    }

    /**
     * Returns the current instance, which surfaceCreated replaces once the old one has terminated,
     * so callers should not keep the reference.
     */
    public GaugesThread getThread() {
        return thread;
    }

    /* Callback invoked when the user touches the screen in this view. */
    @Override
    public boolean onTouchEvent(MotionEvent msg) {
        // A press may change the skin and a move drags the fuel level. Returning true keeps the
        // rest of the gesture coming here.
        if( msg.getAction() == MotionEvent.ACTION_DOWN ) thread.doTouch(msg);
        else if( msg.getAction() == MotionEvent.ACTION_MOVE ) thread.doDrag(msg);

        return true;
    }

    /** Callback invoked when the Canvas View gains or loses focus */
    @Override
	public void  onWindowFocusChanged (boolean hasWindowFocus) {
		// Any modified configuration is saved and the gauges re-initialised before drawing
		// resumes. Losing focus only pauses the thread, it does not stop it.
		if (hasWindowFocus) {
			if( mSupervisor != null ){
				if( mSupervisor.mIsModified ){
					mSupervisor.SaveConfiguration(false);
					mSupervisor.mIsModified = false;
					mSupervisor.InitGauges(); // restore mCurrent values for gauges
				}
			}
			getThread().threadResume();
		} else {
			getThread().threadPause();
		}
	}

    /**
     * Store the Supervisor that will be made use of by various methods, and its demo playback,
     * which surfaceCreated starts.
     */
    public void setSupervisor(Supervisor supervisor) {
        mSupervisor = supervisor;
        pthread = supervisor.mPlaybackThread;
    }

    /**
     * Callback invoked when the Surface has been created
     *
     * Called immediately after the surface is first created. Implementations
     * should start whatever rendering code they want to run. Here we create
     * and start up the animation thread.
     *
     * @param holder The SurfaceHolder whose surface is being created.
     */
    public void surfaceCreated(SurfaceHolder holder) {
    	if( pthread != null ){
    		// A thread that has been started, ended or still ending after threadStop, cannot be
    		// started again, so it is dropped instead.
    		if( pthread.getState() == Thread.State.NEW ){
                pthread.threadStart();
           		pthread.start();    			
    		}
    		else pthread = null;
    	}
    	// surfaceDestroyed joins the thread, so it is terminated by the time the surface is
    	// recreated. A Thread can be started only once, so a new one is needed.
    	if( thread.getState() == Thread.State.TERMINATED ) thread = new GaugesThread(this.getContext());
		thread.setRunning(true);
		thread.start();
        mSurfaceExists = true;
    }

    /**
     * Callback invoked when the Surface has been destroyed and must no longer
     * be touched. WARNING: after this method returns, the Surface/Canvas must
     * never be touched again!
     *
     * Here we tell the animation thread to shut down and wait for it to do so.
     *
     * @param holder The SurfaceHolder about to be destroyed.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
    	// Cleared before the threads are stopped.
    	mSurfaceExists = false;
    	if( pthread != null ) pthread.threadStop();
        boolean retry = true;
        // Ends the loop. Pausing also makes any pass that wakes after this skip the draw.
        thread.setRunning(false);
		thread.threadPause();
        // The join is retried after an interruption, because the surface must not be touched once
        // this method returns.
        while (retry) {
            try {
                thread.join();
                retry = false;
            } catch (InterruptedException e) {
            }
        }
    }
    
	/** Callback invoked when the Surface has been changed.
	 *  This callback is invoked when the format or size of the Surface has changed. 
	 *  Here we inform the main Supervisor of the new surface size!
	 */
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		thread.setSurfaceSize(width, height);
	}

    /**
     * GaugesThread is an Android Thread which periodically redraws the gauges.
     */
    class GaugesThread extends Thread {

        /** Handle to the application context. */
        private Context mContext;
        private volatile boolean mRun = false;
        private volatile boolean paused = false;
		
		public GaugesThread(Context context) {
			mContext = context;
		}

        public void threadPause() {
        	paused = true;
        }

        public void threadResume() {
        	paused = false;
        }

        /**
         * The main method for an instance GaugesThread's animation thread. This
         *  is invoked as a result of the animation thread's start() method being called
         *  after construction of the thread. The Canvas is redrawn periodically
         *  while the thread is not paused.
         */
        public void run() {
        	while (mRun) {
        		// At most one frame every 150 ms, about 6 per second. A paused thread still wakes
        		// at this rate to poll the flags.
        		try { sleep(150); }
        		catch (InterruptedException e) {}
        		if( paused ) continue;
                Canvas c = null;
                try {
                	// Returns null when no surface is available. The finally block posts only a
                	// canvas that was locked, even if doDraw throws.
                	c = mSurfaceHolder.lockCanvas(null);
                	// This is the same lock used by setSurfaceSize, doTouch and doDrag, so skin
                	// and scale changes never interleave with a frame.
                	synchronized (mSurfaceHolder) {
                		if( c != null && mSupervisor != null ){
                			// Touch handlers divide by the same factors, so gauge geometry stays
                			// in unscaled coordinates.
                			if( mSupervisor.mNeedScaling ) c.scale(mSupervisor.mXScale, mSupervisor.mYScale);
                			doDraw(c); // Draw the canvas
                		}
                	}
                }
                finally { if( c != null ) mSurfaceHolder.unlockCanvasAndPost(c); }
        	}
        }

        /**
         * Set the 'running' flag for this GaugesThread. */
        public void setRunning(boolean b) {
            mRun = b;       
        }

        /**
         * Used to signal the thread whenever the size of the Canvas View has changed. */
        public void setSurfaceSize(int width, int height) {
            // Orientation and skins change under the holder lock, between frames.
            synchronized (mSurfaceHolder) {
                if( mSupervisor != null ){
                	mSupervisor.setOrientation(width, height);
                	mSupervisor.PrepareSkins();
                }
            }
        }

        /**
         *  Adjust the Fuel Level.
         *  This function handles touch/drag mouse moves on the Fuel Bar graphic.
         */
        public void AdjustFuelLevel(float consumption,int x,int y){
        	int h = mSupervisor.mFuelGauge.mArea.height();
        	// mPoint.y is the top of the bar: touching there gives y0 = h, and touching h pixels
        	// lower gives 0.
        	int y0 = h - (y - mSupervisor.mFuelGauge.mPoint.y);
         	if( y0 < 0 ) y0 = 0;
        	else if( y0 > h ) y0 = h;
        	// The level snaps to 12-pixel steps plus 4. For example, with h = 120 and y0 = 50:
        	// 50/12 = 4, 4*12+4 = 52, and 52/120 gives 0.433 of capacity.
        	y0 /= 12;
        	y0 = y0*12 + 4;
        	if( y0 > h ) y0 = h; // the top step would pass the full tank
        	float scalar = (float)y0/h;
        	mSupervisor.sConfig.mFuelLevel = (scalar*mSupervisor.sConfig.mFuelCapacity) + consumption;
        }

        /**
         *  Handler function for touch/drag mouse moves.
         */
        boolean doDrag(MotionEvent msg) {
            boolean handled = false;
            int x,y;
            synchronized (mSurfaceHolder) {
                if( mSupervisor != null ){
                	x = (int) (msg.getX()/mSupervisor.mXScale);
                    y = (int) (msg.getY()/mSupervisor.mYScale);
                    // The bar is tested first. The analog gauge is tried only when the bar is
                    // hidden or missed.
                    if( mSupervisor.mFuelGauge.mShow && mSupervisor.mFuelGauge.mArea.contains(x,y) ){
                        AdjustFuelLevel(mSupervisor.hotel.fuel_consumption,x,y);
                        handled = true;
                    }
                    else if( mSupervisor.mAnalogFuelGauge.mShow && mSupervisor.mAnalogFuelGauge.mRect.contains(x,y) ){
                    	mSupervisor.sConfig.mFuelLevel = mSupervisor.mAnalogFuelGauge.AdjustLevel(x,y,mSupervisor.mAnalogFuelGauge.mMaxValue,mSupervisor.sConfig.mFuelLevel);
                        handled = true;
                    }
                }
            }
            return( handled );
        }

        /**
         * Handler function for mouse clicks.
         */
        boolean doTouch(MotionEvent msg) {
            boolean handled = false;
            int x,y;
            synchronized (mSurfaceHolder) {
                if( mSupervisor != null ){
                    x = (int) (msg.getX()/mSupervisor.mXScale);
                    y = (int) (msg.getY()/mSupervisor.mYScale);
                    // Skins change only in portrait. A tap on the right half loads the next skin,
                    // the left half the previous one. Other taps return false.
                    if( mSupervisor.mOrientation == Configuration.ORIENTATION_PORTRAIT ){
                        if( x >= mSupervisor.mCanvasWidth/2.0f ) mSupervisor.LoadNextSkin(1);
                        else mSupervisor.LoadNextSkin(-1);
                        handled = true;
                    }
                }
            }
            return( handled );
        }

        /**
         * Drawing handler function for the Canvas View.
         */
        private void doDraw(Canvas canvas) {
        	// When nothing is drawn, the locked canvas is still posted. Order: background colour,
        	// then bitmap, then gauges.
        	if( mSupervisor != null && !mSupervisor.CheckDemoMode() ){
        		// Index 1 holds the low-light colour.
        		canvas.drawColor(mSupervisor.dConfig.mBackgroundColor[mSupervisor.mLowLight ? 1 : 0]); // set the background color 
        		if( mSupervisor.mBackgroundBitmap != null ) canvas.drawBitmap(mSupervisor.mBackgroundBitmap, 0, 0, null); // set the background image
        		mSupervisor.DrawGauges(canvas); // draw the gauges on top!
        	}
        }
    }
}
