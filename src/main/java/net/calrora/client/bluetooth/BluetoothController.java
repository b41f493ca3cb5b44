/*
 * Discovers remote devices and treats as connected the one whose friendly name appears in a direct
 * audio mixer name. If such a device is found, a pool thread runs a loop that repeatedly opens an
 * RFCOMM server, accepts one client and logs one UTF string from it. create() calls close() first
 * and installs a fresh loop token, so a loop started by an earlier create() leaves at its next
 * check. close() closes the latest notifier and sets down, which also stops the loop at its next
 * check. btConnect is the client side: on its own thread it connects to a given service record and
 * writes one UTF string, which is the format the loop reads.
 */
package net.calrora.client.bluetooth;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Mixer;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.threadpool.MyThreadPoolManager;

public class BluetoothController {

	/**
	 * Holds the device matched in create(). When several devices match, the last one compared
	 * wins. close() resets it to null.
	 */
	private final AtomicReference<RemoteDevice> connectedDevice = new AtomicReference<>();
	/**
	 * create() clears this just before starting a loop and close() sets it. The loop tests it
	 * before each pass.
	 */
	private volatile boolean down = false;
	/**
	 * Identity of the most recently started loop. A loop whose own token no longer equals this
	 * field stops at its next check, so a new create() does not leave an older loop serving
	 * clients.
	 */
	private volatile Object loopToken;

	// The notifier, used to read the data
	private volatile StreamConnectionNotifier notifier;

	// Service name
	private static final String myServiceName = "MyBtService";

	// Unique ServiceUUID of this particular application
	private static final String myServiceUUID = "2d26618601fb47c28d9f10b8ec891363";

	/**
	 * Built from the 32-hex-digit string, where false selects the long 128-bit form rather than a
	 * short UUID.
	 */
	private final UUID MYSERVICEUUID_UUID = new UUID(myServiceUUID, false);

	public void create() {

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"create BluetoothServiceSearch");

		// Clearing earlier state first means that matching below starts with connectedDevice null
		// and any previous notifier closed.
		close();
		BluetoothServiceSearch bluetoothServiceSearch = new BluetoothServiceSearch();

