/*
 * Owns the fixed list of dashboard indicators and passes calls to each one in list order. Init
 * loads each indicator's bitmaps, Disable hides them all by clearing mShow, and Draw calls each
 * Update so that subclasses refresh mState before drawing. The constructor builds the list and
 * also publishes four of the indicators through Supervisor fields, so other code can reach them
 * directly.
 */
package dtt.twinview;

import android.graphics.Canvas;

import java.util.Vector;

public class IndicatorsObj {
    Supervisor mSupervisor;
	public Vector<IndicatorObj> mIndicators;

    public void Init() {
        for(int i=0; i< mIndicators.size(); ++i) {
            mIndicators.get(i).Init();
        }
    }

    public void Disable()
    {
        for(int i=0; i< mIndicators.size(); ++i) {
            mIndicators.get(i).mShow = false;
        }    	
    }
    public void Draw( Canvas lockedCanvas ) {
        for(int i=0; i< mIndicators.size(); ++i) {
            mIndicators.get(i).Update(lockedCanvas);
        }
    }
    
	public IndicatorsObj(Supervisor supervisor) {
		super();
		mSupervisor = supervisor; 
		mIndicators = new Vector<IndicatorObj>();

		// These four objects are stored on the Supervisor and in the list as the same instances;
		// the order of adding sets the drawing order.
		mSupervisor.mLowFuelIndicator = new LowFuelObj(mSupervisor);
		mIndicators.add(mSupervisor.mLowFuelIndicator);
		SecurityObj security = new SecurityObj(mSupervisor); 
		mIndicators.add(security);
		mIndicators.add(new LowVoltageObj(mSupervisor));
		mIndicators.add(new CheckEngineObj(mSupervisor));
		mIndicators.add(new LowOilObj(mSupervisor));
		mIndicators.add(new CheckCoolantObj(mSupervisor));
		mIndicators.add(new FanObj(mSupervisor));
		mSupervisor.mABSIndicator = new ABSObj(mSupervisor);
		mIndicators.add(mSupervisor.mABSIndicator);
		mIndicators.add(new ServiceReminderObj(mSupervisor));
		mSupervisor.mConnectionIndicator = new ConnectionObj(mSupervisor);
		mIndicators.add(mSupervisor.mConnectionIndicator);
        mIndicators.add(new LeftSignalLightObj(mSupervisor));
        mIndicators.add(new RightSignalLightObj(mSupervisor));
        mSupervisor.mDiagnosticModeIndicator = new DiagnosticModeObj(mSupervisor);
        mIndicators.add(mSupervisor.mDiagnosticModeIndicator);
	}

}
