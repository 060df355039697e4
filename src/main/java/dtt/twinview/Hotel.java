package dtt.twinview;

/**
 * The vehicle values that every source (ECM client, demo playback, GPS, battery broadcasts)
 * writes and the gauges read. Distances are in km, speeds in km/h, fuel in litres.
 */
public class Hotel {
	float speed;
	int rpms;
	float battery;
	float coolant_temp;
	int charge;
	float ambient_temp;
	float odometer;	// this session's distance
	float fuel_consumption;	// this session's fuel used
	float fuel_consumption_average;	// km per litre
	float gps_odometer;
	float gps_fuel_consumption;
	int dte;	// distance to empty, in display units
	int exterior_lamps;
	boolean[] tell_tale = new boolean[16];
}
