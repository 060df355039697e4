/*
 * Full-screen settings dialog that shows the supervisor's shared display and system configuration
 * as radio buttons, checkboxes and address fields, and copies the values back when it is
 * dismissed. ConfigToDialog fills the widgets from the config objects. The click, key, text-change
 * and list-item handlers write some choices straight into the config as they happen. The dismiss
 * button runs DialogToConfig, saves through the supervisor, reloads the skin if units or clock
 * format changed, and then posts a message to the handler. Paired Bluetooth devices are listed,
 * and picking one or typing a full address re-runs the license check and recolors the address
 * field.
 */
package dtt.twinview;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class SysConfigDialog extends Dialog implements
View.OnClickListener, View.OnKeyListener, AdapterView.OnItemClickListener{


	private final static String TAG = "SysConfig";
	private SystemConfig sysConfig;
	private DisplayConfig dConfig;
	private Supervisor mSupervisor;
	/**
	 * Backing list for mAdapter, which holds this same list, so adding to it and then calling
	 * notifyDataSetChanged refreshes the device list view.
	 */
	protected ArrayList<BluetoothDevice> mDevices;
	protected DevicePickerListAdapter mAdapter;
	private float mOdometerOffset;
	private Handler mHandler;
	private Context mContext;
    private GearConfig gConfig;
  		
	private boolean startSLM=false;	
	private boolean stopSLM=false;
    boolean updateAveEcon = false;
	/**
	 * Set by any unit or clock-format click; when true, the dismiss button asks the supervisor to
	 * reload the skin.
	 */
	boolean needUpdate = false;
	/**
	 * Address text length seen by the previous change event, so a colon is only added while the
	 * text grows and not while characters are being deleted.
	 */
	private int mLastBTLength=0;
	public int mOrient = -1;
    
	/**
	 * Backgrounds for the address field: InvalidColor while the supervisor reports demo mode,
	 * ValidColor otherwise.
	 */
	private static final int ValidColor = 0xff99ff66;
	private static final int InvalidColor = 0xffff6666;
			
	/**
	 * Shows each bonded device's name and hardware address in one row, inflating a new row only
	 * when no recycled view is passed in.
	 */
	private class DevicePickerListAdapter extends ArrayAdapter<BluetoothDevice> {
	    private List<BluetoothDevice> mObjects;

	    public DevicePickerListAdapter(Context context, List<BluetoothDevice> objects) {
	        super(context, R.layout.device_picker_list_item, android.R.id.text1, objects);
	        mObjects = objects;
	    }

	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        View row = convertView;
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
	                    Context.LAYOUT_INFLATER_SERVICE);
	            row = inflater.inflate(R.layout.device_picker_list_item, parent, false);
	        }
	        	        
	        // mObjects is the list given to the constructor, so rows read the dialog's mDevices
	        // directly.
	        BluetoothDevice object = mObjects.get(position);

	        TextView textView = (TextView) row.findViewById(R.id.bluetooth_device);
	        TextView addrView = (TextView) row.findViewById(R.id.bluetooth_addr);
	        textView.setSingleLine(true);
	        textView.setText(object.getName());
	        addrView.setText(object.getAddress());
	        return row;
	    }
	}

	
	/**
	 * Takes the three config objects from the supervisor, so edits here change the supervisor's
	 * shared instances; requestWindowFeature must run before setContentView, or Android throws.
	 */
	public SysConfigDialog(Context context, Handler handler, Supervisor supervisor) {		
		super(context,
			    android.R.style.Theme);

		mContext = context;
		mHandler = handler;
		mSupervisor = supervisor;
		dConfig = mSupervisor.dConfig;
		sysConfig = mSupervisor.sConfig;
		gConfig = mSupervisor.gConfig;

		startSLM=false;
		stopSLM=false;
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		setContentView(R.layout.system_config);
		Button dismissButton = (Button)findViewById(R.id.dismiss);
		dismissButton.setOnClickListener( new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.d(TAG, "Copying Settings");		
					DialogToConfig();
					Log.d(TAG, "Saving Settings");		
					// Runs after DialogToConfig, so the saved values include the radio selections
					// and the typed address.
					mSupervisor.SaveConfiguration(false);
					Log.d(TAG, "Saved Settings");
					if (needUpdate) mSupervisor.LoadNextSkin(0);	
					SysConfigDialog.this.dismiss();
					// Sent after the dismiss, which lets messages through again, so that
					// MainActivity keeps the screen on or lets it sleep for the logging settings.
					mHandler.sendEmptyMessage(ClientThread.LOGGING_ONLY);
					}
				} );		


		((RadioButton) findViewById( R.id.radiometric_obj )).setOnClickListener( this );
		((RadioButton) findViewById( R.id.radious_obj )).setOnClickListener( this );
		((RadioButton) findViewById( R.id.radiouk_obj )).setOnClickListener( this );
		((RadioButton) findViewById( R.id.radio12hour_obj )).setOnClickListener( this );
		((RadioButton) findViewById( R.id.radio24hour_obj )).setOnClickListener( this );
		((EditText) findViewById( R.id.btaddress_obj )).setOnKeyListener( this );
		((CheckBox) findViewById( R.id.log_data_obj )).setOnClickListener( this);
		((CheckBox) findViewById( R.id.log_data_only_obj )).setOnClickListener( this);
				
		
		EditText btaddrText = (EditText) findViewById( R.id.btaddress_obj);		
		btaddrText.addTextChangedListener( new TextWatcher() {
			// Inserts a colon after every pair of address digits while typing
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			    String btAddr=s.toString();
			    int length=btAddr.length();
			    // Example: after typing "AB" the length is 2 and (2+1)%3 is 0, so the text becomes
			    // "AB:" with the cursor at 3; setText re-enters this callback at length 3, which
			    // fails the modulo test, and the length < 16 bound stops a colon from being added
			    // after the last pair.
			    if (length > mLastBTLength && length < 16 && (length + 1) % 3 == 0) {
			            btAddr += ":";
			            final EditText editText = (EditText)findViewById(R.id.btaddress_obj);
				    	editText.setText(btAddr);  
			            Selection.setSelection(editText.getText(), length+1);			            
			    }
			    // Seventeen characters is six hex pairs plus five colons; only then is the address
			    // stored in upper case and the license re-checked, so the field color changes at
			    // once.
			    if (length==17) {
		            sysConfig.mBTAddress =  btAddr.toUpperCase();
		            mSupervisor.CheckLicenseKey();
		            UpdateLicenseColor();
			    }

			    mLastBTLength=length;
			}
		
		
				
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {            }		
			public void afterTextChanged(Editable s) {        }		
		        });
		
		
		// Widgets are filled before the first license check and color update, so both reflect the
		// loaded address.
		ConfigToDialog();
		
		mSupervisor.CheckLicenseKey();
		UpdateLicenseColor();		
		
	    ListView lv = (ListView) findViewById(R.id.device_list);
            
        lv.setOnItemClickListener(this);
        
        mDevices = new ArrayList<BluetoothDevice>();
        
        mAdapter = new DevicePickerListAdapter(context, mDevices); 
        
        lv.setAdapter(mAdapter);
               
        // getDefaultAdapter returns null on hardware without Bluetooth, which leaves the device
        // list empty.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null) {
        	Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        	for (BluetoothDevice bt : pairedDevices)
        	{
        		mDevices.add(bt);
        	}
        }    
        mAdapter.notifyDataSetChanged();
	}



	
    public void init() {
    	mOdometerOffset =0.0f;
    }


	
	
	/**
	 * An unknown units or clock value matches no case and leaves that radio group as it was.
	 * Setting the address text fires the TextWatcher, which stores the address and re-checks the
	 * license when it is 17 characters long. The device address field is for display only.
	 */
	public void ConfigToDialog()
	{

		switch(dConfig.mUnits)
		{
			case DisplayConfig.METRIC:
				((RadioGroup) findViewById( R.id.rg_unitsofmeasure)).check( R.id.radiometric_obj);
				break;
			case DisplayConfig.US:
				((RadioGroup) findViewById( R.id.rg_unitsofmeasure)).check( R.id.radious_obj);
				break;
			case DisplayConfig.UK:
				((RadioGroup) findViewById( R.id.rg_unitsofmeasure)).check( R.id.radiouk_obj);
				break;
			default:
				break;			
		}
		
		switch(dConfig.mClockFormat)
		{
			case 0:
				((RadioGroup) findViewById( R.id.rg_clockformat )).check( R.id.radio12hour_obj);
				break;
			case 1:
				((RadioGroup) findViewById( R.id.rg_clockformat)).check( R.id.radio24hour_obj);
				break;
			default:
				break;
		}
		
		((EditText) findViewById( R.id.btaddress_obj )).setText( sysConfig.mBTAddress );
		((EditText) findViewById( R.id.devbtaddress_obj )).setText( mSupervisor.mBluetoothDevice );
		((EditText) findViewById( R.id.devbtaddress_obj )).setEnabled( false );
				
		((CheckBox) findViewById( R.id.log_data_obj )).setChecked( sysConfig.mLogData);
		((CheckBox) findViewById( R.id.log_data_only_obj )).setChecked( sysConfig.mLogDataOnly);
					
	}
	
	/**
	 * A group with no checked button returns -1, matches no case and keeps the old value. The
	 * typed address is stored even if it is incomplete, and then the license is re-checked.
	 */
	private void DialogToConfig()
	{		
		switch(((RadioGroup) findViewById( R.id.rg_unitsofmeasure )).getCheckedRadioButtonId())
		{
			case R.id.radiometric_obj:
				dConfig.mUnits = DisplayConfig.METRIC;
				break;
			case R.id.radious_obj:
				dConfig.mUnits = DisplayConfig.US;
				break;
			case R.id.radiouk_obj:
				dConfig.mUnits = DisplayConfig.UK;
				break;
			default:
				break;
		}
		
		switch(((RadioGroup) findViewById( R.id.rg_clockformat )).getCheckedRadioButtonId())
		{
			case R.id.radio12hour_obj:
				dConfig.mClockFormat = 0;
				break;
			case R.id.radio24hour_obj:
				dConfig.mClockFormat = 1;
				break;
			default:
				break;
		}
			
		String btAddr = ((EditText) findViewById( R.id.btaddress_obj )).getText().toString();
        sysConfig.mBTAddress =  btAddr.toUpperCase(); 
		Log.d(TAG, "Checking License");
        mSupervisor.CheckLicenseKey();
	}
		 
    /**
     * Radio clicks take effect at once and set needUpdate. The logging box stores the logger's
     * enable result, so if enabling fails the box is unchecked again; turning logging off also
     * clears log-only.
     */
    public void onClick(View v) {
        switch (v.getId()){
		    case R.id.radiometric_obj:
		    	needUpdate=true;
		    	dConfig.mUnits = DisplayConfig.METRIC;
		        break;
		    case R.id.radious_obj:
		    	needUpdate=true;
		    	dConfig.mUnits = DisplayConfig.US;
		        break;      
		    case R.id.radiouk_obj:
		    	needUpdate=true;
		    	dConfig.mUnits = DisplayConfig.UK;
		        break;
		    case R.id.radio12hour_obj:
		    	needUpdate=true;
		    	dConfig.mClockFormat = 0;
		        break;
		    case R.id.radio24hour_obj:
		    	needUpdate=true;
		    	dConfig.mClockFormat = 1;
		        break;
		    case R.id.log_data_obj:
		    	if (((CheckBox) findViewById( R.id.log_data_obj )).isChecked()) 
		    		sysConfig.mLogData = mSupervisor.logger.enable();
		    	else { 
		    		mSupervisor.logger.disable();
		    		sysConfig.mLogData = false;
		    		if (sysConfig.mLogDataOnly) {
		    			sysConfig.mLogDataOnly = false;
		    			((CheckBox) findViewById( R.id.log_data_only_obj )).setChecked( sysConfig.mLogDataOnly);
		    		}
		    	}
		    	((CheckBox) findViewById( R.id.log_data_obj )).setChecked( sysConfig.mLogData);
		    	break;		    		    	
		    case R.id.log_data_only_obj:
		    	// Log-only holds only while logging is on, as LoadConfiguration keeps it.
		    	sysConfig.mLogDataOnly = sysConfig.mLogData && ((CheckBox) findViewById( R.id.log_data_only_obj )).isChecked();
		    	((CheckBox) findViewById( R.id.log_data_only_obj )).setChecked( sysConfig.mLogDataOnly);
		    	break;
		}						
    }

	
	/**
	 * Reads only the supervisor's demo-mode flag; every caller runs CheckLicenseKey just before
	 * this.
	 */
	private void UpdateLicenseColor()
	{
		((EditText) findViewById( R.id.btaddress_obj )).setBackgroundColor( mSupervisor.mDemoMode ? InvalidColor : ValidColor );
	}
	
	/**
	 * Returns false, so the key still goes on to normal handling after the typed address has been
	 * stored.
	 */
	public boolean onKey(View v, int keyCode, KeyEvent event)
    { 
        // Enter or back stores the typed address
        if ((keyCode == KeyEvent.KEYCODE_ENTER) || (keyCode == KeyEvent.KEYCODE_BACK)){ 
        	switch(v.getId()){	
		    	case R.id.btaddress_obj:
		            String btAddr = ((EditText) v).getText().toString();
		            sysConfig.mBTAddress =  btAddr.toUpperCase(); 
		            break;
			}
        	}
        return false;
    }
	
   /**
    * Writes the picked device's address into the config, then refreshes the widgets, re-checks the
    * license and recolors the field.
    */
   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {    
           BluetoothDevice selectedDevice = (BluetoothDevice) parent.getItemAtPosition(position);
           if (selectedDevice != null) {
               String btAddr = selectedDevice.getAddress();
               if (btAddr != null) {
            	   mSupervisor.sConfig.mBTAddress = btAddr;
            	   ConfigToDialog();
            	   mSupervisor.CheckLicenseKey();
            	   UpdateLicenseColor();
               }
           }
   }
	

}
