package org.melnolin.sn.services;

import java.util.Map;

/**
 * Bluetooth stack operations keyed by an adapter address string, plus device search status.
 */
public interface BluetoothCallable {
	/**
	 * Connect to a bluetooth device
	 * @param intf mac address string
	 */
	void connectBTAdapter(String intf, boolean notifySuccess);

	/**
	 * Disconnect a bluetooth adapter
	 */
	boolean disconnectBTAdapter(String intf);
	
	/**
	 * Returns true if the bluetooth adapter is connected
	 */
	boolean isConnected(String intf);


	Map<String, String> getDeviceList(String filter, long timeout);
		
	/**
	 * Read together with getLastDeviceSearchTimestamp to see whether a search is running and when
	 * one last ran.
	 */
	boolean isDeviceSearchInProgress();

	long getLastDeviceSearchTimestamp();

}
