package org.melnolin.sn.protocol.phy;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Provides a basic interface for physical data protocols
 */
public abstract class SNPhysicalProtocol extends SNProtocol {

    /**
     * State of the underlying physical communication
     */
    public enum State {

        /**
         * Inactive state
         */
        INACTIVE("Inactive"),

        /**
         * Connecting state
         */
        CONNECTING("Connecting"),

        /**
         * Disconnecting state
         */
        DISCONNECTING("Disconnecting"),

        /**
         * Connected state; entered after the connection has been established
         */
        CONNECTED("Connected"),

        /**
         * Error state; entered when an error occurs
         */
        ERROR("Error");

        // The name of the state
        private final String name;

        /**
         * Creates a new state
         *
         * @param name The name of the state
         */
        State(String name) {
            this.name = name;
        }

        /*
         * @see java.lang.Enum#toString()
         */
        @Override
        public String toString() {
            return name;
        }

        /**
         * Parses the input value to a {@link State} object
         *
         * @param input The string representation of the state to parse
         * @return The state or <code>null</code> if no such state exists
         */
        public static State parseState(String input) {
            // Matches the display names ("Connected"), not the constant names ("CONNECTED"); any
            // other text gives null. A null input throws, because equals is called on it.
            for (State state : State.values()) {
                if (input.equals(state.toString())) {
                    return state;
                }
            }
            return null;
        }
    }

    // True if text data should be parsed into values and stored in the 'data' node,
    // false if text data should be represented in the 'payload' node (proprietary)
    protected boolean parseHex = false;

    // The default value for Heartbeat-Ping 
    private boolean heartbeat = true;  // true: maintains hearbeat ping transfers

    // The default value for Attach-Stream-Protocol 
    private boolean attachStreamProtocol = false;  // true: attaches a default stream protocol

    // auto connect mode
    private boolean autoConnect = false;

    // number of heartbeat pings sent
    int heartbeatCount = 0;

    // heartbeat error
    protected boolean heartbeatError = false;  // true: Error flag if hearbeat ping failed more than specified heartbeatLimit 

    // custom protocol
    private boolean customProtocolEnabled = false;
    private int customProtocolID = -1;

    /**
     * Change this through setState so that the heartbeat, stream-attach and listener side effects
     * run.
     */
    protected State state = State.INACTIVE;

    // The timestamp of the last received communication
    long lastRxTime = 0;

    // The timestamp of the last transmitted communication
    long lastTxTime = 0;

    // flag for dumping sent and received data
    boolean dumpData = false;

    // The line break that can be used together with DebugProtocol
    protected String lineBreak = "\n";

    // the heartbeat ping thread
    private ScheduledFuture<?> pingFuture;

    // Custom protocol IDs mapped by their identifier suffix
    private final static Map<String, Integer> customProtocols = new HashMap<>();

    // The list of all listeners
    private static final ArrayList<PhysicalProtocolListener> listeners = new ArrayList<>();

    // The formatting logger
    private static final Logger logger = LogManager.getLogger(SNPhysicalProtocol.class);

