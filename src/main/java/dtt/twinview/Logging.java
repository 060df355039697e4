/*
 * Writes a binary ride log to a .dat file named by timestamp under the public Downloads folder.
 * enable opens the file and writes a format version int. The log methods then append records, each
 * led by one byte that is either a raw length or a tagged header, with the high bit set, a tag in
 * bits 4-6 and a length in the low four bits. Each write happens under a lock on mOut, which keeps
 * records from interleaving across threads. disable or Finish flushes and closes the stream.
 */
package dtt.twinview;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logging {
    static final String TAG = "Logging";
    Context mContext;

    /**
     * Layout of a tagged header byte: 0x80 marks it as tagged, the 0x70 bits hold the tag number,
     * and the 0x0f bits hold the payload length.
     */
    static final int TagValue = 0x70;
    static final int TaggedIndicator = 0x80;
    static final int TaggedLength = 0x0f;

    static final int DataFormatVersion = 1;

    static final int BatteryVoltageTag = 0;
    static final int AmbientTempTag = 1;
    static final int AccelerometerTag = 2;
    static final int TimeStampTag = 3;
    static final int VehicleDataTag = 4;
    static final int ChargeLevelTag = 5;

    String mFileName;
    DataOutputStream mOut = null;
    boolean mEnabled = false;
    long mStartTime = 0;
    
    public Logging(Context context) {
        mContext = context;
    }

    public boolean enable()
    {
    	boolean retVal = true;
    	
    	if(!mEnabled)
    	{
	    	// The file name is the start time in month-day-year, hour, minute, second order, with
	    	// underscores in place of colons.
	    	SimpleDateFormat formatter = new SimpleDateFormat ("MM-dd-yy'T'HH_mm_ss");
	    	Date now = new Date();
	    	String dateString = formatter.format(now);

	    	String strDirName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
	    							+ "/" + mContext.getPackageName() + "/" + "RideLogs";
	    	File strDir = new File(strDirName);
	    	
	    	// If the directory cannot be created, opening the file below throws
	    	// FileNotFoundException and enable returns false.
	    	if(!strDir.exists())
	    		strDir.mkdirs();

	    	mFileName = strDirName + "/" + dateString + ".dat";
	    	
	    	File file = new File(mFileName);
	    	
	    	try
	    	{
	    		OutputStream out = new FileOutputStream(file);
	    		// With the 8 KB buffer, records stay in memory until flush, Finish or a full
	    		// buffer writes them out.
	    		mOut = new DataOutputStream(new BufferedOutputStream(out, 8 * 1024));
	    	}
	    	catch(FileNotFoundException e)
	    	{
	    		return false;
	    	}
	    	
	    	synchronized(mOut) {
		        try{
		        	// The version int is the first four bytes of the file.
		        	mOut.writeInt(DataFormatVersion);
				}
				catch(IOException e)
				{
					Log.w(TAG, "enable() I/O Exception");
					return false;
				}
	    	}
	    	
	    	// Base time for the elapsed-millisecond stamps appended by the byte-array logData.
	    	mStartTime = SystemClock.elapsedRealtime();
	    	
	    	// Set only after the file opened and the header was written, so a failed attempt
	    	// leaves enable able to try again.
	    	mEnabled = true;
    	}
    	
    	return retVal;
    }

    public void disable()
    {
    	if(mEnabled)
    	{
    		// The flag is cleared before closing, so a second disable does nothing.
    		mEnabled = false;
    		Finish();    		
    	}
    }

    /**
     * Writes bytect as the header, then payload bytes from value starting at offset, keeping only
     * the low byte of each int. A header of 0x80 or above is tagged and its low four bits give the
     * count: 0x94 writes 4 bytes, while 0x14 writes 20.
     */
    public void logData(int value[], int bytect, int offset) {
    	int vlen;
		
    	if(mOut == null)
    		return;

    	vlen = bytect;
    	
    	if(vlen >= TaggedIndicator) {
    		vlen &= TaggedLength;
    	}
    	
    	synchronized(mOut) {
	        try{
				mOut.writeByte(bytect);
				for(int i=0; i< vlen; i++) {
					mOut.writeByte(value[i+offset]);
				}
    		 }
	        catch(IOException e) {
				Log.w(TAG, "logData() I/O Exception");	        	
	        }
    	}
    }

    /**
     * Untagged record: bytect, then bytect bytes of value from offset, then an 8-byte count of
     * milliseconds since enable; bytect always serves as the length here, even at 0x80 or above.
     */
    public void logData(byte value[], int bytect, int offset) {
    	
    	if(mOut == null)
    		return;

    	synchronized(mOut){
    		try{
				mOut.writeByte(bytect);
				mOut.write(value, offset, bytect);

				long delta = SystemClock.elapsedRealtime() - mStartTime;
				mOut.writeLong(delta);
				 
    		 }
	        catch(IOException e) {
				Log.w(TAG, "logData() I/O Exception");	        	
	        }
    	}
    }

    public void logBattery(float valueF) {

        if(mOut == null)
    		return;

        synchronized(mOut){
	        try{
				// The header works out to 0x84: length 4 for the float, the tagged bit, and tag 0
				// in bits 4-6; << binds tighter than &, and & binds tighter than |.
				mOut.writeByte(4 & TaggedLength | TaggedIndicator | BatteryVoltageTag << 4 & TagValue);
				mOut.writeFloat(valueF);				
			 }
	        catch(IOException e) {
				Log.w(TAG, "logBattery() I/O Exception");	        	
	        }
        }
    }

    public void logTemperature(float valueF) {

        if(mOut == null)
    		return;

        synchronized(mOut){
	        try{
				// Same layout with tag 1, which gives 0x94.
				mOut.writeByte(4 & TaggedLength | TaggedIndicator | AmbientTempTag << 4 & TagValue);
				mOut.writeFloat(valueF);				
			 }
	        catch(IOException e) {
				Log.w(TAG, "logTemperature I/O Exception");	        	
	        }
        }    	
    }

    public void logGPS(GpsFix gpsFix)
    {
        if(mOut == null)
    		return;

        synchronized(mOut){
			try
			{
				/* Untagged record: the byte is the payload length (2 ints + 6 doubles) */
				mOut.writeByte(56);

				// fields is written as both ints, filling the two int slots of the 56-byte payload
				// (2 x 4 + 6 x 8).
				mOut.writeInt((int) gpsFix.fields);
				mOut.writeInt((int) gpsFix.fields);
				mOut.writeDouble(gpsFix.timestamp);
				mOut.writeDouble(gpsFix.altitude);
				mOut.writeDouble(gpsFix.heading);
				mOut.writeDouble(gpsFix.latitude);
				mOut.writeDouble(gpsFix.longitude);
				mOut.writeDouble(gpsFix.velocity);
				
			}
			catch(IOException e)
			{
				Log.w(TAG, "logGPS I/O Exception");				
			}
        }    	
    }

    public void logCharge(int valueF) {

        if(mOut == null)
    		return;

        synchronized(mOut){
	        try{
				// Tag 5 gives header 0xD4; the int argument is widened to float before it is
				// written.
				mOut.writeByte(4 & TaggedLength | TaggedIndicator | ChargeLevelTag << 4 & TagValue);
				mOut.writeFloat(valueF);				
			 }
	        catch(IOException e) {
				Log.w(TAG, "logCharge I/O Exception");	        	
	        }
        }
    }
    
    public void flush() {
        if(mOut == null)
    		return;

        synchronized(mOut){
	    	if(mOut != null) {
	    		try {
					mOut.flush();
				} catch (IOException e) {
					Log.w(TAG, "flush() I/O Exception");	        	
				}
	    	}
        }    	
    }

    public void Finish() {
        if(mOut == null)
    		return;

        // Flushes first, then closes under the lock.
        flush();

        synchronized(mOut){
	    	if(mOut != null) {
				try {
					// size() counts the bytes written through this stream since it was created, so
					// zero means not even the version header reached it.
					int nwritten = mOut.size();
					mOut.close();
					if(nwritten == 0)
						mContext.deleteFile(mFileName);
	    		} catch (IOException e) {
				 	Log.w(TAG, "Finish() I/O Exception");	        	
				}
	    	}
        }    	
    }

}
