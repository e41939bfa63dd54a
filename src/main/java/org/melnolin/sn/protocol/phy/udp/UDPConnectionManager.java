/*
 * Opens and closes UDP client handlers registered with an SNProtocolManager, keyed by "host:port"
 * or by preset name. The manager is always passed in. Before starting the connect thread, it
 * refuses a local target whose port equals the proxy port of a registered handler. Opening returns
 * at once, and the outcome shows only through the manager and notifications.
 */
package org.melnolin.sn.protocol.phy.udp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.ConnectionWatchdog;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.PresetEntry;

public final class UDPConnectionManager implements AdapterCallable {

    public final static String FIELD_HOST = "host";
    public final static String FIELD_PORT = "port";
    private static final String TAG = "UDP Client";

    /**
     * getInstance creates this on first use, and the private constructor makes that the only way
     * to get one.
     */
    private static UDPConnectionManager instance = null;

    public static UDPConnectionManager getInstance() {
        if(instance == null) {
            instance = new UDPConnectionManager();
        }
        return instance;
    }

    public void openPreset(PresetEntry preset, @Nonnull SNProtocolManager manager) {
        Map<String, String> params = preset.getAdapter().getParameters();

        String host = params.get(FIELD_HOST);
        int port = Integer.parseInt(params.get(FIELD_PORT));

        openUDPConnection(host, port, preset.getName(), manager);
    }

    public int openUDPConnection(String host, int port, String preset, SNProtocolManager manager) {
        // This -1 is the only failure reported to the caller. Everything after it runs on the new
        // thread, and the method returns 0.
        if(isPortInUse(host, port, manager)) {
            Notification.report(TAG, Severity.ERROR, "Unable to open connection to local port "+port+", it's currently in use for UDP proxy service");
            return -1;
        }

        Runnable r = () -> {
            String hhost = host.trim();
            String hostname = hhost.trim() + ":" + port;
            // Any older handler under the same address or preset is disconnected first, so
            // reopening replaces it.
            closeUDPConnection(hostname, manager);
            closeUDPConnection(preset, manager);
            UDPClientHandler phy = new UDPClientHandler();
            manager.addProtocolHandler(phy);
            ConnectionWatchdog.startWatchdog(Thread.currentThread(), 20000, phy, true);
            if (!phy.connect(hhost, port, preset)) {
                manager.releaseLayer(phy);
            }
        };

        Thread t = new Thread(r);
        t.start();

        return 0;
    }

    public boolean closeUDPConnection(String host, int port, SNProtocolManager manager) {
        String hostname = host + ":" + port;
        SNPhysicalProtocol phy = manager.getPhysicalHandler(hostname);
        if(phy != null) {
            phy.disconnect();
            return true;
        }
        return false;
    }

    public boolean closeUDPConnection(String preset, SNProtocolManager manager) {
        SNPhysicalProtocol phy = manager.getPhysicalHandler(preset);
        if(phy != null) {
            phy.disconnect();
            return true;
        }
        return false;
    }

    @Override
    public String calculateIdentifier(AdapterEntry entry) {
        Map<String, String> params = entry.getParameters();
        return String.format("%s:%s", params.get(FIELD_HOST), params.get(FIELD_PORT));
    }

    @Override
    public String calculateDescription(AdapterEntry entry) {
        return null;
    }

    @Override
    public List<AdapterEntry> listAvailableAdapters() {
        return new ArrayList<>();
    }

    private boolean isPortInUse(String host, int port, SNProtocolManager manager) {
        if (host.contains("localhost") || host.contains("127.0.0.1")) {
            for (SNPhysicalProtocol phy : manager.getPhysicalHandlers()) {
                // Compares getProxyPort(true) of each registered handler, and one match is enough.
                if (phy.getProxyPort(true) == port) {
                    return true;
                }
            }
        }
        return false;
    }

    private UDPConnectionManager() {}

}
