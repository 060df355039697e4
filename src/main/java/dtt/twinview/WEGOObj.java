package dtt.twinview;

public class WEGOObj extends GaugeObj {

  public WEGOObj(Supervisor supervisor) {
    super(supervisor);
    mLabels = new String[2];
    mLabels[0] = "AFR";
    mLabels[1] = "AFR";
  }

  /**
   * Each call prepends to mName again, so calling it repeatedly stacks the Front or Rear prefix.
   */
  void SetPosition(int position)
  {
    mId = position;
    // 41 identifies the front sensor; any other id is treated as rear
    if (mId == 41)
    {
      mName = "Front" + mName;
      mColorId = R.id.wegofrontcolorbut_obj;
    } else
    {
      mName = "Rear" + mName;
      mColorId = R.id.wegorearcolorbut_obj;
    }
  }
}
