/*
 * Enum singleton that discovers USB adapters and opens protocol connections to them. Its
 * constructor registers it for javax.usb attach and detach events; each event invalidates the
 * adapter list cache, and an attach also schedules an auto-connect check that opens every listed
 * adapter whose identifier matches an auto-connect filter prefix. The open calls record a vendor,
 * product and serial key in connectingDevices under deviceManipulationLock so that duplicate
 * requests are ignored, then enumerate matching devices on the default executor and give each one
 * its own USBHandler in the protocol manager. listAvailableAdapters scans libusb (and HID on
 * Windows) on the common ForkJoinPool and caches the merged list for five seconds.
 * setProtocolManager must run before any auto-connect check, because the check reads the stored
 * manager.
 */
package org.melnolin.sn.services.usb;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbServices;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hid4java.HidDevice;
import org.melnolin.hardware.cypress.HidUtils;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.usb.USBHandler;
import org.melnolin.sn.protocol.phy.usb.USBUtils;
import org.melnolin.sn.services.ConnectionCallable;
import org.melnolin.sn.services.ConnectionUtility;
import org.melnolin.sn.services.OSValidator;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.PresetEntry;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Controls connections to USB devices
 */
public enum USBConnectionManager implements ConnectionCallable, AdapterCallable, UsbServicesListener, SNProtocolManagerListener {
	/**
	 * Sole instance; when a USBHandler leaves the manager, its connection key is dropped so the
	 * device can be opened again.
	 */
	INSTANCE{
		@Override public String getConnectionFilterField() { return FIELD_USB; }
		@Override public void onAddProtocolInstance(SNProtocol instance, int layer) {}
		@Override public void onRemoveProtocolInstance(SNProtocol instance, int layer) {
			if(instance instanceof USBHandler) {
				synchronized (getInstance().deviceManipulationLock) {
					if (instance.getID() != null) {
						// The handler ID is parsed into a concrete serial, but an open with a null
						// serial recorded a key with a null serial, so both forms are removed.
						ConnectData d = new ConnectData(instance.getID());
						getInstance().connectedDevices.remove(d);
						getInstance().connectedDevices.remove(new ConnectData(d.vid, d.pid, null));
					}
				}
			}
		}
		@Override public void onBindDevice(SNMessageProtocol msg, Device device) {}
		@Override public void onReleaseDevice(SNMessageProtocol msg, Device device) {}
	};

	public static final String FIELD_VID = "vid";
	public static final String FIELD_PID = "pid";
	public static final String FIELD_SERIAL = "serial";
	public static final String FIELD_USB = "usb";
	public static final int POLLING_TIMEOUT = 10000;

	private static final Logger logger = LogManager.getLogger(USBConnectionManager.class);

	/**
	 * Within this many milliseconds of the last scan, listAvailableAdapters returns the cached
	 * list without rescanning.
	 */
	private static final long ADAPTER_LIST_CACHE_REFRESH_TIME_MS = 5000;

	/**
	 * Cache filled by listAvailableAdapters; callers get an unmodifiable view of it, so a later
	 * refresh changes what they see.
	 */
	private final List<AdapterEntry> adapterEntries = new ArrayList<>();
	/**
	 * Keys of opens still running on the executor; with connectedDevices it is guarded by
	 * deviceManipulationLock.
	 */
	private final Set<ConnectData> connectingDevices = new HashSet<>();
	private final Set<ConnectData> connectedDevices = new HashSet<>();
	private final Object deviceManipulationLock = new Object();

	/**
	 * Start time of the last scan; 0 forces the next listAvailableAdapters call to rescan.
	 */
	private long lastScanAttempt;
	private SNProtocolManager manager = null;


	public static USBConnectionManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Creates the default USB filter with the given one if no filter is configured
	 * @param filter - the filter to use as default
	 */
	public static void saveDefaultUSBFilter(List<String> filter) {
		ConfigHandler config = ConfigHandler.getInstance();
		String[] f1 = config.getMiscArrayValue("usb_filter_id_list", null);
		String[] f2 = config.getMiscArrayValue("usb_filter_vendor_list", null);
		String[] f3 = config.getMiscArrayValue("usb_filter_product_list", null);

		/* If a filter is not available, create the default */
		if(f1 == null && f2 == null && f3 == null) {
			config.setMiscArrayValue("usb_filter_id_list", filter);
		}
	}

	/**
	 * Open USB connection to the specified device using preset. Safe to call multiple
	 * times. Second and next invocation with same VID,PID,SERIAL will be ignored if
	 * device is already connected.
	 * @param preset
	 * @param manager
	 */
	public static void openPreset(PresetEntry preset, @Nonnull SNProtocolManager manager) {
		Map<String, String> params = preset.getAdapter().getParameters();
		short vid = NumUtil.parseShortID(params.get(FIELD_VID));
		short pid = NumUtil.parseShortID(params.get(FIELD_PID));
		String serial = params.get(FIELD_SERIAL);
		open(vid, pid, serial, preset.getName(), manager);
	}

