/*
 * Discovers nearby devices and then searches each of them for a hands-free service, blocking the
 * caller until the stack's asynchronous callbacks report completion. getDevices runs one general
 * inquiry and waits on a lock object until inquiryCompleted notifies it. getBluetoothDevices then
 * goes through those devices one at a time, issuing a service search for each and waiting for
 * serviceSearchCompleted before starting the next. Exceptions are printed, and whatever has been
 * collected so far is returned.
 */
package net.calrora.client.bluetooth;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import net.calrora.client.connector.ClientSingleton;

public class BluetoothServiceSearch {

	private final UUID javax_obex_OBEXObjectPush_PROFILE = new UUID(0x1105L);
	private final UUID javax_obex_OBEXFileTransfer_PROFILE = new UUID(0x1106L);
	private final UUID javax_obex_HandsFree_PROFILE = new UUID(0x111eL);
	private final int URL_ATTRIBUTE = 0x100;

	/**
	 * Discovers bluetooth devices and searches each of them for the hands free service.
	 * 
	 * @return the map of device friendly names to devices.
	 */
	public Map<String, RemoteDevice> getBluetoothDevices() {
		/* UUID indicating the profile that we support */
		UUID[] searchUuidSet = new UUID[] { javax_obex_HandsFree_PROFILE };

		/* Object to wait for the discovery to complete */
		final Object serviceSearchCompletedEvent = new Object();

		// Attribute IDs requested in addition to the defaults that every service record returns.
		int[] attrIDs = new int[] {
				// Id of URL attribute
				URL_ATTRIBUTE };

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"getBluetoothDevices");

		// Keyed by friendly name, so when two devices share a name only the last one stored
		// remains. Every discovered device is added, whether or not it offers the service.
		Map<String, RemoteDevice> mapReturnResult = new HashMap<>();
		try {
			DiscoveryListener listener = new DiscoveryListener() {
				public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
				}

				public void inquiryCompleted(int discType) {
				}

				public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
					for (int i = 0; i < servRecord.length; i++) {
						// Records without a connection URL are skipped. For the rest, the host
						// device is put under its friendly name, which usually overwrites the same
						// entry added before the search.
						String url = servRecord[i].getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false);
						if (url == null) {
							continue;
						}
						RemoteDevice rd = servRecord[i].getHostDevice();
						try {
							mapReturnResult.put(rd.getFriendlyName(false), rd);
						} catch (IOException e) {
							e.printStackTrace();
						}

					}
				}

				public void serviceSearchCompleted(int transID, int respCode) {
					// Wakes the wait() in the loop below that is waiting on this search.
					synchronized (serviceSearchCompletedEvent) {
						serviceSearchCompletedEvent.notifyAll();
					}
				}
			};

			for (RemoteDevice remoteDevice : getDevices()) {
				mapReturnResult.put(remoteDevice.getFriendlyName(false), remoteDevice);
				// searchServices is called while holding the lock. Because serviceSearchCompleted
				// needs the same lock to notify, it cannot signal before wait() releases the lock,
				// so the completion cannot be missed.
				synchronized (serviceSearchCompletedEvent) {
					LocalDevice.getLocalDevice().getDiscoveryAgent()
							.searchServices(attrIDs, searchUuidSet, remoteDevice, listener);
					// wait() releases the lock until the completion callback fires. An exception
					// from any search jumps to the catch and skips the remaining devices.
					serviceSearchCompletedEvent.wait();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();

		}
		return mapReturnResult;
	}

	/**
	 * Returns the devices found by a general inquiry. Pre-known devices are only logged, not
	 * added.
	 */
	public List<RemoteDevice> getDevices() {

		ClientSingleton.toLog(this.getClass().getSimpleName(),
				"getDevices");
		final List<RemoteDevice> devicesDiscovered = new ArrayList<>();
		try {
			/*
			 * Object used to wait and notify when devices are
			 * discovered.
			 */
			final Object inquiryCompletedEvent = new Object();

			LocalDevice device = LocalDevice.getLocalDevice();

			// Pre-known devices are read only for the log output that follows.
			RemoteDevice[] devices = device.getDiscoveryAgent()
					.retrieveDevices(DiscoveryAgent.PREKNOWN);
			for (RemoteDevice d : devices) {
				ClientSingleton.toLog(this.getClass().getSimpleName(),
						"RemoteDevice  Adress : "
								+ d.getBluetoothAddress() + "\nName : "
								+ d.getFriendlyName(false)
								+ "\nAuthenticated : "
								+ d.isAuthenticated() + "\nTrusted : "
								+ d.isTrustedDevice());
			}

			DiscoveryListener listener = new DiscoveryListener() {
				/**
				 * Store discovered devices in the list
				 */
				public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
					// Called on the stack's thread while the caller is waiting inside the
					// synchronized block below.
					devicesDiscovered.add(btDevice);
				}

				/**
				 * Notify after discovery is finished
				 */
				public void inquiryCompleted(int discType) {
					synchronized (inquiryCompletedEvent) {
						inquiryCompletedEvent.notifyAll();
					}
				}

				public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
				}

				public void serviceSearchCompleted(int transID, int respCode) {
				}

			};

			// Uses the same lock-before-start pattern as the service search. If startInquiry
			// returns false, nothing is waited for and an empty list is returned.
			synchronized (inquiryCompletedEvent) {
				boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent()
						.startInquiry(DiscoveryAgent.GIAC, listener);
				if (started) {
					System.out.println("wait for device inquiry to complete...");
					inquiryCompletedEvent.wait();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return devicesDiscovered;
	}
}
