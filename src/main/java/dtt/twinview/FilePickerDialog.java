/*
 * Shows a full-screen browser over the ride log folders where the user picks a .dat log and then
 * exports it as a .log table or deletes it. Row taps go through onItemClick, which either records
 * the chosen entry or moves mDirectory and calls refreshFilesList to rebuild mFiles, the list the
 * adapter displays. Export reads the whole file into memory and walks its length-prefixed records
 * twice through ProcessRecords. The first pass only counts them for the header. The second decodes
 * each one with mDecoder and writes it as a row through WriteTCFIRecord.
 */
package dtt.twinview;

import android.app.Dialog;
import android.content.Context;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FilePickerDialog extends Dialog implements 
											View.OnClickListener,
											AdapterView.OnItemClickListener
{
	/**
	 * Masks on a record's length byte: bit 0x80 marks a tagged record, bits 4 to 6 hold its tag
	 * and the low four bits its payload length.
	 */
	static final int TagValue = 0x70;
	static final int TaggedIndicator = 0x80;
	static final int TaggedLength = 0x0F;
	/**
	 * Last row tapped, file or directory; the export and delete buttons act on it.
	 */
	File mSelectedFile;
	public int mOrient = -1;
	/** Parses the recorded tuples; the export has no supervisor to decode into. */
	Decoder mDecoder = new Decoder(null);
	/**
	 * Lets every directory through so folders stay browsable, and a file only when its name ends
	 * with one of the extensions. The match is case-sensitive, so with ".dat" a file named
	 * RIDE.DAT is left out; a null or empty array accepts every file.
	 */
	private class ExtensionFilenameFilter implements FilenameFilter 
	{
		private String[] mExtensions;
		
	    public ExtensionFilenameFilter(String[] extensions) {
	        super();
	        mExtensions = extensions;
	    }

	    public boolean accept(File dir, String filename) {
	    	File f = new File(dir, filename);
	        if(f.isDirectory()) {
	            // Accept all directory names
	            return true;
	        }
            if(mExtensions != null && mExtensions.length > 0) {
                for(int i = 0; i < mExtensions.length; i++) {
                    if(filename.endsWith(mExtensions[i])) {
                        return true;
                    }
                }
	            return false;
	        }
            return true;
	    }
	}
	/**
	 * Binds each File in the shared mFiles list to a row, reusing convertView when the list
	 * recycles one, so changes made to mFiles show after notifyDataSetChanged.
	 */
	private class FilePickerListAdapter extends ArrayAdapter<File> 
	{
		
		private List<File> mObjects;
		
	    public FilePickerListAdapter(Context context, List<File> objects) 
	    {
	        super(context, R.layout.file_picker_list_item, android.R.id.text1, objects);
	        mObjects = objects;
	    }

	    
	    public View getView(int position, View convertView, ViewGroup parent)
	    {
	        View row = convertView;
	        if(row == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.file_picker_list_item, parent, false);
	        }
	        File object = mObjects.get(position);
	    		    ImageView imageView = (ImageView) row.findViewById(R.id.file_picker_image);
	    		    TextView textView = (TextView) row.findViewById(R.id.file_picker_text);
	    		    TextView sizeView = (TextView) row.findViewById(R.id.file_picker_size);
	                textView.setSingleLine(true);
	                if(object.isFile())
	                {
	                	// if its a file show the filesize as well
	                	double fsize = object.length();
	                	String label = "Bytes";
	                	// Sizes step by 1000 and %.0f rounds to whole units: 1536 bytes shows as
	                	// "2 Kb" and 2,400,000 as "2 Mb", while exactly 1000 bytes fails the >
	                	// test and shows "1000 Bytes".
	                	if(fsize > 1000)
	                	{
	                		if(fsize <  1000000)
	                		{
	                			label = "Kb";
	                			fsize /= 1000.0;
	                		}
	                		else if(fsize < 1000000000)
	                		{
	                			label = "Mb";
	                			fsize /= 1000000.0;
	                		}
	                		else
	                		{
	                			label = "Gb";
	                			fsize /= 1000000000.0;
	                		}
	                	}
	                	String entryText = String.format("%.0f %s", fsize, label);
	                    textView.setText(object.getName());
	                    sizeView.setText(entryText);
	                    imageView.setImageResource(R.drawable.file);
	                }
	                else
	                {
	                	// if its a directory, don't show size, but also show that its a directory
	                    textView.setText(object.getName());
	                    sizeView.setText("");
	                    imageView.setImageResource(R.drawable.folder);
	                }
	        return row;
	    }
	}
	/**
	 * Puts directories before files; two directories, or two files, sort by name ignoring case.
	 */
	private class FileComparator implements Comparator<File>
	{
	    public int compare(File f1, File f2)
	    {
	    	if(f1 == f2)
	    	{
	    		return 0;
	    	}
	    	if(f1.isDirectory() && f2.isFile())
	    	{
	    		// Show directories above files
	    		return -1;
	    	}
	    	if(f1.isFile() && f2.isDirectory())
	    	{
	    		// Show files below directories
	    		return 1;
	    	}
	    	// Sort the files by name
	    	return f1.getName().compareToIgnoreCase(f2.getName());
	    }
	}
	
	Context mContext;
	protected File mDirectory;
	protected ArrayList<File> mFiles;
	protected FilePickerListAdapter mAdapter;
	protected boolean mShowHiddenFiles = false;
	protected String[] acceptedFileExtensions;
	public static final String EXTRA_FILE_PATH = "file_path";
	public static final String EXTRA_SHOW_HIDDEN_FILES = "show_hidden_files";
	public static final String EXTRA_ACCEPTED_FILE_EXTENSIONS = "accepted_file_extensions";
		
	/**
	 * Uses the full-screen theme with no title bar and the soft keyboard kept hidden;
	 * requestWindowFeature has to run before setContentView or Android throws.
	 */
	public FilePickerDialog(Context context) 
	{
		super(context, android.R.style.Theme);
		mContext = context;
		
		// Set up the window layout
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		Window window = this.getWindow();
        window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		this.setContentView(R.layout.file_picker);
		// The empty view is inflated without a parent, so it is added to the list's parent by hand
		// before setEmptyView, or it would never be drawn.
		View emptyView = getLayoutInflater().inflate(R.layout.file_picker_empty_view, null);
		ListView lv = (ListView) findViewById(R.id.list);
		((ViewGroup)lv.getParent()).addView(emptyView);
		lv.setEmptyView(emptyView);
		lv.setOnItemClickListener(this);
		
		// Initiate the filelist array and adapter
		mFiles = new ArrayList<File>();
		mAdapter = new FilePickerListAdapter(context, mFiles);
		lv.setAdapter(mAdapter);
		// Browsing starts in a RideLogs folder under the package's own folder in the public
		// Downloads directory; if that folder does not exist, listFiles returns null and the list
		// starts empty.
		String path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/" + context.getPackageName() + "/" + "RideLogs";
		mDirectory = new File(path);
		ArrayList<String> exts = new ArrayList<String>();
		exts.add(".dat");
		acceptedFileExtensions = exts.toArray(new String[exts.size()]);
		refreshFilesList();
		Button button = (Button)findViewById(R.id.export_obj);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.delete_obj);
		button.setOnClickListener(this);
		button = (Button)findViewById(R.id.cancel_obj);
		button.setOnClickListener(this);
	}
	public void onClick(View v) {
		switch (v.getId() )
		{
			case R.id.cancel_obj:
				// Runs Dialog's own back handling, which cancels and closes the dialog, skipping
				// the override below that only climbs directories.
				super.onBackPressed();
				break;
			case R.id.export_obj:
				if((mSelectedFile != null) && mSelectedFile.exists())
				{
					ExportFile(mSelectedFile.getAbsolutePath());
					refreshFilesList();
				}
				break;
			case R.id.delete_obj:
				// Only a file: a folder tapped is the one being browsed
				if((mSelectedFile != null) && mSelectedFile.isFile())
				{
					mSelectedFile.delete();
					refreshFilesList();
				}
				break;
		}
	}
	/**
	 * A file tap only shows its name as the current selection, while a directory tap enters it at
	 * once; either way the tapped entry becomes mSelectedFile.
	 */
	public void onItemClick(AdapterView<?> list, View view, int position, long id) {
		mSelectedFile = (File)list.getItemAtPosition(position);
		if(mSelectedFile != null)
		{
			if(mSelectedFile.isFile())
			{
				String path = mSelectedFile.getName();
				TextView tv = (TextView)findViewById(R.id.selected_file);
				tv.setText(path);
			}
			else
			{
				// its a directory, jump into it
				mDirectory = mSelectedFile;
				refreshFilesList();
			}
		}
		
	}
	/**
	 * Rebuilds mFiles in place because the adapter holds that same list object; assigning a new
	 * list would leave the adapter showing the old rows.
	 */
	protected void refreshFilesList()
	{
		// Clear the files ArrayList
		mFiles.clear();	
		// Set FileFilter for ExtensionFilenameFilter class.
		ExtensionFilenameFilter filter = new ExtensionFilenameFilter(acceptedFileExtensions);
		
		// Get the files in the directory
		File[] files = mDirectory.listFiles(filter);
		if(files != null && files.length > 0)
		{
			for(File f : files)
			{
				// Hidden entries are dropped unless mShowHiddenFiles is set.
				if(f.isHidden() && !mShowHiddenFiles)
				{
					// Don't add the file
					continue;
				}
				// Add the file the ArrayAdapter
				mFiles.add(f);
			}
			Collections.sort(mFiles, new FileComparator());
		}
		// Runs even when nothing was found, so a directory that turns out empty clears the old
		// rows.
		mAdapter.notifyDataSetChanged();
	}
	/**
	 * Back climbs to the parent directory and does nothing at the filesystem root, so it never
	 * closes the dialog; the cancel button does that.
	 */
	@Override
	public void onBackPressed()
	{
	    if(mDirectory.getParentFile() != null)
	    {
	        mDirectory = mDirectory.getParentFile();
	        refreshFilesList();
	        return;
	    }
	}
	/**
	 * Walks the buffer from its current position, which must be the start of the file, and returns
	 * how many data records it holds; with process true it also decodes each one and writes a row
	 * to dos.
	 */
	int ProcessRecords(ByteBuffer bytebuffer, DataOutputStream dos, boolean process)
	{
		int nRecords = 0;
		// One DiagnosticData is reused for all records, so a value missing from a record keeps the
		// value from the previous record.
		DiagnosticData diagData = new DiagnosticData();
		byte[] dataBuf = new byte[64];
		try
		{
			bytebuffer.getInt();	// Skip over data buffer size
			while(bytebuffer.remaining() > 0)
			{
				// The byte is signed in Java, so values above 127 come back negative and adding
				// 256 gives 0 to 255. Example: 0xA5 reads as -91, becomes 165, has bit 0x80 set,
				// so len is 5 and tag is (165 & 0x70) >> 4 = 2.
				int plen = bytebuffer.get();
				if(plen < 0) plen += 256;
				int tag = -1;
				int len;
				if((plen & TaggedIndicator) == TaggedIndicator)
				{
					len = (plen & TaggedLength);
					tag = (plen & TagValue) >> 4;
				}
				else
				{
					len = plen;
				}
				// The payload is read even for skipped records so the position moves past them.
				bytebuffer.get(dataBuf, 0, len);
				// Untagged records keep tag at -1, so only untagged records whose length is not 56
				// count.
				if((tag >= 0) || (len == 56))
				{
					// Ignore tagged packets as yet
					// or appended header/status record
				}
				else
				{
					// Only counted records carry an 8-byte big-endian timestamp after the payload;
					// reading one for a skipped record would throw off every later record.
					long timeStamp = bytebuffer.getLong();
					if(process)
					{
						mDecoder.ParseTCFITuple(diagData, dataBuf, len);
						WriteTCFIRecord(timeStamp, diagData, dos);
					}
					// Counted in both passes, so the counting pass gives the same total the
					// writing pass emits.
					nRecords++;
				}
			}
		}
		catch(BufferUnderflowException e)
		{
			// A file cut short, as when logging ended without the log being closed, ends at its
			// last whole record.
		}
		return nRecords;
	}
	/**
	 * Returns true only once the whole .log has been written and closed; an unopenable input or an
	 * uncreatable output returns false. The input is held in one byte array sized by File.length.
	 */
	boolean ExportFile(String fName)
	{
		File f = new File(fName);
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return false;
		}
		BufferedInputStream bis = new BufferedInputStream(fis, 8192);
		DataInputStream dis = new DataInputStream(bis);
		long filesize = f.length();
		byte[] bigbuf = new byte[(int) filesize];
		boolean result = false;
		int nRead;
		try {
			nRead = dis.read(bigbuf, 0, (int) filesize);
			dis.close();
			bis.close();
			fis.close();
		} catch (IOException e) {
			return result;
		}
		if(nRead < 0)
		{
			result = false;
		}
		else
		{
			// File works, write the output files
			// log is first
			String[] dirParts = fName.split("\\/");
			String name = dirParts[dirParts.length - 1];
			String[] nameParts = name.split("\\.");
			String outFName = "/";
			for(int dirIndex = 0; dirIndex < dirParts.length - 1; dirIndex++)
			{
				outFName += dirParts[dirIndex];
				outFName += '/';
			}
			outFName += nameParts[0];
			outFName += ".log";
			f = new File(outFName);
			FileOutputStream fos;
			try {
				fos = new FileOutputStream(f);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return false;
			}
			BufferedOutputStream bos = new BufferedOutputStream(fos, 8192);
			DataOutputStream dos = new DataOutputStream(bos);
			
			// Write column headers
			ByteBuffer bytebuffer = ByteBuffer.wrap(bigbuf);
 			// Counting runs first because the header needs the record total before any data row is
 			// written.
 			int nRecords = ProcessRecords(bytebuffer, dos, false);
			// The first header pair is a fixed 17 and the record count from the pass above.
			String output = String.format("\"DataFlash Configuration Flag\",\"Data Buffer Length\"\n%d,%d\n",17, nRecords);
			try {
				// writeChars stores each character as two big-endian bytes, so the .log is UTF-16
				// text with no byte order mark.
				dos.writeChars(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Column titles, in the same order WriteTCFIRecord fills its format.
			output = String.format("\"Elapsed Time\",\"RPM\",\"VSS\",\"AFR Command\",\"Front AFR\",\"Rear AFR\",\"Front BLM\",\"Rear BLM\",\"BLM Cell Number\",\"MAP\",\"TPS\",\"IAT\",\"ET\",\"Bat Volts\",\"Front Inj PW\",\"Rear Inj PW\",\"Front Adv\",\"Rear Adv\",\"IAC\",\"Status Flags\",\"Diag Code\",\"Reserved\",\"Nominal IAC\",\"Baro\"\n");
			try {
				dos.writeChars(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// rewind sets the position back to zero so the second pass starts again at the leading
			// int.
			bytebuffer.rewind();
			ProcessRecords(bytebuffer, dos, true);
			// Written after the processing pass, using whatever firmware ID mDecoder holds by
			// then, or None if it is still null; this last line has no trailing newline.
			output = String.format("\"Firmware ID\",\"%s\"", mDecoder.mFirmwareID == null ? "None" : mDecoder.mFirmwareID);
			try {
				dos.writeChars(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				dos.close();
				bos.close();
				fos.close();
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
				result = false;
			}
 		}
		return result;
	}
	/**
	 * Formats one decoded record as a comma-separated row in the header's column order. The
	 * timestamp is divided by 1000 and shown to two decimals, so 12340 becomes 12.34. Status is
	 * split into its low byte for the flags column and the bits above for the diagnostic code, so
	 * 0x0312 gives 18 and 3.
	 */
	void WriteTCFIRecord(long timeStamp, DiagnosticData diagData, DataOutputStream dos)
	{
		// Cell number, reserved and nominal IAC columns are always written as zero.
		int fuelCellNumber = 0;
		int reserved = 0;
		int nominalIAC = 0;
		String output = String.format("%1.2f,%d,%d,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%d,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%2.1f,%d,%d,%d,%d,%d,%2.1f\n",
				(float) timeStamp / 1000,
				diagData.rpms,
				diagData.speed,
				diagData.afr,
				diagData.wegoFront,
				diagData.wegoRear,
				diagData.afrBLMFront,
				diagData.afrBLMRear,
				fuelCellNumber,
				diagData.map,
				(float) diagData.tps,
				(float) diagData.intakeTemp,
				(float) diagData.engineTemp,
				diagData.battery_voltage,
				diagData.frontInjPW,
				diagData.rearInjPW,
				diagData.frontAdvance,
				diagData.rearAdvance,
				diagData.intakeSteps,
				diagData.status & 0xFF,
				diagData.status >> 8,
				reserved,
				nominalIAC,
				diagData.pressure
				);
		// A write failure is only printed, so ProcessRecords goes on with the next record.
		try {
			dos.writeChars(output);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
