package dtt.twinview;

/**
 * Decodes recorded ECM records: the tuples of one id byte and its value bytes that ClientThread
 * logs. Playback decodes into the supervisor's data, the ride-log export into its own.
 */
public class Decoder {
	Supervisor mSupervisor;

	public Decoder(Supervisor supervisor) {
		mSupervisor = supervisor;
	}

	/**
	 * Decodes one tuple record into diagData, and the values ClientThread also hands to hotel.
	 * Returns 0.
	 */
	int Decode(byte[] msg, int len, int[] data, boolean isBinary) {
		DiagnosticData diagData = mSupervisor.diagData;
		ParseTCFITuple(diagData, msg, len);
		mSupervisor.hotel.rpms = diagData.rpms;
		mSupervisor.hotel.speed = diagData.speed;
		mSupervisor.hotel.battery = diagData.battery_voltage;
		mSupervisor.hotel.coolant_temp = diagData.engineTemp;
		return 0;
	}

	String mFirmwareID = null;
	/**
	 * Each record is a sequence of one id byte followed by one or two value bytes. An unknown id
	 * consumes only its own byte.
	 */
	void ParseTCFITuple(DiagnosticData diagData, byte[] dataBuf, int len)
	{
		int byte0;
		int byte1;
		// This local starts at TCFI3 for every record. A FIRMWARE_ID tuple therefore only affects the scaling
		// of later tuples in the same record.
		int gVersionNum = ClientThread.TCFI3;
		for(int ct = 0; ct < len; )
		{
			switch(dataBuf[ct++])
			{
				case ClientThread.BAT: /* battery voltage */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					// Each count is 18/255 volt, so 180 gives about 12.7 V.
					diagData.battery_voltage = byte0 * .07058824f;
					break;
				case ClientThread.MAP: /* MAP */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					float map = 0;
					if(gVersionNum == ClientThread.TCFI3_SPORTSTER)
					{
						map = (5.0f * byte0 / 255.0f + 0.004f) / 0.137f;
						if(map > 31.0f)
						{
							map = 31.0f;
						}
					}
					else
					{
						// For example, 128 gives (2.51 + 0.872) / 0.19, about 17.8, which is
						// capped at 30.9.
						map = (5.0f * byte0 / 255.0f + 0.872f) / 0.19f;
						if(map > 30.9f)
						{
							map = 30.9f;
						}
					}
					diagData.map = map;
					break;
				case ClientThread.VSS: /* speed */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.speed = byte0;
					break;
				case ClientThread.TPS: /* tps */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.tps = byte0;
					break;
				case ClientThread.IAT: /* intake air temp */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					// Temperatures are stored offset by 16, so 100 gives 84.
					diagData.intakeTemp = byte0 - 16;
					break;
				case ClientThread.ET: /* engine temp */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.engineTemp = byte0 - 16;
					break;
				case ClientThread.BARO: /* pressure*/
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					// A value of 128 gives 29.92.
					diagData.pressure = byte0 / 128.0f * 29.92f;
					break;
				case ClientThread.AFR_FRONT: /* front O2 */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					// A zero is replaced by 1 to avoid dividing by zero. A value of 128 gives
					// 14.7.
					if(byte0 == 0)
					{
						byte0 = 1;
					}
					diagData.wegoFront = 14.7f / byte0 * 128.0f;
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					if(byte1 == 0)
					{
						byte1 = 1;
					}
					diagData.afr = 14.7f / byte1 * 128.0f;
					break;
				case ClientThread.AFR_BLM_REAR: /* rear O2 */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					if(byte0 == 0)
					{
						byte0 = 1;
					}
					diagData.wegoRear = 14.7f / byte0 * 128.0f;
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					// A value of 128 gives 100.
					diagData.afrBLMRear = byte1 * 100.0f / 128.0f;
					break;
				case ClientThread.BLM_FRONT: /* front BLM */
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					diagData.afrBLMFront = byte1 * 100.0f / 128.0f;
					break;
				case ClientThread.TGS: /* tgs */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.tgs = byte0;
					break;
				case ClientThread.IAC: /* stepper position */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.intakeSteps = byte0;
					break;
				case ClientThread.RPM: /* rpms */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					if(gVersionNum == ClientThread.UNKNOWN)
					{
						diagData.rpms = (int) (byte0 * 40.0f);
					}
					else
					{
						// A value of 32 gives 1000 here, or 1280 under UNKNOWN (VRFI Gen 3).
						diagData.rpms = (int) (byte0 * 31.25f);
					}
					break;
				case ClientThread.INJ1: /* front injector pulse width */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					// The two bytes are little-endian, low byte first. For example, F4 01 is 500,
					// which gives 2.0.
					diagData.frontInjPW = (byte1 * 256 + byte0) * 0.004f;
					break;
				case ClientThread.INJ2: /* rear injector pulse width */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					diagData.rearInjPW = (byte1 * 256 + byte0) * 0.004f;
					break;
				case ClientThread.COIL1: /* Adv */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					diagData.frontAdvance = byte0 * 0.176f;
					diagData.rearAdvance = diagData.frontAdvance;
					break;
				case ClientThread.DIAG: /* status */
					byte0 = dataBuf[ct++];
					byte0 = (byte0 < 0)? byte0 + 256 : byte0;
					byte1 = dataBuf[ct++];
					byte1 = (byte1 < 0)? byte1 + 256 : byte1;
					// The value is little-endian, and the status and diag columns split it back
					// into its two bytes.
					diagData.status = byte1 * 256 + byte0;
					break;
				case ClientThread.FIRMWARE_ID:
					// The whole record is the firmware ID text. Setting ct to len ends the loop.
					mFirmwareID = new String(dataBuf,0,len);
					if(mFirmwareID.indexOf("TCFI III Sportster") != -1)
					{
						gVersionNum = ClientThread.TCFI3_SPORTSTER;
					}
					else if(mFirmwareID.indexOf("TCFI Gen 4 Sportster") != -1)
					{
						gVersionNum = ClientThread.TCFI3_SPORTSTER;
					}
					else if(mFirmwareID.indexOf("VRFI Gen 3") != -1)
					{
						gVersionNum = ClientThread.UNKNOWN;
					}
					ct = len;
					break;
			}
		}
	}
}
