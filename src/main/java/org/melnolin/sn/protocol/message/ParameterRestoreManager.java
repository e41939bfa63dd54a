/*
 * Singleton that restores a device's writable parameters from its message recording.
 * performRestoreCheck asks an auto-connected device to schedule a restore, and
 * scheduleSettingsRestore queues performSettingsRestore on the shared executor. That method
 * collects the READ_WRITE parameters of the device's variable tree and looks up each one's message
 * number and byte range. It then reads a recorded value per parameter and sends one merged message
 * per number. The enable flag and delay are read from and written back to ConfigHandler.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.io.record.RecordParameters;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class ParameterRestoreManager {
    private static final Logger logger = LogManager.getLogger(ParameterRestoreManager.class);

    public static final String AUTO_RESTORE_KEY = "auto_restore";
    public static final String AUTO_RESTORE_DELAY_KEY = "auto_restore_delay";

    /**
     * Created lazily by getInstance under the class lock.
     */
    private static ParameterRestoreManager instance;

    private boolean restoreEnabled = false;
    /**
     * Seconds, per TimeUnit.SECONDS in scheduleSettingsRestore; also the fallback when
     * configuration has no value.
     */
    private int restoreDelay = 1;

    public static synchronized ParameterRestoreManager getInstance() {
        if (instance == null) {
            instance = new ParameterRestoreManager();
        }
        return instance;
    }

    public void initSettingsRestore(ConfigHandler config) {
        // The current fields serve as defaults, and setSettingsAutoRestore then writes the values
        // back to configuration.
        setSettingsAutoRestore(config.getMiscBooleanValue(AUTO_RESTORE_KEY, this.restoreEnabled), config.getMiscIntegerValue(AUTO_RESTORE_DELAY_KEY, this.restoreDelay));
    }

    public void setSettingsAutoRestore(boolean mode, int delay) {
        this.restoreEnabled = mode;
        this.restoreDelay = delay;

        logger.info("Automatic parameter restore is {}", this.restoreEnabled ? "enabled" : "disabled");
        if (this.restoreEnabled) {
            logger.debug("Automatic parameter restore delay set to {} s", this.restoreDelay);
        }

        // Writes to ConfigHandler.getInstance(), whichever handler initSettingsRestore received.
        ConfigHandler.getInstance().setMiscBooleanValue(AUTO_RESTORE_KEY, this.restoreEnabled);
        ConfigHandler.getInstance().setMiscIntegerValue(AUTO_RESTORE_DELAY_KEY, this.restoreDelay);
    }

    public boolean isSettingsAutoRestoreEnabled() {
        return this.restoreEnabled;
    }

    public int getSettingsRestoreDelay() {
        return restoreDelay;
    }

    void performRestoreCheck(Device device, SNProtocolManager protocolManager) {
        // Does nothing when restore is disabled, when the device has no physical adapter, or when
        // the adapter is not auto-connected.
        if (restoreEnabled) {
            logger.debug("Restore check for device {}", device.getLabel());

            SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(device);
            if (phy != null && phy.isAutoConnected()) {
                device.scheduleParameterRestore(true);
            }
        }
    }

    public void scheduleSettingsRestore(Device device, DeviceCallable deviceCB, long timestamp, boolean delay) {
        logger.debug("Schedule Settings Restore for device {} : {}", device.getLabel(), timestamp);

        // Always runs asynchronously on the executor, after restoreDelay seconds or at once;
        // timestamp becomes params.to for the record lookup.
        DefaultScheduledExecutor.getExecutor().schedule(() -> performSettingsRestore(device, deviceCB, timestamp), delay ? restoreDelay : 0, TimeUnit.SECONDS);
    }

    private void performSettingsRestore(Device device, DeviceCallable deviceCB, long timestamp) {
        logger.debug("Perform Settings Restore for device {} : {}", device.getLabel(), timestamp);

        MessageStore store = device.getMessageStore();
        String label = device.getLabel();
        // Without a recording store or a label the restore silently does nothing.
        if (store != null && store.isRecording() && label != null) {
            SNTreeNode node = device.getVariableTree(null, DeviceAccess.getAdvancedFilters());

            if (node != null) {
                List<Variable> vars = new ArrayList<>();
                traverseValue(node, vars);

                Map<Integer, Message> updateMessages = getRestoreMessageArgs(label, vars, deviceCB, store, timestamp);

                processRestoreQueries(updateMessages, device, deviceCB);
            }
        }
    }

    /**
     * Each outgoing array starts from the device's current arguments, with only the masked ranges
     * overlaid from the recorded bytes: current [0,0,0,0], recorded [5,6,7,8] and mask idx 1 len 2
     * give [0,6,7,0].
     */
    private static void processRestoreQueries(Map<Integer, Message> updateMessages, Device device, DeviceCallable deviceCB) {
        // sending all messages manually to modify arguments accordingly
        for (Map.Entry<Integer, Message> entry : updateMessages.entrySet()) {
            int msgno = entry.getKey();
            Message update = entry.getValue();

            byte[] arguments = deviceCB.getArguments(msgno, true, false);
            byte[] updatedArgs = update.getArgs();

            byte[] newArgs = new byte[arguments.length];
            System.arraycopy(arguments, 0, newArgs, 0, arguments.length);

            Message.ArgumentMask[] masks = update.getArgumentMasks();
            for (Message.ArgumentMask m : masks) {
                // Each range must lie within both arrays, or arraycopy throws
                // IndexOutOfBoundsException.
                System.arraycopy(updatedArgs, m.idx, newArgs, m.idx, m.len);
            }

            // The message still carries its masks, the WAITING_FEEDBACK status from collection and
            // flag MID_QUERY_ARG.
            update.setArgs(newArgs, System.currentTimeMillis());
            logger.debug("sending restore message {}", msgno);
            device.sendMessage(update);
        }
    }

    /**
     * Skips variables with cross-references, a non-positive argument length, message number 0, or
     * no record. Variables sharing a number add their byte range to one message, whose bytes come
     * from the record read for the first of them.
     */
    private static Map<Integer, Message> getRestoreMessageArgs(String label, List<Variable> variables, DeviceCallable deviceCB, MessageStore store, long timestamp) {
        Map<Integer, Message> messages = new HashMap<>();

        RecordParameters params = new RecordParameters();
        params.to = timestamp;
        // The same parameters, capped at one record, serve every lookup, and only the first
        // returned record is used.
        params.limit = 1;

        for (Variable v : variables) {
            String name = v.getName();
            InterpreterParameterVars vars = deviceCB.getInterpreterVars(name, null, false);

            if (vars != null && vars.parameter_crossref_count == 0 && vars.arg_length > 0) {
                int msgno = vars.msgno;
                if (msgno != 0) {
                    MessageRecord[] recs = store.getRecords(label, msgno, params);
                    if (recs != null && recs.length > 0) {
                        byte[] args = recs[0].getArgs();
                        Message message;

                        if (messages.containsKey(msgno)) {
                            message = messages.get(msgno);
                        }
                        else {
                            message = new Message(msgno, null, args, MessageFlags.MID_QUERY_ARG);
                            messages.put(msgno, message);
                        }
                        message.addFeedbackRequest(vars.arg_index, vars.arg_length);
                    }
                }
            }
        }
        return messages;
    }

    /**
     * Depth-first collection in child order: READ_WRITE parameters are kept, structures are
     * descended into, and other types are ignored.
     */
    private static void traverseValue(SNTreeNode source, List<Variable> vars) {
        if (source != null) {
            Variable var = source.getUserObject();

            switch (var.getType()) {
                case PARAMETER:
                    if (var.getAccess() == Variable.Access.READ_WRITE) {
                        vars.add(var);
                    }
                    break;
                case STRUCTURE:
                    for (int i = 0; i < source.getChildCount(); i++) {
                        traverseValue(source.getChildAt(i), vars);
                    }
                    break;
                default:
            }
        }
    }

    /**
     * Private so instances come only from getInstance.
     */
    private ParameterRestoreManager() {
    }
}