	public static void open(short vendorId, short productId, String serial, String preset, @Nonnull SNProtocolManager manager) {
		open(vendorId, productId, serial, preset, manager, false);
	}

	/**
	 * Open USB connection to the specified device using preset. Safe to call multiple
	 * times. Second and next invocation with same VID,PID,SERIAL will be ignored if
	 * device is already connected.
	 * Parameters:
	 * @param vendorId - USB vendor ID
	 * @param productId - USB product ID
	 * @param serial - USB Serial number
	 * @param preset - name of the preset to use. Can be null to select device specific (if available) or any matching preset
	 * @param manager - protocol manager to use
	 * @param auto - True to set auto-connect flag after connection happens
	 */
	public static void open(short vendorId, short productId, String serial, String preset, @Nonnull SNProtocolManager manager, boolean auto) {
		// Check and insert happen under one lock, so of two concurrent calls with an equal key
		// only the first goes on. Equality includes the serial, so a null serial and a concrete
		// one are different keys.
		synchronized (getInstance().deviceManipulationLock) {
			ConnectData dev = new ConnectData(vendorId, productId, serial);
			if (getInstance().connectingDevices.contains(dev) || getInstance().connectedDevices.contains(dev)) {
				logger.warn("already connecting or connected {}", dev);
				return;
			}
			getInstance().connectingDevices.add(dev);
		}

		// The lock is held for the whole enumeration and opening, so opens run one at a time and
		// handler-removal callbacks wait until they finish.
		DefaultScheduledExecutor.getExecutor().execute(() -> {
			String hostname = USBUtils.getFormattedIDString(vendorId, productId, serial);
			synchronized (getInstance().deviceManipulationLock) {
				logger.debug("connecting device {}", hostname);
				try {
					USBUtils.listDevices(vendorId, productId).forEach(usbDevice -> {
						// A null serial matches every device with this vendor and product ID, and
						// each gets its own handler, but all of them share one null-serial key in
						// connectedDevices.
						if (serial == null || serial.equals(USBUtils.getSerial(usbDevice))) {
							USBHandler handler = new USBHandler();
							manager.addProtocolHandler(handler);
							handler.setAutoConnect(auto);
							boolean openResult = handler.open(usbDevice, preset);
							if (!openResult) {
								// A handler that fails to open is released again, so the manager
								// is left without a dead layer.
								manager.releaseLayer(handler);
							} else {
									getInstance().connectedDevices.add(new ConnectData(vendorId, productId, serial));
							}
						}
					});
				} catch (UsbException e) {
					logger.error(String.format("unable to enumerate USB devices vid: %s, pid: %s", vendorId, productId), e);
				} finally {
						// Runs even when enumeration throws, so a failed attempt does not block
						// later opens of the same key.
						getInstance().connectingDevices.remove(new ConnectData(vendorId, productId, serial));
				}
			}
		});
	}

	/**
	 * Registering as listener is what delivers onRemoveProtocolInstance; the stored manager is
	 * used by scheduleAutoConnectCheck.
	 */
	public void setProtocolManager(SNProtocolManager manager) {
		this.manager = manager;
		manager.addProtocolListener(this);
	}

	public void open(String id, String preset, SNProtocolManager manager) {
		open(id, preset, manager, false);
	}

	private void open(String id, String preset, SNProtocolManager manager, boolean auto) {
		// Expects fixed positions: four characters of vendor ID, a separator, four of product ID,
		// a separator, then the serial, e.g. "1a2b:3c4d:SN01" gives "1a2b", "3c4d" and "SN01".
		short vid = NumUtil.parseShortID(id.substring(0, 4));
		short pid = NumUtil.parseShortID(id.substring(5, 9));
		String serial = id.substring(10);
		open(vid, pid, serial, preset, manager, auto);
	}

	@Override
	public boolean isAutoConnectSettingAvailable(String adapter) {
		return true;
	}

	@Override
	public boolean isAutoConnectEnabled(String adapter) {
		// Filter entries are prefixes, so a filter holding only a vendor ID enables every adapter
		// of that vendor.
		List<String> filter = ConnectionUtility.getAutoFilter(getConnectionFilterField());
		for(String f: filter) {
			if(adapter.startsWith(f)) return true;
		}
		return false;
	}

