/*
 * Keeps recent log records in memory in order of their last time, merges repeats and moves older
 * records to a DataStore. putLog is the single write path: it folds a repeat into an existing
 * record or appends a new one, notifies listeners, and triggers an async sync when the list nears
 * its size limit; an hourly task syncs too. Readers take the newest records, or a time range
 * filtered by severity, module, title and status, topping up from the store when memory does not
 * reach back far enough. ProtocolLogger feeds protocol output into putLog.
 */
package org.melnolin.sn.services.logging;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.services.store.DataStore;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;

/**
 * This class is responsible for managing log data
 */
public class LogEntryManager {

	private final static Logger logger = LogManager.getLogger(LogEntryManager.class);
	/**
	 * Ordered by last time: new records and merged repeats both go to the end, which the binary
	 * searches in getLogs rely on.
	 */
	private List<LogEntry> logs = Collections.synchronizedList(new ArrayList<>());
	private final List<LogEntryListener> listeners = new ArrayList<>();
	/**
	 * ram_limit minus grace_num (9900 by default) is the size at which putLog schedules a sync;
	 * sync_limit is how many newest records stay in memory after one; backtrack_limit is how far
	 * back putLog looks for repeats.
	 */
	private int ram_limit = 10000;
	private int sync_limit = 1000;
	private int grace_num = 100;
	private int backtrack_limit = 100;
	/**
	 * Set to the wall clock whenever a record is added or merged, so readers can tell whether
	 * anything changed.
	 */
	private long last_updated = 1;
	private DataStore store = null;
	private static LogEntryManager instance;
	private final ScheduledExecutorService executor;
	private final ProtocolLogger protocolLogger = new ProtocolLogger();
	public static final String TAG = "Log System";

	public static synchronized LogEntryManager getInstance() {
		if (instance == null) {
			instance = new LogEntryManager();
		}
		return instance;
	}

	public ProtocolLogger getProtocolLogger() {
		return protocolLogger;
	}

	public void setStore(DataStore store) {
		this.store = store;
	}

	public long getLastUpdated() {
		return last_updated;
	}

	public void putLog(String module, Severity severity, String message, String title, String status, long timestamp) {
		if (module == null) {
			module = "unknown";
		}
		if (message != null) {
			// The sync runs on the executor so the caller is not held up while records are written
			// to the store.
			if (logs.size() >= ram_limit - grace_num) {
				final Runnable r = new Runnable(){
					@Override
					public void run() {
						syncData(false);
					}
				};
				executor.schedule(r, 0, TimeUnit.SECONDS);
			}
			LogEntry entry;
			synchronized (this) {
				if (logs.size() > 0) {
					// scan last few records for duplicates
					for (int i = logs.size() - 1; (i >= 0) && (i > logs.size() - backtrack_limit - 1); i--) {
						// Title and status count only when the caller supplies them: a null title
						// matches any stored title, but a given one must be equal.
						final LogEntry log = logs.get(i);
						// backtrack as long as no match on message, severity, module, title and status
						if (message.equals(log.message) && 
								log.module != null && log.module.equals(module) && 
								(title == null || (log.title != null && log.title.equals(title))) &&
								(status == null || (log.status != null && log.status.equals(status))) && 
								log.severity == severity) {
							// The record moves to the end with its new last time so the list stays
							// ordered by last; only error and warning repeats reach listeners.
							log.last = timestamp;
							log.N++;
							logs.remove(i);
							logs.add(log);
							last_updated = System.currentTimeMillis();
							if (severity == Severity.ERROR || severity == Severity.WARNING) {
								notifylisteners(log);
							}
							return;
						}
					}
				}
				// New records are always reported to listeners, after the lock is released.
				entry = new LogEntry(module, severity, message, title, status, timestamp, timestamp);
				logs.add(entry);
				last_updated = System.currentTimeMillis();
			}
			notifylisteners(entry);
		}
	}

	/**
	 * Returns up to limit newest records, oldest first; with 5 records and limit 3 it returns
	 * indices 2 to 4.
	 */
	public LogEntry[] getNewestLogs(int limit) {
		synchronized (this) {
			synchronized (logs) {
				final int len = logs.size() < limit ? logs.size() : limit;
				final LogEntry[] data = new LogEntry[len];
				if (len > 0) {
					final List<LogEntry> list = logs.subList(logs.size() - len, logs.size());
					return list.toArray(data);
				}
				return data;
			}
		}
	}

	/**
	 * Walks back from the newest collecting records whose module equals the given one ignoring
	 * case (null takes all), then reverses so the result is oldest first.
	 */
	public LogEntry[] getNewestLogs(int limit, String module) {
		final List<LogEntry> list = new ArrayList<>();
		synchronized (logs) {
			for (int i = logs.size() - 1; i >= 0 && list.size() < limit; i--) {
				final LogEntry e = logs.get(i);
				if (module == null || e.module.equalsIgnoreCase(module)) {
					list.add(e);
				}
			}
		}
		Collections.reverse(list);
		return list.toArray(new LogEntry[list.size()]);
	}

