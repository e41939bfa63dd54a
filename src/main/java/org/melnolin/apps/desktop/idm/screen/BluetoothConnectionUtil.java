/*
 * Finds nearby Bluetooth devices through the javax.bluetooth DiscoveryAgent and connects to them
 * by registering a BluetoothHandler with the SNProtocolManager. The outer class is a lazily
 * created singleton whose constructor schedules one discovery a second after start, plus a
 * periodic discovery while the auto-connect filter is non-empty. getDeviceList runs the blocking
 * inquiry in the inner BTClient, whose listener callbacks fill the shared devicesDiscovered list,
 * then rebuilds the address-to-name map and schedules performAutoConnectCheck. Connects and
 * disconnects run on new threads, and the search loops poll flags that the listener callbacks
 * clear.
 */
package org.melnolin.apps.desktop.idm.screen;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import javax.annotation.Nonnull;
import javax.bluetooth.BluetoothStateException;
import javax.bluetooth.DataElement;
import javax.bluetooth.DeviceClass;
import javax.bluetooth.DiscoveryAgent;
import javax.bluetooth.DiscoveryListener;
import javax.bluetooth.LocalDevice;
import javax.bluetooth.RemoteDevice;
import javax.bluetooth.ServiceRecord;
import javax.bluetooth.UUID;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.drivers.BluetoothHandler;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.services.BluetoothCallable;
import org.melnolin.sn.services.ConnectionCallable;
import org.melnolin.sn.services.ConnectionUtility;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetEntry;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class BluetoothConnectionUtil implements ConnectionCallable, BluetoothCallable, AdapterCallable {

    public static final String TAG = "Bluetooth Util";

    public static final String BLUETOOTH_ENABLED = "bluetooth_enabled";

    public static final String FIELD_BLUETOOTH = "bluetooth";
    public static final String FIELD_ADDRESS = "address";
    public static final String FIELD_NAME = "friendly_name";

    /**
     * Read in the constructor, where a value of zero or below disables the periodic discovery
     * timer.
     */
    public static final String FIELD_BLUETOOTH_AUTO_CONNECT_CHECK_INTERVAL = "bluetooth_auto_connect_check_interval";    // seconds

    private static final Logger logger = LogManager.getLogger(BluetoothConnectionUtil.class);

    /**
     * Number of attempts per matching device that searchDeviceService makes to start a service
     * search and wait for records.
     */
    private static final int MAX_RETRY = 3;

    /**
     * Maps each discovered device address, as reported by RemoteDevice, to its friendly name;
     * rebuilt on every getDeviceList and read by listAvailableAdapters and calculateDescription.
     */
    private final Map<String, String> adapters = new HashMap<>();
    private final BTClient btclient;

    /**
     * Shared between BTClient listener callbacks and the outer methods; devices with a registered
     * physical handler are kept across new searches.
     */
    private final ArrayList<RemoteDevice> devicesDiscovered = new ArrayList<>();
    /**
     * Cleared at the start of each service search, filled by servicesDiscovered and scanned by
     * getServiceRecord.
     */
    private final ArrayList<ServiceRecord> serviceFound = new ArrayList<>();

    private SNProtocolManager protocolManager;

    /**
     * Completion time in milliseconds of the last successful device search, or -1 before any;
     * connect triggers a first search while it is negative.
     */
    private long device_search_performed = -1;
    /**
     * Read by the periodic timer so that it does not start a discovery while one is already
     * running.
     */
    private boolean device_search_in_progress = false;
    private boolean service_search_in_progress = false;

    private int auto_check_interval = 60;

    /**
     * Serialises performAutoConnectCheck runs, which can overlap because every getDeviceList
     * schedules one.
     */
    private ReentrantLock lock = new ReentrantLock();

    private static BluetoothConnectionUtil instance = null;

    /**
     * The first call creates the instance; later calls return it and ignore their argument.
     */
    public static BluetoothConnectionUtil getInstance(SNProtocolManager protocolManager) {
        if (instance == null) {
            instance = new BluetoothConnectionUtil(protocolManager);
        }
        return instance;
    }

    /**
     * Returns null until the overload that takes a protocol manager has run.
     */
    public static BluetoothConnectionUtil getInstance() {
        return instance;
    }

    /**
     * Connects to the preset's address asynchronously, always with service lookup requested and
     * auto connect off.
     */
    public void openPreset(PresetEntry preset, @Nonnull SNProtocolManager manager) {
        Map<String, String> params = preset.getAdapter().getParameters();

        String addr = params.get(FIELD_ADDRESS);

        connect(addr, preset.getName(), true, false);
    }

    /**
     * Discovered addresses have colons removed before the exact, case-sensitive comparison, so id
     * must be in that form; a null id gives false.
     */
    public boolean isDevicePresent(String id) {
        if (id != null) {
            for (RemoteDevice dev : this.devicesDiscovered) {
                String addr = dev.getBluetoothAddress();
                addr = addr.replaceAll(":", "");

                if (addr.equals(id)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * With searchService true this blocks until the service search ends or times out.
     */
    public ServiceRecord getServiceRecord(String addr, boolean searchService) {
        return btclient.getServiceRecord(addr, searchService);
    }

    @Override
    public void scheduleAutoConnectCheck(long delay) {
        DefaultScheduledExecutor.getExecutor().schedule(this::performAutoConnectCheck, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Reads the current filter, trims the adapter id, adds or removes it, and writes the list back
     * under the same bluetooth field.
     */
    @Override
    public void setAutoConnect(String adapter, boolean add) {
        List<String> list = ConnectionUtility.getAutoFilter(getConnectionFilterField());
        adapter = ConnectionUtility.trimAdapter(adapter);

        list = add ? ConnectionUtility.processAdd(list, adapter) : ConnectionUtility.processRemove(list, adapter);

        ConnectionUtility.setAutoConnectFilter(list, FIELD_BLUETOOTH);
    }

    /**
     * Uses a prefix match: a filter entry "ABC" enables adapter "ABC123" as well as "ABC".
     */
    @Override
    public boolean isAutoConnectEnabled(String adapter) {
        List<String> filter = ConnectionUtility.getAutoFilter(getConnectionFilterField());

        for (String f: filter) {
            if (adapter.startsWith(f)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isAutoConnectSettingAvailable(String adapter) {
        return true;
    }

    @Override
    public String getConnectionFilterField() {
        return FIELD_BLUETOOTH;
    }

    @Override
    public String calculateIdentifier(AdapterEntry entry) {
        return entry.getParameter(FIELD_ADDRESS);
    }

    /**
     * Falls back to the friendly name from the last discovery when the entry has no description;
     * returns null if the address was not discovered.
     */
    @Override
    public String calculateDescription(AdapterEntry entry) {
        String desc = entry.getDescription();

        if (desc == null) {
            String addr = entry.getParameter(FIELD_ADDRESS);

            if (adapters.containsKey(addr)) {
                desc = adapters.get(addr);
            }
        }

        return desc;
    }

    /**
     * Builds one BLUETOOTH entry per address found by the last getDeviceList, so the list is empty
     * before any search.
     */
    @Override
    public List<AdapterEntry> listAvailableAdapters() {
        List<AdapterEntry> entries = new ArrayList<>();

        for (Map.Entry<String, String> dev: this.adapters.entrySet()) {
            Map<String, String> data = new HashMap<>();
            data.put(FIELD_ADDRESS, dev.getKey());
            data.put("description", dev.getValue());

            entries.add(new AdapterEntry(AdapterType.BLUETOOTH, data));
        }

        return entries;
    }

    /**
     * The id may be a preset name or a raw device address; a preset always connects with service
     * lookup, whatever the service argument says.
     */
    public void connectBTAdapter(final String id, boolean service, boolean auto) {
        PresetEntry p = ConfigHandler.getInstance().getPreset(id);
        // if preset found connect to adapter using preset fields, otherwise assume id is bluetooth device address
        if (p != null) {
            Map<String, String> params = p.getAdapter().getParameters();

            String addr = params.get(FIELD_ADDRESS);

            connect(addr, p.getName(), true, auto);
        } else {
            connect(id, null, service, auto);
        }
    }

    @Override
    public void connectBTAdapter(final String id, boolean service) {
        connectBTAdapter(id, service, false);
    }

    /**
     * Disconnects on a new thread so the caller does not block; true only means a handler existed
     * for the id.
     */
    @Override
    public boolean disconnectBTAdapter(String id) {
        final SNPhysicalProtocol d = this.protocolManager.getPhysicalHandler(id);
        if (d != null) {
            Runnable r = new Runnable() {
                @Override
                public void run() {
                    d.disconnect();
                }
            };
            Thread t = new Thread(r);
            t.start();

            return true;
        }
        return false;
    }

    @Override
    public boolean isConnected(String id) {
        SNPhysicalProtocol d = this.protocolManager.getPhysicalHandler(id);
        if (d != null && d.isConnected()) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty map when Bluetooth is disabled; otherwise it searches again only when none
     * has run or afterTimestamp is later than the last search.
     */
    @Override
    public Map<String, String> getDeviceList(String filter, long afterTimestamp) {
        HashMap<String, String> map = new HashMap<String, String>();

        if (!CacheValueHelper.getInstance().isBluetoothEnabled()) {
            return map;
        }

        // Example: with the last search at 5000 ms, a call with 4000 reuses the cached list, while
        // a call with the current time searches again.
        if (device_search_performed < 0 || afterTimestamp > device_search_performed) {
            this.device_search_in_progress = true;
            try {
                Notification.report(TAG, Severity.INFO, "Searching available bluetooth devices... ");
                // Blocks for up to the 60 second inquiry timeout in BTClient.
                btclient.searchDevices(filter);
                // Set only when the search returns normally, so after a failure the old timestamp
                // stays and a later call retries.
                this.device_search_performed = System.currentTimeMillis();
                Notification.report(TAG, Severity.INFO, "Bluetooth Device search complete, found " + devicesDiscovered.size() + " devices");
            } catch (Exception e) {
                Notification.report(TAG, Severity.WARNING, "Exception white getting Bluetooth device list: " + e.getMessage());
            }
            this.device_search_in_progress = false;
        }

        // Rebuilt from the full list, including devices kept from earlier searches because they
        // are connected.
        this.adapters.clear();

        // devicesDiscovered may be modified by other threads, so traverse it defensively
        for (int i = 0; i < devicesDiscovered.size(); i++) {
            try {
                RemoteDevice rd = devicesDiscovered.get(i);
                // Passing false lets the stack return a known name without contacting the device
                // again.
                this.adapters.put(rd.getBluetoothAddress(), rd.getFriendlyName(false));
                map.put(rd.getBluetoothAddress(), rd.getFriendlyName(false));
            } catch (Exception e) {
                // ignore, concurrent thread may have modified the list
            }
        }
        this.device_search_in_progress = false;

        // schedule evaluation of wish list immediately after device discovery to start connect quickly
        scheduleAutoConnectCheck(0);

        return map;
    }

    @Override
    public boolean isDeviceSearchInProgress() {
        return this.device_search_in_progress;
    }

    @Override
    public long getLastDeviceSearchTimestamp() {
        return this.device_search_performed;
    }

    /**
     * Collects the auto-connect filter entries whose device is present and not yet handled, then
     * starts a connection for each one.
     */
    private void performAutoConnectCheck() {
        lock.lock();
        try {
            List<String> filter = ConnectionUtility.getAutoFilter(FIELD_BLUETOOTH);

            if (!filter.isEmpty()) {
                Map<String, String> pending = new HashMap<>();

                for (String f : filter) {
                    PresetEntry entry = ConfigHandler.getInstance().getPreset(f);

                    // Entries that already have a physical handler, keyed by the entry itself, are
                    // skipped to avoid a second connection.
                    if (protocolManager.getPhysicalHandler(f) != null) {
                        continue;
                    }

                    // An entry that is not a preset with an adapter is treated as a raw device
                    // address.
                    if (entry == null || entry.getAdapter() == null) {
                        if (isDevicePresent(f)) {
                            pending.put(f, f);
                        }
                    } else {
                        AdapterEntry ad = entry.getAdapter();
                        String addr = ad.getParameter(FIELD_ADDRESS);

                        // Presets for other adapter types are ignored here even if their address
                        // parameter matches a discovered device.
                        if (ad.getType() == AdapterType.BLUETOOTH) {
                            if (isDevicePresent(addr)) {
                                pending.put(f, addr);
                            }
                        }
                    }
                }

                // The key, a preset name or an address, is passed on so that connectBTAdapter
                // resolves the preset again; each connect starts its own thread, so the lock is
                // released quickly.
                for (String p : pending.keySet()) {
                    logger.trace("auto connecting bluetooth adapter {}", p);
                    connectBTAdapter(p, true, true);
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Runs on a new thread because discovery and connection both block for seconds.
     */
    private void connect(String addr, String preset, boolean service, boolean auto) {
        Runnable r = () -> {
            // start device discovery if not already started
            if (device_search_performed < 0) {
                getDeviceList(null, System.currentTimeMillis());
            }

            btclient.connectDevice(addr, preset, service, auto);
        };

        new Thread(r).start();
    }

    /**
     * True as soon as any registered physical handler is of type BLUETOOTH; the connection state
     * itself is not checked.
     */
    private boolean isAnyBluetoothConnected() {
        for (SNPhysicalProtocol phy: this.protocolManager.getPhysicalHandlers()) {
            if (phy.getAdapterType() == AdapterType.BLUETOOTH) {
                return true;
            }
        }
        return false;
    }

    /**
     * Listener callbacks arrive from the Bluetooth stack and update the outer lists and flags that
     * the search methods poll.
     */
    private class BTClient implements DiscoveryListener {
        /**
         * Upper bound in milliseconds on each polling wait for inquiry or service search
         * completion.
         */
        private static final int SEARCH_TIMEOUT = 60000;

        /**
         * Service searches are restricted to records carrying this UUID.
         */
        private final UUID SPP_UUID = new UUID(0x1101);

        private boolean inquiryInProgress = false;
        private int[] searchIDs;
        /**
         * Substring that a device's friendly name must contain to be kept; null is treated as
         * empty, which matches every name.
         */
        private String filter = "";

        /**
         * Strips colons, optionally runs a service search, then returns the first record whose
         * host address matches ignoring case, or null.
         */
        public ServiceRecord getServiceRecord(String addr, boolean searchService) {
            addr = addr.replaceAll(":", "");        // remove all : from device name

            if (searchService) {
                searchDeviceService(addr);
            }

            for (int i = 0; i < serviceFound.size(); i++) {
                ServiceRecord sr = serviceFound.get(i);
                RemoteDevice rd = sr.getHostDevice();
                if (rd.getBluetoothAddress().equalsIgnoreCase(addr)) {
                    return sr;
                }
            }

            return null;
        }

        /**
         * Returns -1 if a handler is already registered under the address as given, before colons
         * are removed.
         */
        public int connectDevice(String addr, String preset, boolean service, boolean auto) {
            SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(addr);
            if (phy != null) {
                Notification.report(TAG, Severity.ERROR, "Bluetooth adapter " + addr + " already connected.");
                return -1;
            }

            addr = addr.replaceAll(":", "");        // remove all : from device name

            BluetoothHandler bt = new BluetoothHandler(BluetoothConnectionUtil.this);
            // Registered before connecting; on a negative result it is released again below so no
            // dead handler stays registered.
            protocolManager.addProtocolHandler(bt);

            // set device auto connect to process device dropout correctly
            bt.setAutoConnect(auto);

            // do not check for service names; allows connecting to all reachable addresses from UI
            int res = bt.connect(addr, preset, true);

            if (res < 0) {
                // since connect failed, associated protocol handler should be released
                protocolManager.releaseLayer(bt);
            }

            return res;
        }

        /**
         *	Searches for device.
         */
        public boolean searchDevices(String filter) throws IOException, InterruptedException {
            ArrayList<RemoteDevice> left = new ArrayList<>();

            // drop only previously discovered devices that are not connected
            for (RemoteDevice dev: devicesDiscovered) {
                SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(dev.getBluetoothAddress());
                if (phy != null) {
                    left.add(dev);
                }
            }

            devicesDiscovered.clear();
            devicesDiscovered.addAll(left);

            // Stored before the inquiry starts because deviceDiscovered reads it during the
            // search.
            this.filter = filter;

            // When the inquiry cannot start, false is returned and the list holds only the devices
            // kept above.
            boolean started = LocalDevice.getLocalDevice().getDiscoveryAgent().startInquiry(DiscoveryAgent.GIAC, this);

            if (started) {
                long start = System.currentTimeMillis();
                inquiryInProgress = true;
                // Polls every 30 ms until inquiryCompleted clears the flag or the timeout elapses.
                while (inquiryInProgress && System.currentTimeMillis() - start < SEARCH_TIMEOUT) {
                    Thread.sleep(30);
                }
                inquiryInProgress = false;

                // Counts kept connected devices too, so this can be true even if the inquiry found
                // nothing new.
                return devicesDiscovered.size() > 0;
            }

            return false;
        }

        /**
         * For each discovered device whose address matches ignoring case, starts a service search
         * and waits, retrying up to MAX_RETRY times until a record arrives; an interrupt returns
         * false.
         */
        public boolean searchDeviceService(String address) {
            boolean isSearchStarted = false;

            serviceFound.clear();
            // Index i holds the transaction id for device i, or -1 when its search could not be
            // started.
            searchIDs = new int[devicesDiscovered.size()];

            logger.debug("Search services for device " + address);

            for (int i = 0; i < devicesDiscovered.size(); i++) {
                RemoteDevice rd = devicesDiscovered.get(i);

                if (address != null && rd.getBluetoothAddress().equalsIgnoreCase(address)) {
                    int retry = 0;
                    while (retry < MAX_RETRY) {
                        retry++;

                        try {
                            // Asks for this attribute along with the default ones;
                            // servicesDiscovered reads the same attribute back as the service
                            // name.
                            int[] attrIDs = { 0x0100 };
                            searchIDs[i] = LocalDevice.getLocalDevice().getDiscoveryAgent().searchServices(attrIDs, new UUID[]{SPP_UUID}, rd, this);
                            isSearchStarted = true;

                        } catch (BluetoothStateException e) {
                            searchIDs[i] = -1;
                            // A failed start still uses up one attempt but skips the wait.
                            continue;
                        }

                        try {
                            long start = System.currentTimeMillis();
                            service_search_in_progress = true;
                            while (service_search_in_progress && System.currentTimeMillis() - start < SEARCH_TIMEOUT) {
                                Thread.sleep(30);
                            }
                            service_search_in_progress = false;

                        } catch (InterruptedException e) {
                            Notification.report(TAG, Severity.WARNING, "Unexpected interruption: " + e.getMessage());
                            return false;
                        }

                        // Stops retrying once any record has arrived for this device.
                        if (serviceFound.size() > 0) {
                            break;
                        }
                    }
                }
            }

            if (isSearchStarted) {
                return true;
            }
            return true;
        }

        @Override
        public void deviceDiscovered(RemoteDevice btDevice, DeviceClass cod) {
            try {
                String name = btDevice.getFriendlyName(false);

                logger.debug("Found device: " + name + " (" + btDevice.getBluetoothAddress() + ")");

                if (devicesDiscovered.indexOf(btDevice) == -1 && name.contains(filter != null ? filter : "")) {
                    // check if device with same address is already added
                    boolean contains = false;
                    for (RemoteDevice dev : devicesDiscovered) {
                        if (dev.getBluetoothAddress().equals(btDevice.getBluetoothAddress())) {
                            contains = true;
                            break;
                        }
                    }
                    if (!contains) {
                        devicesDiscovered.add(btDevice);
                    }
                }
            } catch (IOException cantGetDeviceName) {
                Notification.report(TAG, Severity.WARNING, "Bluetooth device discovery error: " + cantGetDeviceName.getMessage());
            }
        }

        @Override
        public void servicesDiscovered(int transID, ServiceRecord[] servRecord) {
            for (int i = 0; i < servRecord.length; i++) {
                String url = servRecord[i].getConnectionURL(0, false);

                if (url != null) {
                    serviceFound.add(servRecord[i]);

                    DataElement serviceName = servRecord[i].getAttributeValue(0x0100);
                    if (serviceName != null) {
                        logger.debug("service " + serviceName.getValue() + " found " + url);
                    } else {
                        logger.debug("service found "+url);
                    }
                }
            }
        }

        @Override
        public void serviceSearchCompleted(int transID, int responseCode) {
            logger.debug("service search completed!");

            service_search_in_progress = false;
        }

        @Override
        public void inquiryCompleted(int discType) {
            logger.debug("Device Inquiry completed!");

            inquiryInProgress = false;
        }

    }

    private BluetoothConnectionUtil(SNProtocolManager protocolManager) {
        this.protocolManager = protocolManager;
        this.btclient = new BTClient();

        // Uses the configured interval, falling back to 60 seconds, and writes the effective value
        // back under the same key.
        auto_check_interval = ConfigHandler.getInstance().getMiscIntegerValue(FIELD_BLUETOOTH_AUTO_CONNECT_CHECK_INTERVAL, auto_check_interval);
        ConfigHandler.getInstance().setMiscIntegerValue(FIELD_BLUETOOTH_AUTO_CONNECT_CHECK_INTERVAL, auto_check_interval);

        // force bluetooth device discovery 1 second after application start so that wish-list bluetooth adapters can be successfully connected
        if (CacheValueHelper.getInstance().isBluetoothEnabled()) {
            DefaultScheduledExecutor.getExecutor().schedule(() -> getDeviceList(null, System.currentTimeMillis()), 1, TimeUnit.SECONDS);
        }

        // start timer which periodically runs device discovery so that auto connect adapters found among
        // discovered devices get a connection attempt
        if (auto_check_interval > 0) {
            // Both the first delay and the period equal auto_check_interval seconds; each
            // discovery it triggers also schedules an auto-connect check through getDeviceList.
            DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
                // do not perform discovery while previous one is on-going or a bluetooth adapter is connected
                if (!device_search_in_progress && !service_search_in_progress && !isAnyBluetoothConnected()) {
                    List<String> filter = ConnectionUtility.getAutoFilter(FIELD_BLUETOOTH);

                    // only if auto connect list is not empty go through discovery
                    if (!filter.isEmpty()) {
                        getDeviceList(null, System.currentTimeMillis());
                    }
                }
            }, auto_check_interval, auto_check_interval, TimeUnit.SECONDS);
        }
    }

}
