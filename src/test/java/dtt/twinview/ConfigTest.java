/*
 * Checks how stored settings are checked and saved. Each test starts MainActivity with chosen
 * preference values and reads the supervisor's config objects or the preferences written back.
 * GearConfig is also built straight from the preferences to show which stored ratios it keeps.
 */
package dtt.twinview;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ConfigTest extends Dashboard {
	@Test
	public void storedValuesOutOfRangeFallBack() {
		// A redline of 0 falls back to 9000, and a trip odometer of 200 above the 100 total falls
		// back to 0; with 0 trip fuel the average is expected to fall back to 14.0.
		start("RPMRedline", 0, "Odometer", 100f, "TripOdometer", 200f, "TripFuelOdo", 50f, "TripFuel", 0f);
		assertEquals(9000, supervisor.sConfig.mRPMRedline);
		assertEquals(0, supervisor.sConfig.mTripOdometer, 0);
		assertEquals(14.0f, supervisor.hotel.fuel_consumption_average, 0.001f);
	}

	@Test
	public void disabledSkinsAndTheFuelLevelAreSavedWithinBounds() {
		start("DisabledSkins", "A.skin,B.skin", "FuelLevel", 2f);
		assertTrue(supervisor.mNotChecked.containsKey("A.skin") && supervisor.mNotChecked.containsKey("B.skin"));
		// A level of 2 less a consumption of 3 would be negative; the saved level is 0.
		supervisor.hotel.fuel_consumption = 3;
		supervisor.SaveConfiguration(true);
		assertEquals(0, prefs().getFloat("FuelLevel", -1), 0);
		assertEquals(2, prefs().getString("DisabledSkins", "").split(",").length);
		supervisor.mNotChecked.clear();
		// With no disabled skins left, saving removes the key instead of storing an empty list.
		supervisor.SaveConfiguration(false);
		assertFalse(prefs().contains("DisabledSkins"));
	}

	@Test
	public void tireAndSprocketChangeTheGearRatios() {
		start("TireSpec", "180/55/17", "SprocketTeeth", 30);
		// The scalar's numerator is the tire diameter in inches: the 180 mm width times the 0.55
		// aspect gives the sidewall, twice over 25.4 mm per inch, plus the 17 inch rim.
		assertEquals((180 * 0.55f / 12.7f + 17) / 210, supervisor.gConfig.mGearScalar, 0.0001f);
		// First gear's ratio with 30 rear teeth: 2.5 × 1.828125 × 72 / 30.
		assertEquals(2.5f * 1.828125f * 72 / 30, supervisor.gConfig.mOGR[0], 0.0001f);
		pause();
		prefs().edit().putFloat("OGR0", 9.0f).commit();
		// Built from the preferences alone, with no activity involved.
		GearConfig stored = new GearConfig(prefs());
		assertEquals(9.0f, stored.mOGR[0], 0);
		assertEquals(1.68f * 1.828125f * 72 / 28, stored.mOGR[1], 0.0001f); // stored ratios keep their sprocket
	}
}
