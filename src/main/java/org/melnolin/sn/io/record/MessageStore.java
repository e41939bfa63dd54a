package org.melnolin.sn.io.record;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.annotation.Nullable;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.utilities.NumUtil;

/**
 * Abstract class that all message stores should implement.
 * 
 * Message stores read and write messages from the connected devices.
 * @see org.melnolin.sn.io.record.FileMessageStore
 */
public abstract class MessageStore {
    /** config parameter controlling recording flag */
    public static final String RECORDS_ENABLED = "records_enabled";
    /** config parameter controlling sync interval */
    public static final String RECORDS_SYNC_INTERVAL = "records_sync_interval";
    /** config parameter controlling max API request record count */
    public static final String RECORDS_API_REQUEST_LIMIT = "records_api_request_limit";

    /** the default maximum number of records to request in a single query. */
    private static final int    MAXIMUM_RECORD_COUNT = 10000;

    /** default interval at which records are synced to disk. */
    private static final int    DEFAULT_SYNC_INTERVAL = 600;

    /**
     * These static settings are shared by all stores; only the recording flag belongs to each
     * instance.
     */
    private static int maximumRecordCount = MAXIMUM_RECORD_COUNT;
    private static boolean autoRecording;
    private static int syncInterval = DEFAULT_SYNC_INTERVAL;
    private static MessageStore defaultStore = null;

    /**
     * False until startRecording is called.
     */
    private boolean recording;

    /**
     * Control should the engine record automatically or should
     * recording be activated by the user manually.
     *
     * @param autoRecording Auto recording enabled
     * @param store Handler of all the data recorded.
     */
    public static void setAutoRecording(boolean autoRecording, MessageStore store) {
        // The default store is replaced even when autoRecording is false or store is null. It is
        // started only when both allow it.
        MessageStore.autoRecording = autoRecording;
        MessageStore.defaultStore = store;
        if (autoRecording && store != null)
            store.startRecording(); // devices created from now on take the default store without starting it
    }

    /**
     * Return do we automatically record data or should recording
     * be activated by the user manually.
     * @return true if auto recording otherwise false.
     */
    public static boolean isAutoRecording() {
        return autoRecording;
    }

    /**
     * Get the default message data handler.
     * @return Message store instance.
     */
    public static MessageStore getDefaultMessageStore() {
        return defaultStore;
    }

    /**
     * Get the maximum number of records to request in a single query.
     * @return number of samples
     */
    public static int getMaxRecordCount() {
        return maximumRecordCount;
    }

    /**
     * Set the maximum number of records to request in a single query.
     * @param count the number of samples
     */
    public static void setMaxRecordCount(int count) {
        maximumRecordCount = count;
    }

    /**
     * Get the interval at which message data is synced to disc.
     * @return sync interval
     */
    public static int getSyncInterval() {
        return syncInterval;
    }

    /**
     * Set the interval at which message data is synced to disc.
     * @param interval sync interval
     */
    public static void setSyncInterval(int interval) {
        syncInterval = interval;
    }

    /**
     * Store a message in the record store.
     * @param device Device filename.
     * @param msg Message data.
     */
    public abstract void putMessage(String device, Message msg);

    /**
     * Store a message in the record store.
     *
     * @param device Device class reference.
     * @param msg Message data.
     */
    public abstract void putMessage(Device device, Message msg);

    /**
     * Get records for a device and have them scaled by a factor for a given amount of time.
     * @param device Device filename.
     * @param msg Message ID.
     * @param params Parameters describing the wanted set of data (limit, frequency, time interval...).
     * @return The scaled records for the data set.
     */
    public abstract MessageRecord[] getRecords(String device, int msg, RecordParameters params);

    /**
     * Get the latest records for a device message.
     * @param device Device filename.
     * @param msg Message ID.
     * @param count Number of records wanted.
     * @param interpolate true to interpolate the scale values.
     * @return The latest records saved for the message.
     */
    public abstract MessageRecord[] getLatestRecords(String device, int msg, int count, boolean interpolate);

    /**
     * Get records for a device and have them scaled by a factor for a given amount of time.
     * @param device Device filename.
     * @param parameter Parameter name.
     * @param params Parameters describing the wanted data (limit, frequency, time interval...).
     * @param message Filter properties.
     * @return The scaled records for the particular data set.
     */
    public abstract VariableRecord[] getVariableRecords(String device, String parameter,
                                                        RecordParameters params, Properties message);

