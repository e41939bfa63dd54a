package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetConfig;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Defines structure of a protocol and provides static methods for managing
 * instances.
 */
public abstract class SNProtocol {

    /* Protocol Status Listeners */
    private static final ArrayList<SNProtocolListener> listeners = new ArrayList<>();

    /**
     * Static settings, the listener list and the default preset are shared by every protocol
     * instance in the process.
     */
    private static final Logger logger = LogManager.getLogger(SNProtocol.class);

    public enum Layer {
        PHYSICAL,
        FRAME,
        MESSAGE,
        TRANSPORT,
        CUSTOM
    }

    private static final int DEFAULT_CHANNEL = 0;
    private static final int DEFAULT_MAX_TX_SIZE = Integer.MAX_VALUE;

    /* Static definitions */
    protected static int heartbeatInterval = 1000;  // heartbeat interval in ms
    /**
     * The bind timeout is heartbeatInterval * heartbeatLimit; with the defaults that is 1000 * 5 =
     * 5000 ms.
     */
    protected static int heartbeatLimit = 5;        // disconnects when number of max heartbeats missed
    /**
     * A single zero byte; isHeartbeatPacket matches exactly this length and content.
     */
    public final static byte[] HEARTBEAT_PACKET = {0};

    public final static String HEARTBEAT_INTERVAL_FIELD = "heartbeat_interval";
    public final static String HEARTBEAT_LIMIT_FIELD = "heartbeat_limit";
    private final static String PROTOCOL_LAYER = "Protocol"; // superclass for protocol layer description
    private final static String DATA_UNIT = "B";

    private static PresetConfig defaultPreferencesHandler = null;

    /* Class Variables */
    /** Output references **/
    protected final List<OutputCallable> outputs = new CopyOnWriteArrayList<>();
    /** Connected protocols **/
    protected final List<SNProtocol> lowerBinds = new CopyOnWriteArrayList<>();
    /**
     * Copy-on-write lists let callers iterate binds while other threads bind or release, without a
     * ConcurrentModificationException.
     */
    protected final List<SNProtocol> upperBinds = new CopyOnWriteArrayList<>();
    /** Protocol attributes **/
    protected final ArrayList<String> attributes = new ArrayList<>();
    /** Reference Object **/
    protected PresetConfig preferencesHandler;
    /** Services **/
    private ProxyService proxyService = null;
    private boolean proxyEnabled = false;
    private ForwardService forwardService = null;
    private boolean forwardEnabled = false;
    /** Variables **/
    protected boolean sendingFile = false;
    /* Impl References */
    protected long rxCount = 0;             // total received packets
    protected long txCount = 0;             // total transmitted packets
    protected long rxErrorCount = 0;        // received error packets
    protected long txErrorCount = 0;        // transmit error packets
    /* Class Variables */
    private String preset = null;           // preset reference
    private String id = null;               // assigned id
    private int channel = DEFAULT_CHANNEL;  // protocol channel
    private String identifier = "";         // common identifier
    /**
     * Refreshed whenever an upper bind is found or data is passed upward; checkEndpoint compares
     * it against the heartbeat timeout.
     */
    private long lastValidBindAccess = 0;   // timestamp of last endpoint

    public SNProtocol() {
        // The default preset is read once here, so a later setDefaultPresetConfig only affects
        // instances created afterwards.
        preferencesHandler = defaultPreferencesHandler != null ? defaultPreferencesHandler : ConfigHandler.getInstance();
        // Starts the timeout clock at creation, so a new instance gets a full heartbeat period
        // before checkEndpoint can release it.
        lastValidBindAccess = System.currentTimeMillis();
    }

    /**
     * Static, so the change applies to every instance at its next checkEndpoint.
     */
    public static void setHeartbeatInterval(int interval) {
        SNProtocol.heartbeatInterval = interval;
        logger.debug("Heartbeat interval set to " + interval + " ms");
    }

    public static int getHeartbeatInterval() {
        return heartbeatInterval;
    }

    public static void setHeartbeatLimit(int limit) {
        SNProtocol.heartbeatLimit = limit;
        logger.debug("Heartbeat limit set to " + limit);
    }

    public static int getHeartbeatLimit() {
        return heartbeatLimit;
    }

