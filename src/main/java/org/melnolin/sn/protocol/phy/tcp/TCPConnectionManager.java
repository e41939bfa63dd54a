/*
 * Opens and closes TCP client handlers registered with an SNProtocolManager, keyed either by
 * "host:port" or by preset name. Opening runs on a new thread, so callers get 0 at once and learn
 * the outcome only through the manager and notifications. Overloads without a manager argument use
 * the one given to setProtocolManager, so that call must come first. getConnectedStreamPorts walks
 * the layers stacked above a handler to list its local stream ports.
 */
package org.melnolin.sn.protocol.phy.tcp;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.utilities.AdapterCallable;
import org.melnolin.utilities.ConnectionWatchdog;
import org.melnolin.utilities.config.PresetEntry;

public class TCPConnectionManager implements AdapterCallable {

    public final static String FIELD_HOST = "host";
    public final static String FIELD_PORT = "port";
    private static final String TAG = "TCP Client";

    /**
     * getInstance creates this on first use, and the private constructor makes that the only way
     * to get one.
     */
    private static TCPConnectionManager instance = null;

    private SNProtocolManager manager = null;

    public static TCPConnectionManager getInstance() {
        if(instance == null) {
            instance = new TCPConnectionManager();
        }
        return instance;
    }

    public void setProtocolManager(SNProtocolManager manager) {
        this.manager = manager;
    }

    public void openPreset(PresetEntry preset) {
        openPreset(preset, manager);
    }

    public void openPreset(PresetEntry preset, @Nonnull SNProtocolManager manager) {
        Map<String, String> params = preset.getAdapter().getParameters();

        String host = params.get(FIELD_HOST);
        // A missing or non-numeric port makes parseInt throw NumberFormatException before any
        // thread starts.
        int port = Integer.parseInt(params.get(FIELD_PORT));

        openTCPConnection(host, port, preset.getName(), manager);
    }

    public int openTCPConnection(String host, int port, String preset) {
        return openTCPConnection(host, port, preset, manager);
    }

    public int openTCPConnection(String host, int port, String preset, SNProtocolManager manager) {
        Runnable r = () -> {
            String hhost = host.trim();
            String hostname = hhost.trim() + ":" + port;
            // Any older handler under the same address or the same preset is disconnected first,
            // so reopening replaces it instead of adding a second one.
            closeTCPConnection(hostname, manager);
            closeTCPConnection(preset, manager);
            TCPClientHandler phy = new TCPClientHandler();
            // The handler is registered before connect runs. If connect fails, it is handed to
            // releaseLayer.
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

    public boolean closeTCPConnection(String host, int port, SNProtocolManager manager) {
        String hostname = host + ":" + port;
        SNPhysicalProtocol phy = manager.getPhysicalHandler(hostname);
        if(phy != null) {
            phy.disconnect();
            return true;
        }
        return false;
    }

    public boolean closeTCPConnection(String host, int port) {
        return closeTCPConnection(host, port, manager);
    }

    public boolean closeTCPConnection(String preset) {
        return closeTCPConnection(preset, manager);
    }

    public boolean closeTCPConnection(String preset, SNProtocolManager manager) {
        SNPhysicalProtocol phy = manager.getPhysicalHandler(preset);
        if(phy != null) {
            phy.disconnect();
            return true;
        }
        return false;
    }

    public String calculateIdentifier(String host, int port) {
        return String.format("%s:%d", host, port);
    }

    public boolean isConnected(String ID) {
        if(manager != null) {
            SNPhysicalProtocol phy = manager.getPhysicalHandler(ID);
            // Checks only that a handler is registered under ID, not its connection state.
            return phy != null;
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

    public static List<String> getConnectedStreamPorts(SNPhysicalProtocol phy) {
        List<String> list = new ArrayList<>();
        if(phy != null) {
            traverse(phy, list);
        }
        return list;
    }

    /**
     * Walks getUpperBinds depth-first. Any layer whose name contains "stream" in any case is cast
     * to SNStreamProtocol, so a layer named that way must be one. A stream layer on port 9000 two
     * binds up adds "localhost:9000".
     */
    private static void traverse(SNProtocol instance, List<String> list) {
        if(instance.getProtocolLayerName().toLowerCase().contains("stream")) {
            SNStreamProtocol ex = (SNStreamProtocol)instance;
            list.add(String.format("localhost:%s", ex.getStreamPort()));
        }
        SNProtocol[] binds = instance.getUpperBinds();
        for(SNProtocol bind : binds) {
            traverse(bind, list);
        }
    }

    private TCPConnectionManager() {}

}
