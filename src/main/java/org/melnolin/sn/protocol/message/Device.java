package org.melnolin.sn.protocol.message;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;

import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.MessageParser;

/**
 * Device is a collective grouping of a list of message objects, also containing variable objects for query and setting of
 * values.
 *
 * <p>runtime value mapping/initialization is handled at a lower level by the messages within the device.</p>
 *
 * <p>the xml variable structure is limited to the static description zero data.
 * following message descriptions are converted to subtrees, and are intertwined with the other nodes at a lower level.
 * the device only provides the high level entry point for settings/queries etc</p>
 *
 */
public interface Device extends HTML{

    /**
     * Field name for whether the device is loaded from the message store or off the network
     */
    String DEVICE_LAYER_LOAD_FROM_RECORDS = "device_layer_load_from_records";

    /* Receive methods */

    /**
     * put a message into the device
     * @param m message to be inserted
     * @param path driver instance
     */
    void put(Message m, Driver path);

    /**
     * put a list of messages into the device
     *
     * @param messages list of messages to be inserted
     * @param reverse flag for reverse order
     */
    void putMessages(List<Message> messages, boolean reverse);

    /**
     * retrieve a message from the device
     *
     * @param num message number
     * @param path driver instance
     * @return message
     */
    Message get(int num, Driver path);

    /**
     * retrieve last updated time in milliseconds since the epoch
     * @return last updated time in ms
     */
    long getLastUpdated();

    /**
     * retrieve a message query object
     *
     * @param num message number
     * @param message query message
     * @return message query object
     */
    Message getQuery(int num, boolean message);

    /**
     * retrieve the total collection message count
     * @return number of messages in device
     */
    int size();

    /**
     * retrieve current device status for a message group
     *
     * @param group array of messages
     * @return device status
     */
    DeviceStatus getStatus(int[] group);

    Map<Integer, byte[]> getDescriptions();

    /**
     * flag for parsing static variable description
     *
     * @return static description flag
     */
    boolean isStaticDescriptionZero();

    /**
     * retrieve the current loaded message count
     * @return loaded message count
     */
    int getLoadedMessageCount();

    /**
     * retrieve the maximum number of messages in the device
     *
     * @return maximum message number
     */
    int getMaxMessageNumber();

    /**
     * link a unique loader for polling description messages
     * @param loader description loader
     */
    void setDescriptionLoader(DescriptionLoader loader);

    /**
     * retrieve the static variable structure object
     * @return variable object
     */
    Variable findVariable(String path, Variable parent);

    /**
     * access variable from device.
     * @param var search variable
     * @param params user parameters
     * @return variable accessed
     */
    Variable getVariable(String var, Properties params);

    /**
     * retrieves variable tree structure for a device given the anchor node and user parameters
     *
     * @param node reference node
     * @param params user parameters
     * @return variable substructure tree
     */
    SNTreeNode getVariableTree(Variable node, Properties params);

    SNTreeNode getVariableTree(Variable v);

    List<Variable[]> getVariableList(Properties p, boolean setOnly);

    List<Variable[]> getVariableList(Properties p, Variable v, boolean setOnly);

    // MARK - setValue
    boolean setValue(Variable v) throws SNException;

    int[] setValue(SNTreeNode node) throws SNException;

    void sendValue(SNTreeNode knownNode);

    boolean isSettable(String variableID);

    boolean isSettable(SNTreeNode treeNode);

    // MARK - NODES

    int getMessageNum(Variable v);

    int[] getMessageDependencyList(String msgString, boolean advanced, boolean add);

    int[] getMessageDependencyList(int msg);

    // MARK - Parsing Values

    /**
     * return an object representing the parsed interpretation of a value string
     */
    Serializable parseValue(String varName, String value) throws SNException;

    boolean isSoftValue(String varName);


    /* Driver methods */

    void addDriver(Driver dr);

    void addMessageDriver(MessageCallable messageDriver);