    /* === Static Functions === */
    public static SNProtocol createProtocolInstance(int protocolID, String comID, String preset, List<SNProtocol.Layer> filters) {
        return createProtocolInstance(protocolID, DEFAULT_CHANNEL, comID, preset, filters);
    }

    public String getDataUnit() {
        return DATA_UNIT;
    }

    public String getProtocolLayerName() {
        return PROTOCOL_LAYER;
    }

    private static SNProtocol createProtocolInstance(int protocolID, int channel, String comID, String preset,
            List<SNProtocol.Layer> filters) {
        // The factory may return null for an unknown ID or filter; identifiers and channel are
        // applied only to a real instance.
        SNProtocol instance = SNProtocolFactory.getInstance().createProtocolInstance(protocolID, filters);
        if (instance != null) {
            instance.setIdentifiers(comID, preset);
            instance.setChannel(channel);
        }
        return instance;
    }

    /**
     * Binds two protocol instances together.
     */
    public static boolean bind(SNProtocol lower, SNProtocol upper) {
        logger.trace(String.format("Bind layer: %s to: %s", lower, upper));
        // The lower side is updated first, and the reverse bind is attempted only if the upper was
        // newly added. Listeners are notified only when both sides added the bind.
        if (lower.bindUpper(upper)) {
            if (upper.bindLower(lower)) {
                notifyBind(lower, upper);
                return true;
            }
        }
        return false;
    }

    /**
     * Releases the bind between two protocols. Returns false if neither
     * side held the bind.
     */
    public static boolean release(SNProtocol lower, SNProtocol upper) {
        if (lower != null && upper != null) {
            // Both sides are always asked, so a one-sided bind is still cleared. Listeners fire if
            // either side removed it.
            boolean resultLower = lower.release(upper);
            boolean resultUpper = upper.release(lower);
            if (resultLower || resultUpper) {
                notifyRelease(lower, upper);
                return true;
            }
        }
        return false;
    }

    /**
     * Releases all upper and lower binds of the given instance and
     * returns the number of binds it had.
     */
    public static int releaseAll(SNProtocol instance) {
        assert instance != null;

        logger.trace(String.format("releaseAll %s", instance));

        // Snapshot arrays are taken first because each release mutates the live lists; the
        // returned count comes from these snapshots.
        SNProtocol[] lower = instance.getLowerBinds();
        SNProtocol[] upper = instance.getUpperBinds();
        int count = lower.length + upper.length;

        /* Release all upper interfaces */
        for (SNProtocol up : upper) {
            release(instance, up);
        }

        /* Release all lower interfaces */
        for (SNProtocol low : lower) {
            // Releasing the last lower bind makes the private release cascade into
            // releaseAll(this) again, which then finds empty lists.
            release(low, instance);
        }

        return count;
    }

    /**
     * Returns default globally defined Stream Preset Configuration.
     */
    public static PresetConfig getDefaultPresetConfig() {
        return defaultPreferencesHandler;
    }

    /**
     * Sets default preset all newly created protocols will utilize.
     */
    public static void setDefaultPresetConfig(PresetConfig handler) {
        defaultPreferencesHandler = handler;
    }

