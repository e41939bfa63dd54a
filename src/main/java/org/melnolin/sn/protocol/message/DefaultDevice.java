package org.melnolin.sn.protocol.message;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.DefaultMessageParser;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.MessageParser;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Default device implementation with SN Message Protocol support.
 * 
 * <p>Default constructor DefaultDevice() automatically create and initiate a ScheduledFuture task on the 'default'
 * ScheduledExecutorService provided by the <tt>DefaultScheduledExecutor</tt> (DefaultScheduledExecutor.getExecutor()).
 * If auto recording is enabled, the method will start a default MessageStore as well.</p>
 * <p>A more light weight variant DefaultDevice(false) will not initiate the executor. 
 * This mode is useful for batch jobs where mass initialization calls should be executed using the calling thread.</p>
 * 
 * @see Device
 *
 */

public final class DefaultDevice implements Device {
	
	private final static Logger logger = LogManager.getLogger(DefaultDevice.class);
	
	/**
	 * The upper bound on outstanding callbacks per driver. Beyond it, messages are deferred to the
	 * periodic task.
	 */
	private final static int MAX_PROCESSING = 5;
	
	private final static String UNABLE_TO_INITIALIZE_PARSER = "unable to initialize parser";
	
	/**
	 * Keyed by message number. A concurrent map lets the periodic task, put() and the output
	 * methods work on it at the same time.
	 */
	private final Map<Integer, Message> messages = new ConcurrentHashMap<>();
	
	/**
	 * These are parallel lists used only by PeriodCheckRunnable; entry i of pendingDriversMessages
	 * is the message for driver i. Both are cleared at the start of each tick.
	 */
	private final ArrayList<Driver> pendingDrivers = new ArrayList<>();
	private final ArrayList<Integer> pendingDriversMessages = new ArrayList<>();
	
	private final ArrayList<DeviceStateListener> listeners = new ArrayList<>();
	
	/**
	 * Holds per-driver throttle and outstanding-request state. The map object is also the lock for
	 * counter updates.
	 */
	private final Map<Driver, DriverStatus> drivers = new ConcurrentHashMap<>();
	
	
	/**
	 * The counter values last sent by notifyRelax, compared with the live counters so that only
	 * changes are sent.
	 */
	private int lastRelaxQuery = 0;
	private int lastRelaxUpdate = 0;
	
	private final TextAccess textAccess;
	private MessageStore messageStore = null;
	
	
	private DeviceStatus status;
	private UpdateMode updateMode = UpdateMode.NORMAL;
	

	private MessageParser parser;
	private MessageCallable messageHandler = null;
	private DescriptionLoader loader;
	
	
	/**
	 * The update counter adds one per update dispatch. The query counter is kept at 0 or 1.
	 */
	private int pendingUpdateDrivers = 0;
	private int pendingQueryDrivers = 0;
	
	private int discardedCount = 0;
	
	/**
	 * While parseEnabled is false, parser builds are deferred and parsePending records that one is
	 * owed. parseTimestamp and parseTimeout, in milliseconds, bound that window.
	 */
	private boolean parseEnabled = true;
	private boolean parsePending = false;
	private long parseTimestamp = 0;
	private final long initTimestamp;
	private int parseTimeout = 0;
	
	private long configUpdatedTs = 0;
	private boolean loadFromRecords = true;
	
	private boolean recordLoadInProgress = false;
	
	/**
	 * Set by performChecksumCheck and reset to 0 by setLoaded(false) and clearMessages.
	 */
	private int checksumCheck = 0; // 0=unavailable, 1=ok, -1=not matching
	
	private String label = null;
	
	private ScheduledFuture<?> scheduledFuture = null;
	
	private DeviceRefreshManager refreshManager;
	
	
	/* optional notification manager */
	private DeviceNotificationManager notificationManager = null;
	
	
	/**
	 * Default constructor, will automatically initiate the executor and 
	 * start the default MessageStore recording (if auto recording is enabled).
	 */
	public DefaultDevice() {
		this(true);
	}
	
	
	/**
	 * Extended constructor, where initCore param can be set to false to create a minimal device.
	 * 
	 * @param initCore flag controls the initiation of the executor, message store as the key components.
	 */	
	public DefaultDevice(boolean initCore) {
		this.status = DeviceStatus.DETECTED;
	
		this.parser = getParser();
		this.configUpdatedTs = System.currentTimeMillis();
		this.initTimestamp = System.currentTimeMillis();	
		this.loader = new DescriptionLoader(this);
		this.textAccess = new TextAccess(this);
		this.refreshManager = new DeviceRefreshManager(this);
		
		// Only a full device records. With initCore false there is no store, no notification
		// manager and no periodic task, so deferred callbacks and parse timeouts are not handled
		// in the background.
		if (initCore && MessageStore.isAutoRecording()) {		
			setMessageStore(MessageStore.getDefaultMessageStore(), false);		
		}
		
		if (initCore) {
			notificationManager = new DeviceNotificationManager(this);
			// The first run is after 200 ms, then every 200 ms on the shared executor. shutdown()
			// cancels it.
			scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(new PeriodCheckRunnable(), 
					200, 
					200, 
					TimeUnit.MILLISECONDS);
		}
	}
	
	
	/**
	 * Get device description label.
	 * @return the label, or toString() if no label is set
	 */	
	public String getTag() {		
		String label = getLabel();
		return label != null ? label : toString();		
	}	

	
	/**
	 * Get the loading status.
	 * @return true if the loader is flagged as loaded
	 */
	boolean isLoaded() {
		// Both the loader's loaded flag and msg0 must be set. put() accepts descriptions only
		// while this is false.
		return loader.isLoaded() && loader.isLoadedMsg0(); 
	}
	
	
	/**
	 * Set the loaded state. When set to true, a re-initialization of the parser and its parseModel will occur.
	 * @param loaded true if the loading of the device is completed.
	 */
	@Override
	public void setLoaded(boolean loaded) {
		
		loader.setLoaded(loaded);
		
		if (loaded) {
			// Messages beyond the loader maximum are removed before parsing, so they never enter
			// the parser model.
			checkOutOfRangeMessages();
			if (!parser.initialize(getMessages(), this)) {
				logger.error(UNABLE_TO_INITIALIZE_PARSER);	
			}
			this.parsePending = false;			
			// This runs the checksum check and schedules onFinishedLoading. Arguments still
			// missing are then queried.
			notifyStateListeners(false);
			refreshArgs();
		}
		else {
			// Resetting to 0 keeps a stale checksum result from blocking updates or counting as an
			// error after unloading.
			checksumCheck = 0;
			loader.setLoaded(false);
		}
	}
	
	
	/**
	 * Get an error count for a device. The error count is composed of the encoding errors of the 
	 * message parsing and the number of abnormal message status messages (argument error, timeout etc).
	 * @return the number of errors
	 */
	@Override
	public int getErrorCount() {
		
		int cnt = 0;
		
		// Parser errors count only once loading has finished. Each message in ERROR status adds
		// one, and a checksum or version mismatch adds one more.
		cnt = isFinishedLoading() && getMessageParser() != null ? getMessageParser().getErrorCount() : 0;
		
		for (Message m : messages.values()) {
			if (m.getStatus() == MessageStatus.ERROR) {
				cnt += 1;	
			}
		}
		
		if (isFinishedLoading() && checksumCheck < 0) {
			cnt += 1;
		}

		return cnt;
	}
	
	
	/**
	 * Get a list of parameters with error state. A parameter can be flagged as errored if 
	 * the underlying message has a non OK status (see getErrorCount()).
	 * @return a list of error parameter names
	 */
	@Override
	public List<String> getErrorParameters() {
		
		return isFinishedLoading() && getMessageParser() != null ? 
				getMessageParser().getParametersWithStatus(MessageStatus.ERROR) : new ArrayList<>();  
	}
	
	
	/**
	 * Shutdown the device. Removes refresh and notification listeners, halting the executor schedule, stopping the auto refresh
	 * and especially removing the message store recording interface (not the store itself).
	 */
	@Override
	public void shutdown() {
		
		logger.trace("shutting down device");
		
		refreshManager.stopAutoRefresh();
		refreshManager.removeAllRefreshListeners();
		
		if (messageStore != null) {
			messageStore.shutdownDeviceHandler(getLabel(), false, true);
		}
			
		if (scheduledFuture != null) {
			scheduledFuture.cancel(true);
		}
		
		if (notificationManager != null) {
			notificationManager.removeAllListeners();
		}
	}
	
	
	/**
	 * Get the loading status. The device is flagged loaded, if the loader has finished loading and msg0 is loaded.
	 * @return true if loading is finished
	 */
	@Override
	public boolean isFinishedLoading() {
		return loader.isFinishedLoading() && loader.isLoadedMsg0();
	}
	
	
	/**
	 * Operation mode for the device. If set to true, the device will automatically request missing message data using the
	 * installed message callback driver(s) until all messages have loaded.
	 * @return true if auto load is enabled
	 */
	@Override
	public boolean getAutoLoad() {
		return loader.isAutoLoad();
	}

	
	/**
	 * Operation mode for the device. If set to true, the device will automatically request missing message data using the
	 * installed message callback driver(s) until all messages have loaded.
	 * @param autoLoad set to true to enable auto load
	 */
	@Override
	public void setAutoLoad(boolean autoLoad) {
		loader.setAutoLoad(autoLoad);
		
	}

	
	/**
	 * Get update mode
	 */
	@Override
	public UpdateMode getUpdateMode() {
		return updateMode;
	}
	