    /**
     * Get the combined records for the given parameters.
     * @param device Device filename.
     * @param parameters Parameter name.
     * @param params Parameters describing the wanted data (limit, frequency, time interval...).
     * @param message Filter properties.
     * @return Combined records for the particular data set.
     */
    public abstract VariableRecord[] getCombinedVariableRecords(String device, List<String> parameters,
                                                                  RecordParameters params, Properties message);

    /**
     * Get records for multiple parameters and scale them to a factor for a given amount of time.
     * @param device Device filename.
     * @param parameters Parameter names.
     * @param params Parameters describing the wanted datat (limit, frequency, time interval...).
     * @param message Filter properties.
     * @return The scaled records for the particular data set.
     */
    public abstract Map<String, VariableRecord[]> getVariableRecords(String device, List<String> parameters,
                                                                       RecordParameters params, Properties message);

    /**
     * Get a device from the store whose info maybe available.
     * @param device Device filename.
     * @param prop Filter properties.
     * @return Device product object. Null if data isn't available.
     */
    public abstract Device getRecordDevice(String device, Properties prop);

    /**
     * Get the list of devices that have data recorded for them.
     * @return List of names that have records.
     */
    public abstract String[] getDeviceList();

    /**
     * Verify data exists for this device
     * @param device Device filename.
     * @return true if data exists
     */
    public abstract boolean recordsExist(String device);

    /**
     * Verify descriptions exist for a device.
     * @param deviceName Device name.
     * @param descriptionZero Description zero of the device.
     * @return true if data exists
     */
    public abstract boolean descriptionsExist(String deviceName, String descriptionZero);

    /**
     * Get the latest descriptions for a device (either reconstructed object or raw binary).
     * @param deviceName Device name.
     * @param descriptionZero Description zero of the device.
     * @return Descriptions mapped by their index.
     */
    public abstract Map<Integer, byte[]> getDescriptions(String deviceName, String descriptionZero);

    /**
     * Get the timestamp for the latest value of a device message.
     * @param device Device filename.
     * @param msg Message ID.
     * @return Timestamp or 0.
     */
    public abstract long getLastUpdated(String device, int msg);

    /**
     * Get the timestamp for the latest value of a variable device parameter.
     * @param device Device filename.
     * @param parameter Parameter name.
     * @return Timestamp or 0.
     */
    public abstract long getLastUpdated(String device, String parameter);

    /**
     * Delete the records for a device.
     *
     * @param device Device filename.
     */
    public abstract long deleteRecords(String device);

    /**
     * Delete the records for a single message of a device.
     *
     * @param device Device filename.
     * @param msg Message ID.
     */
    public abstract long deleteRecords(String device, int msg);

    /**
     * Delete all the records from all the devices.
     *
     * @return Number of data blocks that were deleted.
     */
    public abstract long deleteAllRecords();

    /**
     * Start recording
     */
    public void startRecording() {
        recording = true;
    }

    /**
     * Stop recording
     */
    public void stopRecording() {
        // Recording is turned off before syncing, so putMessage stores nothing new while pending
        // data is written.
        recording = false;
        syncData();
    }

    public abstract void syncData();

    public abstract void syncData(@Nullable String deviceName);

    public abstract void shutdownDeviceHandler(String device, boolean force, boolean sync);

    /**
     * Is message store recording.
     * @return true or false.
     */
    public boolean isRecording() {
        return recording;
    }

    /**
     * Get the message store status.
     * @return JSON status
     */
    public String getMessageStoreStatus() {
        var mapper = new ObjectMapper();
        ObjectNode root = mapper.createObjectNode();
        root.put("recording", isRecording());
        root.put("sync_interval", getSyncInterval());
        root.put("max_samples_in_request", getMaxRecordCount());
        // Milliseconds become seconds before formatting; for example, 1500 ms becomes 1.5.
        root.put("time", NumUtil.formatNumber(System.currentTimeMillis() / 1000.0, 3, false));
        return root.toString();
    }

    /**
     * handle configuration requests. Only sync enabled at the moment
     * sync action
     * @param data JSON request data
     * @return JSON response or null
     * @throws IOException if the request data can't be parsed
     */
    public String handleConfigRequest(String data) throws IOException {
        var mapper = new ObjectMapper();
        // Malformed JSON throws IOException. Only a "sync" field whose text parses as true
        // triggers a sync; all other fields are ignored.
        JsonNode rootNode = mapper.readValue(data, JsonNode.class);
        Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();
        boolean setOk = false;

        while (iter.hasNext()) {
            var e = iter.next();
            var param = e.getKey();
            var val = e.getValue().asText();

            if (param.equals("sync")
                    && Boolean.parseBoolean(val)) {
                syncData();
                setOk = true;
            }
        }
        // A null return means nothing was applied, including the case where sync is false.
        if (setOk) {
            var node = mapper.createObjectNode();
            node.put("result", "OK");
            return node.toString();
        }

        return null;
    }

