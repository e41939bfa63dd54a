/*
 * Writes each Notification report to the activity log with the time it was handled, then posts it
 * to every registered OutputCallable under an OutputType mapped from its severity. install() makes
 * one private instance the default handler. Callables can be registered or removed from any thread
 * at any time, including while a report is being delivered.
 */
package org.melnolin.apps.desktop.idm;

import java.util.concurrent.CopyOnWriteArrayList;

import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.OutputCallable.OutputType;
import org.melnolin.utilities.Severity;

/**
 * The program's Notification handler: every report goes to the activity log
 * (LogEntryManager) and to the registered output callables (terminals, console).
 */
public class ActivityNotification extends Notification {

	/**
	 * Copy-on-write, so the loop in handle works on a snapshot and is not disturbed when a
	 * callable is added or removed during a report.
	 */
	private static final CopyOnWriteArrayList<OutputCallable> outputs = new CopyOnWriteArrayList<>();

	private ActivityNotification() {
	}

	/** Installs the handler for all Notification reports. */
	public static void install() {
		new ActivityNotification().setAsDefaultHandler();
	}

	public static void addOutputCallable(OutputCallable output) {
		// addIfAbsent keeps a callable that is registered twice from receiving each report twice.
		outputs.addIfAbsent(output);
	}

	public static void removeOutputCallable(OutputCallable output) {
		outputs.remove(output);
	}

	@Override
	protected boolean handle(String reporter, Severity severity, String message, String title, String status) {
		// The log entry is written before any output callable runs, so a callable that throws
		// cannot keep the report out of the log.
		LogEntryManager.getInstance().putLog(reporter, severity, message, title, status, System.currentTimeMillis());
		final OutputType type = toOutputType(severity);
		for (OutputCallable output : outputs) {
			output.postUpdate(reporter, type, message, title);
		}
		return false;
	}

	private static OutputType toOutputType(Severity severity) {
		// A null severity throws NullPointerException here. For example, ALARM gives WARNING and
		// FLOW gives DEBUG, and any severity not listed falls to INFO.
		switch (severity) {
		case WARNING: case ALARM: return OutputType.WARNING;
		case ERROR: case FATAL: return OutputType.ERROR;
		case DEBUG: case FLOW: return OutputType.DEBUG;
		case TRACE: return OutputType.TRACE;
		case API: return OutputType.API;
		case SYSLOG: return OutputType.SYSLOG;
		case CRITICAL: return OutputType.CRITICAL;
		default: return OutputType.INFO;
		}
	}
}