    void clearDriver(Driver dr);

    void clearMessageDriver();

    boolean isRegisteredDriver(Driver dr);

    void clearAllDrivers();

    /* Miscellaneous methods */

    int clearMessages();

    void clearArguments();

    void setLoaded(boolean loaded);

    int getErrorCount();

    List<String> getErrorParameters();

    void shutdown();

    boolean isFinishedLoading();

    boolean getAutoLoad();

    void setAutoLoad(boolean val);

    UpdateMode getUpdateMode();

    void setUpdateMode(UpdateMode mode);

    int getRelaxStatus(MessageFlags f);

    /* Description parsing management */

    void acknowledgeCallback(Driver dr);

    void disableDescriptionParsing(int rem);

    void enableDescriptionParsing();

    /* Cache Management methods */

    void setCacheEnabled(boolean cache);

    int getPendingRequestCount();

    void clearPendingRequests();

    int getDiscardedRequestCount();

    void addDeviceStateListener(DeviceStateListener deviceStateListener);

    void removeDeviceStateListener(DeviceStateListener deviceStateListener);

    void clearDeviceStateListeners();

    TextAccess getTextAccess();

    /**
     * changing advanced,development etc in read only mode -> without affecting deviceconsole
     * specify what variable you want
     */
    String outputDevice(String text, Properties params, int format, int level);

    String getMsgZeroOutput();

    void notifyDiscardMessage(Message m, MessageCallable sender);

    MessageCallable getMessageHandler();

    //##################################
    //    Persistent Message Storage
    //##################################

    /**
     * Activates the supplied message store for recording this device.
     *
     * @param ms message store to record into
     * @param buildCache flag for building the cache
     */
    void setMessageStore(MessageStore ms, boolean buildCache);

    /**
     * Returns the current message storage.
     *
     * @return The message store for this device.
     */
    MessageStore getMessageStore();

    //##################################
    //    Message Management Controllers
    //##################################

    DeviceRefreshManager getDeviceRefreshManager();

    MessageParser getMessageParser();

    Optional<DeviceNotificationManager> getNotificationManager();

    boolean scheduleParameterRestore(boolean reportSettingFailures);

    //##################################
    //    Persistent Message Storage
    //##################################

    /**
     * Stops the recording of this devices messages and optionally removes any data that has been recorded up to now.
     *
     * @param deleteData - If true it removes any data previously recorded.
     */
    void clearMessageStore(boolean deleteData);

    boolean sendMessage(org.melnolin.sn.protocol.message.Message message);

    boolean removePendingMessage(int message);

    boolean isLoadFromRecords();

    void setLoadFromRecords(boolean loadFromRecords);

    void setInterpreterMode(MessageParser.InterpreterMode interpreterMode);

    String getLabel();

    /**
     * Sets the device label (set by the DeviceManager)
     *
     * @param label The label of the device
     */
    void setLabel(String label);

    public enum DeviceStatus
    {
        /* command recognized and running */
        ACTIVE,

        /* initially loaded, devlog details both static and dynamic */
        ACTIVE_MOSTLY_UP_TO_DATE,

        /* running and devlog may be initialized
         * and some static variables may have been
         * updated over the network
         */
        ACTIVE_PARTIALLY_LOADED,

        /* the xml is being loaded. */
        ACTIVE_LOADING,

        /* the device has been detected but has sent no messages yet.*/
        DETECTED,

        /* the device looks dead.  Nothing responds.*/
        INACTIVE,

        /* an update is requested or is in the queue - no other
         * action is allowed
         */
        ERROR_UPDATE,

        /* messed up loading or update and the file may not exist
         * or have other problems
         */
        ERROR_LOADING,

        /* this is a bad link/dev address.  Something in the device
         * addressing information is wrong.  Needs configuration.
         */
        ERROR_BAD_LINK,
    }

    public enum UpdateMode
    {
        NORMAL, PAUSE, SINGLE_SHOT
    }
}
