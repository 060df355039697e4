/*
 * Plain holder for one GPS reading's position, heading, speed and time.
 */
package dtt.twinview;

public class GpsFix {
	long fields;
	double timestamp;	// GPS timestamp
	double latitude;
	double longitude;
	double heading;
	double velocity;
	double altitude;
}
