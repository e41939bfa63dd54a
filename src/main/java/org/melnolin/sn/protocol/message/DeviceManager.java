/*
 * Keeps the registry of devices under generated names such as device0 and device1, with each
 * device's label, description, owner, and bound and virtual flags. A lookup key is resolved by
 * exact name first, then by label or description. The manager registers itself as a state listener
 * on devices it adds, so description-zero, finished-loading and loading-error events recompute
 * labels, run session checks and parameter restore, or drop the device. Adds and removes are
 * reported to DeviceListeners, and recalculating a finished device's label reports a change.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public final class DeviceManager implements DeviceStateListener {

    private static final Logger logger = LogManager.getLogger(DeviceManager.class);

    /**
     * Keyed by registry name; a concurrent map lets reads and stream scans run outside the
     * synchronized blocks that guard compound updates.
     */
    private final Map<String, DeviceEntry> devices;
    /**
     * Copy-on-write, so notifications can iterate while listeners are added or removed.
     */
    private final List<DeviceListener> listeners;
    private final DeviceInfo deviceInfo;
    private final SNProtocolManager protocolManager;
    private final DeviceSessionManager sessionManager;
    /**
     * Suffix for the next generated name; reset to zero when the last device is removed.
     */
    private int deviceNameSequence;

    public DeviceManager(SNProtocolManager protocolManager) {
        devices = new ConcurrentHashMap<>();
        listeners = new CopyOnWriteArrayList<>();
        this.protocolManager = protocolManager;
        sessionManager = new DeviceSessionManager(this, protocolManager);
        deviceInfo = new DeviceInfo(this);
    }

    /**
     * Builds a display description from the device's message-zero output. It returns null when no
     * messages are loaded, the output is empty, or any exception occurs. Line breaks become
     * spaces, a preset adds a parenthesised suffix, the characters / ? | * \ # become dashes, and
     * runs of spaces collapse. E.g. output "Pump\r\nA/B" with preset x gives "Pump A-B (x)".
     */
    public static String calculateLabel(@Nonnull Device dev, String preset) {
        try {
            if (dev.getLoadedMessageCount() <= 0) return null;

            String suffix = (preset != null) ? " (" + preset + ")" : "";

            String msg0 = dev.getMsgZeroOutput();
            if (msg0 != null && msg0.length() > 0) {
                msg0 = msg0.replaceAll("\n", " ");
                msg0 = msg0.replaceAll("\r", " ");

                String desc = msg0 + suffix;
                desc = desc.replaceAll("/", "-");
                desc = desc.replace('?', '-');
                desc = desc.replace('|', '-');
                desc = desc.replace('*', '-');
                desc = desc.replace('\\', '-');
                desc = desc.replace('#', '-');

                desc = desc.trim().replaceAll(" +", " ");

                return desc;
            }
        } catch (IllegalStateException e) {
            logger.warn(e);
        } catch (Exception e) {
            logger.error(e);
        }

        return null;
    }

    public SNProtocolManager getProtocolManager() {
        return protocolManager;
    }

    /**
     * Get Device from Lookup Key (can be name, label or description) or NULL
     */
    public Device getDevice(@Nonnull String deviceName) {
        return Optional.ofNullable(getDeviceEntry(deviceName)).map(DeviceEntry::getDevice).orElse(null);
    }

    /**
     * Get TextAccess from Device Lookup Key (can be name, label or description) or NULL
     */
    public TextAccess getTextAccess(@Nonnull String deviceName) {
        return Optional.ofNullable(getDevice(deviceName)).map(Device::getTextAccess).orElse(null);
    }

    /**
     * Get Device Name (eg device123) from Device Reference
     */
    public String getDeviceName(@Nonnull Device device) {
        // Linear scan by equals, returning null when the device is not registered; reference
        // lookups in this class scan the map the same way.
        return devices.entrySet().stream()
                .filter(s -> s.getValue().getDevice().equals(device)).findAny()
                .map(Map.Entry::getKey).orElse(null);
    }

    /**
     * Get Device Label from Device Name or NULL
     */
    public String getDeviceLabel(@Nonnull String deviceName) {
        // Accepts only the exact registry name, unlike getDevice; the computed description wins
        // over the label when both are set.
        return Optional.ofNullable(devices.get(deviceName))
                .map(s -> (s.getDescription() != null) ? s.getDescription() : s.getLabel()).orElse(null);
    }

    /**
     * Get Device Label from Device Reference or NULL
     */
    public String getDeviceLabel(@Nonnull Device device) {
        return Optional.ofNullable(getDeviceName(device)).map(this::getDeviceLabel).orElse(null);
    }

    /**
     * Check if Device has been marked as Virtual
     */
    public boolean isVirtual(@Nonnull Device device) {
        // An unregistered device reads as not virtual.
        return Optional.ofNullable(getDeviceEntry(device)).map(DeviceEntry::isVirtual).orElse(false);
    }

    /**
     * Set Virtual Mode for Device
     */
    public void setVirtual(Device device, boolean mode) {
        Optional.ofNullable(getDeviceEntry(device)).ifPresent(s -> s.setVirtual(mode));
    }

    /**
     * Get Device Owner
     */
    public String getOwner(Device device) {
        return Optional.ofNullable(getDeviceEntry(device)).map(DeviceEntry::getOwner).orElse(null);
    }

    /**
     * Set Device Owner
     */
    public void setOwner(Device device, String owner) {
        Optional.ofNullable(getDeviceEntry(device)).ifPresent(s -> s.setOwner(owner));
    }

    /**
     * Get a List of Device Names (eg device123)
     */
    public List<String> getDeviceList() {
        ArrayList<String> list;
        // Copied under the lock so the caller gets a snapshot unaffected by later adds or removes.
        synchronized (this) {
            list = new ArrayList<>(devices.keySet());
        }
        return list;
    }

    public List<String> getDeviceList(@Nonnull String owner) {
        // Entries with no owner never match, since equals is called on the given owner.
        return devices.entrySet().stream()
                .filter(s -> owner.equals(s.getValue().getOwner()))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());
    }

    /**
     * Add device and replace duplicate (if any), matched by description or label
     */
    public void addDeviceAndReplaceDuplicate(@Nonnull Device device) {
        // Probes the new device's description and label with a throwaway entry named deviceV, so
        // any label derived in this probe ends in V. These values are then used to find an
        // existing registration. A match gives up its registry name to the new device and is
        // removed; otherwise a fresh name is generated. The device is always registered as bound.
        Objects.requireNonNull(device, "Device Reference is null");
        DeviceEntry tempEntry = new DeviceEntry(device, null, null, true);
        device.addDeviceStateListener(this);
        calculateLabel("deviceV", tempEntry, tempEntry.getDevice().isFinishedLoading());
        // Description is tried first, then label; both go through the name, label or description
        // lookup.
        Device existing = (tempEntry.getDescription() != null) ? getDevice(tempEntry.getDescription()) : null;
        if (existing == null && tempEntry.getLabel() != null) {
            existing = getDevice(tempEntry.getLabel());
        }
        String name;
        if (existing != null) {  // Remove existing duplicate
            name = getDeviceName(existing);
            removeDevice(existing);
        } else
            name = getNextDeviceName();
        addDevice(name, device, null, true);
    }

    /**
     * Add New Device for User Interaction
     */
    public Device addDevice(boolean bound) {
        logger.trace("adding new bound device");

        // The entry's label starts as the registry name, and listeners are told the device is not
        // yet loaded.
        Device device = new DefaultDevice();
        device.addDeviceStateListener(this);
        String name = getNextDeviceName();

        synchronized (this) {
            DeviceEntry entry = new DeviceEntry(device, null, name, bound);
            devices.put(name, entry);
        }

        notifyAddDevice(name, false);
        return device;
    }

    /**
     * Create a new Device without registering it
     */
    public Device createDevice() {
        return new DefaultDevice();
    }

    /**
     * Register Device and notify the DeviceListeners
     */
    public void addDevice(String deviceName, Device device, CommandInterpreter interpreter, boolean bound) {
        // Overwrites any entry already under the same name. The label starts as the name and is
        // recalculated at once, which on an already finished device sends a change event before
        // the add event.
        Objects.requireNonNull(deviceName, "Device name is null");
        Objects.requireNonNull(device, "Device reference is null");
        logger.trace("adding device {}", deviceName);

        synchronized (this) {
            DeviceEntry entry = new DeviceEntry(device, interpreter, deviceName, bound);
            devices.put(deviceName, entry);

            device.addDeviceStateListener(this);
            calculateLabel(deviceName, entry, entry.getDevice().isFinishedLoading());
        }

        notifyAddDevice(deviceName, device.isFinishedLoading());
    }

    /**
     * Remove Device
     */
    public boolean removeDevice(@Nonnull Device device) {
        String name = null;

        // Unregistered devices fall through to false without notifying anyone.
        if (containsDevice(device)) {  // Guard
            synchronized (this) {
                for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
                    String key = entry.getKey();
                    Device value = entry.getValue().getDevice();

                    if (value.equals(device)) {
                        name = key;
                        break;
                    }
                }
            }

            if (name != null) {
                logger.debug("removing device {}", name);
                devices.remove(name);
                sessionManager.clearLoadingDevice(device);
                // When the registry becomes empty the name counter restarts, so the next generated
                // name is device0 again.
                if (devices.size() == 0)
                    deviceNameSequence = 0;
            }
        }

        if (name != null) {
            // Listeners are notified after the lock is released, with the device's finished state
            // at removal time.
            notifyRemoveDevice(name, device.isFinishedLoading());
            return true;
        }

        return false;
    }

    /**
     * Close and Remove Device by Device Lookup Key (eg name, label or description)
     */
    public boolean removeAndCloseDevice(@Nonnull String name) {
        // Accepts any lookup key, and releases the device from an SNMessageProtocol handler before
        // removal.
        Device dev = getDevice(name);
        return dev != null && removeAndCloseDevice(dev, true);
    }

    /**
     * Destroy Device and Erase Records
     */
    public synchronized long removeAndDestroyDevice(@Nonnull String name) {
        // Deletes records kept under the given key in the default message store, then closes the
        // device even if nothing was deleted. Returns the number of records deleted, 0 when there
        // is no store or no records.
        long count = 0;
        MessageStore store = MessageStore.getDefaultMessageStore();

        if (store != null && store.recordsExist(name)) {
            count = store.deleteRecords(name);
        }

        removeAndCloseDevice(name);
        return count;
    }

    public void addDeviceListener(DeviceListener listener) {
        // Null and duplicates are ignored, so a listener is registered at most once.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        if (listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }

    public String getNextDeviceName() {
        // Post-increment, so the first call yields device0. The private calculateLabel takes
        // everything after the six-character device prefix as the number used in labels.
        return "device" + deviceNameSequence++;
    }

    public void calculateLabel(@Nonnull Device device) {
        // No effect for a device that is not registered.
        String name = getDeviceName(device);
        DeviceEntry entry = (name != null) ? devices.get(name) : null;
        if (entry != null) {
            calculateLabel(name, entry, entry.getDevice().isFinishedLoading());
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public DeviceSessionManager getSessionManager() {
        return sessionManager;
    }

    boolean isDeviceBound(@Nonnull String deviceName) {
        // An unknown name counts as bound.
        return Optional.ofNullable(getDeviceEntry(deviceName)).map(DeviceEntry::isBound).orElse(true);
    }

    void setBound(String deviceName) {
        Optional.ofNullable(getDeviceEntry(deviceName)).ifPresent(s -> s.setBound(true));
    }

    /**
     * Detaches the device before removal. When releaseMsg is set and its handler is an
     * SNMessageProtocol, the device is unbound from it; auto-load is turned off and its message
     * driver, drivers and state listeners are cleared. Returns false if the device was not
     * registered, though the detaching still happens.
     */
    boolean removeAndCloseDevice(Device dev, boolean releaseMsg) {

        MessageCallable messageHandler = dev.getMessageHandler();

        if (releaseMsg &&
                messageHandler != null &&
                (messageHandler instanceof SNMessageProtocol)) {
            ((SNMessageProtocol) messageHandler).unbindDevice(dev);
        }

        dev.setAutoLoad(false);
        dev.clearMessageDriver();
        dev.clearAllDrivers();
        dev.clearDeviceStateListeners();

        return containsDevice(dev) && removeDevice(dev);
    }

    private boolean containsDevice(@Nonnull Device device) {
        synchronized (this) {
            return devices.values().stream().anyMatch(s -> device.equals(s.getDevice()));
        }
    }

    @Override
    public void onDescriptionZeroLoaded(Device device) {
        // Ignores devices not in the registry; recomputes the label with the device's current
        // finished state, then lets the session manager check it.
        if (device != null && containsDevice(device)) {
            String name = getDeviceName(device);
            DeviceEntry entry = devices.get(name);

            calculateLabel(name, entry, entry.getDevice().isFinishedLoading());
            sessionManager.performSessionCheck(device);
        }
    }

    @Override
    public void onFinishedLoading(Device device) {
        if (device != null && containsDevice(device)) {
            String name = getDeviceName(device);
            DeviceEntry entry = devices.get(name);

            // Passing true forces the finished branch: if the device itself does not report
            // finished, the label becomes unknown plus the name number, e.g. unknown3 for device3.
            // Listeners then get a change event.
            calculateLabel(name, entry, true);
            sessionManager.performSessionCheck(device);

            String label = getDeviceLabel(device);
            // Reported under the description when one was computed, otherwise under the label.
            if (label != null)
                Notification.report(label, Severity.INFO, String.format("Device finished loading: %s", label));

            ParameterRestoreManager.getInstance().performRestoreCheck(device, protocolManager);
        }
    }

    @Override
    public void onLoadingError(Device device) {
        // Removes by registry name through the key lookup, which also releases the device from its
        // message protocol.
        sessionManager.clearLoadingDevice(device);
        String name = getDeviceName(device);
        if (name != null)
            removeAndCloseDevice(name);
    }

    private DeviceEntry getDeviceEntry(@Nonnull String deviceName) {
        // The fallback scan is built as the default argument, so it runs on every call, though the
        // exact name still wins when present. Among several label or description matches, any one
        // may be returned.
        return devices.getOrDefault(deviceName,
                devices.values().stream()
                        .filter(s -> deviceName.equals(s.getLabel()) || deviceName.equals(s.getDescription())).findAny()
                        .orElse(null));
    }

    private DeviceEntry getDeviceEntry(Device device) {
        // Compares each entry's device by equals; null when none matches.
        for (Map.Entry<String, DeviceEntry> entry : devices.entrySet()) {
            DeviceEntry val = entry.getValue();

            if (entry.getValue().getDevice().equals(device)) {
                return val;
            }
        }
        return null;
    }

    private void notifyAddDevice(String deviceName, boolean loaded) {
        // The logged count is taken after the map change.
        logger.debug("Device added: " + deviceName + " count: " + devices.size());
        listeners.forEach(s -> s.onAddDevice(deviceName, loaded));
    }

    private void notifyRemoveDevice(String deviceName, boolean loaded) {
        logger.debug("Device removed: " + deviceName + " count: " + devices.size());
        listeners.forEach(s -> s.onRemoveDevice(deviceName, loaded));
    }

    /**
     * Derives the entry's description and label, then pushes the description onto the device. num
     * is the name after its first six characters, e.g. 12 for device12, so names shorter than six
     * characters would throw StringIndexOutOfBoundsException.
     */
    private void calculateLabel(@Nonnull String name, @Nonnull DeviceEntry entry, boolean finished) {
        Device dev = entry.getDevice();
        String num = name.substring(6);

        if (finished && !dev.isFinishedLoading()) {
            entry.setLabel("unknown" + num);
        } else {
            try {
                // All three display filters are enabled, matching DeviceAccess.getFullFilters.
                Properties params = new Properties();
                params.put("advanced", "true");
                params.put("development", "true");
                params.put("hidden", "true");

                if (dev.getLoadedMessageCount() > 0) {
                    String preset = null;
                    // The physical adapter's preset is used as a suffix only when the device
                    // parses the static description zero.
                    if (protocolManager != null && dev.isStaticDescriptionZero()) {
                        SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(dev);
                        preset = (phy != null) ? phy.getPreset() : null;
                    }
                    String desc = calculateLabel(dev, preset);

                    if (desc != null) {
                        entry.setDescription(desc);
                    }

                    // The label comes from the root of the variable tree, and only once loading
                    // has finished. A root named var leaves the label unchanged; otherwise, e.g.,
                    // root pump on device3 gives pump3.
                    if (dev.isFinishedLoading()) {
                        SNTreeNode node = dev.getVariableTree(null, params);
                        if (node != null) {
                            String str = node.getUserObject().toString();

                            if (!str.equals("var")) {
                                String label = str + num;
                                entry.setLabel(label);
                            }
                        }
                    }
                }
            } catch (IllegalStateException e) {
                logger.warn(e);
            } catch (Exception e) {
                logger.error(e);
            }
        }

        // The device's own label follows the description only when one exists and differs, so an
        // unchanged description does not call setLabel again.
        if (entry.getDescription() != null && (dev.getLabel() == null || !dev.getLabel().equals(entry.getDescription()))) {
            dev.setLabel(entry.getDescription());
        }

        // Change events go out only in the finished case, and are sent while holding the manager's
        // lock.
        if (finished) {
            synchronized (this) {
                for (DeviceListener list : listeners) {
                    list.onChangeDevice(name, true);
                }
            }
        }
    }

    /**
     * Per-device registry record. The label starts as the registration name (null for the
     * duplicate probe), description and owner start null, and virtual starts false.
     */
    private static class DeviceEntry {

        private Device device;
        private CommandInterpreter interpreter;
        private String label;
        private String description = null;
        private String owner = null;
        private boolean bound;
        private boolean virtual = false;

        DeviceEntry(Device device, CommandInterpreter interpreter, String label, boolean bound) {
            setDevice(device);
            setInterpreter(interpreter);
            setLabel(label);
            setBound(bound);
        }

        Device getDevice() {
            return device;
        }

        void setDevice(Device device) {
            this.device = device;
        }

        CommandInterpreter getInterpreter() {
            return interpreter;
        }

        void setInterpreter(CommandInterpreter interpreter) {
            this.interpreter = interpreter;
        }

        String getLabel() {
            return label;
        }

        void setLabel(String label) {
            this.label = label;
        }

        String getDescription() {
            return description;
        }

        void setDescription(String description) {
            this.description = description;
        }

        boolean isBound() {
            return bound;
        }

        void setBound(boolean bound) {
            this.bound = bound;
        }

        String getOwner() {
            return owner;
        }

        void setOwner(String owner) {
            this.owner = owner;
        }

        boolean isVirtual() {
            return virtual;
        }

        void setVirtual(boolean virtual) {
            this.virtual = virtual;
        }
    }

}
