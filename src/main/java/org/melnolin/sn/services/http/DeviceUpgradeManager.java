/*
 * Coordinates firmware upgrades of USB HID and TCP devices and reacts to USB attach and detach
 * events. USB events are handled on the shared scheduled executor. Devices whose vendor and
 * product id match the bootloader filter are tracked, and each matching available adapter is
 * checked against the current mode: catch mode starts a thread that sends a bootloader command,
 * and auto mode starts a thread that flashes the configured file. HTTP handlers read and write the
 * settings and run upgrades from base64 file data posted as JSON. The requests map holds one
 * bootloader per device id while work is in progress, and settings are mirrored to ConfigHandler.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.event.UsbServicesEvent;
import javax.usb.event.UsbServicesListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.hid4java.HidDevice;
import org.melnolin.hardware.cypress.HidUtils;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.usb.USBUtils;
import org.melnolin.sn.services.AdapterUtility;
import org.melnolin.sn.services.OSValidator;
import org.melnolin.sn.services.bootloader.ApiBootloader;
import org.melnolin.sn.services.bootloader.DeviceUpgradeListener;
import org.melnolin.sn.services.bootloader.HidApiBootloader;
import org.melnolin.sn.services.bootloader.TCPApiBootloader;
import org.melnolin.utilities.JsonUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class DeviceUpgradeManager implements UsbServicesListener
{
    /**
     * Keys under which the auto-upgrade flag, file path and catch mode are persisted through
     * ConfigHandler; the constructor reads them back.
     */
    private static final String KEY_AUTO_UPGRADE_ENABLED = "firmware_auto_upgrade_enabled";
    private static final String KEY_AUTO_UPGRADE_FILE = "firmware_auto_upgrade_file";
    private static final String KEY_CATCH_BOOTLOADER = "firmware_catch_bootloader_and_wait";

    /**
     * Mode names returned by getUpgradeMode and toggleUpgradeMode.
     */
    public static final String BOOLOADER_DISABLED = "Disabled";
    public static final String BOOLOADER_CATCH = "Catch";
    public static final String BOOLOADER_AUTO = "Auto";

    private static final Logger logger = LogManager.getLogger(DeviceUpgradeManager.class);

    /**
     * JSON field names of a device upgrade request; pid, vid and file are required, the others are
     * optional.
     */
    private static final String FIELD_VID = "vid";
    private static final String FIELD_PID = "pid";
    private static final String FIELD_SERIAL = "serial";
    private static final String FIELD_FILE = "file";
    private static final String FIELD_TIMEOUT = "timeout";
    private static final String FIELD_DEVICE = "device";
    private static final String FIELD_PARAMETER = "boot_param";
    private static final String FIELD_VALUE = "boot_value";

    /**
     * JSON field names used both by the settings GET response and the settings POST body.
     */
    private static final String FIELD_AUTO_UPGRADE = "auto_upgrade";
    private static final String FIELD_AUTO_UPGRADE_FILE = "auto_upgrade_file";
    private static final String FIELD_CATCH_BOOTLOADER = "catch_bootloader";

    /**
     * Default wait for an upgrade to finish is 60000 ms; a request's timeout field, given in
     * seconds, overrides it. The second value is the minimum gap of 5000 ms after the last upgrade
     * before an automatic upgrade may start again.
     */
    private static final int DEFAULT_TIMEOUT = 60 * 1000;
    private static final int LAST_REQUEST_TIMEOUT = 5 * 1000;

    private static DeviceUpgradeManager instance = null;
    /**
     * Static, so it applies to whichever instance exists; automatic catch and auto-upgrade actions
     * run only when this flag or usbSelectionMode is true.
     */
    private static boolean daemonMode = false;
    private boolean usbSelectionMode = false;

    private DeviceManager deviceManager = null;

    /**
     * Prefixes of USB ids treated as bootloader devices; setBootloaderUsbFilter replaces the list
     * as a whole. While it is empty, no device matches.
     */
    private List<String> bootloaderFilter = new ArrayList<>();
    /**
     * Formatted ids of attached devices seen in bootloader mode, added once on attach and pruned
     * on detach.
     */
    private final List<String> bootloaderDevices = new ArrayList<>();

    private boolean autoUpgrade = false;
    private boolean catchBootloaderMode = false;
    private String autoUpgradeFile = null;
    /**
     * End time of the last HID or TCP upgrade, failed ones included; enoughTimeBetweenRequests
     * compares the current time against it.
     */
    private long lastUpgradeTimestamp = 0;

    /**
     * Copy-on-write, so the notify methods can iterate on executor threads while listeners are
     * added or removed.
     */
    private List<DeviceUpgradeListener> listeners = new CopyOnWriteArrayList<>();

    /**
     * Maps a device id to its active bootloader. A present key marks that device as busy, which
     * makes isProcessingRequest true and makes both upgrade methods refuse a second upgrade.
     */
    private final Map<String, ApiBootloader> requests = new ConcurrentHashMap<>();

    /**
     * Lazily creates the single instance. Synchronized so that concurrent first calls cannot run
     * the constructor twice, since it reads config and schedules a check.
     */
    public static synchronized DeviceUpgradeManager getInstance()
    {
        if (instance == null)
        {
            instance = new DeviceUpgradeManager();
        }

        return instance;
    }

    public static void setDaemonMode(boolean mode)
    {
        daemonMode = mode;
    }

    public void setUSBSelectionMode(boolean mode)
    {
        usbSelectionMode = mode;
    }

    public void setDeviceManager(DeviceManager deviceManager)
    {
        this.deviceManager = deviceManager;
    }

    public int getDefaultTimeout()
    {
        return DEFAULT_TIMEOUT;
    }

    /**
     * USB device listener event handling
     */
    @Override
    public void usbDeviceAttached(UsbServicesEvent event)
    {
        // The id is built from the descriptor's vendor and product ids so it can be prefix-matched
        // against the bootloader filter. All handling then runs on the shared executor rather than
        // on the calling thread.
        String usbID = NumUtil.formatUSBID(event.getUsbDevice().getUsbDeviceDescriptor().idVendor(), event.getUsbDevice().getUsbDeviceDescriptor().idProduct());
        if (OSValidator.isWindows() && isMatchingBootloaderFilter(usbID))
        {
            // under Windows, wait until the bootloader HID device becomes available
            DefaultScheduledExecutor.getExecutor().schedule(() -> {
                // Polls the HID device list once a second for up to 20 attempts, about 20 seconds,
                // until the matching bootloader HID device appears. If it never appears, the
                // attach is dropped without tracking, checking adapters or notifying listeners. An
                // interrupt restores the flag and abandons the task.
                List<HidDevice> hidDevices = Collections.emptyList();
                final int maxWaitingPeriod = 20;
                for (int i = 0; i < maxWaitingPeriod; i++)
                {
                    hidDevices = HidUtils.listDevices(new String[]{usbID}, null, null);
                    if (!hidDevices.isEmpty())
                    {
                        break;
                    }
                    logger.info("waiting for the bootloader hid device {} available", usbID);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e)
                    {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }

                if (hidDevices.isEmpty())
                {
                    logger.error("timeout waiting for the bootloader hid device {} available", usbID);
                    return;
                }

                notifyEvent(event.getUsbDevice(), true);
                performConnectedAdapterCheck();
                notifyDeviceEvent(event.toString());
            }, 0, TimeUnit.MILLISECONDS);
            return;
        }

        // Attaches on other systems, and Windows attaches that do not match the filter, run the
        // same three steps at once: track the device, check all adapters for catch or auto
        // upgrade, then tell listeners.
        DefaultScheduledExecutor.getExecutor().schedule(() -> {
            notifyEvent(event.getUsbDevice(), true);
            performConnectedAdapterCheck();
            notifyDeviceEvent(event.toString());
        }, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public void usbDeviceDetached(UsbServicesEvent event)
    {
        // On detach the same steps run; notifyEvent prunes tracked bootloader devices that are no
        // longer listed as available.
        DefaultScheduledExecutor.getExecutor().schedule(() -> {
            notifyEvent(event.getUsbDevice(), false);
            performConnectedAdapterCheck();
            notifyDeviceEvent(event.toString());
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * End: USB device listener event handling
     */

    public void exitBootloader(String id)
    {
        // Runs on a new thread because sending the command blocks; mode false asks the device to
        // leave the bootloader.
        Runnable task = () -> sendBootloaderModeRequest(id, false);

        new Thread(task).start();
    }

    /**
     * Upgrade settings & control
     */

    public boolean isAutoUpgradeEnabled()
    {
        return autoUpgrade;
    }

    public boolean isCatchBootloaderModeEnabled()
    {
        return catchBootloaderMode;
    }

    /**
     * Persists the flag and reports a notification on every call, including the call made from the
     * constructor.
     */
    public void setCatchBootloaderMode(boolean mode)
    {
        catchBootloaderMode = mode;
        Notification.report(getModule(), Severity.INFO, String.format("Firmware bootloader catching %s", (mode ? "enabled" : "disabled")));

        ConfigHandler.getInstance().setMiscBooleanValue(KEY_CATCH_BOOTLOADER, mode);
    }

    /**
     * Keeps autoUpgradeFile, so toggleUpgradeMode can later re-enable auto upgrade with the same
     * file.
     */
    public void disableAutoUpgrade()
    {
        autoUpgrade = false;
        ConfigHandler.getInstance().setMiscBooleanValue(KEY_AUTO_UPGRADE_ENABLED, false);

        Notification.report(getModule(), Severity.INFO, "Firmware auto upgrade disabled");
    }

    /**
     * Enables auto upgrade only when the path names an existing regular file. On null, a missing
     * file or a directory, it reports a warning, returns false and leaves autoUpgrade and
     * autoUpgradeFile unchanged.
     */
    public boolean enableAutoUpgrade(String filename)
    {
        if (filename != null)
        {
            File f = new File(filename);
            if (f.exists() && !f.isDirectory())
            {
                autoUpgrade = true;
                autoUpgradeFile = filename;

                Notification.report(getModule(), Severity.INFO, "Firmware auto upgrade enabled for: " + filename);
                ConfigHandler.getInstance().setMiscBooleanValue(KEY_AUTO_UPGRADE_ENABLED, true);
                ConfigHandler.getInstance().setMiscStringValue(KEY_AUTO_UPGRADE_FILE, filename);
                return true;
            }
        }

        Notification.report(getModule(), Severity.WARNING, "Unable to set auto firware upgrade, file not valid.");
        return false;
    }

    /**
     * Auto is checked first, so when both flags are set the result is Auto, even though
     * checkBootloaderModeAndAutoUpgrade gives catch mode priority.
     */
    public String getUpgradeMode()
    {
        if (isAutoUpgradeEnabled())
        {
            return BOOLOADER_AUTO;
        }
        if (isCatchBootloaderModeEnabled())
        {
            return BOOLOADER_CATCH;
        }

        return BOOLOADER_DISABLED;
    }

    /**
     * Cycles Disabled to Catch to Auto and back to Disabled. From Catch, catching is turned off
     * and auto upgrade is enabled only if a valid file is remembered; with no file, or a file that
     * no longer exists, the result is Disabled. The return value is recomputed, so callers see the
     * mode actually reached.
     */
    public String toggleUpgradeMode()
    {
        String mode = getUpgradeMode();

        if (mode.equals(BOOLOADER_DISABLED))
        {
            setCatchBootloaderMode(true);
        }
        else if (mode.equals(BOOLOADER_CATCH))
        {
            setCatchBootloaderMode(false);
            if (autoUpgradeFile != null)
            {
                enableAutoUpgrade(autoUpgradeFile);
            }
        }
        else
        {
            if (isCatchBootloaderModeEnabled())
            {
                setCatchBootloaderMode(false);
            }
            disableAutoUpgrade();
        }

        return getUpgradeMode();
    }

    public String getAutoUpgradeFile()
    {
        return autoUpgradeFile;
    }

    /**
     * A null or empty name clears the file and disables auto upgrade. A name that is not an
     * existing regular file only reports a warning and keeps the previous file.
     */
    public void setAutoUpgradeFile(String filename)
    {
        if (filename != null && filename.length() > 0)
        {
            File f = new File(filename);
            if (f.exists() && !f.isDirectory())
            {
                autoUpgradeFile = filename;

                Notification.report(getModule(), Severity.INFO, "Firmware auto upgrade file set to: " + filename);

                ConfigHandler.getInstance().setMiscStringValue(KEY_AUTO_UPGRADE_FILE, filename);
            }
            else
            {
                Notification.report(getModule(), Severity.WARNING, "Unable to set auto firware upgrade file, file not valid.");
            }
        }
        else
        {
            autoUpgradeFile = null;
            disableAutoUpgrade();
        }
    }

    public void setBootloaderUsbFilter(List<String> filter)
    {
        bootloaderFilter = filter;
    }

    /**
     * Prefix match: a filter entry "ABCD" matches any id that starts with "ABCD", whatever its
     * length. Callers pass both the vid/pid strings from USB events and the formatted adapter ids.
     */
    public boolean isMatchingBootloaderFilter(String id)
    {
        for (String f : bootloaderFilter)
        {
            if (id.startsWith(f))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * True while a bootloader for this id is registered, which covers both a running upgrade and a
     * bootloader mode command.
     */
    public synchronized boolean isProcessingRequest(String id)
    {
        return requests.containsKey(id);
    }

    /**
     * Returns the active loader's progress text, or an empty string when no loader is registered
     * for the id.
     */
    public synchronized String getProgressForRequest(String id)
    {
        if (requests.containsKey(id))
        {
            ApiBootloader loader = requests.get(id);
            return loader != null ? loader.getProgressReport() : "";
        }

        return "";
    }

    /*
     * Settings
     */

    public ApiResponse handleSettingsRequest(String method, Map<String, String> params)
    {
        // A null method is treated as GET. POST reads the JSON body from the params entry
        // "postData".
        if (method == null || method.equals("GET"))
        {
            return new ApiResponse(RStatus.OK, "application/json", getFormattedSettings());
        }
        else if (method.equals("POST"))
        {
            return postSettings(params.get("postData"));
        }
        else
        {
            return new ApiResponse(RStatus.METHOD_NOT_ALLOWED, "application/json", "Method " + method + " not supported");
        }
    }

    /**
     * On attach of a filter-matching device, reports it and records its formatted id once. On
     * detach the detached device itself is not looked up; instead, every tracked id missing from
     * the current USB adapter list is removed and reported.
     */
    private void notifyEvent(UsbDevice dev, boolean attached)
    {
        if (dev != null && dev.getUsbDeviceDescriptor() != null)
        {
            UsbDeviceDescriptor desc = dev.getUsbDeviceDescriptor();

            if (attached && isMatchingBootloaderFilter(NumUtil.formatUSBID(desc.idVendor(), desc.idProduct())))
            {
                String id = USBUtils.getFormattedIDString(dev);

                String msg = "Detected new device in bootloader mode: ";
                Notification.report(getModule(), Severity.INFO, msg + id, "Bootloader", "attached");

                if (!bootloaderDevices.contains(id))
                {
                    bootloaderDevices.add(id);
                }
            }

            if (!attached)
            {
                AdapterUtility util = AdapterUtility.getInstance();
                List<String> availPorts = util.listAvailableAdapterID(AdapterType.USB);

                // Ids are collected first and removed in a second loop, because removing from the
                // ArrayList while iterating over it would throw ConcurrentModificationException.
                List<String> remove = new ArrayList<>();
                for (String id : bootloaderDevices)
                {
                    if (!availPorts.contains(id))
                    {
                        remove.add(id);
                    }
                }
                for (String id : remove)
                {
                    bootloaderDevices.remove(id);
                    Notification.report(getModule(), Severity.INFO, "Bootloader device detached: " + id, "Bootloader", "detached");
                }

            }
        }
    }

    /**
     * Scans all available USB adapters, not just the event's device, so a device already in
     * bootloader mode is handled as well. Nothing is started when neither catch nor auto mode is
     * on.
     */
    private void performConnectedAdapterCheck()
    {
        AdapterUtility util = AdapterUtility.getInstance();
        List<String> availPorts = util.listAvailableAdapterID(AdapterType.USB);

        for (String id : availPorts)
        {
            if (isMatchingBootloaderFilter(id) && (isAutoUpgradeEnabled() || isCatchBootloaderModeEnabled()))
            {
                checkBootloaderModeAndAutoUpgrade(id);
            }
        }
    }

    /**
     * Starts an upgrade only when daemon or USB selection mode is on, auto upgrade is on, the
     * device is not busy and more than 5000 ms have passed since the last upgrade ended. For
     * example, an upgrade that finishes at t=10000 blocks new auto upgrades until t>15000. The
     * file is reopened for each attempt and closed when the blocking runUpgrade returns; its
     * response is discarded and failures are only logged.
     */
    private void checkPendingAutoUpgrade(String id)
    {
        if ((daemonMode || usbSelectionMode) && autoUpgrade && !isProcessingRequest(id) && enoughTimeBetweenRequests())
        {
            Runnable task = () -> {
                try (InputStream targetStream = new FileInputStream(new File(autoUpgradeFile)))
                {
                    runUpgrade(id, targetStream, DEFAULT_TIMEOUT, null);
                }
                catch (Exception e)
                {
                    logger.error("Exception while auto upgrading device " + autoUpgradeFile);
                }
            };

            new Thread(task).start();
        }
    }

    private boolean enoughTimeBetweenRequests()
    {
        return System.currentTimeMillis() - lastUpgradeTimestamp > LAST_REQUEST_TIMEOUT;
    }

    /**
     * Uses the same gating as auto upgrade but without the time gap; the command is sent on its
     * own thread.
     */
    private void checkCatchBootloaderMode(String id)
    {
        if ((daemonMode || usbSelectionMode) && catchBootloaderMode && !isProcessingRequest(id))
        {
            Runnable task = () -> sendBootloaderModeRequest(id, true);

            new Thread(task).start();
        }
    }

    /**
     * Called only for filter-matching ids, and only when at least one of the two modes is on.
     */
    private void checkBootloaderModeAndAutoUpgrade(String id)
    {
        // "catch" mode has priority over auto upgrade
        if (catchBootloaderMode)
        {
            checkCatchBootloaderMode(id);
        }
        else
        {
            checkPendingAutoUpgrade(id);
        }
    }

    /**
     * Fields are applied in order, so a file given in the same body is used when auto_upgrade is
     * true. Example: {"auto_upgrade_file":"a.bin","auto_upgrade":true} counts 2 and enables auto
     * upgrade if a.bin exists; the count includes an enable that failed. The file is stored
     * without checking that it exists and without saving it. Non-boolean flags are ignored and not
     * counted, and parse errors give BAD_REQUEST.
     */
    private ApiResponse postSettings(String input)
    {
        int count = 0;
        try
        {
            JsonNode rootNode = new ObjectMapper().readValue(input, JsonNode.class);
            JsonNode node = rootNode.get(FIELD_AUTO_UPGRADE_FILE);
            if (node != null)
            {
                autoUpgradeFile = node.asText();
                count++;
            }

            node = rootNode.get(FIELD_AUTO_UPGRADE);
            if (node != null && node.isBoolean())
            {
                boolean mode = node.asBoolean();
                if (mode)
                {
                    enableAutoUpgrade(autoUpgradeFile);
                }
                else
                {
                    disableAutoUpgrade();
                }
                count++;
            }

            node = rootNode.get(FIELD_CATCH_BOOTLOADER);
            if (node != null && node.isBoolean())
            {
                setCatchBootloaderMode(node.asBoolean());
                count++;
            }

            ApiResponse response = new ApiResponse(RStatus.OK, "application/json", ApiResponse.convertToJson("OK", "Settings updated: " + count));
            return response;
        }
        catch (IOException | NullPointerException e)
        {
            return new ApiResponse(RStatus.BAD_REQUEST, "application/json", "Unable to parse settings request: " + e.getMessage());
        }
    }

    /**
     * An unset file appears as JSON null.
     */
    private String getFormattedSettings()
    {
        ObjectNode root = new ObjectMapper().createObjectNode();

        root.put(FIELD_AUTO_UPGRADE, autoUpgrade);
        root.put(FIELD_AUTO_UPGRADE_FILE, autoUpgradeFile);
        root.put(FIELD_CATCH_BOOTLOADER, catchBootloaderMode);

        return root.toString();
    }

    /**
     * Handling of device firmware upgrade requests
     */

    public ApiResponse handleDeviceUpgradeRequest(String method, String input)
    {
        // pid and vid are read as ints and cast to short, which keeps the low 16 bits, so 65535
        // becomes -1 but still formats as ffff with %04x. A missing pid, vid or file field causes
        // a NullPointerException, and invalid base64 causes an IllegalArgumentException; both end
        // in BAD_REQUEST. A timeout of 30 gives 30000 ms. The call blocks until the upgrade
        // finishes or times out.
        ObjectMapper mapper = new ObjectMapper();

        if (method == null || !method.equals("POST"))
        {
            return new ApiResponse(RStatus.METHOD_NOT_ALLOWED, "application/json", "Method " + method + " not supported");
        }

        try
        {
            JsonNode rootNode = mapper.readValue(input, JsonNode.class);
            short pid =  (short) rootNode.get(FIELD_PID).asInt();
            short vid =  (short) rootNode.get(FIELD_VID).asInt();
            String serial = JsonUtil.getStringValue(rootNode, FIELD_SERIAL, null);
            int timeout = DEFAULT_TIMEOUT;

            JsonNode node = rootNode.get(FIELD_TIMEOUT);
            if (node != null)
            {
                timeout = node.asInt() * 1000;
            }

            // The device, boot_param and boot_value fields are optional. Without them the request
            // cannot switch the device's mode, and without a device name no disconnect is done.
            DeviceRequest devRequest = DeviceRequest.parseRequest(rootNode, deviceManager);

            String file = rootNode.get(FIELD_FILE).asText();
            InputStream io = decodeFile(file);

            return runUpgrade(vid, pid, serial, io, timeout, devRequest);
        }
        catch (Exception e)
        {
            return new ApiResponse(RStatus.BAD_REQUEST, "application/json", "Unable to parse device upgrade request: " + e.getMessage());
        }
    }

    /**
     * The id is split by position: characters 0 to 3 give the vendor id, 5 to 8 the product id,
     * and everything from 10 the serial, so the characters at 4 and 9 are separators. The loader
     * is registered while the command runs, so automatic checks treat the device as busy. It is
     * removed afterwards whether the command succeeded or failed.
     */
    public void sendBootloaderModeRequest(String id, boolean mode)
    {
        try
        {
            short vid = NumUtil.parseShortID(id.substring(0, 4));
            short pid = NumUtil.parseShortID(id.substring(5, 9));
            String serial = id.substring(10);

            ApiBootloader loader = new HidApiBootloader(vid, pid, serial);
            requests.put(id, loader);

            loader.sendBootloaderCommand(mode);
        }
        catch (Exception e)
        {
            logger.debug(new StringFormattedMessage("HID bootloader error: %s", e.getMessage()));

            Notification.report(getModule(), Severity.WARNING, String.format("HID bootloader enter error id: %s %s", id, e.getMessage()));
        }

        requests.remove(id);
    }

    /**
     * Parses the id with the same fixed positions as sendBootloaderModeRequest and discards the
     * response. An id shorter than 10 characters throws StringIndexOutOfBoundsException.
     */
    public void runUpgrade(String id, @Nonnull InputStream fileStream, int timeout, DeviceRequest deviceRequest)
    {
        short vid = NumUtil.parseShortID(id.substring(0, 4));
        short pid = NumUtil.parseShortID(id.substring(5, 9));
        String serial = id.substring(10);

        runUpgrade(vid, pid, serial, fileStream, timeout, deviceRequest);
    }

    /**
     * Follows the same flow as the HID runUpgrade, keyed by host:port, but without device mode
     * switching or listener notifications. The check and the registration share one lock on
     * requests, so two callers cannot both start the same id. The call polls every 50 ms until the
     * loader status leaves 0 or the timeout passes. A positive status gives OK; 0 and negative
     * statuses give REQUEST_TIMEOUT, with a Timeout or an Error message.
     */
    public ApiResponse runTCPUpgrade(String host, int port, @Nonnull InputStream fileStream, int timeout, byte[] optionalInput)
    {
        ApiBootloader loader = null;
        ApiResponse result;
        String id = host + ":" + port;

        try
        {
            synchronized (requests)
            {
                if (requests.containsKey(id))
                {
                    logger.warn("Device {} firmware upgrade in progress", id);
                    return new ApiResponse(RStatus.INTERNAL_ERROR, "application/json", "Device firmware upgrade in progress");
                }

                loader = new TCPApiBootloader(host, port, fileStream, optionalInput);
                requests.put(id, loader);
            }

            loader.start();

            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < timeout && loader.getStatus() == 0)
            {
                Thread.sleep(50);
            }

            if (loader.getStatus() > 0)
            {
                result = new ApiResponse(RStatus.OK, "application/json", ApiResponse.convertToJson("OK", getResponseMessage(loader.getStatus())));
            }
            else
            {
                result = new ApiResponse(RStatus.REQUEST_TIMEOUT, "application/json", getResponseMessage(loader.getStatus()));
            }

            Notification.report(getModule(), Severity.INFO, String.format("TCP bootloader : %s, status: %s", id, getResponseMessage(loader.getStatus())));
        }
        catch (Exception e)
        {
            logger.debug(new StringFormattedMessage("TCP loader error: %s", e.getMessage()));

            Notification.report(getModule(), Severity.WARNING, String.format("TCP bootloader error : %s, error: %s", id, e.getMessage()));
            result = new ApiResponse(RStatus.INTERNAL_ERROR, "application/json", "Firmware upgrade failed with exception: " + e.getMessage());
        }

        // Cleanup runs after both success and exception, so the id is freed and the cooldown
        // restarts. The early return for an upgrade in progress skips it and leaves the other
        // caller's entry in place.
        if (loader != null)
        {
            loader.stop();
        }

        requests.remove(id);
        lastUpgradeTimestamp = System.currentTimeMillis();

        return result;
    }

    /**
     * Listeners are told of the start inside the lock, before the loader exists. The loader is
     * started before the device is asked to switch to its bootloader through the given parameter,
     * so the switch happens while the loader is already running. A failed switch is only logged.
     */
    private ApiResponse runUpgrade(short vid, short pid, String serial, @Nonnull InputStream fileStream, int timeout, DeviceRequest deviceRequest)
    {
        ApiBootloader loader = null;
        ApiResponse result;
        String id = USBUtils.getFormattedIDString(vid, pid, serial);

        try
        {
            synchronized (requests)
            {
                if (requests.containsKey(id))
                {
                    logger.warn("Device {} firmware upgrade in progress", serial);
                    return new ApiResponse(RStatus.INTERNAL_ERROR, "application/json", "Device firmware upgrade in progress");
                }

                notifyStart(vid, pid, serial);
                loader = new HidApiBootloader(vid, pid, serial, fileStream);
                requests.put(id, loader);
            }

            loader.start();

            if (deviceRequest != null && !deviceRequest.setBootloaderMode())
            {
                logger.info("Unable to set device bootloader mode");
            }

            // With the default timeout this loop ends after about 60 s at most if the status stays
            // 0.
            long start = System.currentTimeMillis();
            while (System.currentTimeMillis() - start < timeout && loader.getStatus() == 0)
            {
                Thread.sleep(50);
            }

            if (loader.getStatus() > 0)
            {
                result = new ApiResponse(RStatus.OK, "application/json", ApiResponse.convertToJson("OK", getResponseMessage(loader.getStatus())));
            }
            else
            {
                result = new ApiResponse(RStatus.REQUEST_TIMEOUT, "application/json", getResponseMessage(loader.getStatus()));
            }

            Notification.report(getModule(), Severity.INFO, String.format("HID bootloader vid: %04x, pid: %04x, status: %s", vid, pid, getResponseMessage(loader.getStatus())));
        }
        catch (Exception e)
        {
            logger.debug(new StringFormattedMessage("HID loader error: %s", e.getMessage()));

            Notification.report(getModule(), Severity.WARNING, String.format("HID bootloader error vid: %04x, pid: %04x, error: %s", vid, pid, e.getMessage()));
            result = new ApiResponse(RStatus.INTERNAL_ERROR, "application/json", "Firmware upgrade failed with exception: " + e.getMessage());
        }

        // Cleanup order: stop the loader, schedule the device disconnect, free the id, restart the
        // cooldown, then notify listeners, with success true only for an OK response.
        if (loader != null)
        {
            loader.stop();
        }

        if (deviceRequest != null)
        {
            deviceRequest.closeDeviceConnection();
        }

        requests.remove(id);
        lastUpgradeTimestamp = System.currentTimeMillis();

        notifyFinish(vid, pid, serial, result.getStatus() == RStatus.OK);

        return result;
    }

    /**
     * Synchronized so that the contains check and the add act as one step; a listener is
     * registered at most once.
     */
    public synchronized void addListener(DeviceUpgradeListener listener)
    {
        if (!listeners.contains(listener))
        {
            listeners.add(listener);
        }
    }

    public synchronized void removeListener(DeviceUpgradeListener listener)
    {
        if (listeners.contains(listener))
        {
            listeners.remove(listener);
        }
    }

    /**
     * The copy-on-write list lets clear run safely while a notification loop is iterating.
     */
    public void removeAllListeners()
    {
        listeners.clear();
    }

    /**
     * A status above 0 means completed, 0 means the wait ran out, and below 0 means an error.
     */
    private String getResponseMessage(int status)
    {
        if (status > 0)
        {
            return "Firmware upgrade completed.";
        }

        return "Unable to complete upgrade: " + (status == 0 ? "Timeout" : "Error");
    }

    /**
     * Decodes standard base64 into memory, so the whole firmware image is held as a byte array.
     */
    private static InputStream decodeFile(String data)
    {
        byte[] decoded = Base64.getDecoder().decode(data);

        return new ByteArrayInputStream(decoded);
    }

    private static String getModule()
    {
        return "DeviceUpgradeManager";
    }

    /**
     * Listener calls are scheduled on the executor rather than run on the upgrade thread.
     */
    private void notifyStart(short pid, short vid, String serial)
    {
        DefaultScheduledExecutor.getExecutor().schedule(() -> {
            for (DeviceUpgradeListener l : listeners)
            {
                l.onUpgradeStart(pid, vid, serial);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Runs on the calling executor thread and passes the event's string form, not a device id.
     */
    private void notifyDeviceEvent(String id)
    {
        for (DeviceUpgradeListener l : listeners)
        {
            l.onDeviceEvent(id);
        }
    }

    private void notifyFinish(short vid, short pid, String serial, boolean success)
    {
        DefaultScheduledExecutor.getExecutor().schedule(() -> {
            for (DeviceUpgradeListener l : listeners)
            {
                l.onUpgradeFinish(vid, pid, serial, success);
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    /**
     * Optional description of a connected device that can be switched into bootloader mode by
     * writing one parameter, and that is disconnected once the upgrade ends. Any of its fields may
     * be null.
     */
    private static class DeviceRequest
    {
        final String deviceName;
        final String bootParameter;
        final String bootValue;
        private final DeviceManager manager;

        DeviceRequest(String deviceName, String bootParameter, String bootValue, DeviceManager manager)
        {
            this.deviceName = deviceName;
            this.bootParameter = bootParameter;
            this.bootValue = bootValue;
            this.manager = manager;
        }

        /**
         * Does nothing without a device name, or when the device or its physical adapter is not
         * found. Otherwise the disconnect is scheduled on the executor rather than run on the
         * upgrade thread.
         */
        void closeDeviceConnection()
        {
            if (deviceName == null)
            {
                return;
            }

            Device device = manager.getDevice(deviceName);
            if (device != null)
            {
                SNPhysicalProtocol phy = manager.getProtocolManager().getPhysicalAdapter(device);
                if (phy != null)
                {
                    DefaultScheduledExecutor.getExecutor().schedule((Runnable) phy::disconnect, 0L, TimeUnit.MILLISECONDS);
                }
            }
        }

        /**
         * Returns true only when all three fields are set, the device exists and setValue reports
         * success. An SNException is logged and gives false.
         */
        boolean setBootloaderMode()
        {
            if (this.deviceName == null || bootParameter == null || bootValue == null)
            {
                return false;
            }

            Device device = manager.getDevice(deviceName);
            if (device != null)
            {
                try
                {
                    return device.setValue(new Variable(bootParameter, bootValue, null, Variable.Type.PARAMETER));
                }
                catch (SNException e)
                {
                    logger.debug(new StringFormattedMessage("Bootloader mode setting exception: %s", e.getMessage()));
                }
            }

            return false;
        }

        /**
         * Reads the three optional fields with null defaults, so a request without them yields a
         * DeviceRequest that does nothing.
         */
        static DeviceRequest parseRequest(JsonNode rootNode, DeviceManager manager)
        {
            String device = JsonUtil.getStringValue(rootNode, FIELD_DEVICE, null);
            String param = JsonUtil.getStringValue(rootNode, FIELD_PARAMETER, null);
            String value = JsonUtil.getStringValue(rootNode, FIELD_VALUE, null);

            return new DeviceRequest(device, param, value, manager);
        }
    }

    /**
     * Restores settings from config. When auto upgrade was saved as enabled, the saved file is
     * checked again, and a missing file leaves auto upgrade off with no file remembered; otherwise
     * the saved file is only remembered. Catch mode is restored through its setter, which also
     * writes it back and reports it. The initial adapter check is scheduled, so devices already in
     * bootloader mode at startup are handled without an attach event.
     */
    private DeviceUpgradeManager()
    {
        String filename = ConfigHandler.getInstance().getMiscStringValue(KEY_AUTO_UPGRADE_FILE, null);
        if (ConfigHandler.getInstance().getMiscBooleanValue(KEY_AUTO_UPGRADE_ENABLED, false))
        {
            enableAutoUpgrade(filename);
        }
        else
        {
            autoUpgradeFile = filename;
        }
        setCatchBootloaderMode(ConfigHandler.getInstance().getMiscBooleanValue(KEY_CATCH_BOOTLOADER, false));

        // execute initial check in a separate thread
        DefaultScheduledExecutor.getExecutor().schedule(this::performConnectedAdapterCheck, 0, TimeUnit.MILLISECONDS);
    }
}
