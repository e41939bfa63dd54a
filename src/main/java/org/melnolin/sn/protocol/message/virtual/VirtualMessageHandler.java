/*
 * Builds virtual devices from a JSON description and answers their messages locally instead of
 * over a link. The JSON holds an optional owner and a "messages" object keyed by decimal message
 * number, each entry with an optional text description and an optional hex string of arguments;
 * encodeDeviceParameters writes that shape and loadDevice reads it back. Loading creates a device
 * through the device manager, fills it with one message per description and per argument entry,
 * then registers it as virtual with its owner and a file message store. Once bound, sendMessage
 * puts each message sent to that device back into it as an acknowledged update.
 */
package org.melnolin.sn.protocol.message.virtual;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.utilities.ByteUtil;

public class VirtualMessageHandler extends CompactMessageHandler
{
    private static final String OWNER_NODE = "owner";
    private static final String MESSAGE_NODE = "messages";
    private static final String DESCRIPTION_NODE = "description";
    private static final String ARGS_NODE = "args";
    private final Logger logger = LogManager.getLogger(VirtualMessageHandler.class);

    /**
     * Parses the JSON text and loads a device from it, returning true when loading produced a
     * device; malformed JSON surfaces as the IOException from Jackson.
     */
    public static boolean createNewVirtualDevice(String input, String owner) throws IOException
    {
        VirtualMessageHandler handler = new VirtualMessageHandler();
        Device dev = handler.loadDevice(input, owner);
        return  (dev != null);
    }

    /**
     * Each call uses a fresh handler, so every loaded device gets its own handler as driver and as
     * the sender passed to put.
     */
    public static Device loadNewVirtualDevice(JsonNode rootNode, String owner) throws IOException
    {
        VirtualMessageHandler handler = new VirtualMessageHandler();
        return handler.loadDevice(rootNode, owner);
    }

    /**
     * Only message numbers present in descriptions are written, so an args entry with no matching
     * description is dropped. Example: descriptions {5:"Temp"} with args {5:"0A", 7:"FF"} gives
     * {"owner":owner, "messages":{"5":{"description":"Temp","args":"0A"}}}.
     */
    public static JsonNode encodeDeviceParameters(Map<Integer, String> descriptions, Map<Integer, String> args, String owner)
    {
        ObjectMapper mapper = new ObjectMapper();
        ObjectNode rootNode = mapper.createObjectNode();
        rootNode.put(OWNER_NODE, owner);
        ObjectNode messagesNode = rootNode.putObject(MESSAGE_NODE);
        descriptions.forEach((msg, desc) ->
        {
            ObjectNode msgNode = messagesNode.putObject(msg.toString());
            msgNode.put(DESCRIPTION_NODE, desc);
            if (args.containsKey(msg))
            {
                msgNode.put(ARGS_NODE, args.get(msg));
            }
        });
        return rootNode;
    }

    private Device loadDevice(JsonNode rootNode, String owner)
    {
        DeviceManager manager = getDeviceManager();
        HashMap<Integer, String> descriptions = new HashMap<>();
        HashMap<Integer, String> args = new HashMap<>();
        // An owner field in the JSON takes precedence over the owner argument.
        JsonNode ownerNode = rootNode.get(OWNER_NODE);
        if (ownerNode != null)
        {
            owner = ownerNode.asText();
        }

        JsonNode messageNode = rootNode.get(MESSAGE_NODE);
        Iterator<Map.Entry<String, JsonNode>> iter = messageNode.fields();
        while (iter.hasNext())
        {
            Map.Entry<String, JsonNode> entry = iter.next();
            String numKey = entry.getKey();
            // A key that is not a decimal integer throws NumberFormatException out of this method
            // before any device is created.
            int num = Integer.parseInt(numKey);
            JsonNode numNode = entry.getValue();
            JsonNode descNode = numNode.get(DESCRIPTION_NODE);
            // Description values that are not text are ignored, while args values of any JSON type
            // are read as text.
            if ((descNode != null) && descNode.isTextual())
            {
                String desc = descNode.textValue();
                descriptions.put(num, desc);
            }

            JsonNode argsNode = numNode.get(ARGS_NODE);
            if (argsNode != null)
            {
                String arg = argsNode.asText();
                args.put(num, arg);
            }
        }

        // A new device is created on every load, with this handler as its driver and its message
        // list cleared.
        this.device = manager.createDevice();
        this.device.addDriver(this);
        this.device.clearMessages();
        this.device.setAutoLoad(false);
        this.device.setLoaded(false); //We are still loading, could be used to prevent cached values to read while loading
        // Description parsing stays off while the messages below are put and is switched back on
        // only after all of them.
        this.device.disableDescriptionParsing(4000);

        // An existing message store is cleared first; with none set this step is skipped.
        if (this.device.getMessageStore() != null)
        this.device.clearMessageStore(false);

        for (Map.Entry<Integer, String> entry : descriptions.entrySet())
        {
            // Descriptions are put before arguments, so a number that has both first gets its
            // description message, then its argument message.
            Message msg = new Message(entry.getKey(), entry.getValue().getBytes(), null, MessageFlags.MID_NORMAL);
            this.device.put(msg, this);
        }

        // A malformed hex string stops the remaining argument entries but is only logged, so the
        // device is still registered with whatever was put before it.
        try
        {
            for (Map.Entry<Integer, String> entry : args.entrySet())
            {
                Message msg = new Message(entry.getKey(), null, ByteUtil.hexStringToByte(entry.getValue()),
                        MessageFlags.MID_NORMAL);
                this.device.put(msg, this);
            }
        }
        catch (Exception e)
        {
            logger.warn("Argument processing exception: " + e.getMessage());
        }

        this.device.enableDescriptionParsing();
        this.device.setLoaded(true);
        // Registration, the virtual flag, the owner and the file message store are applied only
        // once the device contents are complete.
        manager.addDeviceAndReplaceDuplicate(this.device);
        manager.setVirtual(this.device, true);
        manager.setOwner(this.device, owner);
        this.device.setMessageStore(FileMessageStore.getInstance(), true);
        logger.debug("Device Added to msg handler: " + this.device);
        notifyBindDevice(this, this.device);
        manager.calculateLabel(this.device); //This ensures the label is immediately available
        return this.device;
    }

    private Device loadDevice(String input, String owner) throws IOException
    {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode rootNode = mapper.readValue(input, JsonNode.class);
        return loadDevice(rootNode, owner);
    }

    @Override
    public void sendMessage(Message msg, Object reference)
    {
        // Only messages addressed to the device this handler loaded are answered; each is flagged
        // as an update with argument query, marked ACK and put straight back into that device as
        // its reply.
        if ((device != null) && (reference.equals(device)))
        {
            msg.setFlags(MessageFlags.MID_UPDATE, MessageFlags.MID_QUERY_ARG);
            msg.setStatus(MessageStatus.ACK);
            device.put(msg, this);
        }
    }
}