    // Handles listener notifications on a separate thread to prevent blocking of the I/O
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Returns true if heartbeat error detected, that is, if hearbeat ping failed more than specified heartbeatLimit
     */
    public boolean isHeartbeatError() {
        return heartbeatError;
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#getDataUnit()
     */
    @Override
    public String getDataUnit() {
        return "B";
    }

    /**
     * Disconnect and close 
     * @return 0 if already disconnected or on success
     */
    public abstract int disconnect();

    /**
     * Disconnects on error
     */
    public abstract int disconnectOnError();

    /**
     * Write data
     *
     * @param buffer The data to write
     * @param length The number of bytes in the buffer to write
     */
    protected abstract void write(byte[] buffer, int length);

    /**
     * Called to write data attached stream protocol
     *
     * @param buffer The data to write
     * @param length The number of bytes in the buffer to write
     */
    protected void writeStreamData(byte[] buffer, int length) {
        write(buffer, length);
    }

    /**
     * Returns true if connected
     *
     * @return True if connected, false otherwise
     */
    public boolean isConnected() {
        return state == State.CONNECTED;
    }

    /**
     * Sets auto connect mode
     *
     * @param mode True for auto connect mode
     */
    public void setAutoConnect(boolean mode) {
        autoConnect = mode;
    }

    /**
     * Gets auto connect enabled state
     *
     * @return True if auto connect enabled
     */
    public boolean isAutoConnected() {
        return autoConnect;
    }

    /**
     * Returns the state
     *
     * @return The #State
     */
    public State getState() {
        return state;
    }

    public String getCommunicationParameters() {
        return getID();
    }

    /**
     * Sets the state
     *
     * @param state The new {@link SNPhysicalProtocol.State} to set
     */
    protected void setState(State state) {
        // The field is assigned before processNewState runs, so the ping task and listeners
        // already see the new state through isConnected and getState.
        this.state = state;
        processNewState(state);
    }

    /**
     * Performs necessary operations on state change.
     *
     * @param state The new state
     */
    private void processNewState(State state) {

        // Entering CONNECTED clears any earlier heartbeat error and restarts pinging. If
        // attach-stream mode is set, it also binds the upper stream protocol.
        if (state == State.CONNECTED) {
            heartbeatError = false;

            startHeartbeatPingThread();

            if (isAttachStreamProtocolEnabled()) {
                attachStream();
            }
        } else if (state == State.INACTIVE || state == State.ERROR) {
            // DISCONNECTING leaves the ping task scheduled. Its ticks do nothing because
            // isConnected is false by then.
            stopHeartbeatPingThread();
        }

        // Notify listeners that a disconnect was started
        if (state == State.DISCONNECTING) {
            notifyStartDisconnect(this);
        }

    }

    /**
     * Sends data over the connected communication channel
     *
     * @param data   The data to send
     * @param offset The offset from the beginning of the data
     * @param length The length of data to send
     * @param sender Protocol to send data
     * @return The number of bytes sent or -1 on error
     */
    @Override
    public abstract int sendData(byte[] data, int offset, int length, SNProtocol sender);

    /**
     * Whether the given protocol ID is valid. Physical protocols don't require valid protocol IDs.
     */
    @Override
    public boolean isValidProtocolID(int protocolID) {
        return true;
    }

    /**
     * Just write data without performing specific handling as done by {@link #sendData(byte[], int, int, SNProtocol) sendData} or
     * from a {@link org.melnolin.sn.protocol.stream.SNStreamProtocol SNStreamProtocol} instance.
     * <p>
     * @param buffer The data to write
     * @param number The number of bytes to write
     */
    public void writeDirectly(byte[] buffer, int number) {
        writeStreamData(buffer, number);
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#getLayer()
     */
    @Override
    public Layer getLayer() {
        return SNProtocol.Layer.PHYSICAL;
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#formatStatusNode(com.fasterxml.jackson.databind.node.ObjectNode)
     */
    @Override
    protected ObjectNode formatStatusNode(ObjectNode status) {
        status.put("preset", getPreset());
        // Milliseconds divided by 1000.0 give seconds with a fraction, e.g. 1234567 ms -> 1234.567
        // before formatting.
        status.put("time", NumUtil.formatNumber(System.currentTimeMillis()/1000.0, 3, false));
        return status;
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#setIdentifiers(java.lang.String, java.lang.String)
     */
    @Override
    public void setIdentifiers(String id, String preset) {
        // The heartbeat, attach-stream and custom-protocol settings below are all derived from the
        // id and preset just stored. Connect code relies on them being set after this call.
        super.setIdentifiers(id, preset);

        logger.trace("Preset: " + preset + " heartbeat mode: " + preferencesHandler.getHeartbeatPingMode(preset));
        setHeartbeatPing(preferencesHandler.getHeartbeatPingMode(preset));
        setAttachStreamProtocol(preferencesHandler.getAttachStreamProtocol(preset));

        for (Map.Entry<String, Integer> entry : customProtocols.entrySet()) {
            String suffix = entry.getKey();
            // Only the id and preset are lowercased. A suffix registered with capital letters
            // therefore never matches. Every matching suffix calls setCustomProtocol, and HashMap
            // order is unspecified, so if several match, the ID that ends up set is not defined.
            if ((id != null && id.toLowerCase().endsWith(suffix)) || (preset != null && preset.toLowerCase().endsWith(suffix))) {
                setCustomProtocol(entry.getValue());
            }
        }
    }

    /**
     * Sets heartbeat ping mode
     *
     * @param mode True short sets heartbeat ping mode to active, false else
     */
    public void setHeartbeatPing(boolean mode) {
        heartbeat = mode;
    }

    /**
     * Gets enabled status of heartbeat ping mode
     *
     * @return True if heartbeat ping mode enabled, false else
     */
    public boolean isHeartbeatPingEnabled() {
        return heartbeat;
    }

    /**
     * Sets attach-stream-protocol mode
     *
     * @param mode True sets attach stream mode active, false else
     */
    public void setAttachStreamProtocol(boolean mode) {
        attachStreamProtocol = mode;
    }

    /**
     * Attaches default stream protocol to this physical layer
     *
     * @return true if successful, false else
     */
    public boolean attachStream() {
        // Returns true when a non-null upper protocol comes back from the bind call.
        SNProtocol streamProtocol = getUpperProtocolBind(1, true);
        return (streamProtocol != null);
    }

    /**
     * Gets enabled status of attach-stream-protocol mode
     *
     * @return True if attach-stream-protocol mode enabled, false else
     */
    public boolean isAttachStreamProtocolEnabled() {
        return attachStreamProtocol;
    }

    /**
     * Gets the 'addition' (TCP port, client count) of the attached SNStreamProtocol
     *
     * @return The addition information, or null if no stream protocol is attached
     */
    public String getAttachedStreamProtocolInfo() {
        String res = null;
        // Gives null when attach mode is off or when the first upper bind is not an
        // SNStreamProtocol.
        if (attachStreamProtocol) {
            SNProtocol upperProtocol = getFirstUpperBind();
            if ((upperProtocol != null) && (upperProtocol instanceof SNStreamProtocol)) {
                res = ((SNStreamProtocol)(upperProtocol)).getStreamPortWithClientCount();
            }
        }
        return res;
    }

    /**
     * Instead of using a standard protocol, a custom protocol can be used to address byte or string protocols
     *
     * @param protocolId the custom protocol ID
     */
    public void setCustomProtocol(int protocolId) {
        // This enables the custom protocol for this instance. No method shown here disables it
        // again.
        customProtocolEnabled = true;
        customProtocolID = protocolId;
    }

    /**
     * Returns if custom protocol is enabled or not
     */
    public boolean isCustomProtocolEnabled() {
        return customProtocolEnabled;
    }

    /**
     * Returns a custom protocol id
     */
    public int getCustomProtocolID() {
        return customProtocolID;
    }

    /**
     * Activates or deactivates the data dump to console
     * @param dump True to activate the data dump
     */
    public void setDumpData(boolean dump) {
        dumpData = dump;
        logger.debug(toString() + " Set DUMP: " + dump);
        // The dump mode is also written to the preferences of the current preset, so it applies
        // the next time that preset connects.
        preferencesHandler.setDumpDataMode(getPreset(), dump);
    }

    /**
     * Returns the line break character that can be used with the DebugProtocol
     * @return the line break
     */
    public String getLineBreak() {
        return lineBreak;
    }

    /**
     * Returns the state of the data dump
     * @return True if the data dump is active
     */
    public boolean isDumpEnabled() {
        return dumpData;
    }

    /**
     * Returns the timestamp of the last received communication
     * @return The timestamp
     */
    public long getLastRxTimestamp() {
        return lastRxTime;
    }

    /**
     * Returns the timestamp of the last transmitted communication
     * @return The timestamp
     */
    public long getLastTxTimestamp() {
        return lastTxTime;
    }

    /**
     * Returns the adapter type
     */
    public AdapterType getAdapterType() {
        return AdapterType.UNDEFINED;
    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        return "phy."+getIdentifier();
    }

    /**
     * Adds a custom protocol definition to the physical protocol module.
     * This is necessary to dynamically detect a custom protocol when detecting an adapter.
     * If the id or preset of an adapter ends with the identifier, setCustomProtocol is executed for this adapter.
     * @param identifier the unique identifier (filter) for the custom protocol
     * @param protocolId the custom protocol ID
     */
    public static void addCustomProtocolIdentifier(String identifier, int protocolId) {
        // Suffixes must be lowercase to match in setIdentifiers. A second call with the same
        // identifier replaces its protocol ID.
        customProtocols.put(identifier, protocolId);
    }

    /**
     * Adds a physical protocol listener. Nothing happens if already present.
     *
     * @param listener The #PhysicalProtocolListener to add
     */
    static public synchronized void addPhysicalProtocolListener(PhysicalProtocolListener listener) {
        // A null listener is ignored, and so is one already present by equals.
        if ((listener != null) && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Removes the passed phsycial protocol listener if present. Does nothing else.
     *
     * @param listener The listener to remove
     */
    static public synchronized void removePhysicalProtocolListener(PhysicalProtocolListener listener) {
        if ((listener != null) && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * Removes all listeners
     */
    static public synchronized void clearPhysicalProtocolListeners() {
        listeners.clear();
    }

    /**
     * Returns a copy of the current listeners for iteration
     */
    static private synchronized List<PhysicalProtocolListener> listenerSnapshot() {
        // Listeners run on this copy, outside the lock, so a listener may add or remove listeners
        // without breaking the iteration.
        return new ArrayList<>(listeners);
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#getUpperLayerFilter()
     */
    @Override
    protected List<Layer> getUpperLayerFilter() {
        return Arrays.asList(Layer.FRAME, Layer.CUSTOM);
    }

    /**
     * Notifies all listeners of the new connection
     */
    static protected void notifyConnect(SNPhysicalProtocol phy) {
        executor.submit(() -> {
            try {
                // The try wraps the whole loop. A listener that throws is logged, and the
                // listeners after it miss this event.
                for (PhysicalProtocolListener listener : listenerSnapshot()) {
                    listener.onConnect(phy);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Notifies all listeners that a disconnect is started
     */
    static protected void notifyStartDisconnect(SNPhysicalProtocol phy) {
        executor.submit(() -> {
            try {
                for (PhysicalProtocolListener listener : listenerSnapshot()) {
                    listener.onStartDisconnect(phy);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Notifies all listeners of the disconnection
     */
    static protected void notifyDisconnect(SNPhysicalProtocol phy) {
        executor.submit(() -> {
            try {
                for (PhysicalProtocolListener listener : listenerSnapshot()) {
                    listener.onDisconnect(phy);
                }
            } catch (Exception e) {
                logger.error(e.getMessage(), e);
            }
        });
    }

    /**
     * Executes a heartbeat ping routine in regular intervals and sets heartbeat error flag if correct response fails for specified
     * number of attempts
     */
    private void startHeartbeatPingThread() {
        // Cancelling first ensures that only one ping task is ever scheduled per instance, even
        // when CONNECTED is entered repeatedly.
        stopHeartbeatPingThread();

        logger.trace("Starting heartbeat thread: " + heartbeat);
        if (heartbeat) {
            pingFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
                // A tick that fires after a state change but before cancellation must not write to
                // a closed link.
                if (!isConnected()) { return; }
                // heartbeatCount counts pings sent by this task. It is not reset in this method.
                // With a limit of 3, ticks 1–3 write pings and the 4th sets the error and
                // disconnects, unless the count has been lowered in between.
                if (heartbeatCount < heartbeatLimit && !heartbeatError) {
                    lastTxTime = System.currentTimeMillis();
                    write(HEARTBEAT_PACKET, HEARTBEAT_PACKET.length);
                    ++heartbeatCount;
                } else {
                    logger.error("Heartbeat ping timeout detected, disconnecting adapter");
                    heartbeatError = true;
                    disconnect();
                }
            }, heartbeatInterval, heartbeatInterval, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Stops the ping thread if running.
     */
    private void stopHeartbeatPingThread() {
        if (pingFuture != null) {
            // Passing true may interrupt a tick that is already writing.
            pingFuture.cancel(true);
            pingFuture = null;
        }
    }

}
