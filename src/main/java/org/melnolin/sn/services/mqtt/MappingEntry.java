/*
 * Holds, for one device, its parameter-to-topic mappings and tracks which of them need publishing
 * again. Each topic string is either "publish" or "publish,subscribe"; a publish topic ending in
 * ".txt" publishes the variable's formatted value instead of the access-format output. Parameter
 * names have '/' replaced by '.'. Each Mapping learns, on the first device message it sees, which
 * message numbers its parameter depends on, and sets its updated flag when one of them arrives;
 * the manager's publish task reads and clears that flag.
 */
package org.melnolin.sn.services.mqtt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

class MappingEntry {
    private final static Logger logger = LogManager.getLogger(MappingEntry.class);

    private String deviceName;
    /**
     * Concurrent because the publish task reads it while settings calls replace or remove
     * mappings.
     */
    private final Map<String, Mapping> mappings = new ConcurrentHashMap<>();

    MappingEntry(String deviceName, Map<String, String> map) {
        this.deviceName = deviceName;

        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Keys are normalised the same way as Mapping.parameter, so "a/b" is stored under
            // "a.b".
            String param = entry.getKey().replace("/", ".");
            mappings.put(param, new Mapping(param, entry.getValue()));
        }
    }

    MappingEntry(String deviceName) {
        this.deviceName = deviceName;
    }


    static class Mapping {
        private final String parameter;
        private final String topic;
        private final String publishTopic;
        private final String subscribeTopic;
        private boolean messagesCalculated = false;
        private boolean updated = false;
        private boolean textMode = false;
        private final List<Integer> messages = new ArrayList<>();

        Mapping(String parameter, String topic) {
            this.parameter = parameter.replace("/", ".");
            this.topic = topic;

            int inx = topic.indexOf(',');
            
            // For "home/temp,home/temp/set", publish is "home/temp" and subscribe is
            // "home/temp/set"; a comma at the very start or end leaves the whole string as the
            // publish topic.
            if (inx > 0 && inx < topic.length() - 1) {
                publishTopic = topic.substring(0, inx);
                String subTopic = topic.substring(inx + 1, topic.length());
                // When both parts are equal, subscribing is disabled, and only publishing to that
                // topic remains.
                if (!publishTopic.equals(subTopic)) {
                    subscribeTopic = subTopic;
                } else {
                    Notification.report("MQTT Mapping", Severity.WARNING, String.format("Invalid MQTT topic entry '%s' for parameter '%s', subscription topic can't be the same as publish topic. Subscription request functionality disabled", publishTopic, this.parameter));
                    subscribeTopic = null;
                }
            } else {
                publishTopic = topic;
                subscribeTopic = null;
            }

            // A new mapping starts as updated, so its current value is published on the next run.
            updated = true;
            textMode = publishTopic.endsWith(".txt");
            logger.info("New mapping: " + parameter + " " + topic);
        }


        void calculateMessages(Device device) {
            messages.clear();
            // A null dependency list leaves the list empty, so the mapping is then never marked
            // updated by device messages.
            int[] msgs = device.getMessageDependencyList(parameter, false, true);
            if (msgs != null) {
                for (int msg : msgs) {
                    messages.add(msg);
                }
            }
            // Set even when the list is empty, so the dependency list is fetched only once per
            // Mapping object.
            messagesCalculated = true;
        }


        public String getTopic() {
            return topic;
        }

        public String getPublishTopic() {
            return publishTopic;
        }

        public boolean isTextModeEnabled() {
            return textMode;
        }

        public String getSubscribeTopic() {
            return subscribeTopic;
        }

        public String getParameter() {
            return parameter;
        }

        public void checkUpdated(int msg, Device device) {
            // The dependency list is fetched on the first callback, because a Device is only
            // available then.
            if (!messagesCalculated) {
                calculateMessages(device);
            }
            if (messages.contains(msg))
                updated = true;
        }

        public boolean isUpdated() {
            return updated;
        }

        public void clearUpdated() {
            updated  = false;
        }

        public List<Integer> getMessages() {
            return messages;
        }
    }

    public void checkUpdate(int msgNum, Device device) {
        for (Mapping m : mappings.values()) {
            m.checkUpdated(msgNum, device);
        }
    }


    public String getDeviceName() {
        return deviceName;
    }


    public Collection<Mapping> getMappings() {
        return mappings.values();
    }

    public String getSubscribedParameter(String topic) {
        // Returns the first mapping whose subscribe topic equals the topic; if several match, the
        // iteration order decides which.
        for (Mapping m : mappings.values()) {
            String sub = m.getSubscribeTopic();
            if (sub != null && sub.equals(topic)) {
                return m.getParameter();
            }
        }
        return null;
    }
    
    public String getMappingTopic(String parameter) {
        Mapping m = mappings.get(parameter);
        if (m != null)
            return m.getTopic();
        return null;
    }
    
    public String getMappingPublishTopic(String parameter) {
        Mapping m = mappings.get(parameter);
        if (m != null)
            return m.getPublishTopic();
        return null;
    }


    public String getMappingSubscribeTopic(String parameter) {
        Mapping m = mappings.get(parameter);
        if (m != null)
            return m.getSubscribeTopic();
        return null;
    }


    public void setMappingTopic(String parameter, String topic) {
        // A null or empty topic removes the mapping; any other topic creates a new Mapping, which
        // resets its dependency list and marks it updated.
        if (topic == null || topic.length() == 0) {
            if (mappings.containsKey(parameter)) {
                mappings.remove(parameter);
            }
        } else {
            Mapping m = new Mapping(parameter, topic);
            mappings.put(parameter, m);
        }
    }
}
