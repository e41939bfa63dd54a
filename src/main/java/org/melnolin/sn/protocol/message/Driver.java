package org.melnolin.sn.protocol.message;

/**
 * The driver is responsible for queuing queries (reads) and commands (writes)
 */
public interface Driver {

	public int getResponsiveness();	
	
	public int getRoundtripInterval();
	
	public int getTimeoutInterval();
	
	public boolean getAutoRefresh();

	/**
	 * Returns the flags the driver uses for messages with this number.
	 */
	public MessageFlags getMessageFilter(int msgNumber);

	/**
	 * Gets called when a Message gets updated through a response Driver needs to
	 * find WAIT_QUERY or WAIT_COMMAND which is greater or equal than given status
	 * and relax it.
	 */
	public void notifyRelaxStatus(int msgNumber, int mclass);

	/**
	 * Deliver a new message to the Driver to cache, it will notify listeners of new
	 * data. For a known message - update values of definition. For unknown message
	 * - discard it. This might happen because e.g. we are writing a message which
	 * changes values on the webpage - the web user did not yet update his HTML
	 * document so we should ignore. This cached message values should be updated
	 * before writing the command to the actual device
	 */
	public void messageCallback(int msgNumber, Device peer);

	/**
	 * Called with the same arguments as messageCallback.
	 */
	public void discardCallback(int msgNumber, Device peer);
}