	@Override
	public void setAutoConnect(String adapter, boolean add) {
		List<String> list = ConnectionUtility.getAutoFilter(getConnectionFilterField());
		list = add ? ConnectionUtility.processAdd(list, adapter) : ConnectionUtility.processRemove(list, adapter);
		ConnectionUtility.setAutoConnectFilter(list, FIELD_USB);
	}

	/**
	 * Resets cache timer to update adapterEntries on next listAvailableAdapters() call
	 */
	public void resetCache() {
		this.lastScanAttempt = 0;
	}

	@Override
	public void scheduleAutoConnectCheck(long delay) {
		// An adapter that matches two filter prefixes gets open called twice, but the first call
		// has already added its key to connectingDevices, so the second is ignored. Adapters the
		// manager already handles are skipped.
		DefaultScheduledExecutor.getExecutor().schedule(() -> {
			List<String> filter = ConnectionUtility.getAutoFilter(FIELD_USB);
			List<AdapterEntry> adapters = listAvailableAdapters();
			for (AdapterEntry e : adapters) {
				logger.debug("auto connecting adapter {}", e);
				String id = calculateIdentifier(e);
				for (String f : filter) {
					if (id.startsWith(f) && manager.getPhysicalHandler(id) == null) {
						open(id, null, manager, true);
					}
				}
			}
		}, delay, TimeUnit.MILLISECONDS);
	}

	@Override
	public void usbDeviceAttached(UsbServicesEvent event) {
		logger.trace(String.format("USB attach event detected: %s", event.getUsbDevice()));
		// Cleared so the auto-connect check below rescans and sees the new device.
		resetCache();
		DeviceUpgradeManager.getInstance().usbDeviceAttached(event);
		scheduleAutoConnectCheck(0);
	}

	@Override
	public void usbDeviceDetached(UsbServicesEvent event) {
		logger.trace(String.format("USB detach event detected: %s", event.getUsbDevice()));
		// A detach only invalidates the cache; connection keys are cleared when the handler is
		// removed from the manager.
		resetCache();
		DeviceUpgradeManager.getInstance().usbDeviceDetached(event);
	}

	@Override
    public String calculateIdentifier(AdapterEntry entry) {
    	Map<String, String> params = entry.getParameters();
    	String serial = params.get(FIELD_SERIAL);
    	// A missing serial becomes "<Unknown>", the same text enrichUsbDevice uses to skip devices
    	// without a serial.
    	return String.format("%s:%s:%s", params.get(FIELD_VID), params.get(FIELD_PID),
    			serial != null ? serial : "<Unknown>");
	}

	@Override
    public String calculateDescription(AdapterEntry entry) {
    	return null;
	}

	@Override
    public synchronized List<AdapterEntry> listAvailableAdapters() {
	    long currentTime = System.currentTimeMillis();
	    // Cache check: with the last scan at 1000 ms, a call at 5999 returns the cache and one at
	    // 6000 rescans.
	    if(System.currentTimeMillis() < this.lastScanAttempt + ADAPTER_LIST_CACHE_REFRESH_TIME_MS)
	        return Collections.unmodifiableList(this.adapterEntries);
	    // Set before scanning, so a failed scan also holds off rescans for five seconds.
	    this.lastScanAttempt = currentTime;

	    // Keyed by the joined vendor ID, product ID and serial, so a device found by both the
	    // libusb and HID scans appears once. USB entries are added first, and TreeSet keeps the
	    // first of two equal entries, so the libusb entry wins.
	    final Set<AdapterEntry> filteredEntries = new TreeSet<>(Comparator.comparing(s -> s.getParameters().get("vid") + s.getParameters().get("pid") + s.getParameters().get("serial")));
	    Future<List<AdapterEntry>> scanHidDevices = null;
	    try {
	        // The HID scan is started first so that it runs at the same time as the libusb scan.
	        if(OSValidator.isWindows()) scanHidDevices = scanHidDevices();
	        filteredEntries.addAll(scanUsbDevices().get());
	        if(scanHidDevices != null) filteredEntries.addAll(scanHidDevices.get());
        } catch (InterruptedException | ExecutionException e) {
            // If a scan is interrupted or throws, the previous cache is returned unchanged.
            return Collections.unmodifiableList(this.adapterEntries);
        }

	    // Refilled in place so that views handed out earlier show the new list.
	    this.adapterEntries.clear();
	    this.adapterEntries.addAll(filteredEntries);

	    return Collections.unmodifiableList(this.adapterEntries);
    }

