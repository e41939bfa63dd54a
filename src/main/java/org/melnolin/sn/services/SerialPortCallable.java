package org.melnolin.sn.services;

import org.melnolin.sn.protocol.phy.SerialDriverSettings;

/**
 * Serial stack operations. Connecting takes full driver settings, while disconnecting and status
 * checks take only the adapter name.
 */
public interface SerialPortCallable {

	/**
	 * Connect to the serial port
	 * @param serial settings of the port to connect
	 */
	void connectSerial(SerialDriverSettings serial);

	/**
	 * Disconnect a serial adapter
	 */
	boolean disconnectSerial(String intf);
	
	/**
	 * The argument is the same adapter name string that disconnectSerial takes.
	 */
	boolean isConnected(String adapter);

	/**
	 * returns the list of available adapters
	 * @param inclusive filter to be used. if null no filter is applied
	 * @param timeout timeout for the port search
	 * @return list of adapters
	 */
	String[] getPortList(String inclusive, long timeout);

	/**
	 * Returns true if the device search is currently in Async mode
	 * @return true if in async mode
	 */
	boolean isPortSearchInProgress();

	/**
	 * returns the timestamp of the last time the port search was triggered
	 * @return timestamp (in system)
	 */
	long getLastPortSearchTimestamp();
	
}
