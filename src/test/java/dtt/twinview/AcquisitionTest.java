package dtt.twinview;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class AcquisitionTest extends Dashboard {
	/**
	 * Address shared by most tests here, paired through ecm() before start() stores it as
	 * BluetoothAddr.
	 */
	static final String ECM = "00:06:66:00:00:10";

	@Test
	public void theThreeGroupsFillDiagDataAndHotelWithScaledValues() throws Exception {
		ecm(ECM, "FirmwareID=TCFI Gen 4", "RPM=96", "VSS=80", "TPS=200", "MAP=0", "AFR_FRONT=128 64",
				"AFR_BLM_REAR=256 96", "BLM_FRONT=64", "INJ1=500", "INJ2=1000", "COIL1=100", "DIAG=258", "BAT=255",
				"IAT=56", "IAC=40", "ET=121", "BARO=128");
		start("BluetoothAddr", ECM);
		waitFor(() -> supervisor.diagData.pressure != 0); // the last value of the very-low group
		DiagnosticData d = supervisor.diagData;
		assertEquals(3000, d.rpms);
		assertEquals(80, d.speed);
		assertEquals(160, d.tps); // clamped
		assertEquals(0.872f / 0.19f, d.map, 0.001f);
		assertEquals(14.7f, d.wegoFront, 0.001f);
		assertEquals(29.4f, d.afr, 0.001f);
		assertEquals(1881.6f, d.wegoRear, 0.01f); // a zero reading counts as 1
		assertEquals(75.0f, d.afrBLMRear, 0.001f);
		assertEquals(50.0f, d.afrBLMFront, 0.001f);
		assertEquals(2.0f, d.frontInjPW, 0.001f); // low byte first
		assertEquals(4.0f, d.rearInjPW, 0.001f);
		assertEquals(17.6f, d.frontAdvance, 0.001f);
		assertEquals(258, d.status);
		assertEquals(18.0f, d.battery_voltage, 0.001f);
		assertEquals(40, d.intakeTemp);
		assertEquals(40, d.intakeSteps);
		assertEquals(105, d.engineTemp);
		assertEquals(29.92f, d.pressure, 0.001f);
		assertEquals(3000, supervisor.hotel.rpms);
		assertEquals(80, supervisor.hotel.speed, 0);
		assertEquals(18.0f, supervisor.hotel.battery, 0.001f);
		// The client marks the link connected once data flows.
		assertTrue(supervisor.mConnected);
	}

	@Test
	public void theFirmwareIdChoosesTheScaling() throws Exception {
		ecm(ECM, "FirmwareID=VRFI Gen 3", "RPM=96");
		ecm("00:06:66:00:00:11", "FirmwareID=TCFI Gen 6", "RPM=96", "TGS=90");
		start("BluetoothAddr", ECM);
		waitFor(() -> supervisor.diagData.rpms != 0);
		assertEquals(3840, supervisor.diagData.rpms);
		assertEquals(0, supervisor.diagData.tgs); // asked of Gen 6 and 7 only
		// Stops the first activity's client before a second activity is built for the other
		// address.
		pause();
		start("BluetoothAddr", "00:06:66:00:00:11");
		waitFor(() -> supervisor.diagData.tgs != 0);
		assertEquals(3000, supervisor.diagData.rpms);
		assertEquals(90, supervisor.diagData.tgs);
	}

	@Test
	public void aResumeBeforeTheStoppedClientHasEndedStartsANewOne() throws Exception {
		ecm(ECM, "FirmwareID=TCFI Gen 4", "RPM=32");
		start("BluetoothAddr", ECM);
		controller.pause();
		// Clearing rpms lets the wait below prove that a newly started client read the value
		// again.
		supervisor.diagData.rpms = 0;
		// the next client first waits 4 s for the phone's Bluetooth, past the 3 s a pause waits for it
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
		// The second resume comes while the client from the first one is still waiting for
		// Bluetooth; raw 32 × 31.25 = 1000 shows that a client still ends up reading.
		controller.resume().pause().resume();
		waitFor(() -> supervisor.diagData.rpms == 1000);
	}

	@Test
	public void anUnsupportedFirmwareIdIsReported() throws Exception {
		ecm(ECM, "FirmwareID=Acme 2000");
		start("BluetoothAddr", ECM);
		waitFor(() -> "Unsupported ECM \u0010Acme 2000".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void anAddressNobodyAnswersIsReported() throws Exception {
		start("BluetoothAddr", "00:06:66:00:00:99");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(
				"Bluetooth Connect Failed to Device [00:06:66:00:00:99]"));
	}

	@Test
	public void withLoggingOnAcquisitionWritesTheRideLogTheManagerExports() throws Exception {
		ecm(ECM, "FirmwareID=TCFI Gen 4", "RPM=96", "VSS=80", "BAT=255");
		start("BluetoothAddr", ECM, "LogData", true);
		waitFor(() -> supervisor.hotel.battery != 0);
		// The size at the first battery reading is the baseline, so the next wait counts only what
		// came after it.
		int logged = supervisor.logger.mOut.size();
		waitFor(() -> supervisor.logger.mOut.size() > logged + 200); // past a whole cycle of the groups
		// The log is closed before it is exported; paused is set so the @After stop does not pause
		// this controller again.
		controller.pause().stop();
		paused = true;
		File log = new File(supervisor.logger.mFileName);
		assertTrue(new FilePickerDialog(activity).ExportFile(log.getPath()));
		// The export writes UTF-16BE text to a .log file beside the recorded file, with the same
		// base name.
		String text = new String(Files.readAllBytes(new File(log.getParent(), log.getName().split("\\.")[0] + ".log").toPath()),
				StandardCharsets.UTF_16BE);
		String[] rows = text.split("\n");
		assertTrue(rows[0].startsWith("\"DataFlash Configuration Flag\""));
		assertTrue(rows[2].startsWith("\"Elapsed Time\",\"RPM\",\"VSS\""));
		// Row 4 is the first data row: elapsed seconds, then the scaled RPM and VSS.
		assertTrue(rows[4].matches("[0-9.]+,3000,80,.*"));
		assertTrue(text.contains(",18.0,")); // the battery, from the very-low group
		// The firmware id row closes the export.
		assertEquals("\"Firmware ID\",\"\u0010TCFI Gen 4\"", rows[rows.length - 1]);
	}
}
