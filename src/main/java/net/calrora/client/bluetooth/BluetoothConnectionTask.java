/*
 * Runs as a JavaFX background task that opens an RFCOMM server endpoint on the local adapter,
 * waits for a single client, logs the first text line that client sends, and then closes both the
 * client connection and the server endpoint. The notifier and connection are kept in fields, and
 * their getters return null until the task has opened them.
 */
package net.calrora.client.bluetooth;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import javafx.concurrent.Task;

import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.StreamConnectionNotifier;

import net.calrora.client.connector.ClientSingleton;

public class BluetoothConnectionTask extends Task<Void> {

	private StreamConnectionNotifier notifier;

	private StreamConnection connection;

	public StreamConnection getConnection() {
		return connection;
	}

	public StreamConnectionNotifier getNotifier() {
		return notifier;
	}

	@Override
	protected Void call() throws Exception {
		String url;
		try {
			LocalDevice local = LocalDevice.getLocalDevice();
			try {
				local.setDiscoverable(DiscoveryAgent.GIAC);
			} catch (BluetoothStateException ex) {
				// failing to become discoverable is ignored here
			}
			UUID uuid = new UUID(80087355L);
			url = "btspp://localhost:" + uuid + ";name=RemoteBluetooth";
			// If getting the local device or opening the server URL fails, the error is printed
			// and the task returns null at once, so notifier stays null and the blocking section
			// below never runs.
			notifier = (StreamConnectionNotifier) Connector.open(url);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		try {
		// acceptAndOpen blocks until a client connects; if it throws, the finally block below
		// still closes the notifier.
		connection = notifier.acceptAndOpen();

		try (InputStream inputStream = connection.openInputStream();
				BufferedReader bReader = new BufferedReader(new InputStreamReader(inputStream))) {
			// Returns null when the stream ends before any character arrives, and the log then
			// shows lineRead=null.
			String lineRead = bReader.readLine();

			ClientSingleton.toLog(this.getClass().getSimpleName(),
					"BluetoothConnectionTask lineRead=" + lineRead);

			connection.close();
		}
		} finally {
			// The nested try/finally makes sure the notifier is closed even when closing the
			// connection throws.
			try {
				if (connection != null) {
					connection.close();
				}
			} finally {
				notifier.close();
			}
		}
		System.out.println("AFTER DATA RECIEVED");
		return null;
	}

}
