package org.melnolin.sn.protocol;

/**
 * Interface for a Forward Session that is applied to the forwarding functionality of a protocol layer.
 * The interface contains operations for opening, closing and sending data on the established session,
 * as well as information obtained once the connection has been established such as the connection parameters and the
 * current status.
 */
public interface ForwardSession {
	
	/**
	 * @return the port used in the current connection
	 */
	public int getPort();
	
	/**
	 * @return the hostname or IP address used in the current connection
	 */
	public String getHostname();
	
	/**
	 * @return true if the connection is open, false if it is not open yet or was disconnected
	 */
	public boolean isConnected();
	
	/**
	 * Tries to open the connection.
	 * @param hostname - hostname or IP address for the connection to open
	 * @param port - port parameter for the connection
	 * @param requester - reference to the protocol layer requesting the connection, or null if none
	 * @return true upon success, false otherwise
	 */
	public boolean connect(String hostname, int port, SNProtocol requester);
	
	/**
	 * Tries to close the connection.
	 */
	public void disconnect(boolean requester);
	
	/**
	 * Sends a portion of data out on the connection.
	 * @param data - reference to data container 
	 * @param offset - offset to fetch data from
	 * @param length - number of bytes to send, starting from offset
	 */
	public void sendData(byte[] data, int offset, int length);
	
}
