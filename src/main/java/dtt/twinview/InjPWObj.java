/*
 * Injector pulse-width gauge; SetPosition picks its id, name prefix and color control, with
 * position 39 meaning front and any other value rear.
 */
package dtt.twinview;

public class InjPWObj extends GaugeObj {
 
	public InjPWObj(Supervisor supervisor) {
		super(supervisor);
        
		mLabels = new String[2];
		mLabels[0] = "InjPW";
		mLabels[1] = "InjPW";
    }

	void SetPosition(int position) {
		mId = position;
		if(position == 39) {
			mName = "Front" + mName;
			mColorId = R.id.injpwfrontcolorbut_obj;
		} else {
			mName = "Rear" + mName;					
			mColorId = R.id.injpwrearcolorbut_obj;
		}
	}
}
