package org.melnolin.apps.desktop.idm.drivers;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolStackSettings;

/**
 * Opens a serial port connection on its own thread and registers its physical layer with the protocol manager.
 */
public class SerialConnectionRunnable implements Runnable {

    private static final String TAG = "Connection Utility";

    // presets whose connection is being opened
    private static final Set<String> inProgress = ConcurrentHashMap.newKeySet();

    private final SNProtocolManager protocolManager;
    private final SerialDriverSettings settings;
    private final ProtocolStackSettings stackSettings;
    private final boolean silent;

    /**
     * Starts a connection attempt, reporting its result.
     *
     * @param protocolManager manager to register the connection with
     * @param settings serial port settings
     * @param stackSettings protocol stack options, or null for those of the preset
     */
    public static void initiateSerialConnection(SNProtocolManager protocolManager, SerialDriverSettings settings, ProtocolStackSettings stackSettings) {
        initiateSerialConnection(protocolManager, settings, stackSettings, false);
    }

    /**
     * Starts a connection attempt.
     *
     * @param protocolManager manager to register the connection with
     * @param settings serial port settings
     * @param stackSettings protocol stack options, or null for those of the preset
     * @param silent if true the result is not reported
     */
    public static void initiateSerialConnection(SNProtocolManager protocolManager, SerialDriverSettings settings, ProtocolStackSettings stackSettings, boolean silent) {
        // The preset is marked before the thread starts, so isInProgress already reports true when
        // this method returns. Settings without a preset are not tracked at all.
        if (settings.preset != null) {
            inProgress.add(settings.preset);
        }
        // The attempt runs on its own thread, so this returns before the port is opened. The
        // thread name carries the port to tell attempts apart.
        new Thread(new SerialConnectionRunnable(protocolManager, settings, stackSettings, silent), "Serial connection " + settings.port).start();
    }

    /**
     * @param preset preset name
     * @return true while a connection attempt for it runs
     */
    public static boolean isInProgress(String preset) {
        return preset != null && inProgress.contains(preset);
    }

    private SerialConnectionRunnable(SNProtocolManager protocolManager, SerialDriverSettings settings, ProtocolStackSettings stackSettings, boolean silent) {
        this.protocolManager = protocolManager;
        this.settings = settings;
        this.stackSettings = stackSettings;
        this.silent = silent;
    }

    @Override
    public void run() {
        try {
            // A port that already has a physical handler is left alone: no second handler is
            // created and nothing is reported, even when not silent.
            if (protocolManager.getPhysicalHandler(settings.port) != null) {
                return;
            }
            SerialPortHandler phy = new SerialPortHandler();
            // The handler is registered before connect; a result above zero is success, anything
            // else releases it again.
            protocolManager.addProtocolHandler(phy);
            if (phy.connect(settings) > 0) {
                // Null stack settings leave the handler's dump and ping options as they are.
                if (stackSettings != null) {
                    phy.setDumpData(stackSettings.dumpPhy);
                    phy.setHeartbeatPing(stackSettings.autoPing);
                }
                if (!silent) {
                    Notification.report(TAG, Severity.INFO, "Connected to " + settings);
                }
            } else {
                protocolManager.releaseLayer(phy);
                if (!silent) {
                    Notification.report(TAG, Severity.WARNING, "Unable to connect to " + settings);
                }
            }
        } finally {
            // Runs on every exit, including the early return and exceptions, so a preset never
            // stays marked in progress.
            if (settings.preset != null) {
                inProgress.remove(settings.preset);
            }
        }
    }
}
