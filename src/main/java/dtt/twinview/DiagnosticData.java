package dtt.twinview;

/**
 * The ECM's values, scaled, as ClientThread reads them live and the decoder reads them from a
 * recording.
 */
public class DiagnosticData {
	int rpms;
	int speed;
	int tps;
	float map;
	int tgs;
	float afr;
	float wegoFront;
	float wegoRear;
	float afrBLMFront;
	float afrBLMRear;
	float frontInjPW;
	float rearInjPW;
	float frontAdvance;
	float rearAdvance;
	int status;	// low byte status flags, high byte diagnostic code
	float battery_voltage;
	int intakeTemp;
	int engineTemp;
	int intakeSteps;
	float pressure;
}
