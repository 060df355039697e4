/*
 * Replays a recorded data file on its own thread, after registering itself as the Supervisor's
 * playback thread. The constructor reads the whole stream into a little-endian buffer, and run
 * walks it, sending short records to the supervisor's decoder and 56-byte records into gpsFix.
 * threadStart and threadStop save and restore the odometer, fuel consumption and configuration
 * around a playback, and the activity's GPS listener stays idle while playback runs unpaused.
 */
package dtt.twinview;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class Playback extends Thread {
	boolean exists;
	byte[] bigbuf;
	ByteBuffer bytebuffer;
	Supervisor supervisor;
	private float startFuel;
	private float startOdo;
	private volatile boolean mPaused = false;
	volatile boolean mDone = false;
	
	public Playback(Context context, InputStream inStream, Supervisor sup) {
		supervisor = sup;
		supervisor.mPlaybackThread = this;
		exists = true;
		long filesize = 0;
		supervisor.sConfig.LoadOriginal();
		// per-playback outputs
		startFuel = supervisor.hotel.fuel_consumption;
		startOdo = supervisor.hotel.odometer;
		try {
			// available() sizes the buffer and a single read fills it; any read error clears
			// exists, so run returns at once.
			filesize = inStream.available();
		} catch (IOException e) {
			exists = false;
		}	
		bigbuf = new byte[(int) filesize];	
		bytebuffer = ByteBuffer.wrap(bigbuf);
		bytebuffer.order(ByteOrder.LITTLE_ENDIAN);
		try {
			DataInputStream in = new DataInputStream(new BufferedInputStream(inStream, 8192));
			in.read(bigbuf, 0, (int) filesize);
			in.close();				
		} catch (EOFException e) {
			exists = false;
		} catch (IOException e) {
			exists = false;
		}
	}
	
	/**
	 * Saves the figures that threadStop puts back, and clears mDone so the loop may run.
	 */
	public void threadStart() {
		mDone = false;
		supervisor.sConfig.LoadOriginal();
		// per-playback outputs
		startFuel = supervisor.hotel.fuel_consumption;
		startOdo = supervisor.hotel.odometer;
	}
	
	public void threadStop() {
		mDone = true;
		// per-playback outputs
		supervisor.hotel.fuel_consumption = startFuel;
		supervisor.hotel.odometer = startOdo;
		supervisor.sConfig.RestoreOriginal();
	}
	
	public void threadPause() {
		mPaused = true;
	}
	
	public void threadResume() {
		mPaused = false;
	}
	
	public boolean isPaused() {
		return mPaused;
	}
	
	public void run() {
		
		if (!exists) return;
		int len;
		long nused = 0;
		boolean isBinary = true;
		byte[] msg = new byte[256];
		int[] data = new int[80];
		
		while ((nused < bigbuf.length) && (!mDone)) {
			// While paused, the loop polls every 200 ms and consumes no data.
			if (mPaused == true) {
				try {
					sleep(200);
				} catch (InterruptedException e) {				
				}
				continue;
			}
			/* Pause for 20 ms */
			try {
				sleep(20);
			} catch (InterruptedException e) {
			}
			// Each record is one length byte, 0 to 255, followed by that many bytes. A record that
			// would pass the end stops playback: length 56 read at nused 100 in a 150-byte buffer
			// gives 156 > 150.
			len = bytebuffer.get() & 0xff;
			nused++;
			if (len + nused > bigbuf.length)
				break;
			if (len != 0) {
				// Lengths 1 to 11 go to the decoder. Length 56 is a GPS fix of two ints and six
				// doubles (4 + 4 + 48 = 56 bytes), and other lengths are read and discarded so the
				// read position stays aligned.
				if (len < 12) {
					bytebuffer.get(msg, 0, len);
					if (supervisor.decoder.Decode(msg, len, data, isBinary) != 0) {
					}
				}
				else {
					switch (len) {
					case 56:
						// gps fix
						supervisor.gpsFix.fields = bytebuffer.getInt();
						bytebuffer.getInt(); // skipped field
						supervisor.gpsFix.timestamp = bytebuffer.getDouble();
						supervisor.gpsFix.altitude = bytebuffer.getDouble();
						supervisor.gpsFix.heading = bytebuffer.getDouble();
						supervisor.gpsFix.latitude = bytebuffer.getDouble();
						supervisor.gpsFix.longitude = bytebuffer.getDouble();
						supervisor.gpsFix.velocity = bytebuffer.getDouble();
						break;
					case 12:
							bytebuffer.get(msg, 0, len);
							break;
					default:
						bytebuffer.get(msg, 0, len);
						break;
					}
				}
				nused += len;
				/* Pause for 20 ms */
				try {
					sleep(20);
				} catch (InterruptedException e) {
				}
			}	
		}

		// allow for repeated playback
		mDone = true;
		bytebuffer.rewind();
		
	}
}
