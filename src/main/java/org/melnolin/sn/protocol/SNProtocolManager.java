package org.melnolin.sn.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.MessageProtocolListener;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.PhysicalProtocolListener;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.transport.SNTransportProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Keeps one list of layer instances per layer type. The lists follow the bind, release and connect
 * events this class receives as a listener.
 */
public class SNProtocolManager implements PhysicalProtocolListener, MessageProtocolListener, SNProtocolListener {

    private static final Logger logger = LogManager.getLogger(SNProtocolManager.class);

    /**
     * 5 * 60 * 1000 = 300000 ms, which is five minutes.
     */
    private static final int MAX_TIMEOUT = 5 * 60 * 1000;

    /**
     * Copy-on-write lists let the loops here run over a snapshot while listener callbacks add or
     * remove entries at the same time.
     */
    private final List<SNPhysicalProtocol> phy_handlers = new CopyOnWriteArrayList<>();
    private final List<SNFrameProtocol> frame_handlers = new CopyOnWriteArrayList<>();
    private final List<SNMessageProtocol> msg_handlers = new CopyOnWriteArrayList<>();
    private final List<SNTransportProtocol> transport_handlers = new CopyOnWriteArrayList<>();
    private final List<SNProtocol> custom_handlers = new CopyOnWriteArrayList<>();
    private final List<SNProtocolManagerListener> listeners = new  CopyOnWriteArrayList<>();

    private final SNProtocolInfo protocolInfo;

    /**
     * Create new Protocol Manager instance
     *
     */
    public SNProtocolManager() {
        SNProtocol.addProtocolListener(this);
        SNPhysicalProtocol.addPhysicalProtocolListener(this);
        SNMessageProtocol.addMessageProtocolListener(this);
        protocolInfo = new SNProtocolInfo(this);
    }

    /**
     * Releases the selected layer instance
     * Note that this only works with instances which are not bound to any other layer.
     *
     * @param instance Layer instance to release
     */
    public void releaseLayer(SNProtocol instance) {
        // A layer that is still bound stays registered. onRelease calls this for both ends, so an
        // instance leaves only once its last bind is gone.
        if(instance.getTotalBindCount() == 0) {
            SNProtocol.Layer layer = instance.getLayer();
            if(layer ==  SNProtocol.Layer.PHYSICAL) {
                removeLayerFrom(instance, phy_handlers);
            } else if(layer ==  SNProtocol.Layer.FRAME) {
                removeLayerFrom(instance, frame_handlers);
            } else if(layer ==  SNProtocol.Layer.MESSAGE) {
                removeLayerFrom(instance, msg_handlers);
            } else if(layer ==  SNProtocol.Layer.TRANSPORT) {
                removeLayerFrom(instance, transport_handlers);
            } else if(layer ==  SNProtocol.Layer.CUSTOM) {
                removeLayerFrom(instance, custom_handlers);
            }
        }
    }

    /**
     * @return List of physical protocol layers
     */
    public SNPhysicalProtocol[] getPhysicalHandlers() {
        SNPhysicalProtocol[] b = new SNPhysicalProtocol[phy_handlers.size()];
        return phy_handlers.toArray(b);
    }

    /**
     * Disconnect all connections
     *
     * @return The number of closed connections
     */
    public int closeAllConnections() {
        // This loops over a copied array, so the connection list may change during the loop, for
        // example when a disconnect removes a physical layer.
        SNPhysicalProtocol[] connections = getPhysicalHandlers();
        for(SNPhysicalProtocol phy : connections) {
            phy.disconnect();
        }
        return connections.length;
    }

    /**
     * Adds new physical layer instance
     *
     * @param phy Instance to add
     */
    public void addProtocolHandler(SNPhysicalProtocol phy) {
        // A duplicate add is ignored, so listeners hear about each instance once.
        if(!phy_handlers.contains(phy)) {
            phy_handlers.add(phy);
            notifyListeners(phy, true);
        }
    }

    /**
     * Check if the protocol instance is already added
     *
     * @param instance Instance to check
     * @return True if the instance is already added, otherwise false
     */
    public boolean contains(SNProtocol instance) {
        return instance != null && (phy_handlers.contains(instance)
                || frame_handlers.contains(instance)
                || msg_handlers.contains(instance)
                || transport_handlers.contains(instance)
                || custom_handlers.contains(instance));
    }

