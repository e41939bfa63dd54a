/*
 * Callback through which LogEntryManager reports inserted log records to other components.
 */
package org.melnolin.sn.services.logging;

import org.melnolin.utilities.Severity;

public interface LogEntryListener {

	public void onLogInsert(String module, Severity severity, String message, long time);
	
}