	/**
	 * from and to are millisecond times: a negative from means from the start and a negative to
	 * means now, and from at least -1 with to exactly -2 takes the oldest matches in range instead
	 * of the newest.
	 */
	public LogEntry[] getLogs(long from, long to, int limit, Map<String, String> params) {
		final LinkedList<LogEntry> data = new LinkedList<>();
		final String severityFilter = params.get(LogEntry.FIELD_SEVERITY);
		final String moduleFilter = params.get(LogEntry.FIELD_MODULE);
		final String titleFilter = params.get(LogEntry.FIELD_TITLE);
		final String statusFilter = params.get(LogEntry.FIELD_STATUS);
		final boolean from_first;
		long ffrom = from;
		long tto = to;
		from_first = from >= -1 && to == -2;
		final Severity[] sfilter = getSeverityFilter(severityFilter);
		if (from < 0) {
			ffrom = 1;
		}
		if (to < 0) {
			tto = System.currentTimeMillis();
		}

		int inx_from, inx_to;
		synchronized (logs) {
			// A miss returns -(insertion point) - 1, so abs(result + 1) is the insertion point: -4
			// becomes index 3. The scanned range runs from inx_from up to but not including
			// inx_to.
			inx_from = Collections.binarySearch(logs, new LogEntry(null, null, ffrom));
			inx_to = Collections.binarySearch(logs, new LogEntry(null, null, tto));
			if (inx_from < 0) {
				inx_from = Math.abs(inx_from + 1);
			}
			if (inx_to < 0) {
				inx_to = Math.abs(inx_to + 1);
			}
			if (from_first) {
				for (int i = inx_from; (i < inx_to) && (data.size() < limit); i++) {
					final LogEntry e = logs.get(i);
					if (LogEntryManager.matchesCriteria(e, sfilter, moduleFilter, titleFilter, statusFilter)) {
						data.addFirst(logs.get(i));
					}
				}
			} else {
				// Walking backward and prepending yields the newest limit matches in ascending
				// order.
				for (int i = inx_to - 1; (i >= inx_from) && (data.size() < limit); i--) {
					final LogEntry e = logs.get(i);
					if (LogEntryManager.matchesCriteria(e, sfilter, moduleFilter, titleFilter, statusFilter)) {
						data.addFirst(logs.get(i));
					}
				}
			}
		}

		// If memory fell short of limit and its oldest record starts after from, the rest is
		// requested from the store with the same filters and placed ahead of the memory results; a
		// store failure is reported and the memory results are still returned.
		if (data.size() < limit && getFirstTimestamp() > from && store != null) {
			final int new_limit = limit - data.size();
			try {
				final LogEntry[] store_logs = store.getLogs(from, to, new_limit, severityFilter, moduleFilter, titleFilter, statusFilter);
				if (store_logs != null && store_logs.length > 0) {
					LogEntry en;
					for (int i = store_logs.length - 1; i >= 0; i--) {
						en = store_logs[i];
						data.addFirst(en);
					}
				}
			} catch (Exception e) {
				Notification.report(LogEntryManager.TAG, Severity.WARNING, "Exception while retrieving stored log data: " + e.getMessage());
			}
		}
		final LogEntry[] array = new LogEntry[data.size()];
		return data.toArray(array);
	}

	public int deleteLogs(long from, long to) {
		if (store != null) {
			return store.deleteLogs(from, to);
		}
		return 0;
	}

	private long getFirstTimestamp() {
		if (logs.size() > 0) {
			return logs.get(0).first;
		}
		return -1;
	}

	/**
	 * Every given criterion must hold: severity is any listed one, module is a prefix of the
	 * record's module, title is a prefix or the wildcard, and status equals ignoring case or is
	 * the wildcard. A null criterion is not checked.
	 */
	private static boolean matchesCriteria(LogEntry log, Severity[] severities, String module, String title, String status) {
		if (severities != null && severities.length > 0) {
			boolean match = false;
			for (Severity s : severities) {
				if (log.severity == s) {
					match = true;
					break;
				}
			}
			if (!match) {
				return false;
			}
		}
		if (module != null && (log.module == null || !log.module.startsWith(module))) {
			return false;
		}
		if (title != null && (log.title == null || (!title.equals(LogEntry.WILDCARD) && !log.title.startsWith(title)))) {
			return false;
		}
		if (status != null && (log.status == null || (!status.equals(LogEntry.WILDCARD) && !log.status.equalsIgnoreCase(status)))) {
			return false;
		}
		return true;
	}

	public void clearLogs() {
		logs.clear();
	}

	public int getSyncLimit() {
		return sync_limit;
	}

