/*
 * Reports a managed device's state as JSON and applies JSON setting requests to it, resolving
 * devices through the DeviceManager it is built with. getStatus(Device) builds the status object,
 * and the string overloads add the registry name and an optional proxy port, then serialize it.
 * handleSettingRequest toggles recording and clears pending requests.
 */
package org.melnolin.sn.protocol.message;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.NumUtil;

public class DeviceInfo {

    private static final String CLEAR_PENDING = "clear_pending";
    private static final String RECORDING = "recording";

    private final DeviceManager manager;

    DeviceInfo(DeviceManager manager) {
        this.manager = manager;
    }

    public ObjectNode getStatus(Device device) {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        root.put("name", device.getLabel());
        root.put("loaded_messages", device.getLoadedMessageCount());
        root.put("pending_requests", device.getPendingRequestCount());
        root.put("recording", device.getMessageStore() != null);
        // State stays inactive when no message handler is attached; with one it is active once
        // loading has finished and loading before that, and the handler's toString is reported as
        // msg_layer.
        String state = "inactive";
        if (device.getMessageHandler() != null) {
            state = (device.isFinishedLoading()) ? "active" : "loading";
            root.put("msg_layer", device.getMessageHandler().toString());
        }
        SNPhysicalProtocol phy = manager.getProtocolManager().getPhysicalAdapter(device);
        if (phy != null) root.put("port", phy.getID());
        root.put("state", state);
        // Current epoch time in seconds (milliseconds / 1000.0), formatted by NumUtil.
        root.put("time", NumUtil.formatNumber(System.currentTimeMillis() / 1000.0, 3, false));

        return root;
    }

    public String getStatus(String deviceID) {
        // A proxy port of -1 means none, since only values above zero are added to the output.
        return getStatus(deviceID, -1);
    }

    public String getStatus(String deviceID, int proxyPort) {
        Device device = manager.getDevice(deviceID);
        if (device != null) {
            ObjectNode node = getStatus(device);
            node.put("root", manager.getDeviceName(device));
            if (proxyPort > 0)
                node.put("proxyPort", proxyPort);
            return node.toString();
        }
        // Null when the key matches no registered device.
        return null;
    }

    /**
     * Keys other than clear_pending and recording are ignored. The reply {"result":""} comes back
     * only when a recording field leaves the store in the requested state. A request holding only
     * clear_pending still clears but returns null, as do an unknown device and a body whose top
     * level is not an object, since fields then yields nothing. Malformed JSON surfaces as
     * IOException from readValue.
     */
    public String handleSettingRequest(String deviceID, String data) throws IOException {
        Device device = manager.getDevice(deviceID);
        if (device != null) {
            ObjectMapper mapper = new ObjectMapper();
            JsonNode rootNode = mapper.readValue(data, JsonNode.class);
            Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();

            boolean set_ok = false;

            while (iter.hasNext()) {
                Map.Entry<String, JsonNode> e = iter.next();
                String param = e.getKey();
                String val = e.getValue().asText();
                if (param.equals(CLEAR_PENDING) && Boolean.parseBoolean(val)) {
                    device.clearPendingRequests();
                    continue;
                }
                if (param.equals(RECORDING)) {
                    boolean value = Boolean.parseBoolean(val);
                    if (value) {
                        if (device.getMessageStore() == null) device.setMessageStore(FileMessageStore.getInstance(), true);
                    } else {
                        if (device.getMessageStore() != null) device.clearMessageStore(false);
                    }
                    // Also succeeds when nothing had to change, e.g. recording true with a store
                    // already attached.
                    if ((device.getMessageStore() != null) == value) set_ok = true;
                }
            }

            if (set_ok) {
                ObjectNode node = mapper.createObjectNode();
                node.put("result", "");
                return node.toString();
            }
        }
        return null;
    }
}
