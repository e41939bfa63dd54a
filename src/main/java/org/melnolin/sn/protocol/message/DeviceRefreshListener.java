/*
 * Callback for changes to the auto-refresh flag and its interval.
 */
package org.melnolin.sn.protocol.message;

public interface DeviceRefreshListener {
	public void refreshSettingsUpdated(boolean value, int interval);
}
