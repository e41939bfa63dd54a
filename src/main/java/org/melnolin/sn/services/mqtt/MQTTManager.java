/*
 * Singleton bridge between the device layer and an MQTT broker. Settings (enabled flag, broker,
 * client ID, auto-publish, and per-device parameter-to-topic mappings) are read from and written
 * back to the "mqtt" JSON node of ConfigHandler. After a successful connect, a task runs every 200
 * ms: it triggers reconnects, publishes each mapping whose dependent device messages have arrived,
 * and every PERIOD ms publishes the full value tree of each published device. As a Driver attached
 * to published devices, it receives message callbacks that mark mappings as updated. MQTT messages
 * on subscribe topics become value-set requests on the mapped device. The DeviceManager comes from
 * parseSettings or connectClient, and most other methods depend on it.
 */
package org.melnolin.sn.services.mqtt;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class MQTTManager implements DeviceListener, Driver {
    private static final Logger logger = LogManager.getLogger(MQTTManager.class);

    private static MQTTManager instance = null;
    private MQTTClient client;
    
    /**
     * Interval in ms between full device publishes; with the 200 ms task this is about every 50th
     * run.
     */
    private static final int PERIOD = 10000;
    
    private static final String FIELD_MQTT                   = "mqtt";
    private static final String FIELD_ENABLED                = "enabled";
    private static final String FIELD_BROKER                 = "broker";
    private static final String FIELD_CLIENT_ID              = "client_id";
    private static final String FIELD_AUTO_PUBLISH_ENABLED   = "auto_publish_enabled";
    private static final String FIELD_MAPPING                = "mapping";
    
    private static final String TAG = "MQTT";
    
    private boolean enabled              = false;
    private boolean autoPublishEnabled   = false;
    private DeviceManager manager        = null;

    /**
     * Time of the last full publish; starting at 0 makes the first run after connect publish in
     * full.
     */
    private long lastFullUpdate = 0;
    
    /**
     * Filters for full-device publishes stay empty, while mappingFilters is replaced in the
     * constructor by the full filter set.
     */
    private Properties filters = new Properties();
    private Properties mappingFilters = new Properties();
    private AccessParameters ap = new AccessParameters();
    /**
     * Copy-on-write so the publish task can iterate while other threads add or remove devices.
     */
    private final List<String> publishDevices = new CopyOnWriteArrayList<>();
    /**
     * Keyed by device name, and this key is also what matchesAutoFilter and checkMappingsUpdate
     * look up.
     */
    private final Map<String, MappingEntry> mappings = new ConcurrentHashMap<>();

    private final JSONAccessFormat jsonFormat = new JSONAccessFormat(null);

    private String clientID;
    private String broker;

    
    public static MQTTManager getInstance() {
        // Created lazily on first call; the constructor also creates the MQTT client.
        if (instance == null) {
            instance = new MQTTManager();
        }
        return instance;
    }


    public void updateSettings(boolean enabled, String broker, String clientID, boolean autoPublish) {
        logger.debug(String.format("Updating mqtt settings, enabled: %b, broker: %s, clientID: %s, auto publish: %b", enabled, broker, clientID, autoPublish));
        
        boolean changed = false;
        
        // Objects.equals treats two nulls as equal; a changed broker or ID forces setEnabled to
        // reconnect even when the enabled flag stays the same.
        if (!Objects.equals(this.broker, broker) || !Objects.equals(this.clientID, clientID)) {
            this.broker   = broker;
            this.clientID = clientID;
            changed       = true;
        }
        
        this.autoPublishEnabled = autoPublish;
        setEnabled(enabled, changed);
        
        saveSettings();
    }
    
    
    private void saveSettings() {
        ConfigHandler config = ConfigHandler.getInstance();
        
        // The stored node is read back so that fields not written below are kept; if no node
        // exists yet, nothing is saved.
        String input = config.getMiscNode(FIELD_MQTT);
        
        if (input == null) {
            logger.error("Unable to save MQTT settings");
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode node = mapper.readValue(input, ObjectNode.class);

            node.put(FIELD_ENABLED, enabled);
            node.put(FIELD_BROKER, broker);
            node.put(FIELD_CLIENT_ID, clientID);
            node.put(FIELD_AUTO_PUBLISH_ENABLED, autoPublishEnabled);
            // putObject replaces the whole mapping object, so mappings removed in memory also
            // disappear from the config.
            ObjectNode mapping = node.putObject(FIELD_MAPPING);
            encodeMapping(mapping);
            
            config.setMiscNode(FIELD_MQTT, node.toString());
        } catch(Exception e) {
            logger.error("Invalid auto forward settings format: " + e);
        }
    }
    

    /**
     * Writes device -> {parameter: topic}, where the topic is the raw string including any
     * ",subscribe" part, so parsing it again rebuilds the same mappings.
     */
    private ObjectNode encodeMapping(ObjectNode node) {
        for (Map.Entry<String, MappingEntry> entry : mappings.entrySet()) {
            ObjectNode devNode = node.putObject(entry.getKey());
            for (MappingEntry.Mapping m : entry.getValue().getMappings()) {
                devNode.put(m.getParameter(), m.getTopic());
            }
        }
        return node;
    }


    public void parseSettings(ConfigHandler config, boolean autoConnect, DeviceManager manager) {
        String     input      = config.getMiscNode(FIELD_MQTT);
        this.manager = manager;
        
        // With no stored node, a default (disabled) node is written and no connection is made.
        if(input == null) {
            createDefaultConfigNode(config);
            return;
        }

        ObjectMapper mapper = new ObjectMapper();
        try {
            ObjectNode node = mapper.readValue(input, ObjectNode.class);

            if(node.has(FIELD_ENABLED)) {
                // Absent fields keep their current values; asBoolean falls back to the current
                // value when the stored value is not a boolean.
                enabled        = node.get(FIELD_ENABLED).asBoolean(enabled);
            }
            if(node.has(FIELD_BROKER)) {
                broker         = node.get(FIELD_BROKER).asText();
            }
            if(node.has(FIELD_CLIENT_ID)) {
                clientID       = node.get(FIELD_CLIENT_ID).asText();
            }
            if(node.has(FIELD_AUTO_PUBLISH_ENABLED)) {
                autoPublishEnabled = node.get(FIELD_AUTO_PUBLISH_ENABLED).asBoolean(autoPublishEnabled);
            }
            if (node.has(FIELD_MAPPING)) {
                // A non-object mapping value throws ClassCastException, which is caught below;
                // fields read before it stay applied.
                parseMapping((ObjectNode)node.get(FIELD_MAPPING));
            }
        } catch(Exception e) {
            logger.error("Invalid auto forward settings format: " + e);
        }

        // Connects only when the caller asks for it and both broker and client ID are known.
        if (enabled && clientID != null && broker != null && autoConnect) {
            connectClient(broker, clientID, manager);
        }
    }

    
    public String getBrokerAddress() {
        return broker;
    }
    
    
    public String getClientID() {
        return clientID;
    }
    
    public boolean isAutoPublishEnabled() {
        return autoPublishEnabled;
    }
    
    public boolean isPublishing(String device) {
        // Returns false while disabled, even for devices still in the list.
        return enabled && publishDevices.contains(device);
    }


    public String getMappingTopic(String device, String parameter) {
        MappingEntry entry =  mappings.get(device);
        if (entry != null) {
            // Returns the full stored topic string, including a ",subscribe" suffix if present.
            return entry.getMappingTopic(parameter);
        }
        return null;
    }


    public void setMappingTopic(String device, String parameter, String topic) {
        MappingEntry entry = mappings.get(device);
        if (entry == null) {
            // Creates the device entry on first use; a null or empty topic then removes only that
            // parameter's mapping.
            entry = new MappingEntry(device);
            mappings.put(device, entry);
        }
        
        entry.setMappingTopic(parameter, topic);
        String sub = entry.getMappingSubscribeTopic(parameter);
        // The new subscribe topic is subscribed at once; while disconnected this does nothing, and
        // handleSubscriptions covers it after the next connect.
        if (sub != null) {
            client.subscribeTo(sub);
        }
        
        saveSettings();
    }


    public void stopPublishing(String device) {
        Notification.report(TAG, Severity.INFO, "Stop MQTT publishing for " + device);
        if (publishDevices.contains(device)) {
            // The device's mappings stay, so auto-publish can start it again on the next device
            // change.
            publishDevices.remove(device);
        }
        Device dev = manager.getDevice(device);
        if (dev != null) {
            dev.clearDriver(this);
        }
    }


    void handleReceivedMessage(String topic, String payload) {
        logger.debug(String.format("MESSAGE ARRIVED: %s payload: %s", topic, payload));

        //  First try to find the mapping for device.
        for (MappingEntry entry : mappings.values()) {
            String param = entry.getSubscribedParameter(topic);
            if (param != null) {
                String dev = entry.getDeviceName();
                Notification.report(TAG, Severity.INFO, String.format("New MQTT Request for %s: %s payload: %s", dev, param, payload));
                Device device = manager.getDevice(dev);
                if (device != null) {
                    handleSetRequest(param, payload, device);
                }
            }
        }
    }


    private void handleSetRequest(String parameter, String data, Device device) {
        try {
            // A payload starting with '{' is parsed as a JSON structure for the parameter; any
            // other payload is set as a plain text value.
            if (data.startsWith("{")) {
                SNTreeNode node = JSONAccessFormat.parseStructureRequests(data, parameter, device);
                if (node != null) {
                    TextAccess textAccess = device.getTextAccess();
                    textAccess.sendValue(node, null);
                } else {
                    Notification.report(TAG, Severity.WARNING, "Unable to process value set request, no valid parameter entry found. ");
                }
            } else {
                TextAccess textAccess = device.getTextAccess();
                textAccess.setValue(parameter, data);
            }
        } catch(SNException e) {
            Notification.report(TAG, Severity.WARNING, "Unable to process value set request, exception occurred:" + e.getMessage());
        }
    }


    boolean connectClient(String host, String clientID, DeviceManager manager) {
        this.manager = manager;
        // Runs on every call, before the connect result is known.
        manager.addDeviceListener(this);
        this.clientID = clientID;
        boolean result = client.connect(host, clientID);
        if (result) {
            logger.debug("Starting mqtt publish runnable");
            // The publish task and subscriptions start only after a successful connect; failed
            // connects are retried later by the client, not from here.
            startRunnable();
            handleSubscriptions();
        }
        
        // Returns the enabled flag; the connection state is available through isConnected.
        return enabled;
    }


    public boolean disconnectClient() {
        client.disconnect();
        if (publishFuture != null && !publishFuture.isCancelled()) {
            // cancel(false) lets a publish run that has already started finish.
            publishFuture.cancel(false);
        }
        return true;
    }
    
    public void setEnabled(boolean mode, boolean changedSettings) {
        if (mode != enabled || changedSettings) {
            enabled = mode;

            // Always disconnects first so the old client and publish task are gone before a new
            // connect; for example, disabling only disconnects.
            disconnectClient();
            if (enabled) {
                connectClient(broker, clientID, manager);
            }
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isConnected() {
        return client.isConnected();
    }

    @Override
    public int getResponsiveness() {
        return 0;
    }

    @Override
    public int getRoundtripInterval() {
        return 1000;
    }

    @Override
    public int getTimeoutInterval() {
        return 5000;
    }

    @Override
    public boolean getAutoRefresh() {
        return false;
    }

    @Override
    public MessageFlags getMessageFilter(int msgno) {
        // Only update messages are requested from attached devices.
        return MessageFlags.MID_UPDATE;
    }

    @Override
    public void notifyRelaxStatus(int updateRelax, int queryRelax) {
    }

    @Override
    public void messageCallback(int msgno, Device reference) {
        // Mappings are marked before acknowledging; the discard path acknowledges without marking.
        checkMappingsUpdate(msgno, reference);
        reference.acknowledgeCallback(this);
    }

    @Override
    public void discardCallback(int msgno, Device reference) {
        reference.acknowledgeCallback(this);
    }

    private void parseMapping(ObjectNode node) {
        try {
            Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
            // Cleared first so stored settings replace, not merge with, the mappings in memory; a
            // non-object device value aborts the loop, keeping the devices parsed before it.
            mappings.clear();
            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> entry = iter.next();
                String device = entry.getKey();
                ObjectNode pairs = (ObjectNode)entry.getValue();
                parseDeviceMapping(device, pairs);
            }
        } catch(Exception e) {
            logger.error("Exception while parsing mqtt mapping settings: " + e.getMessage());
        }
    }


    /**
     * Mark the mappings of the device as updated if they depend on the received message.
     *
     * @param msg
     * @param device
     */
    private void checkMappingsUpdate(int msg, Device device) {
        // Devices are looked up by label, which must match the device keys stored in the mapping
        // config.
        String label = device.getLabel();
        if (label != null) {
            MappingEntry entry = mappings.get(label);
            if (entry != null) {
                entry.checkUpdate(msg, device);
            }
        }
    }


    private void parseDeviceMapping(String device, ObjectNode node) {
        Iterator<Map.Entry<String, JsonNode>> iter = node.fields();
        Map<String, String> pairs = new HashMap<>();
        while (iter.hasNext()) {
            Map.Entry<String, JsonNode> entry = iter.next();
            String parameter = entry.getKey();
            // asText gives the text form of non-string values, for example "5" for a number.
            String topic = entry.getValue().asText();
            pairs.put(parameter, topic);
            logger.info("Adding new mapping pair for device " + device + ": " + parameter + " - " + topic);
        }

        MappingEntry entry = new MappingEntry(device, pairs);
        mappings.put(device, entry);
    }

    
    void handleSubscriptions() {
        // Called after each successful connect or reconnect, because a new client starts with no
        // subscriptions.
        for (MappingEntry entry : mappings.values()) {
            handleSubscriptions(entry);
        }
    }

    
    private void handleSubscriptions(MappingEntry entry) {
        for (MappingEntry.Mapping m : entry.getMappings()) {
            if (m.getSubscribeTopic() != null) {
                client.subscribeTo(m.getSubscribeTopic());
            }
        }
    }


    @Override
    public void onAddDevice(String deviceName, boolean loaded) {
        
    }


    @Override
    public void onRemoveDevice(String deviceName, boolean loaded) {
    }


    @Override
    public void onChangeDevice(String deviceName, boolean loaded) {
        // Only loaded devices are considered, and the device name is converted to its label before
        // matching.
        if (loaded) {
            processNewDevice(manager.getDeviceLabel(deviceName));
        }
    }


    public void processNewDevice(String deviceName) {
        logger.debug("MQTT device process: " + deviceName + " loaded: ");
        // Auto-publish requires enabled, auto-publish on, and a mapping entry for the device.
        if (deviceName != null && enabled && autoPublishEnabled && matchesAutoFilter(deviceName)) {
            if (!isPublishing(deviceName)) {
                publishDevice(deviceName);
            }
        }
    }


    private static void createDefaultConfigNode(ConfigHandler config) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode node = mapper.createObjectNode();

        node.put(FIELD_ENABLED, false);
        // The default has a null client ID, so parseSettings does not auto-connect until one is
        // set.
        node.put(FIELD_BROKER, "tcp://localhost:1883");
        node.putNull(FIELD_CLIENT_ID);
        node.put(FIELD_AUTO_PUBLISH_ENABLED, false);
        node.putObject(FIELD_MAPPING);
        
        try {
            config.setMiscNode(FIELD_MQTT, node.toString());
        } catch(NullPointerException | IOException e) {
            logger.warn(e);
        }
    }


    public boolean publishDevice(String device) {
        Notification.report(TAG, Severity.INFO, "MQTT request to start publishing device " + device);
        // Duplicates are ignored; addDriver makes the device call messageCallback and
        // discardCallback on this manager.
        if (enabled && !publishDevices.contains(device)) {
            Device dev = manager.getDevice(device);
            if (dev != null) {
                logger.debug("MQTT publish device found " + device);
                publishDevices.add(device);
                dev.addDriver(this);
                return true;
            } else {
                logger.error("Unable to publish " + device + ", device not found");
            }
        }
        return false;
    }


    private boolean matchesAutoFilter(String deviceName) {
        // Tries the name as given, with spaces turned into underscores, and with underscores
        // turned into spaces, so "Pump 1" matches the key "Pump_1".
        String modified = deviceName.replace(' ', '_');
        String modified2 = deviceName.replace('_', ' ');

        for (String f : mappings.keySet()) {
            if (deviceName.equals(f) || modified.equals(f) || modified2.equals(f)) {
                return true;
            }
        }
        
        return false;
    }

    
    private ScheduledFuture<?> publishFuture;
    private void startRunnable() {
        Runnable r = () -> publishDeviceData();
        // The first run is after 100 ms, then one run every 200 ms until disconnectClient cancels
        // it.
        publishFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(r, 100, 200, TimeUnit.MILLISECONDS);
    }


    private void publishDeviceData() {
        long now = System.currentTimeMillis();
        boolean full = false;
        
        // The full flag is computed before the enabled check, so a run that returns early does not
        // update lastFullUpdate.
        if (now - lastFullUpdate >= PERIOD) {
            full = true;
        }
        
        if (!enabled) {
            return;
        }
        
        if (!client.isConnected()) {
            // While disconnected, every run calls scheduleReconnect, which limits itself to one
            // attempt per RECONNECT_PERIOD.
            client.scheduleReconnect();
            return;
        }

        Device dev;
        for (String d : publishDevices) {
            processMappings(d);
            
            if (full) {
                // full was fixed before the loop, so every device in this run is still published
                // in full; with no devices, the timestamp stays old and the next run tries again.
                lastFullUpdate = System.currentTimeMillis();

                dev = manager.getDevice(d);
                if (dev != null) {
                    String content = dev.getTextAccess().getValue("", "OK", -1, ap, jsonFormat, filters);
                    // Full publishes go to idm/<clientID>/<device>, for example idm/node1/Pump_1.
                    String topic = String.format("idm/%s/%s", clientID, d);
                    client.publishData(topic, content);
                }
            }
        }
    }


    private void processMappings(String device) {
        MappingEntry entry = mappings.get(device);
        Device dev = null;
        if (entry != null) {
            for (MappingEntry.Mapping m : entry.getMappings()) {
                try {
                    if (m.isUpdated()) {
                        // The device is fetched once, only when the first updated mapping is
                        // found.
                        if (dev == null) {
                            dev = manager.getDevice(device);
                        }
                        if (dev != null) {
                            String topic = m.getPublishTopic();
                            if (m.isTextModeEnabled()) {
                                Variable v = dev.getVariable(m.getParameter(), mappingFilters);
                                if (v != null) {
                                    client.publishData(topic, v.getFormattedValueString());
                                }
                            } else {
                                String content = dev.getTextAccess().getValue(m.getParameter(), "OK", -1, ap, jsonFormat, mappingFilters);
                                client.publishData(topic, content);
                            }
                        }
                        // Cleared even when the device or variable is missing, so such a mapping
                        // waits for the next matching message; an exception skips the clear, so
                        // the next run retries.
                        m.clearUpdated();
                    }
                } catch(Exception e) {
                    logger.error("Exception while processing mapping data: " + e.getMessage());
                }
            }
        }
    }


    private MQTTManager() {
        client = new MQTTClient(this);
        mappingFilters = DeviceAccess.getFullFilters();
    }
}
