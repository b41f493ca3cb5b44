/*
 * Implements a one-off diagnostic of the local Bluetooth stack, handed to TimerExecutor from the
 * constructor. The run logs the local and paired devices, starts an inquiry and sleeps a fixed 15
 * seconds rather than waiting for a completion callback. It then picks one device by exact
 * friendly name, searches it for the services in serviceIdTable, sleeps again, and connects to the
 * first service URL to log whether the link is authorized and encrypted. The listener callbacks
 * only fill two concurrent queues, and the run drains those queues after each sleep. Any exception
 * is logged once and ends the run.
 */
package net.calrora.client.bluetooth;

import com.intel.bluetooth.BluetoothConsts;

import java.util.Arrays;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.utils.scheduledwork.TimerExecutor;

public class BluetoothTest implements DiscoveryListener
{

	private final UUID hidServiceId = new UUID("0011", true);
	private final UUID ftpServiceId = new UUID("1106", true);
	private final UUID HANDS_FREE = new UUID(0x111eL);
	/**
	 * Only this table is passed to searchServices, so HANDS_FREE is the only service ID searched
	 * for.
	 */
	private final UUID[] serviceIdTable = new UUID[] {HANDS_FREE};
	private final UUID protocolId = BluetoothConsts.RFCOMM_PROTOCOL_UUID;

	/**
	 * Concurrent queues, because the callbacks add entries on the stack's threads while the run
	 * thread polls them.
	 */
	private final Queue<RemoteDevice> foundRemoteDevices = new ConcurrentLinkedQueue<>();
	private final Queue<ServiceRecord> foundRemoteServices = new ConcurrentLinkedQueue<>();