    /**
     * Check is a timestamp within the bounds given by record parameters.
     *
     * @param timestamp Timestamp to check.
     * @param params Parameters providing bounds.
     * @return True or false.
     */
    protected boolean isValidTimestamp(long timestamp, RecordParameters params) {
        // The lower bound is inclusive and always applied. A "to" of 0 or less means there is no
        // upper bound.
        return timestamp >= params.from && (params.to <= 0  || timestamp <= params.to);
    }

    /**
     * Process a data set for linear interpolation.
     *
     * @param data Variable records to interpolate.
     * @param interpolate Number to indicate is interpolation performed.
     * @return Interpolated records.
     */
    protected VariableRecord[] processLinearInterpolation(VariableRecord[] data, int interpolate) {
        //check is the interpolation flag set to true
        if (interpolate < 1)
            return data;

        var result = new ArrayList<VariableRecord>();

        // Input is read in pairs. Each even index holds the scale record and the next index holds
        // the second interpolation point. Both must be VariableScaleRecord, or the cast throws.
        for (int i = 0; i < data.length; i += 2) {
            var n0 = (VariableScaleRecord)data[i];
            var n1 = (VariableScaleRecord)data[i + 1];

            //scale timestamp that is used to interpolate the value
            long time = n0.getScaleTimestamp();
            // This stays the original record unless a new value can be computed.
            VariableRecord rec = n0;

            if (n0.isValid() && n1.isValid()) {
                //timestamps that are used to interpolate the timestamp
                long t0 = n0.getTimestamp();
                long t1 = n1.getTimestamp();

                //values that are used for interpolation
                var v0 = n0.isValid() ? n0.getValue().getUserObject() : null;
                var v1 = n1.isValid() ? n1.getValue().getUserObject() : null;

                // Equal timestamps would divide by zero in calculateValue, so the original record
                // is kept.
                if (t0 != t1) {
                    var value = calculateValue(time, t0, v0, t1, v1);
                    if (value != null)
                        rec = new VariableRecord(n0.getParameter(), new SNTreeNode(value), time, n0.getCount());
                }
            } else {
                // If either point is invalid, the original record is kept but moved in place to
                // the scale timestamp.
                rec.setTimestamp(time);
            }

            // Precision is set to 0.0 on every valid result, including original records kept
            // unchanged.
            if (rec.isValid())
                rec.getValue().getUserObject().setPrecision(0.0);

            result.add(rec);
        }

        var res = new VariableRecord[result.size()];
        return result.toArray(res);
    }

    /**
     * Check is a variable a single value and numeric.
     *
     * @param var Record with a single variable.
     * @return True is the record is single and numeric.
     */
    protected boolean isSingleAndNumeric(VariableRecord var) {
        // Only the numeric check is made.
        return var.getValue().getUserObject().isNumeric();
    }

    /**
     * Check is a variable a single value and integer.
     *
     * @param var Record with a single variable.
     * @return True if the record is single and integer.
     */
    protected boolean isInteger(VariableRecord var) {
        return var.getValue().getUserObject().isNumericInteger();
    }

    /**
     * Calculate a value for the interpolation.
     */
    private Variable calculateValue(long t, long t0, Variable v0, long t1, Variable v1) {
        // With no start value there is no result, and the caller keeps the original record.
        if (v0 == null)
            return null;

        Variable res;

        if (v1 == null) {
            // With no end value, the start value is carried forward to time t.
            res = new Variable(v0.getName(), v0.getValue(), v0.getUnit(), t, Variable.Type.PARAMETER);
        } else {
            // Both values must be Numbers, or the cast throws ClassCastException.
            double y0 = ((Number)v0.getValue()).doubleValue();
            double y1 = ((Number)v1.getValue()).doubleValue();
            // This is a straight line through (t0, y0) and (t1, y1). For example, t0=0, y0=10,
            // t1=100, y1=20 and t=25 give a coefficient of 0.1 and a value of 12.5.
            double coefficient = (y1 - y0) / (t1 - t0);
            double newVal = y0 + ((t - t0) * coefficient);
            res = new Variable(v0.getName(), newVal, v0.getUnit(), t, Variable.Type.PARAMETER);
        }

        //copy precision and accuracy
        res.setPrecision(v0.getPrecision());
        res.setAccuracy(v0.getAccuracy());

        return res;
    }
}
