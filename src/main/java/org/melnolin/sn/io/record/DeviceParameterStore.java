/*
 * Holds one device's name, virtual flag and owner, plus a map from message number to that
 * message's length and description, built by merging two maps keyed by the same message numbers.
 */
package org.melnolin.sn.io.record;

import java.util.Map;
import java.util.TreeMap;

/**
 * Contents of a device's parameters.json record file: the device and, for each message number,
 * the argument length and the description.
 */
final class DeviceParameterStore {
    private final String device;
    private final boolean virtual;
    private final String owner;
    /**
     * TreeMap keeps the messages in ascending message number order.
     */
    private final Map<Integer, MessageParameters> messages = new TreeMap<>();

    DeviceParameterStore(String device, boolean virtual, String owner, Map<Integer, Integer> lengths, Map<Integer, String> descriptions) {
        this.device = device;
        this.virtual = virtual;
        this.owner = owner;
        // Each number with a length gets an entry; its description is null when the descriptions
        // map lacks that number.
        lengths.forEach((num, len) -> messages.put(num, new MessageParameters(len, descriptions.get(num))));
        // Numbers with only a description get a null length, and putIfAbsent keeps the entries
        // made above; e.g. lengths {1=4} and descriptions {1=a, 2=b} give 1=(4,a) and 2=(null,b).
        descriptions.forEach((num, desc) -> messages.putIfAbsent(num, new MessageParameters(null, desc)));
    }

    public String getDevice() {
        return device;
    }

    public boolean isVirtual() {
        return virtual;
    }

    public String getOwner() {
        return owner;
    }

    /**
     * Returns the internal map itself, so changes by a caller change this store.
     */
    public Map<Integer, MessageParameters> getMessages() {
        return messages;
    }

    /**
     * Length and description of one message.
     */
    static final class MessageParameters {
        /**
         * Null when the message had a description but no length.
         */
        private final Integer length;
        private final String description;

        MessageParameters(Integer length, String description) {
            this.length = length;
            this.description = description;
        }

        public Integer getLength() {
            return length;
        }

        public String getDescription() {
            return description;
        }
    }
}