		// Blocks until the device inquiry and the per-device service searches have completed.
		final Map<String, RemoteDevice> bluetoothDevices = bluetoothServiceSearch
				.getBluetoothDevices();

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"bluetoothDevices=" + bluetoothDevices);

		Mixer.Info[] mixerInfo = AudioSystem.getMixerInfo();

		final AtomicReference<LocalDevice> localDevice = new AtomicReference<>();

		try {
			LocalDevice device = LocalDevice.getLocalDevice();

			ClientSingleton.toLog(this.getClass().getSimpleName(),
					"LocalDevice.getLocalDevice() device=" + device
							+ "\nAddress : " + device.getBluetoothAddress()
							+ "\nName : " + device.getFriendlyName()
							+ "\nPowered : " + LocalDevice.isPowerOn()
							+ "\ngetDeviceClass : " + device.getDeviceClass());
			localDevice.set(device);
			for (Mixer.Info info : mixerInfo) {
				ClientSingleton.toLog(this.getClass().getSimpleName(),
						"info.getName()=" + info.getName());
				// Only mixers whose info class name contains "DirectAudioDeviceInfo" are compared.
				// A device matches when the mixer name contains its friendly name, e.g. a mixer
				// named "Speakers (Headset X)" matches a device named "Headset X".
				if (info.getClass().getSimpleName()
						.contains("DirectAudioDeviceInfo")) {
					bluetoothDevices.values().forEach(remoteDevice -> {
						try {
							if (info.getName().contains(
									remoteDevice.getFriendlyName(false))) {
								connectedDevice.set(remoteDevice);
							}

						} catch (IOException e) {
							e.printStackTrace();
						}
					});
				}
			}
		} catch (BluetoothStateException e) {
			// When the local device cannot be obtained, no matching runs, connectedDevice stays
			// null and no loop is started.
			e.printStackTrace();
		}

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"connectedDevice=" + connectedDevice);

		// The server loop starts only when some device matched.
		if (connectedDevice.get() != null) {
			down = false;
			// Each create() gets a new object, so token comparison by identity tells loops apart.
			final Object token = new Object();
			loopToken = token;

			MyThreadPoolManager.getInstance().execute(() -> {
				try {
					final LocalDevice local = localDevice.get();
					// A failure to become discoverable is swallowed and listening still proceeds.
					local.setDiscoverable(DiscoveryAgent.GIAC);
				} catch (Exception ex) {
				}

				// Each pass opens a fresh notifier, serves one client, reads one UTF string and
				// closes both. Any exception ends the loop, so listening resumes
				// only when create() runs again.
				while (!down && loopToken == token) {
					StreamConnectionNotifier current = null;
					StreamConnection connection = null;
					try {
						String connURL = "btspp://localhost:"
								+ MYSERVICEUUID_UUID + ";name=" + myServiceName;
						ClientSingleton.toLog(this.getClass().getSimpleName(),
								"connURL=" + connURL);
						current = (StreamConnectionNotifier) Connector
								.open(connURL);
						// Published to the shared field so that close(), called on another thread,
						// can reach the notifier this pass is blocked on.
						notifier = current;
						ClientSingleton.toLog(this.getClass().getSimpleName(),
								"notifier=" + current);

						// Blocks until a client connects.
						connection = current.acceptAndOpen();
						ClientSingleton.toLog(this.getClass().getSimpleName(),
								"connection=" + connection);
						RemoteDevice rd = RemoteDevice
								.getRemoteDevice(connection);
						System.out.println(
								"New client connection... " + rd.getFriendlyName(false));

						try (DataInputStream din = connection.openDataInputStream()) {
							// readUTF expects a two-byte length followed by modified UTF-8, which
							// is what writeUTF in btConnect produces.
							String s = din.readUTF();
							ClientSingleton.toLog(
									this.getClass().getSimpleName(),
									"BluetoothConnectionTask s=" + s);
							connection.close();

						}
						current.close();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure, including a notifier closed by close(), ends the loop for
						// good.
						break;
					} finally {
						// Releases the connection and notifier when an exception skipped the
						// closes above. IOExceptions from these closes are ignored.
						if (connection != null) {
							try {
								connection.close();
							} catch (IOException e) {
							}
						}
						if (current != null) {
							try {
								current.close();
							} catch (IOException e) {
							}
						}
					}
					System.out.println("AFTER DATA RECIEVED");
				}
			});
		}
	}

	/**
	 * Does not change loopToken. It stops a running loop only through the down flag, or through
	 * the closed notifier making the blocked accept fail.
	 */
	public void close() {
		if (notifier != null) {
			try {
				notifier.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			notifier = null;
		}
		connectedDevice.set(null);
		down = true;

	}

	/**
	 * Each call starts a new plain thread that opens a client connection from the record's URL,
	 * writes the fixed string "messageOut" with writeUTF and closes. IOExceptions are only
	 * printed.
	 */
	public void btConnect(final ServiceRecord sr) {
		final Thread th = new Thread() {
			@Override
			public void run() {
				System.out.println("BTMIDlet.btConnect.run()");
				RemoteDevice rd = sr.getHostDevice();
				// NOAUTHENTICATE_NOENCRYPT requests neither authentication nor encryption; false lets either
				// side be master.
				String connectionURL = sr.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, // security
						false // mustBeMaster
				);
				StreamConnection streamConnection = null;
				try {
					System.out.println("Connecting to " + rd.getFriendlyName(false));
					System.out.println("Connecting to " + rd.getFriendlyName(false) + ", " + connectionURL);
					streamConnection = (StreamConnection) Connector.open(connectionURL);

					try (DataOutputStream dataout = streamConnection.openDataOutputStream()) {
						dataout.writeUTF("messageOut");
					}
					System.out.println("Closing");

					// The finally below closes the stream connection again on every path,
					// including after an IOException.
					streamConnection.close();
				} catch (IOException ioe) {
					System.out.println("BTMIDlet.btConnect, exception &" + ioe);
				} finally {
					if (streamConnection != null) {
						try {
							streamConnection.close();
						} catch (IOException e) {
						}
					}
				}
			}
		};
		th.start();
	}
}
