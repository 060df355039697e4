/*
 * Tests of the settings dialog and the ride log manager, opened from the options menu. Settings
 * tests click views in the dialog and check the supervisor's config, the stored preferences, the
 * ride logger and the window flags. Log manager tests place files under the RideLogs folder, then
 * browse, export and delete through the list. The last test turns the device and checks that an
 * open dialog is rebuilt with its state and that closing it lets device messages through again.
 */
package dtt.twinview;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.res.Configuration;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DialogsTest extends Dashboard {
	/**
	 * Idling the main looper runs the work the click posts, so its effects can be checked right
	 * away.
	 */
	static void click(Dialog dialog, int id) {
		dialog.findViewById(id).performClick();
		idle();
	}

	@Test
	public void choosingUsUnitsSavesThemAndReloadsTheSkin() throws Exception {
		start();
		Dialog settings = menu(R.id.preferences);
		// The skin is written while the dialog is open, so the skin loaded when it closes shows
		// that a reload took place.
		SkinTest.write("Default.skin", "Width=480\nHeight=800\nBackgroundColor=#123456\n");
		click(settings, R.id.radious_obj);
		click(settings, R.id.dismiss);
		assertFalse(settings.isShowing());
		assertEquals(DisplayConfig.US, prefs().getInt("Units", 0));
		// The colour read from the skin file is in the config, so the skin was loaded again.
		assertEquals(0xff123456, supervisor.dConfig.mBackgroundColor[0]);
	}

	@Test
	public void aTypedAddressGetsItsColonsAndIsStoredUpperCase() {
		start();
		EditText address = menu(R.id.preferences).findViewById(R.id.btaddress_obj);
		address.setText("");
		// Appended one character at a time, as typing does, so the field's watcher sees each one.
		for (char c : "0a1b2c3d4e5f".toCharArray())
			address.append(String.valueOf(c));
		assertEquals("0a:1b:2c:3d:4e:5f", address.getText().toString());
		// The text field keeps lower case; only the stored address is upper case.
		assertEquals("0A:1B:2C:3D:4E:5F", supervisor.sConfig.mBTAddress);
	}

	@Test
	public void pickingAPairedDeviceFillsTheAddress() {
		ecm("00:06:66:00:00:20");
		start();
		Dialog settings = menu(R.id.preferences);
		ListView devices = settings.findViewById(R.id.device_list);
		// Robolectric builds list rows only on request; populateItems makes them so an item can be
		// clicked.
		shadowOf(devices).populateItems();
		shadowOf(devices).performItemClick(0);
		assertEquals("00:06:66:00:00:20", supervisor.sConfig.mBTAddress);
		assertEquals("00:06:66:00:00:20", ((TextView) settings.findViewById(R.id.btaddress_obj)).getText().toString());
	}

	@Test
	public void anAddressSetInSettingsStartsTheClientAndAChangedOneRestartsIt() throws Exception {
		ecm("00:06:66:00:00:21", "FirmwareID=TCFI Gen 4", "RPM=32");
		ecm("00:06:66:00:00:22", "FirmwareID=TCFI Gen 4", "RPM=64");
		start(); // no address yet, so no client
		for (int i = 1; i <= 2; i++) {
			Dialog settings = menu(R.id.preferences);
			((EditText) settings.findViewById(R.id.btaddress_obj)).setText("00:06:66:00:00:2" + i);
			click(settings, R.id.dismiss);
			int rpms = 1000 * i;
			// Reaching 2000 on the second pass shows that the client moved to the changed address.
			waitFor(() -> supervisor.diagData.rpms == rpms);
		}
	}

	@Test
	public void thePhonesOwnAddressShowsReadOnly() {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress("AA:BB:CC:DD:EE:FF");
		start();
		View own = menu(R.id.preferences).findViewById(R.id.devbtaddress_obj);
		assertEquals("AA:BB:CC:DD:EE:FF", ((TextView) own).getText().toString());
		assertFalse(own.isEnabled());
	}

	@Test
	public void tickingLogDataStartsARideLog() {
		start();
		click(menu(R.id.preferences), R.id.log_data_obj);
		assertTrue(supervisor.sConfig.mLogData);
		File log = new File(supervisor.logger.mFileName);
		assertTrue(log.exists());
		// The ride log is made in RideLogs under the skin folder.
		assertEquals(new File(skinDir(), "RideLogs"), log.getParentFile());
	}

	@Test
	public void untickingLogDataStopsLoggingAndClearsLogOnly() {
		start("LogData", true, "LogDataOnly", true);
		Dialog settings = menu(R.id.preferences);
		assertTrue(((CheckBox) settings.findViewById(R.id.log_data_only_obj)).isChecked());
		click(settings, R.id.log_data_obj);
		assertFalse(supervisor.sConfig.mLogData || supervisor.sConfig.mLogDataOnly || supervisor.logger.mEnabled);
		// Unticking logging also unticks log-only in the dialog.
		assertFalse(((CheckBox) settings.findViewById(R.id.log_data_only_obj)).isChecked());
	}

	@Test
	public void logOnlyLetsTheScreenSleep() {
		start();
		Dialog settings = menu(R.id.preferences);
		// Log-only is refused while logging is off.
		click(settings, R.id.log_data_only_obj);
		assertFalse(supervisor.sConfig.mLogDataOnly); // needs logging on
		click(settings, R.id.log_data_obj);
		click(settings, R.id.log_data_only_obj);
		click(settings, R.id.dismiss);
		// With log-only on, the keep-screen-on flag is cleared once the dialog closes.
		assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Writes a zero-filled file of the given size under RideLogs, making any folders in the path.
	 */
	static File file(String name, int size) throws Exception {
		File file = new File(new File(skinDir(), "RideLogs"), name);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[size]);
		return file;
	}

	@Test
	public void theLogManagerListsFoldersFirstAndBrowses() throws Exception {
		file("old/x.dat", 1);
		file("b.dat", 1500);
		file("a.dat", 5);
		file("notes.txt", 5);
		start();
		Dialog logs = menu(R.id.filepicker);
		ListView list = logs.findViewById(R.id.list);
		shadowOf(list).populateItems();
		// notes.txt is left out, so three entries remain: the folder old, then a.dat and b.dat.
		assertEquals(3, list.getCount());
		assertEquals("old", ((File) list.getItemAtPosition(0)).getName());
		assertEquals("a.dat", ((File) list.getItemAtPosition(1)).getName());
		assertEquals("5 Bytes", ((TextView) list.getChildAt(1).findViewById(R.id.file_picker_size)).getText());
		// The 1500-byte file shows as 2 Kb.
		assertEquals("2 Kb", ((TextView) list.getChildAt(2).findViewById(R.id.file_picker_size)).getText());
		// Clicking the folder lists its contents instead of selecting it.
		shadowOf(list).performItemClick(0);
		assertEquals("x.dat", ((File) list.getItemAtPosition(0)).getName());
		// Back returns to the parent folder and keeps the dialog open.
		logs.onBackPressed();
		assertEquals(3, list.getCount());
		assertTrue(logs.isShowing());
	}

	@Test
	public void theLogManagerExportsTheSelectedFile() throws Exception {
		File dat = file("ride.dat", 0);
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(dat))) {
			out.writeInt(1);
			// A length byte of 9, then the nine bytes of tags and values it counts.
			out.write(new byte[] { 9, 0x27, 96, 0x28, 80, 0x22, 70, 0x2f, 3, 2 });
			// A timestamp of 12345, which the export shows as 12.35 elapsed seconds.
			out.writeLong(12345);
			out.writeByte(0xD4); // a tagged charge record: no timestamp, no row
			out.writeFloat(80);
			out.writeByte(56); // a GPS fix: no timestamp, no row
			out.write(new byte[56]);
		}
		start();
		Dialog logs = menu(R.id.filepicker);
		ListView list = logs.findViewById(R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		assertEquals("ride.dat", ((TextView) logs.findViewById(R.id.selected_file)).getText().toString());
		click(logs, R.id.export_obj);
		String[] rows = new String(Files.readAllBytes(new File(dat.getParent(), "ride.log").toPath()),
				StandardCharsets.UTF_16BE).split("\n");
		assertEquals("17,1", rows[1]);
		// The header row has as many names as the data row has values.
		assertEquals(rows[2].split("\",\"").length, rows[3].split(",").length); // a header for each column
		assertTrue(rows[3].startsWith("12.35,3000,80,"));
		assertTrue(rows[3].endsWith(",0,3,2,0,0,0.0"));
		// A file with no recorded firmware id exports None.
		assertEquals("\"Firmware ID\",\"None\"", rows[4]);
	}

	@Test
	public void theLogManagerDeletesTheSelectedFileAndCancelCloses() throws Exception {
		File dat = file("ride.dat", 5);
		start();
		Dialog logs = menu(R.id.filepicker);
		ListView list = logs.findViewById(R.id.list);
		shadowOf(list).populateItems();
		shadowOf(list).performItemClick(0);
		click(logs, R.id.delete_obj);
		assertFalse(dat.exists());
		// The deleted file leaves the list too.
		assertEquals(0, list.getCount());
		click(logs, R.id.cancel_obj);
		assertFalse(logs.isShowing());
	}

	@Test
	public void turningTheDeviceRebuildsTheOpenDialog() {
		start();
		Dialog settings = menu(R.id.preferences);
		click(settings, R.id.radiouk_obj);
		// Switching to landscape and passing the new configuration to the activity makes it
		// rebuild its open dialog.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		Dialog rebuilt = ShadowDialog.getLatestDialog();
		assertNotSame(settings, rebuilt);
		assertFalse(settings.isShowing());
		assertTrue(rebuilt.isShowing());
		// The rebuilt dialog keeps the UK units chosen before the turn.
		assertTrue(((RadioButton) rebuilt.findViewById(R.id.radiouk_obj)).isChecked());
		// closing a rebuilt dialog, or the same one opened again, lets device messages through
		click(rebuilt, R.id.dismiss);
		click(menu(R.id.preferences), R.id.dismiss);
		assertFalse(supervisor.mIgnoreMessages);
		// The same check is repeated with the log manager, closed through cancel, turned back to
		// portrait.
		menu(R.id.filepicker);
		RuntimeEnvironment.setQualifiers("+port");
		controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
		click(ShadowDialog.getLatestDialog(), R.id.cancel_obj);
		click(menu(R.id.filepicker), R.id.cancel_obj);
		assertFalse(supervisor.mIgnoreMessages);
	}
}