	/**
	 * Set the update mode. See 'UpdateMode' for details.
	 * @param mode for update
	 */
	@Override
	public void setUpdateMode(UpdateMode mode) {
		if (mode != null) {
			updateMode = mode;		
		}
	}
	

	/**
	 * Phase two query status toggle based on early query acknowledges from the Message's specific implementation.
	 * For queries, the processing counter of the message handler is decremented if a pending
	 * query hasn't been replied within the current roundtrip interval.
	 * For updates, driver processing counters are decremented once the driver timeout interval has elapsed.
	 *
	 * @param flag the relax type (query, update)
	 * @return The count of the the currently active driver requests waiting.
	 */
	@Override
	public int getRelaxStatus(MessageFlags flag) {
		
		boolean query = Message.isQuery(flag);	
		if (query) {
			if (messageHandler != null) {
				DriverStatus driverStatus = drivers.get(messageHandler);
				// The query side tracks only the message handler. Each call releases one
				// outstanding request if the handler's roundtrip interval has passed since its
				// last dispatch. lastUpdated is not refreshed here, so repeated calls keep
				// releasing one each; for example, isProcessing 3 reaches 0 after three calls.
				if (driverStatus != null && driverStatus.isProcessing > 0 && (System.currentTimeMillis() - driverStatus.lastUpdated) > messageHandler.getRoundtripInterval()) {	
					driverStatus.isProcessing--;
					// pendingQueryDrivers drops only once the handler has nothing outstanding, and
					// never below zero.
					if (driverStatus.isProcessing == 0 && pendingQueryDrivers > 0) {
						pendingQueryDrivers--;
					}
				}
			}
			return pendingQueryDrivers;
		}
		else {
			// The drivers map is also the lock taken by handleCallbacks and clearPendingRequests
			// for counter updates.
			synchronized(drivers) {
				drivers.forEach((driver, driverStatus) -> {
						// Each driver whose timeout interval has passed loses one outstanding
						// request per call. pendingUpdateDrivers drops only when a non-query
						// driver reaches zero.
						if (driverStatus.isProcessing > 0 && (System.currentTimeMillis() - driverStatus.lastUpdated) > driver.getTimeoutInterval()) {
							driverStatus.isProcessing--;						
							if (driverStatus.isProcessing == 0 && pendingUpdateDrivers > 0 && !driverStatus.queryDriver) {
								pendingUpdateDrivers--;
							}
						}
					}
				);
			}		
		}		
		return pendingUpdateDrivers;
	}
	

	/**
	 * Driver can acknowledge a callback (e.g discarded) to prevent time out. 
	 * Should be called only if an update with UPDATE Flags has already occurred.
	 * @param driver the acknowledging driver
	 */
	@Override
	public void acknowledgeCallback(Driver driver) {
		
		if (driver == null) {
			return;
		}
		
		try {
			// Query or update is decided by the driver's filter for message 0, the same test as at
			// registration.
			boolean query = Message.isQuery(driver.getMessageFilter(0));			
			DriverStatus driverStatus = drivers.get(driver);			
			if (driverStatus != null && driverStatus.isProcessing > 0) {
				driverStatus.isProcessing--;
			}		
	
			boolean change = false;
			// Only one of the two pending counters is released per acknowledge, and neither goes
			// below zero.
			if (query && pendingQueryDrivers > 0) {
				pendingQueryDrivers--;
				change = true;
			}
			else if (!query && pendingUpdateDrivers > 0) {
				pendingUpdateDrivers--;
				change = true;
			}
			
			// Drivers are told as soon as either counter has reached zero after this acknowledge.
			if (change && (pendingUpdateDrivers == 0 || pendingQueryDrivers == 0)) {
				notifyRelax();
			}
		}
		catch (ConcurrentModificationException ce) {
			logger.error(ce);
			ce.printStackTrace();
		}
				
	}
	

	/**
	 * Disable description parsing. Updates will be stored but parsing disabled for 
	 * a certain timeout, e.g allow batch updates in the case of temporal invalid message
	 * status message situations.
	 * @param timeout
	 */
	@Override
	public void disableDescriptionParsing(int timeout) {
		// timeout is in milliseconds. Parsing resumes through enableDescriptionParsing, or through
		// the periodic task once the timeout has passed. Puts made meanwhile set parsePending.
		this.parseEnabled = false;
		this.parseTimeout = timeout;
		this.parseTimestamp = System.currentTimeMillis();
	}

	
	/**
	 * Enables description parsing. If new messages have been received, the parser will 
	 * be re-initialized.
	 */
	@Override
	public void enableDescriptionParsing() {
		this.parseEnabled = true;
		if (parsePending) {
			checkOutOfRangeMessages();
			if (!parser.initialize(getMessages(), this)) {
				logger.error(UNABLE_TO_INITIALIZE_PARSER);
			}
			parsePending = false;
		}
	}
	
	
	/**
	 * Enables parsing mode for cached device.
	 * Changing mode will flush a format cache if available.
	 * Caching is used in the case where a device is expected to be queried
	 * frequently.
	 * @param mode parse mode
	 */
	@Override
	public void setCacheEnabled(boolean mode) {
		this.parser.setCacheEnabled(mode);
	}
	
	
	/**
	 * Get pending request count. Not implemented, always returns zero.
	 * @return count of pending requests
	 */
	@Override
	public int getPendingRequestCount() {
		return 0;
	}
	

	/**
	 * Clear the device's pending requests and reset counters.
	 * The state of the counters may occasionally get out of sync, eg. if a driver is not updated
	 * after a status change. This call resets the state for all drivers, so it should be 
	 * used with care, for re-initialization purposes only.
	 */
	@Override
	public void clearPendingRequests() {

		synchronized(drivers) {			
			drivers.forEach((driver, driverStatus) -> {
					
					logger.debug("CLEAR DRIVER {} COUNT {} query {}", 
							driver.getClass(),
							driverStatus.isProcessing,
							driverStatus.queryDriver);
					
					if (driverStatus.isProcessing > 0) {
						driverStatus.isProcessing = 0;	
					}						
				}
			);
		}
		
		this.pendingQueryDrivers = 0;
		this.pendingUpdateDrivers = 0;
		this.lastRelaxQuery = 0;
		this.lastRelaxUpdate = 0;
	}
	

	/**
	 * Get count of discarded messages where the description failed the parse protection filter.
	 * @return the discarded count
	 */
	@Override
	public int getDiscardedRequestCount() {
		return discardedCount;
	}
	
	
	/**
	 * Add a device state listener. Listener is bypassed if null or if the listener is already 
	 * added. The listener receive an event call for description zero and/or full loading 
	 * completion.
	 * 
	 * @param listener the listener to be added
	 */
	@Override
	public void addDeviceStateListener(DeviceStateListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}
	

