package org.melnolin.apps.desktop.idm;

import org.melnolin.sn.protocol.phy.SerialDriverSettings;

/**
 * Callback that opens a serial connection with the given driver settings
 * (handed to the connection dialogs).
 */
public interface SerialCallable {
	/**
	 * Called by the connection dialogs with the settings chosen there.
	 */
	void connectSerial(SerialDriverSettings settings);
}
