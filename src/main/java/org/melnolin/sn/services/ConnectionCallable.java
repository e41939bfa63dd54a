package org.melnolin.sn.services;

/**
 * Auto-connect control for one interface. The value returned by getConnectionFilterField names
 * this interface's array within the shared auto-connect setting.
 */
public interface ConnectionCallable {

	/**
	 * Schedule an auto-connect check to be done
	 * @param delay delay (in milliseconds) before the check is started
	 */
	void scheduleAutoConnectCheck(long delay);

	/**
	 * Control if an adapter is setup for auto-connect or not
	 * @param adapter the adapter
	 * @param setting if true auto connect is turned on
	 */
	void setAutoConnect(String adapter, boolean setting);

	/**
	 * Return the autoconnect status of an adapter
	 * @param adapter the adapter
	 * @return true if adapter will be included in any auto-connect request
	 */
	boolean isAutoConnectEnabled(String adapter);

	/**
	 * Called if the interface accepts an autoconnect setting for an adapter
	 * @param adapter adapter to be checked
	 * @return true if the setting is available
	 */
	boolean isAutoConnectSettingAvailable(String adapter);

	/**
	 * Returns the field name under which this interface keeps its auto-connect filter
	 */
	String getConnectionFilterField();
	
}
