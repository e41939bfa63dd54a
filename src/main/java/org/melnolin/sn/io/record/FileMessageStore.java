/*
 * Keeps one FileDeviceMessageStore per device name in a concurrent map, creating handlers lazily
 * through getDeviceHandler and passing reads, writes, deletes and syncs on to them; a query for a
 * device without a handler returns an empty array, an empty map, null or 0. The singleton
 * constructor starts a repeating task that shuts down and drops handlers whose isAccessTimeout is
 * true, then re-checks free disk space. Usable space of 100 MB or less sets lowDiskDetected, and
 * putMessage(String, Message) then stores nothing until space recovers. Each device's data sits in
 * a directory named after it, below filePrefix + "records" under user.dir.
 */
package org.melnolin.sn.io.record;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.SyncFailedException;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * File system based message store with one record handler per device.
 */
public class FileMessageStore extends MessageStore {
    private static final Logger           logger          = LogManager.getLogger(FileMessageStore.class);

    /**
     * The path to search for records (relative to user.dir system property).
     */
    private static final String RECORD_DIR = "records";
    /**
     * Used as the source name of every disk-space notification.
     */
    private static final String TAG = "Record Store";

    /**
     * The access timeout of the data structures in milliseconds.
     * An unused handler is closed after this time.
     */
    private static final int ACCESS_TIMEOUT = 60000;
    /**
     * 86,400,000 ms is 24 hours, the minimum gap between repeated disk-space notifications.
     */
    private static final int DISK_NOTIFICATION_INTERVAL = 86400000;
    /**
     * Thresholds are in bytes and are compared with the usable space; both fit in an int.
     */
    private static final int DISK_1GB_WARN = 1000000000;
    private static final int DISK_100MB_WARN = 100000000;
    /**
     * Written only by checkDiskSpace; while it is true, putMessage(String, Message) stores
     * nothing.
     */
    private boolean lowDiskDetected = false;
    /**
     * One timestamp is shared by the 100 MB error and the 1 GB warning, so either one delays the
     * next.
     */
    private long lastDiskSpaceNotification = 0;

    /**
     * While this is null, putMessage(Device, Message) records nothing.
     */
    static DeviceManager deviceManager = null;
    /**
     * Joined to "records" with no separator, so the prefix "test_" gives the directory
     * "test_records".
     */
    private static String filePrefix = "";

    private static FileMessageStore instance = null;

    /**
     * The map which contains access to the record stores for each device.
     */
    private final Map<String, FileDeviceMessageStore> devices = new ConcurrentHashMap<>();

