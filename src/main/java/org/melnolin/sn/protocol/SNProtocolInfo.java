/*
 * Builds a JSON status dump of the protocol layers stacked above one physical connection, and
 * applies reset, timeout and retry settings to that connection's frame or message layers. Both
 * public methods look up the physical layer by connection identifier through the manager and
 * return null when none matches. The dump walks upward through each layer's upper binds
 * recursively, nesting one JSON object per layer. Settings are read from a flat JSON object into a
 * string map and then applied to every handler of the requested level.
 */
package org.melnolin.sn.protocol;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

/**
 * Class for handling protocol information about the different layer instances (e.g. status dump)
 */
public class SNProtocolInfo {
    private final SNProtocolManager manager;

    private static final String RESET = "reset";
    private static final String TIMEOUT = "timeout";
    private static final String RETRY_COUNT = "retry_count";

    SNProtocolInfo(SNProtocolManager manager) {
        this.manager = manager;
    }

    /**
     * Synchronized on this instance; the single top-level key is the physical layer's ID, and the
     * whole tree hangs beneath it.
     */
    public synchronized String getProtocolDump(String connectionId) {
        SNPhysicalProtocol phy = manager.getPhysicalHandler(connectionId);
        if(phy != null) {
            ObjectMapper mapper = new ObjectMapper();
            ObjectNode root = mapper.createObjectNode();
            ObjectNode stat = root.putObject(phy.getID());
            traverseLayer(phy, stat);
            return root.toString();
        }
        return null;
    }

    /**
     * Each node holds a "status" object filled by the layer itself, plus one child object per
     * upper bind, recursing until a layer has no upper binds.
     */
    private void traverseLayer(SNProtocol layer, ObjectNode root) {
        ObjectNode status = root.putObject("status");
        layer.getJsonStatus(status);

        SNProtocol[] binds = layer.getUpperBinds();
        int counter = 0;
        for(SNProtocol bind : binds) {
            ObjectNode bindNode;
            // Children of a transport layer are grouped first under their channel number, then
            // under their own ID.
            if(layer.getLayer() == SNProtocol.Layer.TRANSPORT) {
                bindNode = root.putObject(Integer.toString(bind.getChannel()))
                        .putObject(bind.getID());
            } else {
                // The suffix is added only when several binds exist and the key is already taken,
                // so binds A, A give "A" and "A_0"; counter advances only on such a collision.
                String id = binds.length > 1 && root.has(bind.getID()) ? String.format("%s_%d", bind.getID(), counter++) : bind.getID();
                bindNode = root.putObject(id);
            }
            traverseLayer(bind, bindNode);
        }
    }

    /**
     * Handle JSON setting request
     *
     * @param connectionId connection identifier
     * @param levelID target protocol level
     * @param data request data
     *
     * @return JSON result string if a setting was applied, otherwise null
     * @throws IOException if an error occurs while parsing the input data
     */
    public String handleSettingRequest(String connectionId, String levelID, String data) throws IOException {
        SNPhysicalProtocol phy = manager.getPhysicalHandler(connectionId);
        // Unknown or null level names return null before the data is parsed.
        Level level = levelID == null ? null : Level.parseLevel(levelID);
        if(level == null) return null;
        //parse param and value
        boolean set_ok = false;
        if(phy != null) {
            ObjectMapper mapper = new ObjectMapper();
            // Malformed JSON throws IOException here; a nested object's text form is not a usable
            // setting value.
            JsonNode rootNode = mapper.readValue(data, JsonNode.class);
            Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();
            Map<String, String> params = new HashMap<>();
            while(iter.hasNext()) {
                Map.Entry<String, JsonNode> e = iter.next();
                String param = e.getKey();
                String val = e.getValue().asText();
                params.put(param, val);
            }
            // Levels other than FRAME and MESSAGE are accepted by the parser, but nothing is
            // applied to them, so the result is null.
            if(level == Level.FRAME) {
                SNFrameProtocol[] frames = manager.getFrameHandlers(phy);
                for (SNFrameProtocol frame : frames) {
                    if (params.containsKey(RESET)) {
                        String value = params.get(RESET);
                        // Only "true", in any letter case, triggers a reset; "1" or "yes" are
                        // ignored and do not count as applied.
                        if (Boolean.parseBoolean(value)) {
                            frame.resetParameters(true);
                            set_ok = true;
                        }
                    }
                }
            } else if(level == Level.MESSAGE) {
                SNMessageProtocol[] msgs = manager.getMessageHandlers(phy);
                for(SNMessageProtocol msg : msgs) {
                    if(params.containsKey(RESET)) {
                        String value = params.get(RESET);
                        if (Boolean.parseBoolean(value)) {
                            msg.resetParameters(true);
                            set_ok = true;
                        }
                    }
                    if(params.containsKey(TIMEOUT)) {
                        // A non-numeric value such as "5s" throws NumberFormatException, which
                        // leaves this method uncaught.
                        int timeout = Integer.parseInt(params.get(TIMEOUT));
                        msg.setTimeout(timeout);
                        set_ok = true;
                    }
                    if(params.containsKey(RETRY_COUNT)) {
                        int retryCount = Integer.parseInt(params.get(RETRY_COUNT));
                        msg.setMaxRetryCount(retryCount);
                        set_ok = true;
                    }
                }
            }

            // When the connection has no handler at the level, set_ok stays false and null is
            // returned even for valid input.
            if(set_ok) {
                ObjectNode node = mapper.createObjectNode();
                node.put("result", "OK");
                return node.toString();
            }
        }
        return null;
    }

    /**
     * Enum for different protocol levels
     */
    private enum Level {
        PHYSICAL("phy", "physical"),
        FRAME("frame", "frame"),
        TRANSPORT("trans", "transport"),
        MESSAGE("msg", "message"),
        CUSTOM("custom", "custom"),
        ALL("all", "full");

        public final String id;
        public final String alt;
        Level(String name, String alt) {
            this.id = name;
            this.alt = alt;
        }

        /**
         * Matches the short or long name ignoring case, so "MSG" and "Message" both give MESSAGE.
         * The argument must not be null.
         */
        public static Level parseLevel(String data) {
            for(Level level : Level.values()) {
                if(data.equalsIgnoreCase(level.id) || data.equalsIgnoreCase(level.alt)) {
                    return level;
                }
            }
            return null;
        }
    }
}
