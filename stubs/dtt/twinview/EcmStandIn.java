package dtt.twinview;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stand-in for the Bluetooth serial scantool and the engine control module behind it, at the far
 * end of the app's RFCOMM socket. It answers RESYNC with its echo and ACK, FIRMWARE_ID with 0x10,
 * the ID text and CR, and each data command with its echo and the value bytes that ClientThread
 * reads, encoded from the raw sensor values it is given. Keys are the command names: RPM, VSS,
 * TPS, MAP, TGS, BLM_FRONT, COIL1, BAT, IAT, IAC, ET, BARO (one byte), AFR_FRONT and AFR_BLM_REAR
 * (two bytes), INJ1, INJ2 and DIAG (one 16-bit value, sent low byte first), and FirmwareID. A
 * missing value answers 0.
 */
public class EcmStandIn implements Runnable {
	private static final Map<String, EcmStandIn> paired = new HashMap<String, EcmStandIn>();

	private static final String[] NAMES = { "RPM", "VSS", "TPS", "MAP", "TGS", "BLM_FRONT", "COIL1", "BAT", "IAT", "IAC",
			"ET", "BARO", "AFR_FRONT", "AFR_BLM_REAR", "INJ1", "INJ2", "DIAG" };
	private static final byte[] COMMANDS = { ClientThread.RPM, ClientThread.VSS, ClientThread.TPS, ClientThread.MAP,
			ClientThread.TGS, ClientThread.BLM_FRONT, ClientThread.COIL1, ClientThread.BAT, ClientThread.IAT,
			ClientThread.IAC, ClientThread.ET, ClientThread.BARO, ClientThread.AFR_FRONT, ClientThread.AFR_BLM_REAR,
			ClientThread.INJ1, ClientThread.INJ2, ClientThread.DIAG };
	/** Value bytes after the echo: the last five commands answer with two. */
	private static final int TWO_BYTES_FROM = 12;

	private final Map<Integer, byte[]> replies = new HashMap<Integer, byte[]>();
	private InputStream commands;
	private OutputStream answers;

	public EcmStandIn(Properties raw) {
		for (int i = 0; i < NAMES.length; i++) {
			String[] values = raw.getProperty(NAMES[i], "0").trim().split("\\s+");
			byte[] reply = new byte[(i < TWO_BYTES_FROM) ? 1 : 2];
			for (int k = 0; k < reply.length; k++) {
				// one value fills the reply, low byte first; two values give a byte each
				int v = Integer.parseInt(values[(values.length == 1) ? 0 : k]);
				reply[k] = (byte) ((values.length == 1) ? v >> (8 * k) : v);
			}
			replies.put(COMMANDS[i] & 0xff, reply);
		}
		replies.put(ClientThread.RESYNC & 0xff, new byte[] { ClientThread.ACK });
		replies.put(ClientThread.FIRMWARE_ID & 0xff, (raw.getProperty("FirmwareID", "") + "\r").getBytes());
	}

	/** Pairs this module with the phone at the given address, so the app can list and reach it. */
	public void pair(String address) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		ShadowBluetoothAdapter shadowAdapter = shadowOf(adapter);
		shadowAdapter.setEnabled(true);
		shadowAdapter.setBondedDevices(Collections.singleton(ShadowBluetoothDevice.newInstance(address)));
		synchronized (paired) {
			paired.put(address.toUpperCase(), this);
		}
	}

	/** Serves one connection until the app's end of the socket goes away. */
	@Override
	public void run() {
		try {
			int command;
			while ((command = commands.read()) != -1) {
				answers.write(command);
				byte[] reply = replies.get(command);
				if (reply != null)
					answers.write(reply);
				answers.flush();
			}
		} catch (IOException e) {
			// the app closed the link
		}
	}

	/**
	 * The RFCOMM socket: a connect reaches the stand-in paired at the device's address, or fails
	 * as it does when nobody answers.
	 */
	@Implements(BluetoothSocket.class)
	public static class Socket extends ShadowBluetoothSocket {
		@RealObject
		BluetoothSocket realSocket;

		@Implementation
		@Override
		protected void connect() throws IOException {
			BluetoothDevice device = realSocket.getRemoteDevice();
			EcmStandIn ecm;
			synchronized (paired) {
				ecm = paired.get(device.getAddress().toUpperCase());
			}
			if (ecm == null)
				throw new IOException("No answer from " + device.getAddress());
			super.connect();
			ecm.commands = getOutputStreamSink();
			ecm.answers = getInputStreamFeeder();
			Thread far = new Thread(ecm, "EcmStandIn");
			far.setDaemon(true);
			far.start();
		}

		/** A radio link sends each byte at once; the plain pipe would hold it up to a second. */
		@Implementation
		@Override
		protected OutputStream getOutputStream() {
			final OutputStream out = super.getOutputStream();
			return new FilterOutputStream(out) {
				@Override
				public void write(int b) throws IOException {
					out.write(b);
					out.flush();
				}
			};
		}
	}
}