    /**
     * Get physical protocol instance associated with the selected device
     *
     * @param device Device to check
     * @return Physical protocol instance if connected, otherwise null
     */
    public SNPhysicalProtocol getPhysicalAdapter(Device device) {
        assert(device != null);
        // The stack is walked downward from the device's message layer. The result is null if the
        // device has no message layer or the walk finds no physical layer.
        SNProtocol[] data = getProtocolStack(device);
        for(SNProtocol p : data) {
            if(p.getLayer() == SNProtocol.Layer.PHYSICAL) {
                return (SNPhysicalProtocol)p;
            }
        }
        return null;
    }

    /**
     * Get all connected devices using the physical layer instance
     *
     * @param phy Physical layer instance to check
     * @return Array of connected devices
     */
    public Device[] getConnectedDevices(SNPhysicalProtocol phy) {
        assert(phy != null);
        // The stack is walked upward from the physical layer, and the devices of every message
        // layer found are collected.
        SNProtocol[] data = getProtocolStack(phy);
        ArrayList<Device> list = new ArrayList<>();
        for(SNProtocol p : data) {
            if(p.getLayer() == SNProtocol.Layer.MESSAGE) {
                Device[] devs = ((SNMessageProtocol)p).getDevices();
                for(Device dev : devs) {
                    list.add(dev);
                }
            }
        }
        return list.toArray(new Device[list.size()]);
    }

    /**
     * Get transport layer instances using the selected physical layer
     *
     * @param phy Physical layer instance
     * @return Array with the transport layers
     */
    public SNTransportProtocol[] getTransportHandlers(SNPhysicalProtocol phy) {
        SNProtocol[] stack = getProtocolStack(phy, SNProtocol.Layer.TRANSPORT);
        SNTransportProtocol[] data = new SNTransportProtocol[stack.length];
        for(int i = 0; i < stack.length; i++) {
            data[i] = (SNTransportProtocol)stack[i];
        }
        return data;
    }

    /**
     * Get custom layer instances using the selected physical layer
     *
     * @param phy Physical layer instance
     * @return Array with the custom layers
     */
    public SNProtocol[] getCustomHandlers(SNPhysicalProtocol phy) {
        SNProtocol[] stack = getProtocolStack(phy, SNProtocol.Layer.CUSTOM);
        return stack;
    }

    /**
     * Get frame layer instances using the selected physical layer
     *
     * @param phy Physical layer instance
     * @return Array with the frame layers
     */
    public SNFrameProtocol[] getFrameHandlers(SNPhysicalProtocol phy) {
        SNProtocol[] stack = getProtocolStack(phy, SNProtocol.Layer.FRAME);
        SNFrameProtocol[] data = new SNFrameProtocol[stack.length];
        for(int i = 0; i < stack.length; i++) {
            data[i] = (SNFrameProtocol)stack[i];
        }
        return data;
    }

    /**
     * Get message layer instances using the selected physical layer
     *
     * @param phy Physical layer instance
     * @return Array with the message layers
     */
    public SNMessageProtocol[] getMessageHandlers(SNPhysicalProtocol phy) {
        SNProtocol[] stack = getProtocolStack(phy, SNProtocol.Layer.MESSAGE);
        SNMessageProtocol[] data = new SNMessageProtocol[stack.length];
        for(int i = 0; i < stack.length; i++) {
            data[i] = (SNMessageProtocol)stack[i];
        }
        return data;
    }

    /**
     * Get message handler for the input device
     *
     * @param device Device to check
     * @return Message layer instance using the device, otherwise null
     */
    public SNMessageProtocol getMessageHandler(Device device) {
        if(device != null) {
            for(SNMessageProtocol msg : msg_handlers) {
                if(msg.containsDevice(device)) {
                    return msg;
                }
            }
        }
        return null;
    }

