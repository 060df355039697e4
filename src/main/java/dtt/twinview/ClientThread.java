/*
 * Runs a Bluetooth serial session with an engine control unit on its own thread: it enables the
 * adapter, connects an RFCOMM socket to the address in the supervisor's config, resyncs, reads a
 * firmware ID to pick a unit type, then polls sensor values in an endless cycle. Each poll writes
 * one command byte and blocks for a short reply; the first reply byte is kept only for logging and
 * the later bytes carry the value, which is scaled into the supervisor's DiagnosticData and hotel
 * fields. A nested watchdog thread is resumed around every blocking read and calls Finish when
 * reads stall. A failed poll triggers a resync, and if that fails the connection is torn down and
 * retried after three seconds until stopRunning sets done.
 */
package dtt.twinview;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ClientThread extends Thread
{
	/**
	 * Service UUID passed to createInsecureRfcommSocketToServiceRecord when StartBluetooth opens
	 * the socket.
	 */
	private static final UUID	MY_UUID	= UUID.fromString( "00001101-0000-1000-8000-00805F9B34FB" );
	
	static final String			TAG						= "ClientThread";
	private BluetoothAdapter	mBluetoothAdapter		= null;
	private BluetoothSocket		btSocket				= null;
	OutputStream				outStream				= null;
	InputStream					inStream				= null;
	/**
	 * Holds the firmware ID text that ReadString collects, INBUF_SIZE bytes long.
	 */
	byte[]						inputBuffer				= null;
	/**
	 * Reply to a single command; 3 bytes because the longest reply read is 3 bytes and the others
	 * are 2.
	 */
	byte[]						indata					= null;
	/**
	 * Raw replies kept for logging: 8 bytes hold the four 2-byte RPM, VSS, TPS and MAP replies.
	 */
	byte[]						hiFreqBuf				= null;
	/**
	 * 16 bytes: AFR_FRONT 3, AFR_BLM_REAR 3, BLM_FRONT 2, INJ1 3, INJ2 3 and COIL1 2.
	 */
	byte[]						loFreqBuf				= null;
	/**
	 * 13 bytes: DIAG 3, then BAT, IAT, IAC, ET and BARO at 2 bytes each.
	 */
	byte[]						vlFreqBuf				= null;
	Supervisor					mSupervisor				= null;
	Diagnostics					mDiagnostics			= null;
	/**
	 * Set by stopRunning from another thread; volatile so the read and poll loops see it without
	 * locking.
	 */
	volatile boolean			done					= false;
	/**
	 * True while the link is usable; cleared by Finish, which may run on the watchdog thread, so
	 * it is volatile.
	 */
	volatile boolean			mIsOk					= false;
	/**
	 * Records whether the adapter was already on before GetBluetoothAdapter tried to enable it.
	 */
	boolean						mWasEnabled				= true;
	int							gVersionNum;
	/**
	 * Progress counter the watchdog compares against its snapshot; it rises when a ReadBytes loop
	 * exits without an exception or ReadString meets its end byte.
	 */
	int							mTotalReceived			= 0;
	int							mLastTotalReceived		= 0;
	int							mTotalSent				= 0;
	private Pattern				mPattern;
	
	static final int			INBUF_SIZE				= 128;
	/**
	 * Reset in Open; together with ConfigWindowTime it decides when ET starts being polled.
	 */
	long						startTime				= SystemClock.elapsedRealtime();
	String						gVersion;
	Handler						mHandler;
	
	TimeoutThread				timeoutThread;
	
	// ECM types
	final static int			TCFI3_SPORTSTER			= 0;
	final static int			TCFI3					= 1;
	final static int			TCFI3_GEN67				= 2;
	final static int			UNKNOWN					= 3;
	
	// Diagnostic Values
	static final byte			TPS						= ( byte ) 0x22;
	static final byte			MAP						= ( byte ) 0x21;
	static final byte			ET						= ( byte ) 0x24;
	static final byte			IAT						= ( byte ) 0x23;
	static final byte			BAT						= ( byte ) 0x26;
	static final byte			RPM						= ( byte ) 0x27;
	static final byte			VSS						= ( byte ) 0x28;
	static final byte			INJ1					= ( byte ) 0x29;
	static final byte			INJ2					= ( byte ) 0x2a;
	static final byte			AFR_BLM_REAR			= ( byte ) 0x39;
	static final byte			AFR_FRONT				= ( byte ) 0x25;
	static final byte			BLM_FRONT				= ( byte ) 0x2e;
	static final byte			BARO					= ( byte ) 0x32;
	static final byte			TGS						= ( byte ) 0x3d;
	static final byte			ACK						= ( byte ) 0x06;
	static final byte			IAC						= ( byte ) 0x2d;
	static final byte			COIL1					= ( byte ) 0x2b;
	static final byte			COIL2					= ( byte ) 0x2c;
	static final byte			RESYNC					= ( byte ) 0x33;
	static final byte			DIAG					= ( byte ) 0x2f;
	static final byte			USER_IN					= ( byte ) 0x20;
	static final byte			FIRMWARE_ID				= ( byte ) 0x10;
	
	// Watchdog: while a read is in progress, finishes the connection once
	// MaxTimeoutErrs read timeouts pass without any byte being received
	class TimeoutThread extends Thread
	{
		long					timerExpired;
		/**
		 * Milliseconds per watchdog period. With MaxTimeoutErrs at 5, a read that stays blocked
		 * for about 5 × 2000 = 10 s ends the connection.
		 */
		final static int		ReadTimeout	= 2000;
		final static int		MaxTimeoutErrs	= 5;
		volatile boolean		done		= false;
		/**
		 * Starts paused so the watchdog idles until the first read resumes it.
		 */
		volatile boolean		paused		= true;
		int						mTimeoutErrs = 0;
		
		public void threadPause()
		{
			paused = true;
		}
		
		public void threadResume()
		{
			// Arms a fresh deadline and snapshots the counter, so only progress made during this
			// read is counted.
			timerExpired = SystemClock.elapsedRealtime() + ReadTimeout;
			mLastTotalReceived = mTotalReceived;
			mTimeoutErrs = 0;
			paused = false;
		}
		
		public void threadQuit()
		{
			paused = true;
			done = true;
		}
		
		public void run()
		{
			// Checks the deadline every 100 ms, so a timeout is noticed up to 100 ms late.
			while (!done)
			{
				try
				{
					sleep( 100 );
				}
				catch( InterruptedException ex )
				{
				}
				if (!paused)
				{
					if ( SystemClock.elapsedRealtime() >= timerExpired )
					{
						// An expired period counts as an error only if no read completed since the
						// snapshot; otherwise the deadline is just rearmed.
						if (mLastTotalReceived == mTotalReceived)
							mTimeoutErrs++;
						if (mTimeoutErrs >= MaxTimeoutErrs)
						{
							mTimeoutErrs = 0;
							mLastTotalReceived = mTotalReceived;
							// Closing the socket in Finish is what ends the read still blocked on
							// the acquisition thread.
							Finish();
							// Skips rearming the deadline; Finish paused the watchdog, so it idles
							// until the next read.
							continue;
						}
						timerExpired = SystemClock.elapsedRealtime() + ReadTimeout;							
					}
				}
			}
		}
	}

	// Message codes sent to the handler
	static final int			INITIALIZING_BLUETOOTH		= 0;
	static final int			INITIALIZING_SCANTOOL		= 1;
	static final int			ENTERING_MONITOR_MODE		= 2;
	static final int			ENTERING_DIAGNOSTIC_MODE	= 3;
	static final int			LOGGING_ONLY				= 4;
	static final int			CUSTOM_MESSAGE				= 5;
	static final int			BLUETOOTH_DISCOVERY			= 6;
	static final int			BLUETOOTH_ENABLE_FAILED		= 7;
	static final int			BLUETOOTH_ADAPTOR_FAILED	= 8;
	static final int			BLUETOOTH_DEVICE_FAILED		= 9;
	static final int			BLUETOOTH_SOCKET_FAILED		= 10;
	static final int			BLUETOOTH_CONNECT_FAILED	= 11;
	static final int			INITIALIZATION_FAILED		= 12;

	/**
	 * Seconds after Open before ET is polled; at 0, ET is polled on any cycle that starts after
	 * the instant Open stamped.
	 */
	static final int			ConfigWindowTime			= 0; // Secs
	
	/**
	 * Starts the watchdog at once; it stays paused until a read begins.
	 */
	ClientThread( Handler h, Supervisor ss )
	{
		mHandler = h;
		mSupervisor = ss;
		// Mac address pattern
		mPattern = Pattern.compile( "[a-zA-Z0-9][a-zA-Z0-9]:[a-zA-Z0-9][a-zA-Z0-9]:[a-zA-Z0-9][a-zA-Z0-9]:[a-zA-Z0-9][a-zA-Z0-9]:[a-zA-Z0-9][a-zA-Z0-9]:[a-zA-Z0-9][a-zA-Z0-9]" );
		inputBuffer = new byte[INBUF_SIZE];
		indata = new byte[3];
		hiFreqBuf = new byte[8];
		loFreqBuf = new byte[16];
		vlFreqBuf = new byte[13];
		timeoutThread = new TimeoutThread();
		timeoutThread.start();
	}
	
	void SetDiagnostics( Diagnostics d )
	{
		mDiagnostics = d;
	}
	
	// This is a blocking call until X number of bytes is received,
	// the stream ends or a timeout occurs
	private boolean ReadBytes( byte[] buf, int count )
	{
		int nRead = 0;
		// Resumed before the mIsOk check, so the watchdog is paused again on every path out of
		// this method.
		timeoutThread.threadResume();
		if (mIsOk && !done)
		{
			try
			{
				int value;
				// Stops as soon as count bytes arrive; an end of stream before that leaves nRead
				// short.
				while( ( value = inStream.read() ) != -1 )
				{
					buf[nRead++] = ( byte ) value;
					if ( nRead >= count )
						break;
				}
				mTotalReceived++;
			}
			catch( IOException ex )
			{
				// a failed read leaves nRead short of count
			}
		}
		timeoutThread.threadPause();
		// Only an exact count succeeds: with count 2 and the stream ending after 1 byte, this
		// returns false.
		return nRead == count;
	}
	
	/**
	 * Reads bytes into inputBuffer until the eos byte and returns how many came before it, without
	 * the eos; returns 0 when the link is not usable or the read fails.
	 */
	private int ReadString( byte eos ) 
	{
		int nRead = 0;
		timeoutThread.threadResume();
		if (mIsOk && !done)
		{
			try
			{
				int value;
				while (true)
				{
					// read() returns 0..255, or -1 at end of stream, so eos only matches if it is
					// 0..127. The end of the stream fails the read.
					if ((value = inStream.read()) == eos)
					{
						mTotalReceived++;
						break;
					}
					if (value == -1)
						throw new IOException("End of stream");
					inputBuffer[nRead++] = (byte)value;
				}
			}
			catch (IndexOutOfBoundsException e1)
			{
				// On overflow the result is INBUF_SIZE-1 (127). Callers see 127 bytes, and the eos
				// written at index 127 lies outside that length.
				nRead = INBUF_SIZE-1;
				inputBuffer[nRead] = ( byte ) eos;
			}
			catch( IOException ex )
			{
				// a failed read returns 0, which callers report as no ID received
				nRead = 0;
			}
		}
		
		timeoutThread.threadPause();
		return nRead;
	}
	
	/**
	 * Sends one command byte; false when stopping, when the link is not usable, when there is no
	 * stream, or when the write throws.
	 */
	private boolean WriteByte( byte command )
	{
		boolean ok = false;
		OutputStream os = outStream;
		if ( !done && mIsOk && os != null )
		{
			try
			{
				// Each command is preceded by a 2 ms sleep; an interrupt is only logged and the
				// write still goes ahead.
				Thread.sleep( 2 );
			}
			catch( InterruptedException e )
			{
				Log.d( TAG, "WriteByte(): Thread sleep Interrupted" );
			}
			try
			{
				os.write( command );
			}
			catch( IOException e )
			{
				Log.d( TAG, "WriteByte: output stream no longer valid" );
				return ok;
			}
			ok = true;
			mTotalSent++;
		}
		return ok;
	}
	
	/**
	 * Makes up to 5 attempts, each writing RESYNC and reading a 2-byte reply. It succeeds when the
	 * second byte is ACK and then marks the supervisor connected. A failed write or a short reply
	 * ends the loop at once; only a wrong second byte leads to another attempt.
	 */
	boolean Resync()
	{
		boolean ok = false;
		for( int i = 0; i < 5; i++ )
		{
			if ( !WriteByte( RESYNC ) )
				break;
			boolean status = ReadBytes(indata, 2);
			if (!status)
				break;
			if ( indata[1] == ACK )
			{
				mSupervisor.mConnected = true;
				ok = true;
				break;
			}
		}
		return ok;
	}
	
	/**
	 * Returns null on success, or an error text that Open forwards to the handler. Success also
	 * leaves gVersion and gVersionNum set for the scaling choices in the poll methods.
	 */
	String EstablishedConnectionVRFI()
	{
		String errmsg = null;
		if (!Resync())
		{
			errmsg = "Resync Failed";
		}
		else if( !WriteByte( FIRMWARE_ID ) )
		{
			errmsg = "Firmware ID request Failed";
		}
		else
		{
			// The firmware ID reply ends with a carriage return.
			int len = ReadString( ( byte ) '\r' );
			if (len > 0)
			{
				String msg = new String(inputBuffer, 0, len);
				// Longer IDs are tested before the shorter ones they contain, so a reply matching
				// both lands in the more specific type.
				if (msg.indexOf("TCFI III Sportster") != -1)
				{
					gVersion = "TCFI3 Sportster";
					gVersionNum = TCFI3_SPORTSTER;
				}
				else if (msg.indexOf("TCFI Gen 4 Sportster") != -1)
				{
					gVersion = "TCFI3 Sportster";
					gVersionNum = TCFI3_SPORTSTER;
				}
				else if (msg.indexOf("TCFI III") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3;
				}
				else if (msg.indexOf("TCFI Gen 4") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3;
				}
				else if (msg.indexOf("TCFI Gen 5") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3;
				}
				else if (msg.indexOf("TCFI Gen 6") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3_GEN67;
				}
				else if (msg.indexOf("TCFI Gen 7") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3_GEN67;
				}
				else if (msg.indexOf("TCFI EX") != -1)
				{
					gVersion = "TCFI3";
					gVersionNum = TCFI3;
				}
				else if (msg.indexOf("VRFI Gen 3") != -1)
				{
					gVersion = "VRFI3";
					gVersionNum = UNKNOWN;
				}
				else if (msg.indexOf( "Twin Tec" ) != -1)
				{
					gVersion = "unknown";
					gVersionNum = TCFI3_GEN67;
				}
				else
				{				
					// An unrecognised ID returns before logging, so the raw ID is written only for
					// supported units.
					errmsg = "Unsupported ECM " + msg;
					return errmsg;
				}
				if (mSupervisor.sConfig.mLogData)
					mSupervisor.logger.logData( inputBuffer, len, 0 );
			}
			else
			{
				// A length of 0 covers both a failed read and an empty reply.
				errmsg = "Failed to Receive ECM ID " + len;	
			}
		}
		return errmsg;
	}
	
	/**
	 * High-rate group polled on every cycle: RPM, VSS, TPS and MAP, plus TGS on TCFI3_GEN67. The
	 * first failed write or short reply returns false, and values already stored by that call stay
	 * in diagData.
	 */
	boolean ProcessVRFICommands()
	{
		boolean ok = false;
		if (mSupervisor == null)
			return ok;
		if( WriteByte( RPM ) )
		{
			DiagnosticData diagData = mSupervisor.diagData;
			boolean status = ReadBytes( indata, 2 );
			if (!status)
				return ok;
			int val = indata[1];
			// Turns the signed byte into 0..255: -56 becomes 200.
			val = val < 0 ? val+256 : val;
			// A reading of 100 gives 100 × 31.25 = 3125 rpm, or 100 × 40 = 4000 on UNKNOWN.
			if (gVersionNum == UNKNOWN)
				diagData.rpms = (int)( val * 40.0f );
			else
				diagData.rpms = (int)( val * 31.25f );
			mSupervisor.hotel.rpms = diagData.rpms;
			hiFreqBuf[0] = indata[0];
			hiFreqBuf[1] = indata[1];
			if (WriteByte( VSS ))
			{
				status = ReadBytes( indata, 2 );
				if (!status)
					return ok;
				val = indata[1];
				val = val < 0 ? val+256 : val;
				diagData.speed = val;
				mSupervisor.hotel.speed = diagData.speed;
				hiFreqBuf[2] = indata[0];
				hiFreqBuf[3] = indata[1];
				if (WriteByte( TPS ))
				{
					status = ReadBytes( indata, 2 );
					if (!status)
						return ok;
					val = indata[1];
					val = val < 0 ? val+256 : val;
					// Readings above 160 are clamped, so 200 is stored as 160.
					if (val > 160)
						val = 160;
					diagData.tps = val;
					hiFreqBuf[4] = indata[0];
					hiFreqBuf[5] = indata[1];
					if (WriteByte( MAP ))
					{
						status = ReadBytes( indata, 2 );
						if (!status)
							return ok;
						val = indata[1];
						val = val < 0 ? val+256 : val;
						float map;
						// At a reading of 255, (5 + 0.004) / 0.137 ≈ 36.5, which is clamped to 31.
						// The other formula gives (5 + 0.872) / 0.19 ≈ 30.9, which is clamped to
						// 30.9. At 0 they give about 0.03 and 4.59.
						if (gVersionNum == TCFI3_SPORTSTER)
						{
							map = ( ( val * 5 / 255f ) + 0.004f ) / .137f;
							if (map > 31)
								map = 31;
						}
						else
						{
							map = ( ( val * 5 / 255f ) + 0.872f ) / .19f;
							if (map > 30.9f)
								map = 30.9f;
						}
						diagData.map = map;
						hiFreqBuf[6] = indata[0];
						hiFreqBuf[7] = indata[1];
						if (gVersionNum == TCFI3_GEN67)
						{
							if (WriteByte(TGS))
							{
								// a missing TGS reply does not fail the cycle
								status = ReadBytes(indata, 2);
								if (status)
								{
									val = indata[1];
									val = val < 0 ? val+256 : val;
									if (val > 160)
										val = 160;
									diagData.tgs = val;
								}
							}
							else
							{
								return ok;
							}
						}
					}
					else
					{
						return ok;
					}
				}
				else
				{
					return ok;
				}
			}
			else
			{
				return ok;
			}
		}
		else
		{
			return ok;
		}
		// TGS is not copied into hiFreqBuf, so the logged record is the same 8 bytes on every unit
		// type.
		if (mSupervisor.sConfig.mLogData)
			mSupervisor.logger.logData( hiFreqBuf, 8, 0 );
		ok = true;
		return ok;
	}
	
	/**
	 * Mid-rate group, run on every third cycle, with the same stop-at-first-failure rule as
	 * ProcessVRFICommands.
	 */
	boolean ProcessLRVRFICommands()
	{
		boolean ok = false;
		if (mSupervisor == null)
			return ok;
		if( WriteByte( AFR_FRONT ) )
		{
			DiagnosticData diagData = mSupervisor.diagData;
			boolean status = ReadBytes( indata, 3 );
			if (!status)
				return ok;
			int val, lowByte, highByte;
			val = indata[1];
			// A zero reading is turned into 1 so that the division stays finite: 128 gives 14.7,
			// and 0 gives 14.7 × 128 = 1881.6.
			val = val < 0 ? val+256 : val == 0 ? 1 : val;
			diagData.wegoFront = ( 14.7f / val ) * 128;
			val = indata[2];
			val = val < 0 ? val+256 : val == 0 ? 1 : val;
			diagData.afr = ( 14.7f / val ) * 128;
			loFreqBuf[0] = indata[0];
			loFreqBuf[1] = indata[1];
			loFreqBuf[2] = indata[2];
			if (WriteByte( AFR_BLM_REAR ))
			{
				status = ReadBytes( indata, 3 );
				if (!status)
					return ok;
				val = indata[1];
				val = val < 0 ? val+256 : val == 0 ? 1 : val;
				diagData.wegoRear = ( 14.7f / val ) * 128;
				val = indata[2];
				val = val < 0 ? val+256 : val;
				// A reading of 128 gives 100, and 64 gives 50.
				diagData.afrBLMRear = 100 * val / 128f;
				loFreqBuf[3] = indata[0];
				loFreqBuf[4] = indata[1];
				loFreqBuf[5] = indata[2];
				if (WriteByte(BLM_FRONT))
				{
					status = ReadBytes(indata, 2);
					if (!status)
						return ok;
					val = indata[1];
					val = val < 0 ? val+256 : val;
					diagData.afrBLMFront = 100 * val / 128f;
					loFreqBuf[6] = indata[0];
					loFreqBuf[7] = indata[1];
					if (WriteByte(INJ1))
					{
						status = ReadBytes(indata, 3);
						if (!status)
							return ok;
						lowByte = indata[1];
						lowByte = lowByte < 0 ? lowByte+256 : lowByte;
						highByte = indata[2];
						highByte = highByte < 0 ? highByte+256 : highByte;
						// Low byte first: low 0x10 and high 0x02 give 528, and 528 × 0.004 =
						// 2.112.
						val = ( highByte * 256 ) + lowByte;
						diagData.frontInjPW = val * .004f;
						loFreqBuf[8] = indata[0];
						loFreqBuf[9] = indata[1];
						loFreqBuf[10] = indata[2];
						if (WriteByte(INJ2))
						{
							status = ReadBytes(indata, 3);
							if (!status)
								return ok;
							lowByte = indata[1];
							lowByte = lowByte < 0 ? lowByte+256 : lowByte;
							highByte = indata[2];
							highByte = highByte < 0 ? highByte+256 : highByte;
							val = ( highByte * 256 ) + lowByte;
							diagData.rearInjPW = val * .004f;
							loFreqBuf[11] = indata[0];
							loFreqBuf[12] = indata[1];
							loFreqBuf[13] = indata[2];
							if (WriteByte(COIL1))
							{
								status = ReadBytes(indata, 2);
								if (!status)
									return ok;
								val = indata[1];
								val = val < 0 ? val+256 : val;
								// A reading of 100 gives 17.6.
								diagData.frontAdvance = val * .176f;
								loFreqBuf[14] = indata[0];
								loFreqBuf[15] = indata[1];
							}
							else
								return ok;
						}
						else
							return ok;
					}
					else
						return ok;
				}
				else
					return ok;
			}
			else
				return ok;
		}
		else
			return ok;
		if (mSupervisor.sConfig.mLogData)
			mSupervisor.logger.logData( loFreqBuf, 16, 0 );
		ok = true;
		return ok;
	}
	
	/**
	 * Low-rate group, run on every sixth cycle: DIAG, BAT, IAT, IAC, ET once the config window has
	 * passed, then BARO.
	 */
	boolean ProcessVLRVRFICommands()
	{
		boolean ok = false;
		if (mSupervisor == null)
			return ok;
		if( WriteByte( DIAG ) )
		{
			boolean status = ReadBytes(indata, 3);
			if (!status)
				return ok;
			DiagnosticData diagData = mSupervisor.diagData;
			int val, lowByte, highByte;
			lowByte = indata[1];
			lowByte = lowByte < 0 ? lowByte+256 : lowByte;
			highByte = indata[2];
			highByte = highByte < 0 ? highByte+256 : highByte;
			// DIAG reply as a 16-bit little-endian word: low 0x01 and high 0x80 give 32769.
			val = lowByte + (highByte * 256);
			diagData.status = val;
			vlFreqBuf[0] = indata[0];
			vlFreqBuf[1] = indata[1];
			vlFreqBuf[2] = indata[2];
			if (WriteByte(BAT))
			{
				status = ReadBytes(indata, 2);
				if (!status)
					return ok;
				val = indata[1];
				val = val < 0 ? val+256 : val;
				// A reading of 180 gives about 12.7.
				diagData.battery_voltage = val * 0.07058824f;
				mSupervisor.hotel.battery = diagData.battery_voltage;
				vlFreqBuf[3] = indata[0];
				vlFreqBuf[4] = indata[1];
				if (WriteByte(IAT))
				{
					status = ReadBytes(indata, 2);
					if (!status)
						return ok;
					val = indata[1];
					val = val < 0 ? val+256 : val;
					// Temperatures carry an offset of 16: a reading of 40 gives 24.
					diagData.intakeTemp = val - 16;
					vlFreqBuf[5] = indata[0];
					vlFreqBuf[6] = indata[1];
					if (WriteByte(IAC))
					{
						status = ReadBytes(indata, 2);
						if (!status)
							return ok;
						val = indata[1];
						val = val < 0 ? val+256 : val;
						diagData.intakeSteps = val;
						vlFreqBuf[7] = indata[0];
						vlFreqBuf[8] = indata[1];
						// ET is skipped until ConfigWindowTime seconds have passed since Open.
						if (SystemClock.elapsedRealtime() > (startTime + (ConfigWindowTime * 1000)))
						{
							if (WriteByte(ET))
							{
								status = ReadBytes(indata, 2);
								if (!status)
									return ok;
								val = indata[1];
								val = val < 0 ? val+256 : val;
								diagData.engineTemp = val - 16;
								mSupervisor.hotel.coolant_temp = val - 16;
							}
							else
								return ok;
						}
						vlFreqBuf[9] = indata[0];
						vlFreqBuf[10] = indata[1];
						if (WriteByte(BARO))
						{
							status = ReadBytes(indata, 2);
							if (!status)
								return ok;
							val = indata[1];
							val = val < 0 ? val+256 : val;
							// A reading of 128 gives exactly 29.92, and 64 gives 14.96.
							diagData.pressure = ( val / 128f ) * 29.92f;
							vlFreqBuf[11] = indata[0];
							vlFreqBuf[12] = indata[1];
						}
						else
							return ok;
					}
					else
						return ok;
				}
				else
					return ok;
			}
			else
				return ok;
		}
		else
			return ok;
		if (mSupervisor.sConfig.mLogData)
			mSupervisor.logger.logData( vlFreqBuf, 13, 0 );
		ok = true;
		return ok;
	}
	
	/**
	 * Opens the socket; mIsOk records whether StartBluetooth succeeded.
	 */
	void Init()
	{
		mIsOk = StartBluetooth();
	}
	
	/**
	 * Runs the resync and ID handshake only on an open socket. A failure goes to the handler as
	 * CUSTOM_MESSAGE text, and startTime is restamped either way.
	 */
	void Open()
	{
		if (mIsOk)
		{
			String errMsg = EstablishedConnectionVRFI();
			mIsOk = errMsg == null;
			if ( !mIsOk )
			{
				Message msg = Message.obtain( mHandler, CUSTOM_MESSAGE );
				msg.obj = errMsg;
				mHandler.sendMessage( msg );
			}
			startTime = SystemClock.elapsedRealtime();
		}
	}

	/**
	 * Pauses the watchdog before closing the socket so that it does not keep counting during
	 * teardown. This is called from both the acquisition and watchdog threads.
	 */
	void Finish()
	{
		timeoutThread.threadPause();
		StopBluetooth();
		mIsOk = false;
	}
	
	/**
	 * The outer loop reconnects until the link is usable or a stop is requested. The inner loop
	 * uses mcount to pick groups: cycles 3, 9, … add the mid-rate group, and cycles 6, 12, … run
	 * all three. A failed group gets one Resync, and a failed Resync drops back to reconnecting.
	 */
	void StartAcquisition()
	{
		if (GetBluetoothAdapter())
		{
			Log.i( TAG, "Starting Acquisition" );
			while( !mIsOk && !done )
			{
				Init();
				Log.i( TAG, "Initialization Attempted" );
				Open();
				Log.i( TAG, "Open Comms Attempted" );
				if (mIsOk)
				{
					int mcount = 1;
					while( !done )
					{
						if( !ProcessVRFICommands() )
						{
							mIsOk = Resync();
							if (!mIsOk)
								break;
						}
						if (( mcount % 3 ) == 0)
						{
							if( !ProcessLRVRFICommands() )
							{
								mIsOk = Resync();
								if (!mIsOk)
									break;
							}
						}
						if (( mcount % 6 ) == 0)
						{
							if( !ProcessVLRVRFICommands() )
							{
								mIsOk = Resync();
								if (!mIsOk)
									break;
							}
						}
						mcount++;
					}
				}
				// After a lost link, and not stopping, the socket is closed and the loop waits 3 s
				// before the next attempt; an interrupt during that wait ends acquisition.
				if (!done)
				{
					Log.d( TAG, "Done was triggered, Finishing up" );
					Finish();
					try
					{
						Thread.sleep( 3000 );
					}
					catch( InterruptedException e1 )
					{
						Log.d( TAG, "StartAcquisition: Thread sleep Interrupted" );
						return;
					}
				}
			}
		}
		else
			mHandler.sendEmptyMessage(BLUETOOTH_ADAPTOR_FAILED);
	}

	/**
	 * Once acquisition returns, the socket is closed, the supervisor is marked disconnected and
	 * the watchdog loop is told to end.
	 */
	public void run()
	{
		StartAcquisition();
		// A stop during a connection attempt leaves the new socket open; it is closed here.
		StopBluetooth();
		mSupervisor.mConnected = false;
		timeoutThread.threadQuit();
	}
	
	/**
	 * Gets the default adapter and, if it is off, enables it and polls once a second. After the
	 * sixth one-second sleep without success it sends BLUETOOTH_ENABLE_FAILED, about 6 s in. A
	 * freshly enabled adapter then runs discovery for 3 s. An interrupt during any sleep returns
	 * false.
	 */
	public boolean GetBluetoothAdapter()
	{
		boolean ok = false;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBluetoothAdapter != null)
		{
			mWasEnabled = mBluetoothAdapter.isEnabled();
			mHandler.sendEmptyMessage( INITIALIZING_BLUETOOTH );
			Log.i( TAG, "Initializing Bluetooth" );
			if( !mBluetoothAdapter.isEnabled() )
			{
				int nTries = 0;
				mBluetoothAdapter.enable();
				while( true )
				{
					try
					{
						Thread.sleep( 1000 );
					}
					catch( InterruptedException e )
					{
						Log.d( TAG, "GetBluetoothAdapter:Sleep Interrupted" );
						return ok;
					}
					if (++nTries > 5)
					{
						mHandler.sendEmptyMessage(BLUETOOTH_ENABLE_FAILED);
						break;
					}
					if (mBluetoothAdapter.isEnabled())
						break;
				}
				
				// Catches the give-up path, since the loop breaks there without an adapter check.
				if( !mBluetoothAdapter.isEnabled() )
				{
					Log.d( TAG, "Failed to enable the Bluetooth Adapter" );
					return ok;
				}
				// Discovery started here is cancelled again at the top of StartBluetooth before
				// connecting.
				mBluetoothAdapter.startDiscovery();
				try
				{
					mHandler.sendEmptyMessage(BLUETOOTH_DISCOVERY);
					Thread.sleep( 3000 );
				}
				catch( InterruptedException e )
				{
					Log.d( TAG, "GetBluetoothAdapter:Sleep Interrupted" );
					return ok;
				}
			}
			Log.i( TAG, "Bluetooth Initialized" );
			ok = true;
		}
		return ok;
	}
	
	private boolean ValidAddress(String btAddress)
	{
		Matcher matcher = mPattern.matcher( btAddress );
		return matcher.matches();
	}
	
	/**
	 * Cancels discovery and closes the socket. If close throws, btSocket keeps its value. It can
	 * be reached from the watchdog, the acquisition thread and stopRunning.
	 */
	public void StopBluetooth()
	{
		if( mBluetoothAdapter != null )
			mBluetoothAdapter.cancelDiscovery();
		if( btSocket != null )
		{
			try
			{
				btSocket.close();
				btSocket = null;
			}
			catch( IOException e )
			{
				Log.d( TAG, "Failed to close the Bluetooth Socket" );
			}
		}
	}
	
	/**
	 * Needs GetBluetoothAdapter to have set mBluetoothAdapter first; BluetoothOn has the same
	 * requirement.
	 */
	public void BluetoothOff()
	{
		if ( mBluetoothAdapter.disable() )
			Log.i( TAG, "Turning Bluetooth off" );
		else
			Log.i( TAG, "Failed to turn Bluetooth off" );

	}
	
	public void BluetoothOn()
	{
		mBluetoothAdapter.enable();
	}
	
	/**
	 * Needs mBluetoothAdapter from GetBluetoothAdapter. It connects to the configured address and
	 * fills inStream and outStream. Each failure path sends its handler code and returns false; a
	 * close failure after a failed connect returns without sending BLUETOOTH_CONNECT_FAILED.
	 */
	public boolean StartBluetooth()
	{
		boolean ok = false;
		mBluetoothAdapter.cancelDiscovery();
		if (mSupervisor != null)
			mSupervisor.mConnected = false;
		String btAddress = mSupervisor.sConfig.mBTAddress;
		BluetoothDevice btDevice = null;
		btSocket = null;
		// An address not matching mPattern is reported as BLUETOOTH_DEVICE_FAILED, the same code
		// as a device that cannot be obtained.
		if (ValidAddress(btAddress))
		{
			btDevice = mBluetoothAdapter.getRemoteDevice( btAddress );
			if( btDevice != null )
			{
				try
				{
					btSocket = btDevice.createInsecureRfcommSocketToServiceRecord( MY_UUID );
				}
				catch( IOException ex )
				{
					// Fatal failure: report it and give up
					mHandler.sendEmptyMessage(BLUETOOTH_DEVICE_FAILED);
					return ok;
				}
				try
				{
					if( btSocket != null )
					{
						// Blocks until the connection is made or throws.
						btSocket.connect();
						try
						{
							inStream = btSocket.getInputStream();
							outStream = btSocket.getOutputStream();
						}
						catch( IOException e )
						{
							Log.d( TAG, "Failed to retrive the I/O streams" );
							return ok;
						}
						Log.i( TAG, "Connection Complete" );
						ok = true;
					}
					else
						mHandler.sendEmptyMessage(BLUETOOTH_SOCKET_FAILED);
				}
				catch( IOException ex1 )
				{
					Log.d( TAG, "Failed to connect to the Bluetooth Device" );
					// A socket that failed to connect is closed here before the failure is
					// reported.
					try
					{
						if( btSocket != null )
							btSocket.close();
					}
					catch( IOException ex2 )
					{
						Log.d( TAG, "Failed to close the Bluetooth Socket" );
						return ok;
					}
					mHandler.sendEmptyMessage( BLUETOOTH_CONNECT_FAILED );
				}
			}
			else
				mHandler.sendEmptyMessage(BLUETOOTH_DEVICE_FAILED);
		}
		else
		{
			mHandler.sendEmptyMessage(BLUETOOTH_DEVICE_FAILED);
		}
		return ok;
	}
	
	/**
	 * Called from outside the acquisition thread: done ends the loops, and closing the socket ends
	 * a read that is still blocked.
	 */
	public void stopRunning()
	{
		Log.i( TAG, "Stopping Bluetooth" );
		done = true;
		mSupervisor.mConnected = false;
		StopBluetooth();
		Log.i( TAG, "Stopped Bluetooth" );
	}
}