	public BluetoothTest()
	{

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"BluetoothTest");
		// The constructor returns at once, and the diagnostic runs wherever TimerExecutor executes
		// it.
		TimerExecutor.getInstance().start(this::startDeviceAccessTest);

	}

	private void startDeviceAccessTest()
	{
		try
		{
			ClientSingleton.toLog(this.getClass().getSimpleName(),
					"startDeviceAccessTest " + LocalDevice.isPowerOn());
			// With the adapter powered off, the run ends after this log line.
			if (LocalDevice.isPowerOn())
			{
				// Anzeigen, wer ich bin
				LocalDevice ld = LocalDevice.getLocalDevice();
				String sLocalName = ld.getFriendlyName();
				ClientSingleton.toLog(this.getClass()
						.getSimpleName(),
						"mein Ger\u00e4t hei\u00dft: {0}" + sLocalName);

				// Den Discoveryagent besorgen zum Suchen von Geräten
				DiscoveryAgent agent = ld.getDiscoveryAgent();

				// Vorhandene Geräte holen
				RemoteDevice[] knownPairingPartners = agent.retrieveDevices(DiscoveryAgent.PREKNOWN);

				// retrieveDevices may return null instead of an empty array when no devices are
				// known.
				if (knownPairingPartners != null)
				{
					ClientSingleton.toLog(this.getClass()
							.getSimpleName(),
							"Meine Freunde hei\u00dfen: ");
					for (RemoteDevice rd : knownPairingPartners)
					{
						ClientSingleton.toLog(this.getClass()
								.getSimpleName(),
								"{0}" + rd.getFriendlyName(false)
								+ " : {1}" + rd.getBluetoothAddress());
					}
				}

				// Weitere Geräte suchen, Liste leeren
				foundRemoteDevices.clear();
				// startInquiry returns immediately and devices arrive through deviceDiscovered.
				// Its boolean result is not checked.
				agent.startInquiry(DiscoveryAgent.GIAC, this);
				ClientSingleton.toLog(this.getClass().getSimpleName(),
						"Ger\u00e4tesuche gestartet");

				// 15 Sekunden auf die Gerätesuche warten
				try
				{
					// An interrupt just cuts the wait short. Devices reported after this point
					// stay in the queue until the next clear.
					Thread.sleep(15000);
				}
				catch (InterruptedException ex)
				{
				}
				ClientSingleton.toLog(this.getClass().getSimpleName(),
						"Ger\u00e4tesuche warten beendet");

				/** Liste gefundener Geräte auswerten */
				RemoteDevice myRD = null;
				ClientSingleton.toLog(this.getClass().getSimpleName(),
						"Ger\u00e4te gefunden: ");
				// Drains the whole queue. If several devices carry the wanted name, the last one
				// polled becomes myRD.
				while (!foundRemoteDevices.isEmpty())
				{
					RemoteDevice device = foundRemoteDevices.poll();
					ClientSingleton.toLog(this.getClass()
							.getSimpleName(), "{0} "
							+ device.getFriendlyName(false) + ": {1}"
							+ device.getBluetoothAddress());
					//get the remoteDevice by its name from my mqueue
					if (device.getFriendlyName(false).equals("Poly V5200 Series"))
					{
						myRD = device;
					}
				}
				if (myRD != null)
				{

					/** service discovery durchführen */
					// starten
					foundRemoteServices.clear();
					// A null attribute set asks only for the default attributes.
					agent.searchServices(null, serviceIdTable, myRD, this);
					ClientSingleton.toLog(this.getClass()
							.getSimpleName(),
							"Servicesuche gestartet");

					// 15 Sekunden auf die Servicesuche warten
					try
					{
						Thread.sleep(15000);
					}
					catch (InterruptedException ex)
					{
					}
					ClientSingleton.toLog(this.getClass()
							.getSimpleName(),
							"Servicesuche warten beendet foundRemoteServices.isEmpty()="
							+ foundRemoteServices.isEmpty());

					if (!foundRemoteServices.isEmpty())
					{
						ClientSingleton.toLog(this.getClass()
								.getSimpleName(),
								"Services gefunden: ");

						String url = null;
						while (!foundRemoteServices.isEmpty())
						{
							ServiceRecord record = foundRemoteServices.poll();
							// Only the first record yielding a non-null URL sets url. Later
							// records just log that same URL again.
							if (url == null)
							{
								url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
							}
							ClientSingleton.toLog(this.getClass()
									.getSimpleName(),
									"url: {0} " + url);

						}

						if (url != null)
						{

							ClientSingleton.toLog(this.getClass()
									.getSimpleName(),
									"versuche connection: {0} " + url);
							// Blocks until connected. The finally below closes the connection
							// whatever the checks log.
							StreamConnection connection = (StreamConnection) Connector.open(url);
							try
							{

							ClientSingleton.toLog(this.getClass()
									.getSimpleName(),
									"Connection ge\u00f6ffnet");

							// Autorisierung und Verschlüsselung prüfen
							if (myRD.isAuthorized(connection) && myRD.isEncrypted())
							{
								ClientSingleton.toLog(this.getClass()
										.getSimpleName(), "yippie!");
							}
							else
							{
								ClientSingleton.toLog(this.getClass()
										.getSimpleName(), "kacka!");
							}
							}
							finally
							{
								connection.close();
							}
						}

					}
					else
					{
						ClientSingleton.toLog(this.getClass()
								.getSimpleName(),
								"keine Services gefunden");
					}
				}

			}

		}
		catch (Exception ex)
		{
			// Catches every exception from the run, including connection failures, and only logs
			// it.
			ClientSingleton.toLog(this.getClass().getSimpleName(),
					"Huston we have a problem: {0} " + ex);
		}
	}

	// gefundene Geräte werden in eine Liste verschoben
	public void deviceDiscovered(RemoteDevice rd, DeviceClass dc)
	{
		// Runs on the stack's thread during the inquiry.
		foundRemoteDevices.add(rd);
	}

	// gefundene Services werden der Liste hinzugefügt
	public void servicesDiscovered(int transID, ServiceRecord[] servRecord)
	{
		// Each callback batch is appended, so records from several batches accumulate until the
		// run drains them.
		foundRemoteServices.addAll(Arrays.asList(servRecord));
	}

	// Ende der Servicesuche melden
	public void serviceSearchCompleted(int transID, int respCode)
	{
		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"Servicesuche thread beendet");

	}

	// abgeschlossene Inquiry melden
	public void inquiryCompleted(int discType)
	{
		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"Ger\u00e4tesuche thread beendet");
	}
}