	public void setSyncLimit(int limit) {
		sync_limit = limit;
	}

	/**
	 * Each listener is kept once, in the order added.
	 */
	public void addListener(LogEntryListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeListener(LogEntryListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	public void clearAllListeners() {
		listeners.clear();
	}

	public void notifylisteners(LogEntry log) {
		for (LogEntryListener listener : listeners) {
			listener.onLogInsert(log.module, log.severity, log.message, log.last);
		}
	}

	/**
	 * Saves the oldest records to the store and drops them from memory, keeping the sync_limit
	 * newest unless syncAll; with 9900 records and a limit of 1000, 8900 are saved. Records are
	 * removed only after saveLogs returns, so a failure leaves them in memory. Holding this lock
	 * keeps the merge step in putLog from running meanwhile.
	 */
	public synchronized void syncData(boolean syncAll) {
		if (store != null) {
			try {
				final int len = logs.size() - (syncAll ? 0 : sync_limit);
				if (len > 0) {
					final LogEntry[] data = new LogEntry[len];
					final List<LogEntry> temp = logs.subList(0, len);
					store.saveLogs(temp.toArray(data));
					logger.debug("Syncing LOG data, added " + len + " logs to storage");
					logs.subList(0, len).clear();
				}
			} catch (Exception e) {
				logger.error(e);
				if (syncAll) {
					System.out.println("Exception while saving log data: " + e.getMessage());
				}
			}
		}
	}

	private LogEntryManager() {
		last_updated = System.currentTimeMillis();
		executor = Executors.newSingleThreadScheduledExecutor();
		// Create a task which will be executed periodically to sync data to store.
		final Runnable r = new Runnable(){
			@Override
			public void run() {
				syncData(false);
			}
		};
		// First periodic sync one hour after creation, then hourly.
		executor.scheduleAtFixedRate(r, 3600, 3600, TimeUnit.SECONDS);
	}

	/**
	 * "error|warning" is uppercased and split on |, and unknown names are dropped; returns null
	 * when no name is valid, which matchesCriteria treats as no severity filter.
	 */
	private static Severity[] getSeverityFilter(String filter) {
		final ArrayList<Severity> list = new ArrayList<>();
		if (filter != null) {
			filter = filter.toUpperCase();
			final String[] data = filter.split("\\|");
			for (String d : data) {
				Severity s = Severity.toSeverity(d);
				if (s != Severity.INVALID) {
					list.add(s);
				}
			}
			if (list.size() > 0) {
				final Severity[] finaldata = new Severity[list.size()];
				return list.toArray(finaldata);
			}
		}
		return null;
	}

	/**
	 * Receives protocol output and logs it, registering itself on protocol instances as they are
	 * added and removing itself as they are removed.
	 */
	public final class ProtocolLogger implements OutputCallable, SNProtocolManagerListener {

		private boolean debug = false;

		public void setDebug(boolean debug) {
			this.debug = debug;
		}

		@Override
		public void postUpdate(String module, OutputType type, String update, String title) {
			// Routine output is not logged at all, and debug output only while debug is on.
			if (type == OutputType.TRACE || type == OutputType.REGULAR || type == OutputType.REGULAR_ECHO || 
					type == OutputType.OUTPUT || type == OutputType.OUTPUT_ECHO)
				return;
			if (type == OutputType.DEBUG && debug == false)
				return;
			if (update != null) {
				Severity severity;
				// Each remaining output type maps to the severity of the same name; any other type
				// becomes INFO.
				switch (type) {
				case WARNING:
					severity = Severity.WARNING;
					break;
				case ERROR:
					severity = Severity.ERROR;
					break;
				case DEBUG:
					severity = Severity.DEBUG;
					break;
				case API:
					severity = Severity.API;
					break;
				case SYSLOG:
					severity = Severity.SYSLOG;
					break;
				case CRITICAL:
					severity = Severity.CRITICAL;
					break;
				default:
					severity = Severity.INFO;
				}
				// Protocol records carry no status and are stamped with the current time.
				LogEntryManager.getInstance().putLog(module, severity, update, title, null, System.currentTimeMillis());
			}
		}

		@Override
		public void onAddProtocolInstance(SNProtocol instance, int id) {
			if (instance != null) {
				instance.addOutputCallable(this);
			}
		}

		@Override
		public void onRemoveProtocolInstance(SNProtocol instance, int id) {
			if (instance != null) {
				instance.removeOutputCallable(this);
			}
		}
		
		@Override
		public void onBindDevice(SNMessageProtocol protocol, Device device) { }

		@Override
		public void onReleaseDevice(SNMessageProtocol protocol, Device device) { }
		
		/**
		 * Registers on instances created before this listener was attached.
		 */
		public void addExisting(List<SNProtocol> list) {
			for (SNProtocol p : list) {
				p.addOutputCallable(this);
			}
		}
	}

}