    public static synchronized void addProtocolListener(SNProtocolListener listener) {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static synchronized void removeProtocolListener(SNProtocolListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public static synchronized void clearProtocolListeners() {
        listeners.clear();
    }

    public static boolean isHeartbeatPacket(byte[] data) {
        // Only a one-byte packet holding 0 matches; a null array throws NullPointerException.
        return (data.length == 1) && (data[0] == 0);
    }

    /**
     * Common format for identifiers, paths, presets.
     */
    public static String formatID(String id) {
        // Null passes through unchanged. For example, "/dev/ttyS0" becomes "dev_ttyS0": the
        // leading slash is dropped and the remaining slashes turn into underscores.
        if (id != null) {
            if (id.startsWith("/")) {
                id = id.substring(1);
            }
            id = id.replace('/', '_');
        }
        return id;
    }

    /* === Object Functions === */
    public PresetConfig getPresetConfig() {
        return preferencesHandler;
    }

    /**
     * Returns short non-formated status of current instance.
     */
    public String getStatus(boolean brief) {
        // With brief set, this gives for example "Rx: 3, Rx Errors: 0, Tx: 2, Tx Errors: 0",
        // without the bind counts.
        return "Rx: " + rxCount
                + ", Rx Errors: " + rxErrorCount
                + ", Tx: " + txCount
                + ", Tx Errors: " + txErrorCount
                + (brief ? "" : ", Lower Layers: " + getLowerBindCount()
                + ", Upper Layers: " + getUpperBindCount());
    }

    /**
     * Returns status information in JSON node.
     *
     * @param root parent json node
     */
    public ObjectNode getJsonStatus(ObjectNode root) {

        // A null root gets a fresh node, so callers can build a status without a parent.
        if (root == null) {
            ObjectMapper mapper = new ObjectMapper();
            root = mapper.createObjectNode();
        }

        root.put("layer", getLayer().toString());
        // The id may be null, and Jackson then writes a JSON null.
        root.put("id", getID());
        root.put("rx", getRxCount());
        root.put("tx", getTxCount());
        root.put("rx_error", getRxErrorCount());
        root.put("tx_error", getTxErrorCount());

        return formatStatusNode(root);
    }

    /**
     * Enables data proxy receive service for current instance using
     * provided connection.
     */
    public void enableProxyService(ProxyService service) {
        this.proxyService = service;
        proxyEnabled = true;
        logger.debug("Enabled proxy service for " + this);
    }

    public void disableProxyService() {
        proxyEnabled = false;
        proxyService = null;
        logger.debug("Disabled proxy service for " + this);
    }

    public boolean isProxyEnabled() {
        return proxyEnabled;
    }

    /**
     * Returns port being proxied by current protocol instance.
     *
     * @param checkUpper also check upper frame protocol for active proxy sessions
     */
    public int getProxyPort(boolean checkUpper) {
        // A proxy on this instance wins. Otherwise a physical layer looks one level up, at its
        // first FRAME bind with an active proxy, and returns -1 when there is none.
        if (proxyEnabled) {
            return proxyService.getPort(this);
        }
        if (checkUpper && getLayer() == Layer.PHYSICAL) {
            for (SNProtocol p: getUpperBinds()) {
                // false stops the search from going further up.
                if(p.getLayer() == SNProtocol.Layer.FRAME && p.isProxyEnabled()) {
                    return p.getProxyPort(false);
                }
            }
        }
        return -1;
    }

    public int getProxySessionCount(boolean checkUpper) {
        if (proxyEnabled) {
            return proxyService.getSessionCount(this);
        }
        if (checkUpper && getLayer() == Layer.PHYSICAL) {
            for (SNProtocol p : getUpperBinds()) {
                if(p.getLayer() == SNProtocol.Layer.FRAME && p.isProxyEnabled()) {
                    return p.getProxySessionCount(false);
                }
            }
        }
        return 0;
    }

    /**
     * Gets data forward sink information.
     */
    public Optional<String> getForwardReport(boolean checkUpper) {
        if (forwardEnabled) {
            // Only the first active session is reported; an empty report gives Optional.empty().
            List<String> report = forwardService.getActiveSessionReport();
            if (!report.isEmpty()) {
                return Optional.of(report.get(0));
            }
        } else if (checkUpper && getLayer() == Layer.PHYSICAL) {
            for (SNProtocol p : getUpperBinds()) {
                if (p.getLayer() == SNProtocol.Layer.FRAME && p.isForwardEnabled()) {
                    return p.getForwardReport(false);
                }
            }
        }
        return Optional.empty();
    }

    public boolean startForwarding(ForwardService service, String host, int port) {
        // An existing service is kept and the argument is ignored, so a second call reconnects
        // through the first service.
        if (this.forwardService == null) {
            this.forwardService = service;
        }

        // The enabled flag follows the connect result, so a failed connect leaves forwarding off.
        forwardEnabled = forwardService.connect(host, port, this);
        logger.debug("Forwarding request complete: " + forwardEnabled);

        return forwardEnabled;
    }

    public void stopForwarding() {
        logger.debug("Stopping forwarding");
        if (forwardService != null) {
            forwardService.disconnectAll();
            forwardEnabled = false;
        }
    }

    public boolean isForwardEnabled() {
        return forwardEnabled;
    }

    /**
     * Multipurpose function that will build out additional information
     * into status node.
     */
    protected ObjectNode formatStatusNode(ObjectNode status) {
        return status;
    }

    /**
     * Checks if protocol ID is compatible with current implementation.
     */
    public abstract boolean isValidProtocolID(int protocolID);

    /**
     * Returns the layer to which the protocol implementation exists.
     */
    public abstract Layer getLayer();

    /**
     * Registers an output callback if not already present.
     */
    public void addOutputCallable(OutputCallable output) {
        logger.trace(this + " add output " + output);
        // Duplicates are skipped so that one callback is not notified twice.
        if (!outputs.contains(output)) {
            outputs.add(output);
        }
    }

    public synchronized void removeOutputCallable(OutputCallable output) {
        if (output != null && outputs.contains(output)) {
            outputs.remove(output);
        }
    }

    public synchronized void clearOutputCallables() {
        outputs.clear();
    }

    /**
     * Notifies output callbacks with ascii message.
     */
    public void sendOutput(OutputCallable.OutputType type, String msg) {
        // The source tag is toString() plus the hex identity hash, which tells apart instances
        // whose string forms are equal.
        outputs.forEach(output -> output.postUpdate(this.toString() + "." + Integer.toHexString(this.hashCode()), type, msg, null));
    }

    /**
     * Notifies output callbacks with the formatted byte array.
     */
    public void sendOutput(byte[] buffer, int inx, int length) {
        String msg = "\n" + ByteUtil.formatArrayWithInvalidCharacters(buffer, inx, length);
        outputs.forEach(output -> output.postUpdate(this.toString() + "." + Integer.toHexString(this.hashCode()),
                OutputCallable.OutputType.OUTPUT, msg, null));
    }

    /**
     * Sets the id and preset and builds the common identifier from them.
     */
    public void setIdentifiers(@Nullable String id, @Nullable String preset) {
        this.id = formatID(id);
        this.preset = formatID(preset);

        // For example, preset "p" and id "x" give "p.x". A null preset gives just "x", and both
        // null give "".
        identifier = (this.preset != null ? this.preset : "")
                + (this.preset != null ? "." : "")
                + (this.id != null ? this.id : "");
    }

    /**
     * total packets received.
     */
    public long getRxCount() {
        return rxCount;
    }

    /**
     * total packets transmitted.
     */
    public long getTxCount() {
        return txCount;
    }

    public long getRxErrorCount() {
        return rxErrorCount;
    }

    public long getTxErrorCount() {
        return txErrorCount;
    }

    public String getIdentifier() {
        return identifier;
    }

    public String getID() {
        return id;
    }

    /**
     * Returns the total of received and transmitted errors.
     */
    public long getErrorCountSum() {
        return (rxErrorCount + txErrorCount);
    }

    public String getPreset() {
        return preset;
    }

    public int getChannel() {
        return channel;
    }

    public void setChannel(int channel) {
        this.channel = channel;
    }

    /**
     * Returns attribute definitions for debug and logging.
     */
    public String[] getAttributeList() {
        String[] data = new String[attributes.size()];
        return attributes.toArray(data);
    }

    /**
     * Returns true if protocol implements describes an attribute,
     * false otherwise.
     */
    public boolean hasDefinedAttribute(String attribute) {
        for (String a : attributes) {
            // This is a prefix match: "baud" matches a defined "baud_rate".
            if (a.equals(attribute) || a.startsWith(attribute)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the values of string-based attributes..
     *
     * @param attribute name
     * @param condition filter condition for methods (optional)
     * @return associated parameter values in key-value pairs
     */
    public Map<String, String> getAttributeValues(String attribute, int condition) {
        // Returns null unless a subclass overrides it, so callers must handle null.
        return null;
    }

    /**
     * Sends data from the application layer in byte format.
     */
    public abstract int sendData(byte[] buffer, int index, int length, SNProtocol reference);

    /**
     * Default behavior to send data of a streaming protocol.
     *
     * @param buffer
     * @param index
     * @param length
     * @param reference
     * @return true on success
     */
    public boolean sendStreamingData(byte[] buffer, int index, int length, SNProtocol reference) {
        int res = this.sendData(buffer, index, length, reference);
        // Any non-negative result, including 0, counts as success.
        return (res >= 0);
    }

    /**
     * Sends a file over the stream.
     *
     * @param file
     */
    public void sendFile(File file) {

    }

    public void notifySendFileStart() {
        sendingFile = true;
    }

    /**
     * Called by file transfer thread when attempt is completed.
     *
     * @param success
     */
    public void notifySendFileFinish(boolean success) {
        sendingFile = false;
    }

    public void resetParameters(boolean resetCounters) {
        // Passing false leaves all state unchanged here; subclasses may reset more.
        if (resetCounters) {
            rxCount = 0;
            txCount = 0;
            rxErrorCount = 0;
            txErrorCount = 0;
        }
    }

    /**
     * Some protocols that are packet-based needs to verify that no packet is
     * currently in process before proceeding with logic.
     */
    public boolean isPacketInProgress() {
        return false;
    }

    /**
     * Timeout required to send data or message which will not be acknowledged.
     * If current layer does not require an additional timeout, value of zero (0)
     * should be returned.
     */
    public abstract int getRetryTimeout();

    /**
     * Returns number of bytes packet can send.
     */
    public int getMaxTxSize() {
        // Each layer subtracts its own overhead from the size the first lower bind reports. For
        // example, a lower limit of 256 and an overhead of 4 give 252. An unbound instance reports
        // Integer.MAX_VALUE.
        SNProtocol p = getFirstLowerBind();
        if(p != null) {
            return p.getMaxTxSize() - getOverheadSize();
        }
        return Integer.MAX_VALUE;
    }

    protected abstract int getOverheadSize();

    /* === Protected Instance Functions === */
    /**
     * Returns registered upper protocol layer bind count.
     */
    protected int getUpperBindCount() {
        return upperBinds.size();
    }

    /**
     * Returns registered lower protocol layer bind count.
     */
    protected int getLowerBindCount() {
        return lowerBinds.size();
    }

    public int getTotalBindCount() {
        return (upperBinds.size() + lowerBinds.size());
    }

    /**
     * Returns true if the instance is either connected to the upper
     * or lower binds, false otherwise.
     */
    public boolean bindsWith(SNProtocol instance) {
        assert instance != null;
        return (lowerBinds.contains(instance) || upperBinds.contains(instance));
    }

    /**
     * Returns all protocol upper protocol bindings.
     */
    public SNProtocol[] getUpperBinds() {
        SNProtocol[] data = new SNProtocol[upperBinds.size()];
        return upperBinds.toArray(data);
    }

    /**
     * Returns all protocol lower protocol bindings.
     */
    public SNProtocol[] getLowerBinds() {
        return lowerBinds.toArray(new SNProtocol[lowerBinds.size()]);
    }

    /* === Protected Abstract Functions === */
    /**
     * Invoked from lower protocol layer to current protocol layer
     * containing data to be processed.
     */
    public abstract int receiveData(byte[] buffer, int index, int length, SNProtocol reference);

    /**
     * Invoked by receive method that sends data to any applications
     * or connections that are waiting for data.
     */
    protected int processReceivers(SNProtocol receiver, byte[] buffer, int index, int length) {
        // The timestamp is refreshed and proxy and forward sinks are fed whatever the receiver
        // returned, so a rejecting upper layer still counts as endpoint activity.
        int result = receiver.receiveData(buffer, index, length, this);
        lastValidBindAccess = System.currentTimeMillis(); // valid data was sent to an upper bind, mark usage
        // check proxy, send regardless of result
        if(proxyEnabled) {
            proxyService.receiveData(buffer, index, length, this);
        }
        // check forward, send regardless of result
        if(forwardEnabled) {
            forwardService.receiveData(buffer, index, length, this);
        }
        return result;
    }

    /**
     * Provided protocol mappping and context reference returns bound protocol if
     * it exists.  Optionally can create protocol bind if not present.
     *
     * @param protocol       ID
     * @param initiateBind returns/creates bound protocol
     */
    protected SNProtocol getUpperProtocolBind(int protocol, int channel, boolean initiateBind) {
        // The match uses each bound instance's isValidProtocolID, so one instance can serve a
        // whole ID range on its channel.
        SNProtocol instance = getBoundProtocol(protocol, channel, upperBinds);

        if (instance == null && initiateBind) {
            // A created upper layer inherits this instance's id and preset, giving it the same
            // identifier.
            instance = createProtocolInstance(protocol, channel, getID(), getPreset(), getUpperLayerFilter());
            if (instance != null) {
                SNProtocol.bind(this, instance);
            }
        }

        if (instance != null) {
            lastValidBindAccess = System.currentTimeMillis();
        } else {                        // no upper bind was found
            // With no upper bind found, checkEndpoint may release all binds of this instance, so
            // callers must not assume its binds survive this call.
            checkEndpoint();    // warning, may trigger release of current instance
        }
        return instance;
    }

    /**
     * Provided protocol mappping returns bound protocol if
     * it exists.  Optionally can create protocol bind if not present.
     *
     * @param protocol       ID
     * @param initiateBind returns/creates bound protocol
     */
    protected SNProtocol getUpperProtocolBind(int protocol, boolean initiateBind) {
        return getUpperProtocolBind(protocol, DEFAULT_CHANNEL, initiateBind);
    }

    /**
     * Perform a simple validation of ID for frame bind creation.
     */
    protected boolean isValidUpperBindID(int protocol) {
        return SNProtocolFactory.getInstance().isValidProtocolID(protocol, getUpperLayerFilter());
    }

    /**
     * Counts leading zero bytes; {0, 0, 5} gives 2, and an all-zero range gives length. inx +
     * length must not exceed buffer.length.
     */
    protected static int getSkipByteCount(byte[] buffer, int inx, int length) {
        for (int i = 0; i < length; i++) {
            if (buffer[inx + i] != 0) {
                return i;
            }
        }
        return length;
    }

    protected boolean isValidLowerBindID(int protocol) {
        return SNProtocolFactory.getInstance().isValidProtocolID(protocol, getLowerLayerFilter());
    }

    /**
     * Provided protocol mapping and context reference returns bound protocol if
     * it exists.  Optionally can create protocol bind if not present.
     *
     * @param protocol       ID
     * @param initiateBind returns/creates bound protocol
     */
    protected SNProtocol getLowerProtocolBind(int protocol, int channel, boolean initiateBind) {
        SNProtocol instance = getBoundProtocol(protocol, channel, lowerBinds);

        if (instance == null && initiateBind) {
            instance = createProtocolInstance(protocol, channel, getID(), getPreset(), getLowerLayerFilter());
            if (instance != null) {
                // Unlike the upper lookup, this neither refreshes lastValidBindAccess nor runs
                // checkEndpoint.
                SNProtocol.bind(instance, this);
            }
        }

        return instance;
    }

    /**
     * Provided protocol mapping returns bound protocol if
     * it exists.  Optionally can create protocol bind if not present.
     *
     * @param protocol       ID
     * @param initiateBind returns/creates bound protocol
     */
    protected SNProtocol getLowerProtocolBind(int protocol, boolean initiateBind) {
        return getLowerProtocolBind(protocol, DEFAULT_CHANNEL, initiateBind);
    }

    protected SNProtocol getUpperBind(int channel) {
        // Returns the first bind on that channel regardless of protocol ID, or null if none
        // matches.
        return upperBinds.stream()
                .filter(p -> p.getChannel() == channel)
                .findFirst()
                .orElse(null);
    }

    protected SNProtocol getLowerBind(int channel) {
        return lowerBinds.stream()
                .filter(p -> p.getChannel() == channel)
                .findFirst()
                .orElse(null);
    }

    protected SNProtocol getFirstUpperBind() {
        if (!upperBinds.isEmpty()) {
            return upperBinds.get(0);
        }
        return null;
    }

    protected SNProtocol getFirstLowerBind() {
        if (!lowerBinds.isEmpty()) {
            return lowerBinds.get(0);
        }
        return null;
    }

    /**
     * Adds lower binding. Does not initiate the reverse bind.
     */
    private boolean bindLower(SNProtocol instance) {
        if (!lowerBinds.contains(instance)) {
            lowerBinds.add(instance);
            onLowerBind(instance);
            return true;
        }
        return false;
    }

    /**
     * Adds upper binding. Does not initiate the reverse bind.
     */
    private boolean bindUpper(SNProtocol instance) {
        if (!upperBinds.contains(instance)) {
            upperBinds.add(instance);
            onUpperBind(instance);
            return true;
        }
        return false;
    }

    protected void onLowerBind(SNProtocol instance) {

    }

    protected void onUpperBind(SNProtocol instance) {

    }

    protected void onRelease(SNProtocol instance) {

    }

    protected List<SNProtocol.Layer> getUpperLayerFilter() {
        // By default every layer is allowed; subclasses narrow this to restrict which IDs the
        // factory may create above or below them.
        return Arrays.asList(SNProtocol.Layer.values());
    }

    protected List<SNProtocol.Layer> getLowerLayerFilter() {
        return Arrays.asList(SNProtocol.Layer.values());
    }

    /**
     * Returns the first protocol instance in the list that matches
     * protocol ID and channel.
     */
    private static SNProtocol getBoundProtocol(int protocol, int channel, List<SNProtocol> data) {

        for (SNProtocol p : data) {
            if (p.isValidProtocolID(protocol) && p.getChannel() == channel) {
                return p;
            }
        }
        return null;
    }

    /**
     * Checks if current instance has a matching binding reference and
     * removes binding and invokes notification of release. Returns
     * true if binding was removed, false otherwise.
     */
    private boolean release(SNProtocol instance) {
        boolean remove = false;
        boolean removeAll = false;
        if (lowerBinds.contains(instance)) {
            remove = true;
            lowerBinds.remove(instance);
            // Losing the last lower bind leaves nothing to carry data, so the instance drops its
            // upper binds as well. That cascades up the stack through releaseAll.
            if (lowerBinds.isEmpty()) {
                removeAll = true;
            }
        } else if (upperBinds.contains(instance)) {
            remove = true;
            upperBinds.remove(instance);
        }

        if (remove) {
            // onRelease runs only when a bind was actually removed.
            onRelease(instance);
        }

        if (removeAll) {
            releaseAll(this);
        }
        return remove;
    }

    /* === Protocol Maintenance === */

    /**
     * Checks RX access on all upper protocol binds.
     * It is required when a new bind is added but is last RX is not updated by physical layer.
     */
    protected void checkUpperBindEndpoints() {
        // Snapshot copy, because checkEndpoint on an upper bind may release it from this list.
        SNProtocol[] binds = getUpperBinds();
        for (SNProtocol p : binds) {
            p.checkEndpoint();
        }
    }

    /**
     * If the last valid bind access is older than the heartbeat timeout,
     * releases all bindings of this instance and checks its former lower binds.
     */
    private void checkEndpoint() {
        // filter out message layer and stream protocols
        if (this.getLayer() == Layer.MESSAGE || this instanceof SNStreamProtocol) {
            // Message layers and stream protocols never time out here.
            return;
        }

        long lastTime = System.currentTimeMillis() - lastValidBindAccess;
        if (lastTime > (heartbeatInterval * heartbeatLimit)) {
            // has not received a update within the timeout, clean endpoint
            SNProtocol[] lowers = getLowerBinds();
            // The lower binds are captured before releaseAll empties the list, so they can still
            // be checked afterwards.
            if (getLayer() == Layer.PHYSICAL && !((SNPhysicalProtocol) this).isHeartbeatPingEnabled()) {
                // physical layer without heartbeat ping keeps its bindings
                return;
            }
            // otherwise release bindings that are now unused
            releaseAll(this);

            // report warning unless it is physical (device)
            if(getLayer() != Layer.PHYSICAL) {
                Notification.report(this.getID(), Severity.WARNING, "No valid device or stream endpoint detected, releasing protocol");
            }

            // check if protocols can now be released that were in use prior
            for (SNProtocol p : lowers) {
                // Former lower layers may now be idle too, so the check cascades downward.
                p.checkEndpoint();
            }
        }
    }

    /* === Private Static Methods === */
    private static void notifyBind(final SNProtocol lower, final SNProtocol upper) {
        // Listeners run on the executor, outside the caller's thread and any bind locks, and see a
        // copy of the list taken at run time.
        DefaultScheduledExecutor.getExecutor().execute(() -> snapshotListeners().forEach(d -> d.onBind(lower, upper, 0)));
    }

    private static void notifyRelease(final SNProtocol lower, final SNProtocol upper) {
        DefaultScheduledExecutor.getExecutor().execute(() -> snapshotListeners().forEach(d -> d.onRelease(lower, upper, 0)));
    }

    private static synchronized List<SNProtocolListener> snapshotListeners() {
        // The copy is taken under the class lock, so listeners may add or remove listeners during
        // a callback.
        return new ArrayList<>(listeners);
    }
}
