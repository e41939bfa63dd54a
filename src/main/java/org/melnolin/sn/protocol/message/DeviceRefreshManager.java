/*
 * Drives periodic and one-off query messages for a device. Each listener maps to the message
 * numbers of the PARAMETER variables it watches, and updateQueryMessages merges these into
 * queryMessages for the polling task and refreshOnce. Auto-refresh queues a MID_QUERY_ARG query
 * for any watched message older than the interval with no query outstanding.
 * refreshOutdatedMessages instead compares messages with message 0's timestamp and first sends any
 * queued pendingArgs. State changes reach listeners asynchronously.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class DeviceRefreshManager {

	private static final Logger logger = LogManager.getLogger(DeviceRefreshManager.class);

	private Device device;
	
	private boolean autoRefresh = false;

	private final List<Integer> queryMessages = new CopyOnWriteArrayList<Integer>();

	/**
	 * At most one message per number; the first one queued is kept until sent.
	 */
	private final Map<Integer, Message> pendingArgs = new ConcurrentHashMap<Integer, Message>();
	
	/**
	 * Each listener's message numbers; queryMessages is their union.
	 */
	private final Map<DeviceRefreshListener, List<Integer>>  listeners = new ConcurrentHashMap<DeviceRefreshListener, List<Integer>>();
	
	/**
	 * Timer for querying arguments with AutoRefresh
	 */
	private static int interval = 1000;
	
	private ScheduledFuture<?> scheduledFuture = null;

	DeviceRefreshManager(Device device) {
		this.device = device;
	}
	
	public boolean isAutoRefreshRunning() {
		return autoRefresh;
	}
	
	/**
	 * Works only once the device has loaded: replaces this reference's filter, restarts polling
	 * and returns true; otherwise returns false with nothing changed.
	 */
	public boolean startAutoRefresh(List<Variable> variableFilter, DeviceRefreshListener reference) {
		if (device.isFinishedLoading()) {
			setVariableFilter(variableFilter,reference);
			scheduleAutoRefresh();
			notifyListeners();
			return autoRefresh;
		} 
		return false;
	}
	
	/**
	 * cancel(true) may interrupt a running poll; listeners are notified even if nothing was
	 * running.
	 */
	public void stopAutoRefresh() {
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
			scheduledFuture = null;
			logger.trace("Stopped Auto Refresh");
		}
		autoRefresh = false;
		notifyListeners();
	}
	
	public void addPendingArgs(Message msg) {
		if (!pendingArgs.containsKey(msg.getNumber())) {
			pendingArgs.put(msg.getNumber(), msg);
		}
	}
   	
    /**
     * Keeps only PARAMETER variables and drops repeated numbers in order. Example: variables on
     * messages 5, 5 and 7 give [5, 7].
     */
    public List<Integer> calculateMessages(List<Variable> vars) {	
    	List<Integer> list = new ArrayList<Integer>();
		for (Variable v : vars) {
			if (v.getType() == Variable.Type.PARAMETER) {	
				Integer msg = device.getMessageNum(v);
				if (!list.contains(msg)) {
					list.add(msg);
				}
			}
		}
    	return list;
    }
    
    /**
     * Rebuilt from scratch so numbers of removed listeners drop out.
     */
    public void updateQueryMessages() {
    	queryMessages.clear();
    	for (List<Integer> l : listeners.values()) {
    		for (Integer msg : l) {
    			if (!queryMessages.contains(msg)) {
    				queryMessages.add(msg);
    			}
    		}
    	}
    	logger.trace("Setting variable filter: " + queryMessages.size());
    }
    
	public void setVariableFilter(List<Variable> vars, DeviceRefreshListener reference) {	
		listeners.put(reference, calculateMessages(vars));
		updateQueryMessages();
	}
    
    /**
     * Uses only the first array of the device's list; returns an empty list when the device is not
     * fully initialized.
     */
    public List<Variable> calculateVariableFilter(Properties params) {
    	List<Variable> list = new ArrayList<Variable>();
		try {
			List<Variable[]> data = device.getVariableList(params, false);
			if (!data.isEmpty()) {
				Variable[] vars = data.get(0);
				list.addAll(Arrays.asList(vars));	
			}
		} catch (IllegalStateException e) {
			logger.warn("Device not fully initialized");
		}
		return list;
    }	
	
	/**
	 * The interval is static, so this changes the threshold for every instance.
	 */
	public void setRefreshInterval(int interval) {
		DeviceRefreshManager.interval = interval;
		notifyListeners();
	}
	
	public int getRefreshInterval() {
		return interval;
	}
	
	/**
	 * A listener already present keeps its old filter; setVariableFilter replaces it.
	 */
	public void addRefreshListener(DeviceRefreshListener listener, List<Variable> filter) {
		if (!listeners.containsKey(listener)) {
			listeners.put(listener, calculateMessages(filter));
			updateQueryMessages();
		}
	}
	
	/**
	 * Stops auto-refresh once the last listener is gone.
	 */
	public void removeRefreshListener(DeviceRefreshListener listener) {
		if (listeners.containsKey(listener)) {
			listeners.remove(listener);
		}
		updateQueryMessages();
		if (listeners.size() == 0 && autoRefresh) {
			stopAutoRefresh();
		}
	}
	
	/**
	 * Unlike removeRefreshListener, auto-refresh keeps running.
	 */
	public void removeAllRefreshListeners() {
		listeners.clear();
		updateQueryMessages();
	}
	
	/**
	 * Does nothing without message 0 and never queries 0 itself. A missing message is always
	 * queried; a stored one is queried when its args are null or non-empty and, if msg0Check is
	 * set, message 0 is newer. Either way no query may be outstanding, and a queued pendingArgs
	 * message for that number is sent first.
	 */
	public void refreshOutdatedMessages(boolean msg0Check) {	 
		List<Integer> msgs = calculateMessages(calculateVariableFilter(DeviceAccess.getFullFilters()));
	
		Message zero = device.get(0, null);
		if (zero != null) {
			long time = zero.getLastUpdated();
			for (int i : msgs) {
				if (i != 0) {
					Message msg = device.get(i, null);
					if ((msg == null || (msg.getArgs() == null || msg.getArgs().length > 0) && (!msg0Check || time > (msg.getLastUpdated()))) && device.getQuery(i, false) == null) {
						if (pendingArgs.containsKey(i)) {
							device.put(pendingArgs.get(i), null);
							pendingArgs.remove(i);
						}
						device.put(new Message(i, null, null, MessageFlags.MID_QUERY_ARG), null);
					}
				}
			}
		}
	}
	
	/**
	 * Queries every watched message except 0, with no staleness or outstanding-query check.
	 */
	public void refreshOnce() {
		for (int msg : queryMessages) {
			if (msg != 0) {
				device.put(new Message(msg, null, null, MessageFlags.MID_QUERY_ARG), null);
			}
		}
	}
	
	private void notifyListeners() {
		DefaultScheduledExecutor.getExecutor().
		   schedule(() -> {
		        for (DeviceRefreshListener l : listeners.keySet()) {
					l.refreshSettingsUpdated(autoRefresh, interval);
		        }
		      }, 0, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Restarts any running task; polling starts after 50 ms and repeats every min(interval, 50)
	 * ms, while staleness still uses interval. Example: interval 1000 polls every 50 ms and
	 * requeries messages older than 1000 ms; interval 20 polls every 20 ms.
	 */
	private void scheduleAutoRefresh() {
		if (autoRefresh) {
			stopAutoRefresh();
		}	
		this.scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(this::checkMessageUpdates, 50, interval < 50 ? interval : 50, TimeUnit.MILLISECONDS); 
		autoRefresh = true;
		logger.trace("Started Auto Refresh at " + interval + " ms");
	}
	
	/**
	 * A stored message older than interval, or a missing one, is queried unless a query is already
	 * outstanding.
	 */
	private void checkMessageUpdates() {
		if (autoRefresh) {
			long time = System.currentTimeMillis();
			for (int msg : queryMessages) {
				if (msg != 0) {
					Message stored = device.get(msg, null);
					if ((stored == null || time - stored.getLastUpdated() > interval) && device.getQuery(msg, false) == null) {
						device.put(new Message(msg, null, null, MessageFlags.MID_QUERY_ARG), null);
					}
				}

			}
		} 
	}

}
