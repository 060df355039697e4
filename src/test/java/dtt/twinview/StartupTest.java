/*
 * Tests of the disclaimer shown at startup: it carries the app name and version, cancel finishes
 * the activity, and accepting closes it and leaves the dashboard showing.
 */
package dtt.twinview;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartupTest extends Dashboard {
	@Test
	public void disclaimerShowsTheVersionAndCancelClosesTheApp() {
		start();
		// The disclaimer is the latest alert dialog once start() returns.
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("TwinView Ver. 1.0   WARNING", shadowOf(disclaimer).getTitle().toString());
		disclaimer.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		// Idling runs what the click posted before the activity is checked.
		idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void acceptingTheDisclaimerLeavesTheDashboard() {
		start();
		AlertDialog disclaimer = ShadowAlertDialog.getLatestAlertDialog();
		disclaimer.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(disclaimer.isShowing());
		assertFalse(activity.isFinishing());
		// The dashboard view is showing once the disclaimer is gone.
		assertTrue(view().isShown());
	}
}