    private FileMessageStore() {
        //initialize
        TemplateManager.getInstance();

        // The first run comes one ACCESS_TIMEOUT (60 s) after construction, then every 60 s; the
        // map is iterated while other threads use it, which ConcurrentHashMap allows.
        DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
            // Check for unused device handlers and remove them
            var inactive = new ArrayList<String>();
            for (var entry : devices.entrySet()) {
                var dev = entry.getValue();
                if (dev.isAccessTimeout()) {
                    //message store must be shutdown first
                    dev.shutdown(true);
                    inactive.add(entry.getKey());
                }
            }
            // Keys are collected first and removed after the loop ends, so no entry is removed
            // while the loop is still visiting entries.
            inactive.forEach(devices::remove);

            checkDiskSpace();
        }, ACCESS_TIMEOUT, ACCESS_TIMEOUT, TimeUnit.MILLISECONDS);

        // Runs once now so lowDiskDetected is correct before the first scheduled run, 60 s later.
        checkDiskSpace();
    }

    /**
     * gets the main FileMessageStore instance
     *
     * @return the shared FileMessageStore instance
     */
    public synchronized static FileMessageStore getInstance() {
        // The method is synchronized, so concurrent first calls build only one store and schedule
        // only one task.
        if (instance == null)
            instance = new FileMessageStore();

        return instance;
    }

    /**
     * Set file prefix for message records.
     * @param prefix File prefix.
     */
    public static void setFilePrefix(String prefix) {
        // A null prefix is ignored and the previous prefix stays.
        if (prefix != null)
            filePrefix = prefix;
    }
    /**
     * Get the device manager.
     *
     * @return Device manager.
     */
    public static DeviceManager getDeviceManager() {
        return deviceManager;
    }

    /**
     * Set device manager.
     *
     * @param deviceManager Device manager.
     */
    public static void setDeviceManager(DeviceManager deviceManager) {
        FileMessageStore.deviceManager = deviceManager;
    }

    /**
     * deletes all the data stored on the file system for this device
     *
     * @param name device to delete
     * @return true if any data was deleted
     */
    static boolean deleteOnFileSystem(String name) {
        // The name is joined to the path as given, so it may hold separators or "..", which the
        // next check handles.
        var deviceDir = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR +
                File.separator + name);

        // For example, the name "../x" normalizes to a path outside the records directory and an
        // empty name normalizes to the directory itself; both return false before the disk is
        // touched.
        if (!isInsideRecordDir(deviceDir))
            return false;

        try {
            if (deviceDir.exists()) {
                // deleteDir does not report failed deletes, so true means the directory existed,
                // not that all of it was removed.
                deleteDir(deviceDir);
                return true;
            }
        } catch (Exception ex) {
            Notification.report(name, Severity.WARNING, "Exception while deleting message data: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Renames a device directory to name + "_corrupted_" + a local time in yyyyMMdd_HHmmss form,
     * in the same parent directory; returns false if the directory is missing, is not a directory,
     * lies outside the records directory, or the rename fails.
     */
    static boolean renameOnFileSystem(String name) {
        var deviceDir = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR +
                File.separator + name);

        if (!isInsideRecordDir(deviceDir))
            return false;

        try {
            if (!deviceDir.exists() || !deviceDir.isDirectory())
                return false;
            DateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
            String newName = name + "_corrupted_" + dateFormat.format(new Date(System.currentTimeMillis()));
            return deviceDir.renameTo(new File(deviceDir.getParent() + File.separator + newName));
        } catch (Exception ex) {
            Notification.report(name, Severity.WARNING, "Exception while backuping message data: " + ex.getMessage());
        }

        return false;
    }

    /**
     * Check that a device directory lies below the records directory.
     *
     * @param deviceDir Device directory.
     * @return true if the directory is inside the records directory.
     */
    private static boolean isInsideRecordDir(File deviceDir) {
        // Both paths are made absolute and normalized, so "." and ".." segments cannot hide where
        // the directory is; Path.startsWith compares whole name elements, so "records2/x" does not
        // count as inside "records".
        Path base = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR)
                .toPath().toAbsolutePath().normalize();
        Path dir = deviceDir.toPath().toAbsolutePath().normalize();
        return dir.startsWith(base) && !dir.equals(base);
    }

    @Override
    public void putMessage(String device, Message msg) {
        // This creates and caches a handler even when recording is off or disk space is low; the
        // handler gets true as its create flag.
        var store = getDeviceHandler(device, true);

        // Messages arriving while lowDiskDetected is true are dropped, not queued.
        if (isRecording() && store != null && !lowDiskDetected)
            store.putMessage(msg);
    }

    @Override
    public void putMessage(Device device, Message msg) {
        if (isRecording() && deviceManager != null) {
            String name = deviceManager.getDeviceLabel(device);
            String id = deviceManager.getDeviceName(device);
            // A message is skipped when the label is null, starts with "unknown", or equals the
            // device name.
            if (name != null && !name.startsWith("unknown") && !name.equals(id)) {
                putMessage(name, msg);
            }
        }
    }

    @Override
    public MessageRecord[] getRecords(String device, int msg, RecordParameters params) {
        // The read methods pass false as the create flag, but a handler is still built and cached
        // if none exists yet.
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getRecords(msg, params) : new MessageRecord[0];
    }

    @Override
    public MessageRecord[] getLatestRecords(String device, int msg, int limit, boolean delta) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getLatestRecords(msg, limit, delta) : new MessageRecord[0];
    }

    @Override
    public VariableRecord[] getVariableRecords(String device, String parameter,
                                               RecordParameters params, Properties data) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getVariableRecords(parameter, params, data) : new VariableRecord[0];
    }

    @Override
    public Map<String, VariableRecord[]> getVariableRecords(String device, List<String> parameters,
                                                            RecordParameters params, Properties data) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getVariableRecords(parameters, params, data, false) : new HashMap<>();
    }

    @Override
    public VariableRecord[] getCombinedVariableRecords(String device, List<String> parameters,
                                                       RecordParameters params, Properties data) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getCombinedVariableRecords(parameters, params, data) : new VariableRecord[0];
    }

    @Override
    public Device getRecordDevice(String device, Properties data) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getRecordDevice() : null;
    }

    @Override
    public String[] getDeviceList() {
        var results  = new ArrayList<String>();

        try {
            var dir = new File(System.getProperty("user.dir"), filePrefix + RECORD_DIR);
            // listFiles returns null when the records directory is missing, and the list then
            // stays empty.
            File[] dirs = dir.listFiles();

            if (dirs != null) {
                for (var file : dirs) {
                    if (file.isDirectory()) {
                        File[] list = file.listFiles();

                        //a device folder counts as recorded only if it holds more than one entry
                        if (list != null && list.length > 1)
                            results.add(file.getName());
                    }
                }
            }
        } catch (Exception ex) {
            // On any exception the names collected so far are returned.
            logger.error(ex);
        }

        var data = new String[results.size()];
        return results.toArray(data);
    }

    @Override
    public boolean recordsExist(String device) {
        // This checks the file system each time, not the handler map, so a device whose folder
        // holds one entry or none counts as having no records.
        String[] devs = getDeviceList();

        for (var dev : devs) {
            if (dev.equals(device))
                return true;
        }

        return false;
    }

    @Override
    public boolean descriptionsExist(String deviceName, String descriptionZero) {
        // Without records on disk, a description template for the device also counts.
        return recordsExist(deviceName) || TemplateManager.getInstance()
                .hasDescriptionTemplate(deviceName, descriptionZero);
    }

    @Override
    public Map<Integer, byte[]> getDescriptions(String deviceName, String descriptionZero) {
        // Descriptions from a handler take precedence; if no handler can be had, the parsed
        // template is returned.
        var store = getDeviceHandler(deviceName, false);
        if (store != null)
            return store.getDescriptions();

        return TemplateManager.getInstance().getParsedDescriptionTemplate(deviceName, descriptionZero);
    }

    @Override
    public long getLastUpdated(String device, int msg) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getLastUpdated(msg) : 0;
    }

    @Override
    public long getLastUpdated(String device, String parameter) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.getLastUpdated(parameter) : 0;
    }

    @Override
    public synchronized long deleteRecords(String device) {
        // initialize=false, so no handler is built for a device that has none loaded; its
        // directory is then deleted directly. The method always returns 0.
        var store = getDeviceHandler(device, false, false);
        logger.debug("Deleting records for device: [{}] {}", device, store);
        if (store != null) {
            store.deleteAllRecords();
            // force=true removes the handler from the map without checking recordsExist, which may
            // already be false once the records are deleted.
            shutdownDeviceHandler(device, true, false);
        } else {
            deleteOnFileSystem(device);
        }
        logger.debug("Finished Deleting records for device: [{}]", device);
        return 0;
    }

    @Override
    public long deleteRecords(String device, int msg) {
        var store = getDeviceHandler(device, false);
        return (store != null) ? store.deleteRecords(msg, true, true) : 0;
    }

    @Override
    public long deleteAllRecords() {
        // Only handlers that are loaded add to the count; the handlers stay in the map afterwards.
        long count = devices.keySet().stream()
                .map(devices::get)
                .mapToLong(FileDeviceMessageStore::deleteAllRecords)
                .sum();
        // Devices whose folders are on disk but have no loaded handler have their directories
        // removed, and they add nothing to the returned count.
        for (var dev : getDeviceList()) {
            if (!devices.containsKey(dev))
                deleteOnFileSystem(dev);
        }
        return count;
    }

    @Override
    public void syncData() {
        // The handlers are copied to a list before any of them is synced.
        var list =devices.keySet().stream()
                .map(devices::get)
                .collect(Collectors.toList());
        list.forEach(dev -> dev.syncData(true, true));
    }

    @Override
    public void syncData(String device) {
        if (device != null) {
            var store = getDeviceHandler(device, false);

            if (store != null)
                store.syncData(true, true);
        }
    }

    /**
     * Delete a directory recursively.
     *
     * @param file The directory or file to be deleted.
     */
    private static void deleteDir(File file) {
        // listFiles returns null for a plain file, which ends the recursion; children are deleted
        // first because File.delete fails on a directory that is not empty.
        var contents = file.listFiles();
        if (contents != null) {
            for (var f : contents) {
                deleteDir(f);
            }
        }

        boolean res = file.delete();
        logger.debug("Deleting record file/dir " + file.getName() + " result: " + res);
    }

    @Override
    public synchronized void shutdownDeviceHandler(String device, boolean force, boolean syncData) {
        // Without force, the handler is shut down only if the device appears in getDeviceList.
        if (force || recordsExist(device)) {
            var store = getDeviceHandler(device, false);

            if (store != null) {
                logger.debug("shutting down FileDeviceMessageStore for device [{}]", device);
                store.shutdown(syncData);
                devices.remove(device);
            }
        }
    }
    
    /**
     * Get device store, initializing a new one if the handler doesn't exist.
     *
     * @param device Device name.
     * @param init Passed on as the create flag of the new handler.
     */
    private synchronized FileDeviceMessageStore getDeviceHandler(String device, boolean init) {
        return this.getDeviceHandler(device, true, init);
    }
    
    /*
     * Get device store, create a new one if the handler doesn't exist and
     * initialize is true.
     *
     * @param device Device name.
     */
    private synchronized FileDeviceMessageStore getDeviceHandler(String device, boolean initialize, boolean create) {
        // A null device returns null and leaves the map unchanged.
        if (device == null)
            return null;
        
        // Both overloads are synchronized on this instance, so two callers cannot both find no
        // handler and each create one; the new handler is put in the map before init() runs.
        if (!devices.containsKey(device) && initialize) {
            try {
                logger.debug("creating new FileDeviceMessageStore for device: [{}]", device);
                var  store = new FileDeviceMessageStore(this, device, create);
                devices.put(device, store);
                store.init();
                logger.debug("finished creating new FileDeviceMessageStore for device: [{}]", device);
                return store;
            } catch (FileNotFoundException ex) {
                logger.warn("unable to create file message store", ex);
            } catch (SyncFailedException ex) {
                logger.warn("synchronization of message store failed", ex);
                Notification.report(device, Severity.WARNING, "Backuping corrupted files for device " + device);
                String suffix = "_corrupted_" + System.currentTimeMillis();
                // The device's files are renamed aside and null is returned, so the caller acts as
                // if the device had no handler.
                renameOnFileSystem(device);
                return null;
            }
        }
        return devices.get(device);
    }

    private void checkDiskSpace() {
        NumberFormat nf = NumberFormat.getNumberInstance();
        Path root;
        try {
            // Space is measured on the file store of the root of user.dir, not of the records
            // directory itself.
            root = FileSystems.getDefault().getPath(System.getProperty("user.dir")).getRoot();
            FileStore store = Files.getFileStore(root);
            logger.trace("disk available=" + nf.format(store.getUsableSpace())
                    + ", total=" + nf.format(store.getTotalSpace()));
            long usable = store.getUsableSpace();
            long now = System.currentTimeMillis();
            // For example, 80,000,000 usable bytes is within 100 MB: the first detection reports
            // at once, and later runs report again only once more than 24 hours have passed since
            // the last notification.
            if (usable <= DISK_100MB_WARN) {
                boolean notif = false;
                //less than 100mb remaining, Notification first, and then every 24 hours
                if (!lowDiskDetected) {
                    lowDiskDetected = true;
                    notif = true;
                } else if ((now - lastDiskSpaceNotification) > DISK_NOTIFICATION_INTERVAL) {
                    notif = true;
                }

                if (notif) {
                    Notification.report(TAG, Severity.ERROR, "Less than 100 MB disk space detected, "
                            + "disabling message recording");
                    lastDiskSpaceNotification = now;
                }
            } else if (lowDiskDetected) {
                //disk space clear, re-enable recording
                lowDiskDetected = false;
                // Recovery happens as soon as usable space is above 100 MB, even if it is still
                // below 1 GB; the 1 GB warning is not checked in this run.
                Notification.report(TAG, Severity.INFO, "Disk space cleared, enabling message recording");
            } else if (usable <= DISK_1GB_WARN) {
                // Because lastDiskSpaceNotification starts at 0, the first 1 GB warning is
                // reported at once.
                if ((now - lastDiskSpaceNotification) > DISK_NOTIFICATION_INTERVAL) {
                    Notification.report(TAG, Severity.WARNING, "Less than 1GB disk space detected");
                    //less than 1GB remaining, Notification at most every 24 hours
                    lastDiskSpaceNotification = now;
                }
            }
        } catch (IOException ex) {
            // On failure, lowDiskDetected keeps its previous value, so recording stays as it was.
            logger.warn("error querying space: " + ex.toString());
        }
    }
}
