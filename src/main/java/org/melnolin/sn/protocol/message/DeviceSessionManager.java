/*
 * Coordinates device sessions: only one device loads at a time, a newly seen device with the same
 * label as a loaded one is swapped with it, and silent devices without a physical adapter are
 * closed. performSessionCheck releases the loading slot once the device has finished, resolves a
 * duplicate, then sweeps for timeouts. The loading timeout is the message handler's timeout times
 * 60; the idle sweep uses twice that.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class DeviceSessionManager {
	
	private static final int TIMEOUT_MULTIPLIER = 60;

	private DeviceManager deviceManager;
	
	private SNProtocolManager protocolManager;
	
	/**
	 * Holder of the single loading slot; null means free.
	 */
	private Device loadingDevice = null;
	
	private long loadingStarted = 0;
	
	/**
	 * Default 60000 ms until a device claims the loading slot.
	 */
	private int timeout = 1000 * TIMEOUT_MULTIPLIER;

	private static final Logger logger = LogManager.getLogger(DeviceSessionManager.class);
	
	DeviceSessionManager(DeviceManager deviceManager, SNProtocolManager protocolManager) {
		this.deviceManager = deviceManager;
		this.protocolManager = protocolManager;
	}

	/**
	 * If the old device sits on a physical adapter and the new one on a virtual or undefined one,
	 * the new adapter is disconnected. Otherwise the old device is unbound and disconnected,
	 * rebound to the new device's handler, and the new device is closed, so the old device keeps
	 * its state on the new connection. If any lookup returns null, the old device is closed
	 * instead.
	 */
	private synchronized void performDeviceSwap(Device oldDevice, Device newDevice) {
		SNMessageProtocol oldMessageHandler = protocolManager.getMessageHandler(oldDevice);
		SNPhysicalProtocol oldPhysicalAdapter = protocolManager.getPhysicalAdapter(oldDevice);
		SNPhysicalProtocol newPhysicalAdapter = protocolManager.getPhysicalAdapter(newDevice);
		if (oldMessageHandler != null && oldPhysicalAdapter != null && newPhysicalAdapter != null ) {
			if (AdapterType.isPhysical(oldPhysicalAdapter.getAdapterType()) && AdapterType.isVirtualOrUndefined(newPhysicalAdapter.getAdapterType())) {
				Notification.report("DeviceManager", Severity.ERROR, 
						String.format("Device %s is already connected to an existing physical adapter %s", deviceManager.getDeviceLabel(oldDevice), oldPhysicalAdapter.getIdentifier()));
				newPhysicalAdapter.disconnect();
				return;
			}
			
			oldMessageHandler.unbindDevice(oldDevice);
			oldPhysicalAdapter.disconnect();
			
			SNMessageProtocol newMessageHandler = protocolManager.getMessageHandler(newDevice);
			if (newMessageHandler != null) {
				newMessageHandler.bindDevice(oldDevice);
				Notification.report("DeviceManager", Severity.INFO, "Takeover of already connected device: " + deviceManager.getDeviceLabel(oldDevice));
				deviceManager.removeAndCloseDevice(newDevice, true);
			}
		} else {
			deviceManager.removeAndCloseDevice(oldDevice, true);
		}
		logger.debug("Finished duplicate swap: " + oldDevice);
	}
	
	
	void performSessionCheck(Device device) {
		if (device.isFinishedLoading()) {
			clearLoadingDevice(device);
		}
		
		Device duplicate = getActiveDuplicate(device);
		if (duplicate != null) {
			performDeviceSwap(duplicate, device);
		}
		checkDeviceTimeouts();
	}
		
	/**
	 * An expired slot is released first; a free slot is claimed and timed from now. Example:
	 * handler timeout 500 gives a 30000 ms load window.
	 */
	boolean isAllowedLoading(Device device) {
		checkLoadTimeout();
		if (loadingDevice != null && !loadingDevice.equals(device)) {
			return false;
		}
		if (loadingDevice == null) {
			loadingStarted = System.currentTimeMillis();
			timeout = device.getMessageHandler().getTimeout() * TIMEOUT_MULTIPLIER;
			loadingDevice = device;
		}
		return true;
	}
	
	synchronized void clearLoadingDevice(Device device) {
		if (loadingDevice != null && loadingDevice.equals(device)) {
			loadingDevice = null;
		}

	}
	
	/**
	 * Devices are collected first and closed afterwards, outside the loop over the device list.
	 * Example: timeout 60000 closes a non-virtual device with no adapter after 120000 ms without
	 * updates.
	 */
	private void checkDeviceTimeouts() {
		long time = System.currentTimeMillis();
		ArrayList<Device> closing = new ArrayList<Device>(); 
		for (String root : deviceManager.getDeviceList()) {
			Device dev = deviceManager.getDevice(root);
			boolean virtual = deviceManager.isVirtual(dev);
			if (time - dev.getLastUpdated() > (timeout * 2) && protocolManager.getPhysicalAdapter(dev) == null && !virtual) {
				closing.add(dev);
			}
		}
		for (Device dev : closing) {
			deviceManager.removeAndCloseDevice(dev, true);
		}
	}
	
	/**
	 * Only other loaded devices with an equal non-null label match; the first found is returned.
	 */
	private Device getActiveDuplicate(Device device) {
		String label = deviceManager.getDeviceLabel(device);
		if (label != null) {
			for (String root : deviceManager.getDeviceList()) {
				Device dev = deviceManager.getDevice(root);
				if (!dev.equals(device)) {
					if (dev.isFinishedLoading()) {
						String l = deviceManager.getDeviceLabel(dev);
						if (l != null && l.equals(label)) {
							return dev;
						}
					}
				}
			}
		}
		return null;
	}

	
	private void checkLoadTimeout() {
		if (loadingDevice != null && System.currentTimeMillis() - loadingStarted > timeout) {
			loadingDevice = null;
		}
	}

}
