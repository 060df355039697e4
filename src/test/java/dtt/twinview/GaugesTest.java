/*
 * Checks what a drawn frame shows for given supervisor values. Each test sets hotel, diagData or
 * config fields directly, draws one frame or sends a touch to the dashboard view, and reads the
 * gauge text, indicator states or stored fuel level. The default skin's layout sets where touches
 * land. One test also checks the spoken low fuel warning.
 */
package dtt.twinview;

import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class GaugesTest extends Dashboard {
	@Test
	public void aFrameShowsEachValueInTheChosenUnits() {
		// The stored odometer of 999999.5 plus the ride's 20.5 reaches 1000020, shown as 20.0;
		// fuel left is 15 − 1 = 14.
		start("Odometer", 999999.5f, "TripFuelOdo", 100f, "TripFuel", 5f, "FuelLevel", 15f);
		supervisor.hotel.odometer = 20.5f;
		supervisor.hotel.fuel_consumption = 1;
		supervisor.diagData.intakeTemp = 40;
		supervisor.diagData.map = 29.92f;
		supervisor.diagData.tps = 100;
		frame();
		assertEquals("14.0", supervisor.mFuelLeft.mText);
		assertEquals("20.0", supervisor.mOdometer.mText); // wraps at 1,000,000
		assertEquals("20.1", supervisor.mFuelEconomy.mText); // (100 + 20.5) / (5 + 1)
		assertEquals("40.0", supervisor.mIAT.mText);
		assertEquals("101.3", supervisor.mMAP.mText);
		assertEquals("25.6", supervisor.mTPS.mText);
		supervisor.dConfig.mUnits = DisplayConfig.US;
		frame();
		// US units: 14 L is 3.7 gal, 20 km is 12.4 mi, 20.1 km/L is 47.2 mpg and 40 °C is 104 °F;
		// MAP is shown in inHg.
		assertEquals("3.7", supervisor.mFuelLeft.mText);
		assertEquals("12.4", supervisor.mOdometer.mText);
		assertEquals("47.2", supervisor.mFuelEconomy.mText);
		assertEquals("104.0", supervisor.mIAT.mText);
		assertEquals("29.9", supervisor.mMAP.mText);
		supervisor.dConfig.mUnits = DisplayConfig.UK;
		frame();
		// UK units use the imperial gallon: 14 L is 3.1 gal and 20.1 km/L is 56.7 mpg, while MAP
		// stays in kPa.
		assertEquals("3.1", supervisor.mFuelLeft.mText);
		assertEquals("56.7", supervisor.mFuelEconomy.mText);
		assertEquals("101.3", supervisor.mMAP.mText);
	}

	@Test
	public void draggingOnTheFuelBarSetsTheLevelIn12PixelSteps() {
		start();
		supervisor.hotel.fuel_consumption = 1;
		// the default skin's bar is 240 pixels high, from y 130 to 370
		touch(MotionEvent.ACTION_MOVE, 440, 320);
		float level = supervisor.sConfig.mFuelLevel;
		assertEquals(52 / 240.0f * 18.9f + 1, level, 0.001f);
		touch(MotionEvent.ACTION_MOVE, 440, 316);
		// 54 pixels up is still in the same 12-pixel step, so the level does not change.
		assertEquals(level, supervisor.sConfig.mFuelLevel, 0);
		touch(MotionEvent.ACTION_MOVE, 440, 300);
		// 70 pixels up is in the next step, 64 pixels.
		assertEquals(64 / 240.0f * 18.9f + 1, supervisor.sConfig.mFuelLevel, 0.001f);
	}

	@Test
	public void draggingOnTheAnalogDialSetsTheLevelFromTheAngle() {
		start();
		// the default skin's dial turns about (120, 360)
		touch(MotionEvent.ACTION_MOVE, 120, 300);
		assertEquals(18.9f / 2, supervisor.sConfig.mFuelLevel, 0.001f);
		touch(MotionEvent.ACTION_MOVE, 60, 360);
		assertEquals(0, supervisor.sConfig.mFuelLevel, 0.001f);
		// A touch below and right of the centre also gives 0.
		touch(MotionEvent.ACTION_MOVE, 180, 400);
		assertEquals(0, supervisor.sConfig.mFuelLevel, 0.001f);
	}

	@Test
	public void lowFuelLightsUnderOneGallonAndSpeaksOnce() throws Exception {
		ecm("00:06:66:00:00:02", "FirmwareID=TCFI Gen 4");
		start("BluetoothAddr", "00:06:66:00:00:02", "FuelLevel", 3.9f);
		frame();
		// 3.9 does not light the indicator; 3.0 does.
		assertFalse(supervisor.mLowFuelIndicator.mState);
		supervisor.sConfig.mFuelLevel = 3.0f;
		frame();
		frame();
		assertTrue(supervisor.mLowFuelIndicator.mState);
		TextToSpeech tts = ReflectionHelpers.getField(activity, "mTts");
		// Two frames under the threshold speak the warning only once.
		assertEquals(1, shadowOf(tts).getSpokenTextList().size());
		assertEquals("Warning. 42 kilometers until empty.  Prompt refuel is advised", shadowOf(tts).getLastSpokenText());
	}

	/**
	 * Finds an indicator by name; an unknown name fails the test.
	 */
	private boolean lit(String name) {
		for (IndicatorObj indicator : supervisor.mIndicators.mIndicators)
			if (indicator.mName.equals(name)) return indicator.mState;
		throw new AssertionError(name);
	}

	@Test
	public void ecmStatusBitsLightOilVoltageSecurityAndCheckEngine() {
		start();
		frame();
		assertFalse(lit("LowOilObj") || lit("LowVoltageObj") || lit("SecurityObj") || lit("CheckEngineObj"));
		// Three status bits light four indicators in all.
		supervisor.diagData.status = (1 << 13) | (1 << 14) | (1 << 15);
		frame();
		assertTrue(lit("LowOilObj") && lit("LowVoltageObj") && lit("SecurityObj") && lit("CheckEngineObj"));
	}

	@Test
	public void coolantFanServiceAndConnectionFollowTheirSources() {
		start("Odometer", 7999f, "ServiceDistance", 8000f);
		supervisor.hotel.coolant_temp = 103;
		frame();
		assertTrue(lit("FanObj"));
		assertFalse(lit("CheckCoolantObj") || lit("ServiceReminderObj") || lit("ConnectionObj"));
		supervisor.hotel.coolant_temp = 99;
		frame();
		// The fan lit at 103 stays lit at 99 and goes out only at 98.
		assertTrue(lit("FanObj"));
		supervisor.hotel.coolant_temp = 98;
		frame();
		assertFalse(lit("FanObj"));
		supervisor.hotel.coolant_temp = 118;
		// The stored 7999 plus this ride's 2 passes the 8000 service distance.
		supervisor.hotel.odometer = 2;
		supervisor.mConnected = true;
		frame();
		assertTrue(lit("CheckCoolantObj") && lit("ServiceReminderObj") && lit("ConnectionObj"));
	}

	@Test
	public void computedGearFollowsRpmAndSpeedAndAStopShowsNeutral() {
		start("ComputeGear", true);
		supervisor.hotel.rpms = 3000;
		// At this speed and 3000 RPM, third gear's ratio is the nearest.
		supervisor.hotel.speed = 57.8f; // third gear's ratio with the stock 240/40/18 tire and 28 teeth
		frame();
		assertEquals("3", supervisor.mGear.mText);
		supervisor.hotel.speed = 0;
		frame();
		// At zero speed the gear shows N whatever the RPM.
		assertEquals("N", supervisor.mGear.mText);
	}
}