    private Future<List<AdapterEntry>> scanHidDevices() {
        return ForkJoinPool.commonPool().submit(() -> {
            final List<AdapterEntry> entries = new ArrayList<>();
            final ConfigHandler config = ConfigHandler.getInstance();
            for(final HidDevice hidDevice : HidUtils.listDevices(
                    config.getMiscArrayValue("usb_filter_id_list", null),
                    config.getMiscArrayValue("usb_filter_vendor_list", null),
                    config.getMiscArrayValue("usb_filter_product_list", null))) {
                Map<String, String> data = new HashMap<>();
                // The int IDs are narrowed to short to match the libusb descriptor type; only the
                // low 16 bits are kept.
                data.put(FIELD_VID, NumUtil.formatUSBID((short) hidDevice.getVendorId()));
                data.put(FIELD_PID, NumUtil.formatUSBID((short) hidDevice.getProductId()));
                data.put(FIELD_SERIAL, hidDevice.getSerialNumber());
                data.put("description", HidUtils.getDescription(hidDevice));
                entries.add(new AdapterEntry(AdapterType.USB, data));
            }
            return entries;
        });
    }

    private Future<List<AdapterEntry>> scanUsbDevices() {
        return ForkJoinPool.commonPool().submit(() -> {
            final List<AdapterEntry> entries = new ArrayList<>();
            final ConfigHandler config = ConfigHandler.getInstance();
            try {
                final List<UsbDevice> usbDevices = USBUtils.listDevices(
                        config.getMiscArrayValue("usb_filter_id_list", null),
                        config.getMiscArrayValue("usb_filter_vendor_list", null),
                        config.getMiscArrayValue("usb_filter_product_list", null)
                );

                // A UsbException while listing devices becomes a warning notification, and
                // whatever entries were collected so far are still returned.
                for(final UsbDevice device : usbDevices) enrichUsbDevice(entries, device);
            } catch (UsbException e) {
                Notification.report("USB", Severity.WARNING, "USB exception while loading device list: " + e.getMessage());
            }
            return entries;
        });
    }

    private static void enrichUsbDevice(List<AdapterEntry> entries, UsbDevice device) {
        try {
            UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
            // Devices whose serial cannot be read are left out of the list.
            if(!"<Unknown>".equals(USBUtils.getSerial(device))) {
                Map<String, String> data = new HashMap<>();
                data.put(FIELD_VID, NumUtil.formatUSBID(desc.idVendor()));
                data.put(FIELD_PID, NumUtil.formatUSBID(desc.idProduct()));
                data.put(FIELD_SERIAL, USBUtils.getSerial(device));
                data.put("description", USBUtils.getDescription(device));
                entries.add(new AdapterEntry(AdapterType.USB, data));
            }
        } catch (UsbDisconnectedException e) {
            Notification.report("USB", Severity.ERROR, "USB disconnected: " + e.getMessage());
        }
    }

    /**
     * Value key of vendor ID, product ID and serial; equals and hashCode use all three fields, and
     * the serial may be null.
     */
    private static class ConnectData {
		final short vid;
		final short pid;
		final String serial;

		ConnectData(short vid, short pid, String serial) {
			this.vid = vid;
			this.pid = pid;
			this.serial = serial;
		}

		/**
		 * Convert from a string
		 * @param identifier
		 */
		ConnectData(String identifier){
			// Everything after the first "." is dropped and the rest is split on ":", e.g.
			// "1a2b:3c4d:SN01.x" gives vendor "1a2b", product "3c4d" and serial "SN01".
			final String[] ids = identifier.split("\\.")[0].split(":");
			this.vid = NumUtil.parseShortID(ids[0]);
			this.pid = NumUtil.parseShortID(ids[1]);
			this.serial = ids[2];
		}

		@Override
		public int hashCode() {
			return Objects.hash(vid, pid, serial);
		}


		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			// Comparing exact classes keeps equals symmetric.
			if (o == null || getClass() != o.getClass()) return false;
			ConnectData that = (ConnectData) o;
			return vid == that.vid &&
					pid == that.pid &&
					Objects.equals(serial, that.serial);
		}

		@Override
		public String toString() {
			return "ConnectData{" +
					"vid=" + NumUtil.formatUSBID(this.vid) +
					", pid=" + NumUtil.formatUSBID(this.pid) +
					",\nserial='" + this.serial + '\'' +
					'}';
		}
	}

	/**
	 * Runs while the enum constant is created, before the static logger field is assigned, so
	 * loggers are looked up directly. If registration fails, the failure is only logged, and
	 * attach and detach events are then not delivered.
	 */
	USBConnectionManager(){
		try {
			UsbServices services = UsbHostManager.getUsbServices();
			services.addUsbServicesListener(this);
			LogManager.getLogger(USBConnectionManager.class).trace("Added USB listener");
		} catch (UsbException e) {
			LogManager.getLogger(USBConnectionManager.class).warn(e);
		} catch (UnsatisfiedLinkError e) { /* Without libusb an exception is thrown during class initialization */
			LogManager.getLogger(USBConnectionManager.class).warn(e);
		}
	}

}
