/*
 * Watches a device's filtered variables for values carrying modifiers, reports each new or cleared
 * one through Notification, plays a beep for beep-marked values, and keeps error and warning
 * counts derived from the last character of each stored value. Message updates enter through
 * notifyMessageUpdate, which starts a pass only for a watched message number or after a deferred
 * pass, and checkNotificationUpdates rate-limits passes. processUpdates fills the watched message
 * set lazily once the device has finished loading, then compares each variable's value against the
 * notifications map. Count changes reach listeners through the shared scheduled executor.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.SoundNotification;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class DeviceNotificationManager {

	private static final Logger logger = LogManager.getLogger(DeviceNotificationManager.class);
	
	private Device device;
    
    /**
     * Time of the last pass; starting at 0 lets the first call run at once.
     */
    private long lastUpdateTimestamp = 0;
    
    /**
     * Milliseconds, compared with a strict greater-than, so a call 1 ms after the last pass is
     * still deferred.
     */
    private static final int INTERVAL = 1;
    
    /**
     * Message numbers whose variables can show modifiers; filled by initMessages.
     */
    private List<Integer> updateMessages = new CopyOnWriteArrayList<>();
    
    private boolean initMessages = false;
    
    /**
     * Set when a pass was skipped by the rate limit, so that the next message update of any number
     * retries; the deferred pass only runs when such a later call arrives.
     */
    private boolean pendingUpdate = false; 
    
    private int errors = 0;
    
    private int warnings = 0;
    
    private Properties params;
    
    /**
     * Variable name mapped to the last modifier-carrying value seen for it; its entries drive both
     * the issue counts and the change detection.
     */
    private Map<String, String> notifications = new ConcurrentHashMap<String, String>();
    
    private List<DeviceNotificationListener> listeners = new CopyOnWriteArrayList<DeviceNotificationListener>();
    
	DeviceNotificationManager(Device device) {
		this.device = device;
		// Filter properties reused for every variable list and output call.
		this.params = DeviceAccess.getAdvancedDevelopmentFilters();
	}
	
	public static interface DeviceNotificationListener {
		public void notifyParameterChange(String param, String value, int errors, int warnings);
	}
	
	/**
	 * ERROR adds the device's own error count; WARNING and any other severity use only local
	 * counts. Example: errors 2, device errors 3, warnings 1 gives ERROR 5, WARNING 1, INFO 3.
	 */
	public int getIssueCount(Severity severity) {
		if (severity == Severity.ERROR) {
			return errors + device.getErrorCount();
		} else if (severity == Severity.WARNING) {
			return warnings;
		}
		return errors + warnings;
	}
	
	/**
	 * A name can appear twice if it is both stored here and listed by the device.
	 */
	public List<String> getListParametersWithIssues() {
		List<String> data = new ArrayList<String>();
		for (Map.Entry<String, String> entry : notifications.entrySet()) {
			Severity s = getSeverity(entry.getValue());
			if (s == Severity.WARNING || s == Severity.ERROR) {
				data.add(entry.getKey());
			}
		}
		data.addAll(device.getErrorParameters());
		return data;
	}
	
	public void addListener(DeviceNotificationListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(DeviceNotificationListener listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	
	public void removeAllListeners() {
		listeners.clear();
	}
	
    /**
     * Example: last pass at 1000 ms, a call at 1001 ms is deferred (1 is not > 1), a call at 1002
     * ms runs.
     */
    protected void checkNotificationUpdates() {
    	if (System.currentTimeMillis() - lastUpdateTimestamp > INTERVAL) {
    		lastUpdateTimestamp = System.currentTimeMillis();
    		processUpdates();
    	} else {
    		pendingUpdate = true;
    	}
    }
    
    /**
     * Until initMessages has run, updateMessages is empty, so only a pending deferred pass
     * triggers here.
     */
    protected void notifyMessageUpdate(Message msg) {
    	if (updateMessages.contains(msg.getNumber()) || pendingUpdate) {
    		checkNotificationUpdates();
    	}
    }
	
    /**
     * Registers a variable's message number once if any of its list values carries modifiers, then
     * stops scanning that variable. initMessages is set only when the list was non-empty, so an
     * empty list makes the next pass retry.
     */
    private void initMessages() {
		List<Variable[]> data = device.getVariableList(params, false);	
		if (!data.isEmpty()) {
			Variable[] vars = data.get(0);
			for (Variable v : vars) {
				InterpreterParameterVars inter = device.getMessageParser().getInterpreterVars(v.getName(), null, false);
				if (inter.list_values != null) {
					Set<String> values = inter.list_values.keySet();
					for (String val : values) {
						if (Variable.hasModifiers(val)) {
							Integer msg = device.getMessageParser().getMsgNum(v.getName());
							if (!updateMessages.contains(msg)) {
								updateMessages.add(msg);
							}
							break;
						}
					}	
				}
			}
			initMessages = true;
		}
		
    }
    
	/**
	 * New or changed modifier values are reported unless hidden; beep values are stored and sound
	 * a beep but do not refresh counts or notify listeners. A stored value whose modifiers have
	 * gone is reported as cleared, removed, and the counts refreshed. pendingUpdate is cleared
	 * even when the device throws IllegalStateException.
	 */
	private void processUpdates() {
		try {
		if (device.isFinishedLoading()) {
			if (!initMessages) {
				initMessages();
			}
			List<Variable[]> data = device.getVariableList(params, false);	
			if (!data.isEmpty()) {
				Variable[] vars = data.get(0);
				String module = device.getLabel() != null ? device.getLabel() : "Unknown";
				for (Variable v : vars) {
					int msg = device.getMessageNum(v);
					String val = v.getFormattedValueStringWithModifier();
					if (Variable.hasModifiers(val)) {
						// True for a first sighting or a value that differs from the stored one.
						if (!notifications.containsKey(v.getName()) || !notifications.get(v.getName()).equals(val)) {
							if (!v.isHidden()) {
								String output = device.outputDevice(null, params, msg, msg).trim();
								Notification.report(module, getSeverity(val), output);
							}
							if (Variable.isBeep(val)) {
								boolean beep = true;
								if (notifications.containsKey(v.getName())) {
									String exval = notifications.get(v.getName());
									if (exval.equals(val)) {
										beep = false;
									}
								}
								if (beep) {
									notifications.put(v.getName(), val);
									SoundNotification.getInstance().playBeep();
								}
							} else {
								notifications.put(v.getName(), val);
								refreshIssueCount(v.getName(), v.getFormattedValueStringWithModifier());
							}
						}	
					} else if (notifications.containsKey(v.getName())) {
						String existing = notifications.get(v.getName());
						// Stored values ending in "_" are removed silently.
						if (!existing.endsWith("_") && !v.isHidden()) {
							String output = device.outputDevice(null, params, msg, msg).trim();
							Notification.report(module, getSeverity(val), output);
						}
						notifications.remove(v.getName());
						refreshIssueCount(v.getName(), v.getFormattedValueStringWithModifier());
					}
				}
			}
			
		} 
		} catch (IllegalStateException e) {
			logger.warn("Device not fully initialized");
		}
		pendingUpdate = false;
	}
   
	/**
	 * Recounts from all stored values rather than adjusting, so removals are reflected. Example:
	 * stored "x!", "y~", "z!" give errors 2 and warnings 1.
	 */
	private void refreshIssueCount(String param, String value) {
		int errorc = 0;
		int warnc = 0;
		for (String n : notifications.values()) {
			Severity s = getSeverity(n);
			if (s == Severity.ERROR) {
				errorc++;
			} else if (s == Severity.WARNING){
				warnc++;
			}
		}
		errors = errorc;
		warnings = warnc;
		
		notifyListeners(param, value);
	}
	
	/**
	 * Runs with zero delay on the shared executor, so listeners run off the caller's thread and
	 * read the counts when the task runs.
	 */
	public void notifyListeners(String param, String value) {
		DefaultScheduledExecutor.getExecutor().
		   schedule(() -> {
		        for (DeviceNotificationListener l : listeners) {
					l.notifyParameterChange(param, value, getIssueCount(Severity.ERROR), getIssueCount(Severity.WARNING));
		        }
		      }, 0, TimeUnit.MILLISECONDS);
	}
	
    /**
     * Only the last character matters: "!" is ERROR, "~" is WARNING, anything else INFO.
     */
    private Severity getSeverity(String value) {
		if (value.endsWith("!")) {
			return Severity.ERROR;
		} else if (value.endsWith("~")) {
			return Severity.WARNING;
		} else {
			return Severity.INFO;
		}
    }
}