	/**
	 * Remove a previously inserted device state listener.
	 * 
	 * @param listener the listener to be removed
	 */
	@Override
	public synchronized void removeDeviceStateListener(DeviceStateListener listener) {
		if (listener != null && listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}
	

	/**
	 * Clears all device state listeners.
	 */
	@Override
	public synchronized void clearDeviceStateListeners() {
		listeners.clear();
	}	
	
	
	/**
	 * Get the device TextInterface implementation.
	 * The TextAccess provide readonly string based access to the device.
	 * @return the TextAccess instance
	 */
	@Override
	public TextAccess getTextAccess() {
		return textAccess;
	}	

	
	/**
	 * Plain text device output with access control filters. 
	 * Base utility class creating an output stream and delegating to parser output.
	 * @param root the root node group name (can be null)
	 * @param params with access control parameters
	 * @param msgfrom first message number
	 * @param msgto last message number
	 * @return printed plain text
	 */
	@Override
	public String outputDevice(String root, Properties params, int msgfrom, int msgto) {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parser.printDevice(MessageParser.PrintMode.PLAIN, out, root, params, false, msgfrom, msgto);
			
		return out.toString();
	}


	/**
	 * Get ASCII display of msg zero description.
	 * @return string
	 */	
	@Override
	public String getMsgZeroOutput() {
		return outputDevice(null, DeviceAccess.getFullFilters(), 0, 0);		
	}
	
	
	/**
	 * Notify Discarded message. Called from driver on message state change where source can by the driver
	 * which has discarded a message, for example in the case of request time out, invalid arguments, temporary 
	 * device incompatibility or send errors.
	 * 
	 * All registered drivers are informed through their discardCallback().
	 * 
	 * @param message the discarded message
	 * @param source
	 */
	@Override
	public void notifyDiscardMessage(final Message message, final MessageCallable source) {
		
		assert message != null;
		
		logger.debug("Notify Discard: " + message.getNumber());
		
		final MessageStatus messageStatus = message.getStatus();
		
		// Step 1: inform drivers of discarded messages
		drivers.keySet().forEach((driver) -> {
			driver.discardCallback(message.getNumber(), this);		
		});
		
		
		// Step 2: check if we need to update the local message
		final Message m = messages.get(message.getNumber());
		if (m != null) {
			m.setStatus(messageStatus);
			// ERROR or TIMEOUT marks the stored arguments invalid. setValue copies that flag onto
			// outgoing writes for the same message.
			if (messageStatus == MessageStatus.ERROR || messageStatus == MessageStatus.TIMEOUT) {		
				m.setInvalidArgs(true);
			}	
		}
		

		// Step 3: notify text access for continue blocking text access requests
		textAccess.notifyDiscard(message);
		
		
		// Step 4: notify parser
		parser.notifyDiscard(message);
		
		
		// Step 5: if autoLoad enabled, notify device to continue loading
		if (getAutoLoad() && !isFinishedLoading() && !recordLoadInProgress) {
			loader.notifyDiscard(message.getNumber());
		}		
	}	

	
	/**
	 * Get the associated message handler. 
	 * @return the device MessageCallable instance
	 */
	@Override
	public MessageCallable getMessageHandler() {
		return messageHandler;
	}
	
	
	/**
	 * Enable recording for the specified Message record store instance.
	 * If start option is true, the store is started unless it is already recording.
	 * @param store
	 * @param start
	 */
	@Override
	public void setMessageStore(MessageStore store, boolean start) {
		
		this.messageStore = store;
		// store must not be null. A store that is already recording is left as it is.
		if (!messageStore.isRecording() && start) {
			messageStore.startRecording();
		}
		
		logger.debug("Enabled message record store: " + this);
	}
		

	/**
	 * Get the Message record store instance.
	 * @return the currently assigned MessageStore or null
	 */
	@Override
	public MessageStore getMessageStore() {
		return messageStore;
	}
	
	
	/**
	 * Get the message parser instance.
	 * @return the device parser (MessageParser)
	 */
	@Override
	public MessageParser getMessageParser() {
		return parser;
	}

	
	/**
	 * Clear the assigned MessageStore. The store can be stopped or left running for control
	 * of several devices.
	 * @param stop
	 */
	@Override
	public void clearMessageStore(boolean stop) {
		if (messageStore != null) {
			messageStore.syncData(getLabel());
			if (stop) {
				messageStore.stopRecording();
			}
			messageStore = null;		
			logger.debug("Disabled record store: " + getLabel());
		}
	}
	
	
	/**
	 * Send Message
	 * @param msg the Message instance containing request information
	 * @return always false
	 */
	@Override
	public boolean sendMessage(final Message msg) {

		// silently discarded if no handler
		if (messageHandler != null) {
			messageHandler.sendMessage(msg, this);
		}
		
		return false;
	}
		

	/**
	 * Remove query. Typically invoked by a timer task, which forwards the message from the driver.
	 * @param msg the message number
	 * @return always false
	 */
	@Override
	public boolean removePendingMessage(int msg) {
		
		if (containsQuery(msg) && messageHandler != null) {			
			messageHandler.removePendingMessage(msg);
		}
		
		return false;
	}
	
	
	/**
	 * Get load from records flag. Can be overriden by explicit driver supporting only live loading.
	 * Default mode always try to load from records first if certain criteria is met.
	 * @return  the flag
	 */
	@Override
	public boolean isLoadFromRecords() {
		return loadFromRecords;
	}
	
	
	/**
	 * Set load from records flag.
	 * @param mode, if true input records if meta information is available.
	 */
	@Override
	public void setLoadFromRecords(boolean mode) {
		this.loadFromRecords = mode;
	}	
	
	
	/**
	 * Set interpreter mode. Mode defines how the devices interprets the  
	 * description. If no interpreter is set, representation is fallback on  
	 * the built in text parsers. Available interpreters are selectable via 
	 * the InterpreterMode enum. See InterpreterMode.
	 * @param mode the interpreter mode
	 */
	@Override
	public void setInterpreterMode(MessageParser.InterpreterMode mode) {
		this.parser.setInterpreterMode(mode);
	}


	/**
	 * Get label.
	 * @return the label
	 */
	@Override
	public String getLabel() {
		return label;
	}
	

	/**
	 * Set label.
	 * @param label to assign
	 */
	@Override
	public void setLabel(final String label) {
		
		// Setting the same non-null label again returns early, so it does not start another load
		// from records.
		if (this.label != null && this.label.equals(label)) {
			return;
		}

		this.label = label;
		logger.debug(this + " Set device label " + this + " : " + label + " msg0: " );
		
		// if not loaded yet, setLabel will trigger a load from records
		if (!isFinishedLoading()) {
			// A failed or skipped record load hands back to live loading.
			boolean res = loadFromStorage();
			if (!res) {
				logger.debug(this + " failed to load from records, resuming loading  : " + label);
				loader.notifyResumeLoading();
			}
		}	
	}
	
	
	/**
	 * Store message. Stores, inserts or replaces a Message instance in existing map. Message can come from
	 * network stack. Implement logic for notification and for description change request delegating to 
	 * parent objects. Because of this, message update is assumed to contain both description and args,
	 * if the update mode is UpdateMode.NORMAL
	 * 
	 * @param message the message instance
	 * @param driver the driver issuing the command
	 */
	@Override
	public void put(Message message, Driver driver) {
		
		boolean valid = true; // determining if we should relay message to driver/control
		boolean notifyzero = false;
	
		if (message == null) {
			return;
		}	
	
		final int messageNumber = message.getNumber();
		
		// Numbers above the loader maximum are dropped before anything else, including driver
		// registration.
		if (messageNumber > loader.getMaxMessageNumber()) {
			logger.warn("Received update with invalid message number: " + message.getNumber());
			return;
		}
		
		
		// In PAUSE mode every message is dropped. SINGLE_SHOT processes one message and switches
		// to PAUSE at the end of this method.
		if (updateMode == UpdateMode.PAUSE) {
			return;
		}
		
		// Registering first lets the issuing driver take part in the callbacks at the end of this
		// method.
		addDriver(driver);
		
		final long lastUpdated = message.getLastUpdated();
		final MessageFlags flags = message.getFlags();
		
		if (MessageFlags.isUpdate(flags)) {
			
			
			if (message.getDescription() != null) {						
				logger.debug(this.hashCode() + " Received description: " + message.getNumber() + " : " + new String(message.getDescription()));
			}
			
			
			if (messages.containsKey(messageNumber)) {
				
				Message existing = messages.get(message.getNumber());
				
				// Descriptions are accepted only until the device is loaded. After that, updates
				// change only arguments, status and flags.
				if (message.getDescription() != null && !isLoaded()) {	

					// An empty description is taken only while the loader is loading that message
					// number.
					if (message.getDescription().length != 0 || loader.isCurrentlyLoading(messageNumber)) {
				
						// parse protection filter, trap device errors
						if (existing.getDescription() == null || !Arrays.equals(existing.getDescription(), message.getDescription())) {
							
							final byte[] existingBackup = existing.getDescription();
							final long existingLastUpdated = existing.getLastUpdated();
							
							int errors = parser.getParseErrorNum(false);
							existing.setDescription(message.getDescription(), lastUpdated);
							int possiblyError = parser.getParseErrorNum(true);
							if (possiblyError > errors) {
								existing.setDescription(existingBackup, existingLastUpdated);								
								valid = false;
								discardedCount++;
							}
							else {
								
								// A description that declares arguments has its argument data
								// cleared, so the arguments are requested again. One without
								// arguments gets an empty argument array, so it counts as
								// complete. For message 0 this also sets or clears the msg0 loaded
								// flag.
								if (DescriptionParser.containsArguments(new String(message.getDescription(), StandardCharsets.US_ASCII))) {
									existing.clearArgs();
									if (messageNumber == 0) {
										loader.setLoadedMsg0(false);
									}
								}
								else {
									existing.setArgs(new byte[0], lastUpdated);
									if (messageNumber == 0) {
										loader.setLoadedMsg0(true);
									}
								}
							}
							
							if (valid) {
								loader.checkLoadingStatus(message);
							}
						}
					}
				}		
				
				// Arguments and status are applied on every update of a known message, whether or
				// not its description was accepted above.
				updateArguments(message);
				
				textAccess.notifyUpdate(message);
				
				parser.notifyUpdate(message);
				
				// set flags update
				if (existing.getFlags() != flags) {					
					existing.setFlags(flags, null);
				}
			}
			else {
				
				// protection filter
				if (message.getDescription() != null && !isLoaded()
						&& (message.getDescription().length != 0 || loader.isCurrentlyLoading(messageNumber))) {
						
					// As for a known message, a description without arguments gets empty args so
					// it counts as loaded. For message 0 this also marks msg0 loaded and triggers
					// the description zero listeners below.
					if (!DescriptionParser.containsArguments(new String(message.getDescription(), StandardCharsets.US_ASCII))) {
						
						if (messageNumber == 0 && !loader.isLoadedMsg0()) {
							logger.debug(this + " msg0 no args  : " + label);
							loader.setLoadedMsg0(true);
							notifyzero = true;
							
						}
						
						message.setArgs(new byte[0], lastUpdated);			
					}
					
					// This must add a copy, else we didnt set the descriptions
					messages.put(message.getNumber(), new Message(message));
					
					if (notifyzero) {
						logger.debug("notifyZero");
						notifyStateListeners(true);
					}

					loader.checkLoadingStatus(message);
					
					// The parser is first built when the loader reports loading finished, and only
					// with auto load. While parsing is disabled, the build is deferred through
					// parsePending. enableDescriptionParsing or the periodic task then performs
					// it.
					if (loader.isFinishedLoading() && getAutoLoad()) {
						
						if (parseEnabled) {
							checkOutOfRangeMessages();
							// valid takes the parser's result, so a failed initialization
							// suppresses the driver callbacks for this message.
							valid = parser.initialize(getMessages(), this);
							this.parsePending = false;
							logger.trace("messages parsed: {}", (messages.size()));
						}
						else {
							this.parsePending = true;
						}
						
						notifyStateListeners(false);
					}		
					
					if (logger.isTraceEnabled()) {
						logger.printf(Level.TRACE, "message %d, description: [%s], flags: %s", messageNumber, new String(message.getDescription(), StandardCharsets.US_ASCII), message.getFlags());
					}
				}
				else {
					// For an unknown message without an accepted description, the arguments are
					// held by the refresh manager.
					refreshManager.addPendingArgs(message);
					loader.checkLoadingStatus(message);
				}
			}
			
			// Records are written only after loading has finished and with checksumCheck 1. A
			// value of 0 or -1 skips recording.
			if (messageStore != null && messageStore.isRecording() && isFinishedLoading()) {
				if (checksumCheck > 0) {
					logger.trace("handle record " + System.currentTimeMillis());
					messageStore.putMessage(this, message);
				}
			}
			
			checkNotifications(message);
		}
		else {
			
			// Non-update messages are forwarded only when they carry query flags.
			if (Message.isQuery(flags)) {
				sendMessage(message);			
			}
		}
		
		if (valid) {
			handleCallbacks(message);
		}
		
		if (updateMode == UpdateMode.SINGLE_SHOT) {
			updateMode = UpdateMode.PAUSE;		
		}
		
		logger.trace("finish put " + System.currentTimeMillis());
	}
	

	/**
	 * Update/put a compiled Message list. List is intended to come from a compiled Message list, containing description and arguments.
	 * This method will put descriptions and arguments through the normal put() method (e.g for loaded device).
	 * The maximum message number is raised to the highest message number in the list.
	 * 
	 * @param messages (typically 'record' of sequential messages)
	 * @param deviceChange not used
	 */
	@Override
	public void putMessages(final List<Message> messages, boolean deviceChange) {
		
		int max = loader.getMaxMessageNumber();
		for (Message msg : messages) {
		
			int num = msg.getNumber();
			// The loader maximum is raised before the put, because put() drops higher numbers. For
			// example, with maximum 10 and records 3, 15 and 12, it becomes 15 at the second
			// record and stays 15.
			if (loader.getMaxMessageNumber() < num) {
				max = num;
				loader.setMaxMessageNumber(num);				
			}
			
			// put descriptions
			Message m = new Message(num, msg.getDescription(), null, MessageFlags.MID_UPDATE);
			// Description and arguments go through put() as two separate MID_UPDATE messages. The
			// argument put is skipped when the record has no arguments.
			put(m, null);
			
			// put arguments
			if (msg.getArgs() != null) {
				m = new Message(num, null, msg.getArgs(), MessageFlags.MID_UPDATE);
				put(m, null);
			}
		}
		loader.setMaxMessageNumber(max);
	}
		
	
	/**
	 * Get a message. Allow access from a specified driver object.
	 * @param index message number
	 * @param driver the requesting driver (can be null)
	 * @return null if not found
	 */
	@Override
	public Message get(int index, Driver driver) {
		
		addDriver(driver);
		
		if (driver != null) {			
			// A driver whose filter marks this number as a query receives the handler's pending
			// query instead of the stored message, or null when there is no handler.
			if (Message.isQuery(driver.getMessageFilter(index))) {
				return getQuery(index, false);				
			}
		}
		
		if (messages.containsKey(index)) {
			return messages.get(index);
		}		
		
		return null;
	}
	
	
	/**
	 * Get the last time the device received a message update 
	 * on any of the hold messages.
	 * @return timestamp 
	 */
	@Override
	public synchronized long getLastUpdated() {
	
		// The result starts from the last driver registration change, so adding or clearing a
		// driver also counts as an update.
		long ts = configUpdatedTs;		
		for (Message m : messages.values()) {
			if (m.getLastUpdated() > ts) {
				ts = m.getLastUpdated();
			}
		}
		
		return ts;
	}
	
	
	/**
	 * Get query, i.e pending message in the device managed query queue.
	 * @param msgID the query message
	 * @param copermove flag passed on to the message handler
	 * @return the pending message or null
	 */
	@Override
	public synchronized Message getQuery(int msgID, boolean copermove) {
		
		if (messageHandler != null) {
			return messageHandler.getPendingMessage(msgID, copermove);
		}
		
		return null;
	}	
	
	
	/**
	 * Get the number of message descriptions loaded in the device.
	 * @return the count of loaded messages
	 */
	@Override
	public int size() {
		return messages.size();
	}
	
	
	/**
	 * Get the device status.
	 * @param allowed access control list for requested message numbers
	 * @return the device status
	 */
	@Override
	public DeviceStatus getStatus(int allowed[]) {
		return status;
	}
	
	
	/**
	 * Get a map of message descriptions. Map contains a byte[] description data for
	 * all loaded messages. Descriptions include MIDs.
	 * @return the description map
	 */
	@Override
	public Map<Integer, byte[]> getDescriptions() {
		
		Map<Integer, byte[]> map = new HashMap<>();
		for (Entry<Integer, Message> entry : messages.entrySet()) {
			map.put(entry.getKey(), entry.getValue().getDescription());
		}
		
		return map;

	}
	
	
	/**
	 * Check if description zero is considered static.
	 * @return true if static (determined by parser)
	 */
	@Override
	public boolean isStaticDescriptionZero() {

		return parser.isStaticMsgZero();
	}
	
	
	/**
	 * Get number of loaded messages.
	 * 
	 * @return the count of loaded messages (also including value zero)
	 */
	@Override
	public int getLoadedMessageCount() {
		return messages.size();
	}
	
	
	@Override
	public int getMaxMessageNumber() {
		return loader.getMaxMessageNumber();
	}	

	
	/**
	 * Set the description loader.
	 * @param loader
	 */
	@Override
	public void setDescriptionLoader(@Nonnull DescriptionLoader loader) {
		this.loader = loader;
	}

	
	//////////// Parser, passthru methods
	
	/**
	 * Reverse lookup on variable label. Returns the first match, root has priority over the main tree.
	 * To fetch all matches, use search tree using getVariableTree() and perform the search on the root node.
	 * Devices with undefined trees will return null.
	 * @param parameter to search
	 * @param root the root variable to be searched
	 * @return the match found, otherwise null
	 */
	@Override
	public Variable findVariable(final String parameter, final Variable root) {
		
		return parser.findVariable(parameter, root);
	}
	
	
	/**
	 * Get variable instance, if exists within the compiled context.
	 * @param parameter the matching variable name including hierarchical structure, for example: settings/pio/1/s/1t or settings/pio/*\/s/1t for all
	 * @param params to set access control
	 * @return null if not available or variable
	 */
	@Override
	public Variable getVariable(final String parameter, final Properties params) {	
		return parser.getVariable(parameter, params);
	}	

	
	/**
	 *	Get variable tree. 
	 *	Passthru to active parser implementation.
	 *	@param root of parameter to retrieve.
	 *	@param params the access control params
	 *	@return the root node of a varibletree or null if not available.
	 */
	@Override
	public SNTreeNode getVariableTree(Variable root, Properties params) {
		return parser.getVariableTree(root, params);
	}
	

	/**
	 * Get variable tree.
	 * Passthru to active parser implementation.
	 * @param root of parameter to retrieve.
	 * @return the root node of a variable tree or null if not available.
	 */
	@Override
	public SNTreeNode getVariableTree(Variable root) {
		return parser.getVariableTree(root, null);
	}
	

	/**
	 * Get List of variable array nodes.
	 * (Passthru to parser.)
	 * @param params access control params
	 * @param separate separation flag passed on to the parser
	 * @return a List of Variable arrays or null if not available
	 */
	@Override
	public List<Variable[]> getVariableList(final Properties params, boolean separate) {
		return getVariableList(params, null, separate);
	}
	
	
	/**
	 * Get List of variable array nodes.
	 * @param params access control params
	 * @param root optional, null to do a full parse
	 * @param separate separation flag passed on to the parser
	 * @return a List of Variable arrays or null if not available
	 */
	@Override
	public List<Variable[]> getVariableList(final Properties params, final Variable root, boolean separate) {
		return parser.getVariableList(params, root, separate);
	}

	
	/**
	 * Set a value in the device. If the device handles the update synchronously with a write response,
	 * settings devices can be off-sync with the state of the target device. This can occur if
	 * a write request has failed to get through.
	 */
	@Override
	public boolean setValue(final Variable variable) throws SNException {
		
		boolean result = false;
		
		Message val = parser.setValue(variable);
		if (val != null) {
			
			Message m = messages.get(val.getNumber());
			
			if (m != null && m.isInvalidArgs() == true) {
				val.setInvalidArgs(true);
			}
			
			// sendMessage drops the message when there is no handler. The result is still true
			// because the parser produced a message.
			sendMessage(val);			
			handleCallbacks(val);
			result = true;
		}		

		return result;
	}

	
	/**
	 * Send value for tree node. The complete tree is retrieved from the parser and 
	 * trimmed based on the config node set for writing.
	 * @param config the config containing write selectors.
	 * @return the messages send to the device
	 * @see public void setValue(final Variable variable)
	 */
	@Override
	public int[] setValue(final SNTreeNode config) throws SNException  {

		int result[] = new int[0];
		
		Message val[] = parser.setValue(config);

		if (val != null && val.length > 0) {
			result = new int[val.length];
			
			for (int i = 0; i < val.length; i++) {
						
				Message msg = val[i];
				
				Message m = messages.get(msg.getNumber());
				
				if (m != null && m.isInvalidArgs() == true) {
					msg.setInvalidArgs(true);
				}
				
				sendMessage(msg);			
				
				// The result holds the message numbers in the parser's order, and is empty when
				// nothing was produced.
				result[i] = msg.getNumber();
			}
		}

		return result;
	}


	/**
	 * Send value for tree node in the background. The complete tree is retrieved from the parser and
	 * trimmed based on the config node set for writing.
	 * @param config
	 * @see public int[] setValue(final SNTreeNode config)
	 */
	@Override
	public void sendValue(final SNTreeNode config) {
		
		// This runs on the shared executor. IllegalArgumentException and SNException are reported
		// as warnings instead of reaching the caller.
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			try {
				setValue(config);					
			} catch (IllegalArgumentException | SNException e) {
				Notification.report(getTag(), Severity.WARNING, "Send Value exception: " + e.getMessage());
			}
		});
	}
	
	
	/**
	 * Check if parameter (full name of variable) is settable.
	 * Convenience method only using the variable check.
	 * @param parameter the variable to check
	 * @return true of successful
	 */
	@Override
	public boolean isSettable(final String parameter) {
		return parser.isSettable(parameter);
	}
	
	
	/**
	 * Check if the tree branch specified is settable.
	 * @param config a root SNTreeNode containing the branch to check.
	 * @return true if the entire branch can be set. Single values or groups are handled.
	 */
	@Override
	public boolean isSettable(final SNTreeNode config) {
		return parser.isSettable(config);
	}

	
	/**
	 * Get linked message number.
	 * @param variable the variable to retrieve message number from
	 * @return the message number
	 */
	@Override
	public int getMessageNum(final Variable variable) {
		return parser.getMsgNum(variable.getName());
	}
		
	
	/**
	 * Get sibling dependency list (FLAGix) of all affected messages to a specific changeableparameter IXX.
	 * @param parameter the parameter name (full name of variable)
	 * @param crossReferences set true to resolve cross references
	 * @param excludeNoArgs set true to exclude messages without arguments
	 * @return a list of affected messages.
	 */
	@Override
	public int[] getMessageDependencyList(String parameter, boolean crossReferences, boolean excludeNoArgs) {
		return parser.getMessageDependencyList(parameter, crossReferences, excludeNoArgs);
	}
	
	
	@Override
	public int[] getMessageDependencyList(int msg) {
		return parser.getMessageDependencyList(msg);
	}
	
	
	/**
	 * Parse a string as a parameter argument value. Uses variable lookup (parameter) or the number parser,
	 * any encoding/decoding takes place in the underlying parser object with the same exceptions as thrown
	 * in encode().
	 * @param parameter the parameter label without index from the description
	 * @param value a string value
	 * @return a Serializable value object
	 * @throws SNException on encoding issues 
	 */
	@Override
	public Serializable parseValue(String parameter, final String value) throws SNException {
		return parser.parseValue(parameter, value);
	}
	
	
	/**
	 * Method to check a value for "Soft values". Soft values are marked with '~'. Method is
	 * intended for web based data input controls, for linking the soft value to a parser request.
	 * The method support the '~' prefix only. For values calculated at the client, use a Javascript
	 * regex for '~.*~'.
	 * @param value to check
	 * @return true if value is marked as a soft value
	 */
	@Override
	public boolean isSoftValue(String value) {
		return (value != null && value.startsWith("~"));
	}

	
	/**
	 * Get reference to the DeviceRefreshManager instance.
	 * 
	 * @return the DeviceRefreshManager instance.
	 */
	@Override
	public DeviceRefreshManager getDeviceRefreshManager() {
		return refreshManager;
	}
	
	
	/**
	 * Add interrupt driver if not added before.
	 * Typically called implicitly from get(msgnum, driver) and put(msg, driver).
	 * @param driver the Driver instance to add
	 */
	@Override
	public void addDriver(final Driver driver) {
		
		if (driver != null) {			
			
			synchronized(this) {
			
				// a new message handler replaces the current one, the current one is registered like any other driver
				if (driver instanceof MessageCallable && (messageHandler == null || !(driver.equals(messageHandler)))) {
					addMessageDriver((MessageCallable) driver);
				}
				
				// check applying to all drivers
				else if (!drivers.containsKey(driver)) {			
					
					DriverStatus driverStatus = new DriverStatus();
					// A driver's query status is fixed at registration from its filter for message
					// 0 and is not re-evaluated.
					driverStatus.queryDriver = Message.isQuery(driver.getMessageFilter(0));
	
					drivers.put(driver, driverStatus);
				}
			}
			
			// The timestamp is refreshed on every non-null call, even for a driver that is already
			// registered.
			this.configUpdatedTs = System.currentTimeMillis();
		}
	}
	
	
	/**
	 * Set a message driver.
	 * @param driver the message driver.
	 */
	@Override
	public void addMessageDriver(MessageCallable driver) {
		messageHandler = driver;
		textAccess.setMessageHandler(messageHandler);
	}
	
	
	/**
	 * Remove a driver from the driver table and release its pending request counters.
	 * @param driver
	 */	
	@Override
	public synchronized void clearDriver(final Driver driver) {
		
		if (driver != null && drivers.containsKey(driver)) {
			
			final DriverStatus driverStatus = drivers.get(driver);
			// If the driver still had requests outstanding, one pending count of the matching kind
			// is released. Update filters are checked first.
			if (driverStatus != null && driverStatus.isProcessing > 0 && MessageFlags.isUpdate(driver.getMessageFilter(0)) && pendingUpdateDrivers > 0) { 
				pendingUpdateDrivers--;
			}		
			else if (driverStatus != null && driverStatus.isProcessing > 0 && Message.isQuery(driver.getMessageFilter(0)) && pendingQueryDrivers > 0) {
				pendingQueryDrivers--;
			}
			
			drivers.remove(driver);		
		}
		this.configUpdatedTs = System.currentTimeMillis();
	}
	
	
	/**
	 * Clear the set message driver.
	 */
	@Override
	public void clearMessageDriver() {
		
		if (messageHandler != null) {
			clearDriver(messageHandler);
			messageHandler = null;
		}
		
		// if any records still exist, flush them to disk
		if (messageStore != null && messageStore.recordsExist(getLabel())) {
			messageStore.syncData(getLabel());
		}	
	}

	
	/**
	 * Check if the driver is in the registry.
	 * @param driver
	 * @return true if registry contains reference
	 */
	@Override
	public boolean isRegisteredDriver(Driver driver) {
		
		if (driver != null) {
			return drivers.containsKey(driver);
		}
		
		return false;
	}
	
	
	/**
	 * Wipes all registered MessageDrivers and driver entries.
	 */
	@Override
	public synchronized void clearAllDrivers() {
		// The map is emptied before clearMessageDriver, so clearDriver finds nothing and releases
		// no counter. shutdown() then cancels the periodic task.
		drivers.clear();
		clearMessageDriver();
		
		shutdown();
		
		this.configUpdatedTs = System.currentTimeMillis();		
	}
	
	
	@Override
	public synchronized int clearMessages() {
		
		final int oldMessageCount = messages.size();
		
		messages.clear();
		checksumCheck = 0;
		updateMode = UpdateMode.NORMAL;
		
		loader.clearMessages();
		// A fresh parser replaces the old model. setLoaded(false) below also resets checksumCheck
		// and the loader's loaded flag.
		parser = getParser();
		
		this.configUpdatedTs = System.currentTimeMillis();
				
		setLoaded(false);
		
		return oldMessageCount;
	}
	
	
	/**
	 * Clears arguments from messages.
	 */
	@Override
	public synchronized void clearArguments() {
		
		for (Entry<Integer, Message> entry : messages.entrySet()) {
			final Message value = entry.getValue();
			value.clearArgs();
			// Descriptions without arguments get an empty argument array again, so they still
			// count as complete.
			if (value.getDescription() != null && !DescriptionParser.containsArguments(new String(value.getDescription(), StandardCharsets.US_ASCII))) {
				value.setArgs(new byte[0], System.currentTimeMillis());
			}
		}
		
		// try callbacks
		handleCallbacks(new Message(0, null, null, MessageFlags.MID_NORMAL));
		
	}
	

	/**
	 * Print device parameter structure as HTML.
	 * @param root the root node containing the set to print
	 * @param params properties for load control
	 * @param activelisteners if true, the output will contain identification metadata
	 * @return an HTML compatible section of text representation
	 */
	@Override
	public String outputHTML(String root, Properties params, boolean activelisteners) {
		// Uses the same 0 to 256 message range as outputLinkHTML and outputDarkLinkHTML.
		return outputHTML(root, params, activelisteners, 0, 256);
	}
	
	
	
	/**
	 * Print device parameter structure as HTML.
	 * @param root the root node containing the set to print
	 * @param params properties for load control
	 * @param activelisteners if true, the output will contain identification metadata
	 * @param msgmin first message number
	 * @param msgmax last message number
	 * @return an HTML compatible section of text representation
	 */
	@Override
	public String outputHTML(String root, Properties params, boolean activelisteners, int msgmin, int msgmax) {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parser.printDevice(MessageParser.PrintMode.HTML, out, root, params, activelisteners, msgmin, msgmax);
			
		return out.toString();
	}

	
	/**
	 * Print device parameter structure as linked HTML.
	 * @param root the root node containing the set to print
	 * @param params properties for load control
	 * @param activelisteners if true, the output will contain identification metadata
	 * @return an HTML compatible section of text representation
	 */
	@Override
	public String outputLinkHTML(String root, Properties params, boolean activelisteners) {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parser.printDevice(MessageParser.PrintMode.LINK_HTML, out, root, params, activelisteners, 0, 256);
			
		return out.toString();
	}
	
	
	/**
	 * Print device parameter structure as dark styled HTML.
	 * @param root the root node containing the set to print
	 * @param params properties for load control
	 * @param activelisteners if true, the output will contain identification metadata
	 * @return an HTML compatible section of text representation
	 */
	@Override
	public String outputDarkLinkHTML(String root, Properties params, boolean activelisteners) {
		
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		parser.printDevice(MessageParser.PrintMode.DARK_HTML, out, root, params, activelisteners, 0, 256);
			
		return out.toString();
	}
	
	
	
	//////////// Private methods
	
	
	private void handleArgQuery(int messageNumber) {
		
		final Message message = new Message(messageNumber, null, null, MessageFlags.MID_QUERY_ARG);
		// The message is sent under the device lock, while the callbacks run outside it.
		synchronized (this) {
			sendMessage(message);
		}
		
		handleCallbacks(message);
	}
	
	
	private void handleCallbacks(final Message message) {

		if (message == null || message.getFlags() == null) {
			return;
		}		
		
		MessageFlags msgFlags = message.getFlags();
		
		int num = message.getNumber();
		final Map<Driver, Integer> callbackDrivers = new HashMap<>();
		
		synchronized(drivers) {	
			Iterator<Entry<Driver, DriverStatus>> iterator = drivers.entrySet().iterator();
			while(iterator.hasNext()) {
				Entry<Driver, DriverStatus> entry = iterator.next();

				final Driver driver = entry.getKey();
				final DriverStatus driverStatus = entry.getValue();
				
				final MessageFlags filter = driver.getMessageFilter(num);	
				boolean query = Message.isQuery(msgFlags);
				if (filter == null || filter == msgFlags || (driverStatus.queryDriver && query) || (!driverStatus.queryDriver && !query)) {
					
					// A driver is called back only if its responsiveness interval has passed since
					// its last dispatch and it has fewer than MAX_PROCESSING callbacks
					// outstanding. Otherwise only this message number is remembered, and
					// PeriodCheckRunnable delivers it later. An earlier deferred number for the
					// same driver is overwritten.
					if ((System.currentTimeMillis() - driverStatus.lastUpdated > driver.getResponsiveness()) && driverStatus.isProcessing < MAX_PROCESSING) {									
								
						driverStatus.pendingMessage = false;
						driverStatus.isProcessing++;
						driverStatus.lastUpdated = System.currentTimeMillis();
						
						if (query) {
							// Query dispatches set the counter to 1 instead of incrementing it, so
							// on this path pendingQueryDrivers is 0 or 1. Update dispatches add
							// one per driver called.
							pendingQueryDrivers = 1;
						}
						else {
							pendingUpdateDrivers++;
						}
						
						callbackDrivers.put(driver, num);
					}
					else {
						driverStatus.pendingMessage = true;
						driverStatus.pendingMessageNumber = num;
					}
				}								
			
			}				
		}
		
		// Callbacks run after the drivers lock is released. An exception from one driver is
		// reported, and the remaining drivers are still called.
		for (Entry<Driver, Integer> entry : callbackDrivers.entrySet()) {
			
			final Driver driver = entry.getKey();
			int msg = entry.getValue();
			
			try {
				driver.messageCallback(msg, this);
			}
			catch (Exception e) {
				Notification.report(getTag(), 
						Severity.WARNING, 
						"Device level callback exception: " + e.getMessage() + " " + driver.getClass());
			}
		}
	
		// Relax status is broadcast only when at least one counter is zero and either counter
		// differs from the values last broadcast. This avoids repeating the same status on every
		// callback.
		if ((pendingUpdateDrivers == 0 || pendingQueryDrivers == 0) && (lastRelaxQuery != pendingQueryDrivers || lastRelaxUpdate != pendingUpdateDrivers)) {
			notifyRelax();
		}
	}

	
	private void notifyRelax() {
		
		// A copy of the keys is iterated, so drivers added or removed during the notifications do
		// not affect this pass.
		ArrayList<Driver> driversToRelax = new ArrayList<>(drivers.keySet());
		
		// getRelaxStatus also releases timed-out requests before the counters are read. Drivers
		// therefore receive the counts after that release.
		lastRelaxQuery = getRelaxStatus(MessageFlags.MID_QUERY);
		lastRelaxUpdate = getRelaxStatus(MessageFlags.MID_UPDATE);
		
		driversToRelax.forEach((driver) -> {
			driver.notifyRelaxStatus(lastRelaxUpdate, lastRelaxQuery);
		});
		
		// The handler is told separately because it is not necessarily in the drivers map (see
		// addDriver).
		if (messageHandler != null) {
			messageHandler.notifyRelaxStatus(lastRelaxUpdate, lastRelaxQuery);
		}	
	}
		
	
	private void notifyStateListeners(boolean descriptionZeroLoaded) {
		
		if (descriptionZeroLoaded) {
			
			// On description zero, the parser is initialized from message 0 alone unless it is
			// already initialized. This lets a label be computed before the rest has loaded.
			if (!parser.isInitialized()) {				
				parser.initialize(new Message[]{get(0, null)}, this);
			}
			
			if (getLabel() == null) {									
				
				String preset = null;
				if (getMessageHandler() != null && isStaticDescriptionZero()) {
					// With a static description zero, the handler must be an SNMessageProtocol;
					// any other MessageCallable fails this cast.
					SNMessageProtocol msg = (SNMessageProtocol) getMessageHandler();
					preset = msg.getPreset();							
				}
				
				String calculatedLabel = DeviceManager.calculateLabel(this, preset);							
				get(0, null);
								
				if (calculatedLabel != null) {
					// setLabel may start a load from records.
					setLabel(calculatedLabel);						
				}
			}		
		}
		else {
	
			// On the finished-loading path, checksum and version are verified first. Then the
			// remaining arguments are requested, outdated messages refreshed and notifications
			// evaluated.
			performChecksumCheck();			
			sendLastArgsQuery();
			
			refreshManager.refreshOutdatedMessages(false);
			
			checkNotifications();
		}
		
		// Listeners are called on the shared executor, not on the caller's thread. On the finished
		// path they are called only if loading really has finished.
		if (descriptionZeroLoaded || isFinishedLoading()) {
			
			DefaultScheduledExecutor.getExecutor().execute(() -> {
					listeners.forEach((d) -> {							
						if (descriptionZeroLoaded) {
							d.onDescriptionZeroLoaded(this);
						}
						else {						
							d.onFinishedLoading(this);
						}
					});						
				}
			);			
		}
		
	}
	
	
	private void performChecksumCheck() {
		
		// The value is reset to 0 (unavailable) first. The early return keeps it at 0 when there
		// is no label, no notification manager (a device built with initCore false), or loading
		// has not finished.
		checksumCheck = 0;
		
		if (getLabel() == null || notificationManager == null || !isFinishedLoading()) {
			return;
		}

		// warn if protocol version is too low
		int version = parser.getMinimumVersion();		
		
		if (!parser.isMatchingChecksum()) {
			checksumCheck = -1;
			
			Notification.report(getTag(), 
					Severity.ERROR,
					"Description checksum not matching, device updates disabled: " + parser.getCalculatedChecksum() + " : " + parser.getStaticChecksum());			
		}
		else {
			
			checksumCheck = 1;
			
			if (parser.getCalculatedChecksum() != null) {
			
				String ver = ProtocolVersionUtil.formatVersionToHex(parser.getMinimumVersion(), 4);
				
				if (parser.getStaticChecksum() != null) {
					Notification.report(getTag(), 
							Severity.INFO,
							"Device Checksum OK, minimum ISN Message Protocol version: " + version);		
				}
				else {
					Notification.report(getTag(), 
							Severity.INFO,
							"Calculated description version and checksum: " + ver + parser.getCalculatedChecksum() + ", minimum ISN Message Protocol version: " + version);	
				}
			}
		}	
		
		int idmversion = ProtocolVersionUtil.getInstance().getProtocolVersion();
		// A required protocol version above the application's forces -1 even when the checksum
		// matched. This blocks argument updates and recording.
		if (version > idmversion) {
			checksumCheck = -1;				
			
			Notification.report(getTag(), 
				Severity.ERROR,
				"ISN Message Protocol version too low for this device (required: " + version + ", found: " + idmversion + ", upgrade application to newer version");	
		}
		
	}
	
	
	private void checkOutOfRangeMessages() {
		
		List<Integer> removeList = new ArrayList<>();
		int maxMsg = loader.getMaxMessageNumber();

		messages.forEach((messageNumber, message) -> {					
			if (messageNumber > maxMsg) {
				removeList.add(messageNumber);
			}
		});
		
		for (Iterator<Integer> i = removeList.iterator(); i.hasNext();) {
			int msg = i.next();
			logger.error("Detected invalid message from device, id: " + msg + " max id: " + maxMsg);
			messages.remove(msg);
		}
	}
	
	
	private void notifyErrorState() {
		
		DefaultScheduledExecutor.getExecutor().execute(() -> {
				listeners.forEach((d) -> {
					d.onLoadingError(this);
				});
			}
		);
		
	}
	

	private void sendLastArgsQuery() {
		
		// Send last args query if not loaded after zero received
		Message m = new Message(127, null, null, MessageFlags.MID_QUERY_ARG);
		// The status is set before sending. Because handleCallbacks is bypassed, driver counters
		// stay unchanged.
		m.setStatus(MessageStatus.WRITE_ONLY);
		sendMessage(m); // no handlecallbacks			
	}


	private void updateArguments(Message message) {
		
		// A value of -1 freezes all argument and status updates; 0 does not.
		if (checksumCheck < 0) {
			logger.debug("Update discarded due to device checksum or version mismatch");		
			return;
		}
		
		final byte[] args = message.getArgs();
		
		int messageNumber = message.getNumber();
		long lastUpdated = message.getLastUpdated();
		
		if (messages.containsKey(messageNumber)) {
		
			final Message existing = messages.get(messageNumber);
			existing.setStatus(message.getStatus());
			
			// Null or empty arguments only move the timestamp; the stored arguments are kept.
			if (args != null && args.length > 0) {

				final int argumentLength = parser.getMsgArgumentLength(messageNumber);
				// A copy is stored when the parser knows the argument length and the received
				// array is longer than that length. Otherwise the received array itself is stored.
				if (argumentLength >= 0 && argumentLength < args.length ) {
					existing.setArgs(args.clone(), lastUpdated);
				}
				else {				
					existing.setArgs(args, lastUpdated);
				}
			}
			else {
				existing.setLastUpdated(lastUpdated);
			}
			
			// if previous notification failed, resolve notification handler
			if (!loader.isLoadedMsg0() && args != null && messageNumber == 0) {
				loader.setLoadedMsg0(true);
				notifyStateListeners(true);						
			}
		}
	}


	private Message[] getMessages() {
		return messages.values().toArray(new Message[0]);
	}
	
	
	private MessageParser getParser() {
		return new DefaultMessageParser();
	}


	private boolean loadFromStorage() {
		
		if (!loadFromRecords) {
			return false;
		}
		
		logger.debug("Checking if records exist for: " + label);
			
		Message msg = messages.get(0);
		byte[] desc0 = msg != null ? msg.getDescription() : null;
		
		if (messageStore != null && label != null && desc0 != null && 
				messageStore.descriptionsExist(label, new String(desc0))) {
			
			logger.debug("Record directory found: " + label);
			
			boolean auto = getAutoLoad();
			// During replay, auto load is off and recordLoadInProgress is set. This keeps the
			// replayed puts from building the parser each time loading looks finished, and keeps
			// discards away from the loader.
			setAutoLoad(false);
			
			recordLoadInProgress = true;
			
			// Parsing stays disabled for up to 1000 ms. On success, enableDescriptionParsing below
			// lifts it at once; otherwise the periodic task lifts it after the timeout.
			disableDescriptionParsing(1000);
			
			final Map<Integer, byte[]> descriptions = messageStore.getDescriptions(label, new String(desc0));
			if (descriptions != null && descriptions.size() >= 1) {

				logger.debug("Load from store: " + label + " size: " + descriptions.size());

				int maxMsg = 0;
				
				for (Entry<Integer, byte[]> entry : descriptions.entrySet()) {
				
					int messageNumber = entry.getKey();
					// The loader maximum is raised before each put, because put() drops numbers
					// above it.
					if (messageNumber > maxMsg) {
						maxMsg = messageNumber;
						loader.setMaxMessageNumber(maxMsg);
					}
					
					// Message 0 is skipped because it is already present and its description is
					// the key the records were found under. Messages already held are not
					// overwritten.
					if (messageNumber > 0 && !messages.containsKey(messageNumber)) {
						
						Message m = new Message(messageNumber, entry.getValue(), null, MessageFlags.MID_UPDATE);
						put(m, null);
					}
				}
			
				loader.setMaxMessageNumber(maxMsg);
				
				enableDescriptionParsing();
				setLoaded(true);
				
				setAutoLoad(auto);
				recordLoadInProgress = false;
				
				return true;
			}
			
			setAutoLoad(auto);			
			recordLoadInProgress = false;
			
			return false;
		}
		else {
			logger.debug("Unable to load from records: " + label);
		}
		
		return false;
	}
	
	
	private boolean containsQuery(int msgID) {
		return messageHandler != null ? messageHandler.containsPendingMessage(msgID, false) : false;
	}


	private void refreshArgs() {

		for (Entry<Integer, Message> entry : messages.entrySet()) {
			
			Message m = entry.getValue();
			// Every message still without argument data gets an argument query, which also passes
			// through handleCallbacks.
			if (m.getArgs() == null) {
				handleArgQuery(m.getNumber());
			}
		}	
	}
	
	
	@Override
	public Optional<DeviceNotificationManager> getNotificationManager() {		
		return Optional.ofNullable(notificationManager);
	}
	
	
	private void checkNotifications() {	
		if (notificationManager != null) {	
			notificationManager.checkNotificationUpdates();
		}
	}

	
	@Override
	public boolean scheduleParameterRestore(boolean delay) {
		
		if (getLabel() == null || messageStore == null || parser == null) {
			return false;
		}

		ParameterRestoreManager rm = ParameterRestoreManager.getInstance();		
		// This requires a label and a store, and the parser must implement DeviceCallable for this
		// cast. The restore is measured from the construction time.
		rm.scheduleSettingsRestore(this, (DeviceCallable) parser, initTimestamp, delay);
		
		return true;
	}


	private void checkNotifications(Message msg) {
		if (notificationManager != null) {
			notificationManager.notifyMessageUpdate(msg);
		}
	}
	

	//////////// Private objects
	
	
	private static class DriverStatus {

		/**
		 * The time of the last dispatch; throttling and timeouts are measured from it.
		 */
		private long lastUpdated = 0;
		private boolean queryDriver = false;
		/**
		 * Outstanding callbacks for this driver. Dispatch raises it only up to MAX_PROCESSING.
		 */
		private int isProcessing = 0;
		/**
		 * Set when a dispatch was throttled; only the latest message number is kept.
		 */
		private boolean pendingMessage = false;
		private int pendingMessageNumber = 0;
	}
	
	
	private class PeriodCheckRunnable implements Runnable {
		
		public void run() {
			
			// Driver work runs only when drivers exist. The parse timeout and relax checks below
			// run on every tick.
			if (drivers.size() > 0) {

				pendingDrivers.clear();
				pendingDriversMessages.clear();

				for (Iterator<Entry<Driver, DriverStatus>> iterator = drivers.entrySet().iterator(); iterator.hasNext();) {

					final Entry<Driver, DriverStatus> entry = iterator.next();

					final Driver driver = entry.getKey();
					final DriverStatus driverStatus = entry.getValue();		

					boolean query = driverStatus.queryDriver;					
					// Deferred messages use the same throttle as handleCallbacks. A driver still
					// at MAX_PROCESSING keeps its pending message for a later tick.
					if (driverStatus.pendingMessage && (System.currentTimeMillis() - driverStatus.lastUpdated) > driver.getResponsiveness() && driverStatus.isProcessing < MAX_PROCESSING) {

						driverStatus.pendingMessage = false;
						driverStatus.isProcessing++;
						driverStatus.lastUpdated = System.currentTimeMillis();

						if (query) {
							pendingQueryDrivers = 1;
						}
						else {
							pendingUpdateDrivers++;
						}

						pendingDrivers.add(driver);
						pendingDriversMessages.add(driverStatus.pendingMessageNumber);
					}
				}
				

				// deliver the deferred callbacks
				for (int i = 0; i < pendingDrivers.size() && i < pendingDriversMessages.size(); i++) {
					Driver driver = pendingDrivers.get(i);
					int msg = pendingDriversMessages.get(i);					
					driver.messageCallback(msg, DefaultDevice.this);
				}
			}

			// This lifts a disableDescriptionParsing window once parseTimeout milliseconds have
			// passed, and runs any parse deferred meanwhile.
			if (!parseEnabled && (System.currentTimeMillis() - parseTimestamp) > parseTimeout) {
				parseEnabled = true;
				if (parsePending) {
					checkOutOfRangeMessages();
					if (!parser.initialize(getMessages(), DefaultDevice.this)) {
						logger.error(UNABLE_TO_INITIALIZE_PARSER);
					}
					parsePending = false;
				}
			}
			
			// Counters may also have changed through handleCallbacks or getRelaxStatus since the
			// last broadcast.
			if (lastRelaxQuery != pendingQueryDrivers || lastRelaxUpdate != pendingUpdateDrivers) {
				notifyRelax();			
			}
		}
	}

}
