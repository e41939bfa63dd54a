package org.melnolin.sn.protocol;

/**
 * Interface for the proxy service, used to proxy device connections.
 *
 */
public interface ProxyService {

	/**
	 * Method used by SNP protocol layer to forward the data upstream to the proxy layer by using the provided callback scheme.
	 * @param buffer - reference data storage
	 * @param index - offset to start of message data (ID byte included)
	 * @param length - data length to forward
	 * @param reference - protocol layer making the call
	 * @return positive if the data was succesfully forwarded
	 */
	public int receiveData(byte[] buffer, int index, int length, SNProtocol reference);
	
	/**
	 * Gets the proxy port for a specific device.
	 * @param device - name of device to get proxy port for
	 * @return the port number, or -1 if unavailable
	 */
	public int getDevicePort(String device);
	
	/**
	 * Gets the proxy port for a specific protocol layer.
	 * @param reference - protocol layer reference
	 * @return the port number, or -1 if unavailable
	 */
	public int getPort(SNProtocol reference);
	
	/**
	 * Gets the number of active sessions on a specific device.
	 * @param device - name of device to check for active sessions
	 * @return number (0 or higher) of active sessions, or -1 if unavailable
	 */
	public int getDeviceSessionCount(String device);
	
	/**
	 * Gets the number of active sessions on a specific protocol layer.
	 * Usually this metric is used to retrieve the number of sessions on a specific bind.
	 * @param reference - protocol layer reference
	 * @return number (0 or higher) of active sessions, or -1 if unavailable
	 */
	public int getSessionCount(SNProtocol reference);
	
	/**
	 * Checks if the proxy service is running on specific a protocol instance
	 * @param reference - protocol layer reference
	 * @return true if the service is running, false otherwise or if service layer is unavailable
	 */
	public boolean isRunning(SNProtocol reference);
	
	/**
	 * Starts the proxy service on a specified protocol layer instance
	 * @param reference - reference from where to start service
	 * @return false if instance is not available for binding the service
	 */
	public boolean connect(SNProtocol reference);
	
	/**
	 * Stops the proxy service on specified a protocol layer instance
	 * @param reference - reference from where to stop service
	 * @return false if instance is not available for bind the service
	 */
	public boolean disconnect(SNProtocol reference);
	
}