    /**
     * Get attribute values for the selected device.
     * This method will provide attribute values from either the physical, message, or custom layer,
     * depending on which layer implements the attribute.
     *
     * @param device Device to check
     * @param attribute Attribute to check
     * @param condition Attribute condition
     * @return Map with attribute information
     */
    public Map<String, String> getAttributeValues(Device device, String attribute, int condition) {
        // Attributes starting with "phy" are served by the physical layer. Attributes starting
        // with "ec" fall back to the message layer's first lower bind when the message layer does
        // not define them. The result is null when no layer defines the attribute.
        if(attribute.startsWith("phy")) {
            SNPhysicalProtocol phy = getPhysicalAdapter(device);
            if(phy != null && phy.hasDefinedAttribute(attribute)) {
                return phy.getAttributeValues(attribute, condition);
            }
        } else {
            SNMessageProtocol msg = getMessageHandler(device);
            if(msg != null) {
                if (msg.hasDefinedAttribute(attribute)) {
                    return msg.getAttributeValues(attribute, condition);
                } else if (attribute.startsWith("ec")) {
                    SNProtocol[] ecs = msg.getLowerBinds();
                    if (ecs.length > 0 && ecs[0].hasDefinedAttribute(attribute)) {
                        return ecs[0].getAttributeValues(attribute, condition);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Get physical layer instance using connection ID
     *
     * @param id Connection identifier, port or preset
     * @return Physical layer instance, otherwise null
     */
    public SNPhysicalProtocol getPhysicalHandler(String id) {
        // A match is the exact full identifier, the port after formatID, or the preset. The first
        // match in list order wins. Any exception is printed and gives null.
        if(id != null) {
            try {
                for (SNPhysicalProtocol phy : phy_handlers) {
                    String port = phy.getID();
                    String preset = phy.getPreset();
                    String full = phy.getIdentifier();
                    if (full.equals(id) || (port != null && port.equals(SNProtocol.formatID(id)))
                            || (preset != null && preset.equals(id))) {
                        return phy;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Searches depth-first down the lower binds, and the first physical layer reached wins.
     * Returns null if no chain reaches one.
     */
    public SNPhysicalProtocol getPhysicalHandler(SNProtocol protocol) {
        if(protocol.getLayer() == SNProtocol.Layer.PHYSICAL) {
            return (SNPhysicalProtocol)protocol;
        }
        for(SNProtocol bind : protocol.getLowerBinds()) {
            SNPhysicalProtocol phy = getPhysicalHandler(bind);
            if(phy != null) {
                return phy;
            }
        }
        return null;
    }

    public void addProtocolListener(SNProtocolManagerListener listener) {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public synchronized void removeProtocolListener(SNProtocolManagerListener listener) {
        if(listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    /**
     * @return {@link SNProtocolInfo} instance
     */
    public SNProtocolInfo getProtocolInfo() {
        return protocolInfo;
    }

    /**
     * Get protocol stack for the physical layer
     *
     * @param phy Physical layer instance
     * @param layer Protocol type to check
     * @return Array with the protocol layers
     */
    public static SNProtocol[] getProtocolStack(SNPhysicalProtocol phy, SNProtocol.Layer layer) {
        // A null layer means every layer is collected. Layers of other types are still passed
        // through, so that layers above them are found.
        assert(phy != null);
        List<SNProtocol> list = new ArrayList<>();
        traverseBinds(phy, list, layer, true);
        SNProtocol[] data = new SNProtocol[list.size()];
        return list.toArray(data);
    }

    public long getProtocolStackErrorCount(String id) {
        return getProtocolStackErrorCount(getPhysicalHandler(id));
    }

    /**
     * Get protocol stack error count for the selected physical layer
     *
     * @param phy Physical layer instance to check
     * @return Error count for all instances in the protocol stack
     */
    public static long getProtocolStackErrorCount(SNPhysicalProtocol phy) {
        long sum = 0;
        if(phy != null) {
            // Errors are summed over every layer reachable upward from the physical layer.
            SNProtocol[] layers = getProtocolStack(phy);
            for(SNProtocol p : layers) {
                sum += p.getErrorCountSum();
            }
        }
        return sum;
    }

    /**
     * Get all protocol layers in the system
     *
     * @return List of all protocol layers
     */
    public List<SNProtocol> getAllProtocolLayers() {
        List<SNProtocol> list = new ArrayList<>();
        SNPhysicalProtocol[] phys = getPhysicalHandlers();
        for(SNPhysicalProtocol phy : phys) {
            SNProtocol[] layers = getProtocolStack(phy, null);
            for(SNProtocol p : layers) {
                // A layer bound above more than one physical layer appears in several stacks, so
                // duplicates are dropped here.
                if(!list.contains(p)) {
                    list.add(p);
                }
            }
        }
        return list;
    }

    @Override
    public void onBind(SNProtocol lowerInstance, SNProtocol upperInstance, int code) {
        // Either end may be new. Instances already registered are skipped without a second
        // notification.
        assert(lowerInstance != null && upperInstance != null);
        addNewLayer(lowerInstance);
        addNewLayer(upperInstance);
    }

    @Override
    public void onRelease(SNProtocol lowerInstance, SNProtocol upperInstance, int code) {
        assert(lowerInstance != null && upperInstance != null);
        releaseLayer(lowerInstance);
        releaseLayer(upperInstance);
    }

    @Override
    public void onConnect(SNPhysicalProtocol phy) {
        // Each new connection triggers a sweep for stalled or orphaned layers.
        performStalledLayerCheck();
    }

    @Override
    public void onStartDisconnect(SNPhysicalProtocol phy) {
        //do nothing
    }

    @Override
    public void onDisconnect(SNPhysicalProtocol phy) {
        Notification.report(SNPhysicalProtocol.class.getSimpleName(), Severity.INFO, "Disconnecting physical layer: " + phy.getIdentifier());
        // Unlike releaseLayer, this removes the physical layer even if it still has binds.
        if(!removeLayerFrom(phy, phy_handlers)) {
            logger.trace("unable to remove phy {}", phy);
        }
        performStalledLayerCheck();
    }

    @Override
    public void onBindDevice(SNMessageProtocol messageProtocol, Device device) {
        for(SNProtocolManagerListener listener : listeners) {
            listener.onBindDevice(messageProtocol, device);
        }
    }

    @Override
    public void onReleaseDevice(SNMessageProtocol messageProtocol, Device device) {
        for(SNProtocolManagerListener listener : listeners) {
            listener.onReleaseDevice(messageProtocol, device);
        }
    }

    private void addProtocolHandler(SNFrameProtocol frame) {
        if(!frame_handlers.contains(frame)) {
            frame_handlers.add(frame);
            notifyListeners(frame, true);
        }
    }

    private void addProtocolHandler(SNMessageProtocol msg) {
        if(!msg_handlers.contains(msg)) {
            msg_handlers.add(msg);
            notifyListeners(msg, true);
        }
    }

    private void addProtocolHandler(SNTransportProtocol msg) {
        if(!transport_handlers.contains(msg)) {
            transport_handlers.add(msg);
            notifyListeners(msg, true);
        }
    }

    private void addCustomProtocolHandler(SNProtocol ec) {
        if(!custom_handlers.contains(ec)) {
            custom_handlers.add(ec);
            notifyListeners(ec, true);
        }
    }

    /**
     * Get protocol stack for the selected physical layer
     *
     * @param phy Physical layer instance to check
     * @return All protocol layer instances using the physical layer in an array
     */
    public static SNProtocol[] getProtocolStack(SNPhysicalProtocol phy) {
        return getProtocolStack(phy, null);
    }

    /**
     * Get protocol stack for the selected device
     *
     * @param device Device to check
     * @return All protocol layer instances using the device in an array
     */
    private SNProtocol[] getProtocolStack(Device device) {
        return getProtocolStack(device, null);
    }

    /**
     * Get protocol stack for the selected device
     *
     * @param device Device to check
     * @param layer Layer type to limit the search output
     * @return All protocol layer instances in the stack for the selected device
     */
    private SNProtocol[] getProtocolStack(Device device, SNProtocol.Layer layer) {
        // The stack is walked downward from the device's message layer. It is empty when no
        // message layer holds the device.
        assert(device != null);
        List<SNProtocol> list = new ArrayList<>();
        SNProtocol msg = getMessageHandler(device);
        if(msg != null) {
            traverseBinds(msg, list, layer, false);
        }
        SNProtocol[] data = new SNProtocol[list.size()];
        return list.toArray(data);
    }

    private void addNewLayer(SNProtocol instance) {
        SNProtocol.Layer layer = instance.getLayer();
        if(layer ==  SNProtocol.Layer.PHYSICAL) {
            addProtocolHandler((SNPhysicalProtocol) instance);
        } else if(layer ==  SNProtocol.Layer.FRAME) {
            addProtocolHandler((SNFrameProtocol) instance);
        } else if(layer ==  SNProtocol.Layer.MESSAGE) {
            addProtocolHandler((SNMessageProtocol) instance);
        } else if(layer ==  SNProtocol.Layer.TRANSPORT) {
            addProtocolHandler((SNTransportProtocol) instance);
        } else if(layer ==  SNProtocol.Layer.CUSTOM) {
            addCustomProtocolHandler(instance);
        }
    }

    /**
     * Raw List, because the per-layer lists have different element types. Listeners are told only
     * if something was actually removed.
     */
    private boolean removeLayerFrom(SNProtocol instance, List list) {
        if(list.contains(instance)) {
            list.remove(instance);
            notifyListeners(instance, false);
            return true;
        }
        return false;
    }

    /**
     * An instance is listed at most once, but its binds are always walked. The layer filter limits
     * what is collected, not where the walk goes.
     */
    private static void traverseBinds(SNProtocol instance, List<SNProtocol> list, SNProtocol.Layer layer, boolean up) {
        if(!list.contains(instance)) {
            if(layer == null || instance.getLayer() == layer) {
                list.add(instance);
            }
        }
        SNProtocol[] binds = up ? instance.getUpperBinds() : instance.getLowerBinds();
        for(SNProtocol bind : binds) {
            if(bind != null) {
                traverseBinds(bind, list, layer, up);
            }
        }
    }

    /**
     * The code passed to listeners is always 0.
     */
    private void notifyListeners(SNProtocol instance, boolean add) {
        for(SNProtocolManagerListener listener : listeners) {
            if(add) {
                listener.onAddProtocolInstance(instance, 0);
            } else {
                listener.onRemoveProtocolInstance(instance, 0);
            }
        }
    }

    private void performStalledLayerCheck() {
        // A physical layer counts as stalled if it has received at least once and its last receive
        // is more than MAX_TIMEOUT ago. For example, 300001 ms ago is stalled, and 300000 ms is
        // not. A timestamp of 0 is never stalled.
        final long time = System.currentTimeMillis();
        ArrayList<SNPhysicalProtocol> stalled = new ArrayList<>();
        ArrayList<SNProtocol> inter_stalled = new ArrayList<>();
        for(SNPhysicalProtocol phy : phy_handlers) {
            //check physical handlers with no activity for MAX_TIMEOUT
            if(phy.getLastRxTimestamp() > 0 && (time - phy.getLastRxTimestamp() > MAX_TIMEOUT)) {
                stalled.add(phy);
            }
        }
        // Custom and frame layers with no lower bind are orphaned and get released.
        for(SNProtocol p : custom_handlers) {
            if(p.getFirstLowerBind() == null) {
                inter_stalled.add(p);
            }
        }
        for(SNProtocol p : frame_handlers) {
            if(p.getFirstLowerBind() == null) {
                inter_stalled.add(p);
            }
        }
        // Orphans are gathered first and released afterwards. Each releaseAll can fire onRelease
        // and change these lists.
        for(SNProtocol p : inter_stalled) {
            SNProtocol.releaseAll(p);
        }
        // Each stalled physical layer is disconnected on its own thread, so the callback that ran
        // this check does not wait for it.
        for(final SNPhysicalProtocol phy : stalled) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    // A layer already INACTIVE is not disconnected again. The release that follows
                    // only takes effect if no binds remain.
                    if(phy.getState() != SNPhysicalProtocol.State.INACTIVE) {
                        phy.disconnect();
                    }
                    releaseLayer(phy);
                }
            };
            Thread t = new Thread(r);
            t.start();
        }
    }
}
