/*
 * Diagnostic-mode indicator that sets only its images; with no Update override, nothing here sets
 * its state.
 */
package dtt.twinview;

public class DiagnosticModeObj extends IndicatorObj {

	DiagnosticModeObj(Supervisor supervisor) {
		super(supervisor);

		mBitmapName = "diagnosticmode";
		mBitmapIds[ENABLED_STATE] = R.drawable.diagnosticmode;
		mBitmapIds[DISABLED_STATE] = R.drawable.diagnosticmodedim;
	}
}
