/*
 * Runs one UDPProxy per protocol layer of connected devices. A proxy is started when a device
 * reports a loaded change or the service is enabled, and stopped when its layer's protocol
 * instance is removed or the service is disabled. Device changes are resolved on a shared
 * executor: the device's physical adapter is found, a FRAME-layer upper bind is preferred, and a
 * port is picked, reusing the device's last cached port when possible. A started layer is handed
 * this manager through enableProxyService, and data it passes to receiveData is broadcast to that
 * proxy's UDP clients.
 */
package org.melnolin.sn.services.proxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.ProxyService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNProtocolManagerListener;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * The proxy manager controls creation of UDP proxy servers for physical adapters,
 * it registers for changes in DeviceManager and SNProtocolManager and creates the servers
 * upon detection of new devices and preserves the ports during reconnects
 * <p>
 * For each adapter we assign a unique port from the configured port range.
 */
public class UDPProxyManager implements ProxyService, SNProtocolManagerListener, DeviceListener {

    private static final Logger logger = LogManager.getLogger(UDPProxyManager.class);
    private static final String TAG = "Proxy";
    /**
     * Running proxies keyed by the layer they serve; an entry is added only after its server has
     * started.
     */
    private final Map<SNProtocol, UDPProxy> proxies = new ConcurrentHashMap<>();

    /**
     * Layers whose proxy is being started, so a second scheduled task for the same layer does not
     * start another server.
     */
    private final List<SNProtocol> inProgress = new CopyOnWriteArrayList<>();

    /**
     * Last port assigned per device label; entries are never removed here, so they survive
     * disconnect and steer port choice when the device comes back.
     */
    private final Map<String, ProxyDeviceSession> deviceSessions = new ConcurrentHashMap<>();

    private boolean enabled = false;
    private SNProtocolManager protocolManager;
    private DeviceManager deviceManager;

    /**
     * lastUsedPort starts at -1, which makes the first assignment begin at minPort.
     */
    private int minPort, maxPort, lastUsedPort = -1;

    public UDPProxyManager(SNProtocolManager protocolManager, DeviceManager deviceManager, int minPort, int maxPort) {
        this.protocolManager = protocolManager;
        this.deviceManager = deviceManager;

        protocolManager.addProtocolListener(this);
        deviceManager.addDeviceListener(this);
        setPortRange(minPort, maxPort);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        processStatus();
    }

    /**
     * The new range only affects later port assignments; running proxies keep their ports.
     */
    public void setPortRange(int minPort, int maxPort) {
        this.minPort = minPort;
        this.maxPort = maxPort;
    }

    List<Integer> getTakenPorts() {
        List<Integer> taken = new ArrayList<>();
        for (UDPProxy p : proxies.values()) {
            taken.add(p.getPort());
        }
        return taken;
    }

    /**
     * Gets taken ports based on device names saved in the deviceSessions
     * This includes devices that are not currently running
     *
     * @return list of taken ports based on last known device sessions (session caching)
     */
    List<Integer> getDeviceTakenPorts() {
        List<Integer> taken = new ArrayList<>();
        for (ProxyDeviceSession p : deviceSessions.values()) {
            if (!taken.contains(p.port)) {
                taken.add(p.port);
            }
        }
        return taken;
    }

    @Override
    public void onAddDevice(String deviceName, boolean loaded) {

    }

    @Override
    public void onRemoveDevice(String deviceName, boolean loaded) {

    }

    @Override
    public void onChangeDevice(String deviceName, boolean loaded) {
        // Only loaded changes start a proxy; layer removal is handled in onRemoveProtocolInstance
        // instead.
        if (enabled && loaded) {
            processNewDevice(deviceName);
        }
    }

    @Override
    public void onAddProtocolInstance(SNProtocol instance, int code) {
        // ignore this since adapters are part of device connection (onChangeDevice call)
    }

    @Override
    public void onRemoveProtocolInstance(SNProtocol instance, int code) {
        if (enabled) {
            disconnect(instance);
        }
    }

    @Override
    public void onBindDevice(SNMessageProtocol msg, Device device) {
    }

    @Override
    public void onReleaseDevice(SNMessageProtocol msg, Device device) {
    }

    @Override
    public int receiveData(byte[] buffer, int index, int length, SNProtocol reference) {
        // Called by a layer that received enableProxyService(this); the null check covers a proxy
        // removed between containsKey and get. Returns 0 whatever was forwarded.
        if (enabled && proxies.containsKey(reference)) {
            UDPProxy proxy = proxies.get(reference);
            if (proxy != null) {
                proxy.sendData(buffer, index, length);
            }
        }
        return 0;
    }

    @Override
    public int getDevicePort(String device) {
        if (!enabled) {
            return -1;
        }

        // Checks the device's physical adapter first, then its upper binds in getUpperBinds order,
        // because processNewDevice may have put the proxy on a FRAME bind.
        Device dev = deviceManager.getDevice(device);
        if (dev != null) {
            SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(dev);
            if (phy != null) {
                if (proxies.containsKey(phy)) {
                    return proxies.get(phy).getPort();
                } else {
                    for (SNProtocol p : phy.getUpperBinds()) {
                        if (proxies.containsKey(p)) {
                            return proxies.get(p).getPort();
                        }
                    }
                }
            }
        }
        return -1;
    }

    @Override
    public int getDeviceSessionCount(String device) {
        if (!enabled) {
            return 0;
        }
        // Same search as getDevicePort, answering 0 instead of -1 when disabled or nothing is
        // found.
        Device dev = deviceManager.getDevice(device);
        if (dev != null) {
            SNPhysicalProtocol phy = protocolManager.getPhysicalAdapter(dev);
            if (phy != null) {
                if (proxies.containsKey(phy)) {
                    return proxies.get(phy).getSessionCount();
                } else {
                    for (SNProtocol p : phy.getUpperBinds()) {
                        if (proxies.containsKey(p)) {
                            return proxies.get(p).getSessionCount();
                        }
                    }
                }
            }
        }
        return 0;
    }

    @Override
    public int getPort(SNProtocol protocol) {
        if (proxies.containsKey(protocol)) {
            return proxies.get(protocol).getPort();
        }
        return -1;
    }

    @Override
    public int getSessionCount(SNProtocol protocol) {
        if (proxies.containsKey(protocol)) {
            return proxies.get(protocol).getSessionCount();
        }
        return 0;
    }

    @Override
    public boolean isRunning(SNProtocol reference) {
        return false;
    }

    @Override
    public boolean connect(SNProtocol reference) {
        return false;
    }

    @Override
    public boolean disconnect(SNProtocol instance) {
        if (proxies.containsKey(instance)) {
            // The layer's proxy service is disabled before the server stops, so it no longer feeds
            // receiveData; the device's cached port is kept for reconnects. Returns false in every
            // case.
            instance.disableProxyService();
            UDPProxy server = proxies.get(instance);
            server.stop();
            proxies.remove(instance);
        }
        return false;
    }

    private void processNewDevice(String device) {
        if (enabled) {

            // The label is resolved on the caller's thread; lookup and start run on the shared
            // executor with no delay, so onChangeDevice and setEnabled return without waiting for
            // the bind.
            String deviceName = deviceManager.getDeviceLabel(device);
            DefaultScheduledExecutor.getExecutor().schedule(() -> {
                SNProtocol proxyLayer = protocolManager.getPhysicalAdapter(deviceManager.getDevice(deviceName));
                if (proxyLayer != null) {
                    SNProtocol[] binds = proxyLayer.getUpperBinds();
                    for (SNProtocol bind : binds) {
                        if (bind.getLayer() == SNProtocol.Layer.FRAME) {
                            // prefer the frame layer
                            proxyLayer = bind;
                        }
                    }

                    logger.debug("PROXY CHeck: "+deviceName +" dev: "+deviceManager.getDevice(deviceName)+" existing: "+ proxies.containsKey(proxyLayer));
                    // If the layer already has a proxy or one is being started, only the device
                    // cache is refreshed with the layer's current port.
                    if (!proxies.containsKey(proxyLayer) && !inProgress.contains(proxyLayer)) {
                        startProxy(proxyLayer, deviceName);
                    } else {
                        int existingPort = getPort(proxyLayer);
                        deviceSessions.put(deviceName, new ProxyDeviceSession(deviceName, existingPort, System.currentTimeMillis()));
                    }
                }
            }, 0, TimeUnit.MILLISECONDS);
        }
    }

    private void startProxy(SNProtocol proxyLayer, String deviceName) {
        // The inProgress entry is removed after the catch, so a failed bind or port search does
        // not block a later retry.
        inProgress.add(proxyLayer);
        try {
            int port = getPort(deviceName);
            UDPProxy server = new UDPProxy(port, proxyLayer);
            server.start();
            // Registered only after start succeeds, so a failed bind leaves no proxy entry behind.
            proxies.put(proxyLayer, server);
            proxyLayer.enableProxyService(this);
            deviceSessions.put(deviceName, new ProxyDeviceSession(deviceName, port, System.currentTimeMillis()));
        } catch (IOException | IllegalArgumentException e) {
            logger.error("Unable to start proxy: " + proxyLayer + " " + e.getMessage());
        }
        inProgress.remove(proxyLayer);
    }

    /**
     * Example with range 5000 to 5010, empty cache and lastUsedPort -1: the first device gets
     * 5000; for the second, 5000 is taken, the scan skips it and returns 5001, which becomes
     * lastUsedPort.
     */
    private int getPort(String deviceName) {
        List<Integer> taken = getTakenPorts();
        List<Integer> deviceTaken = getDeviceTakenPorts();

        if (deviceSessions.containsKey(deviceName)) {
            int port = deviceSessions.get(deviceName).port;
            // A cached port is reused only if no running proxy holds it and it lies from minPort
            // inclusive to maxPort exclusive; this path leaves lastUsedPort unchanged.
            if (!taken.contains(port) && port >= minPort && port < maxPort) {
                return port;
            }
        }

        // The last assigned port is retried first and is returned as is when no running proxy
        // holds it, even if another device has it cached.
        int nextAvailablePort = lastUsedPort > 0 ? lastUsedPort : minPort;
        int nextBackupPort = -1;

        if (taken.contains(nextAvailablePort)) {
            // The scan prefers ports free of both running proxies and other devices' cached ports,
            // remembering the first port free only of running proxies as a fallback.
            for (int i = minPort; i <= maxPort; i++) {
                nextAvailablePort = i;
                if (!taken.contains(i) && !deviceTaken.contains(i)) {
                    break;
                } else if (!taken.contains(i) && nextBackupPort == -1) {
                    nextBackupPort = i;
                }
            }
        }

        // If the scan reached maxPort without a break and found no fallback, every port in the
        // range is held by a running proxy.
        if (nextAvailablePort == maxPort && nextBackupPort == -1) {
            throw new IllegalArgumentException("Cannot assign UDP proxy port");
        }
        // maxPort itself is never returned: whenever the choice lands on it, the fallback port is
        // used instead.
        lastUsedPort = nextAvailablePort == maxPort ? nextBackupPort : nextAvailablePort;
        return lastUsedPort;
    }

    private void processStatus() {
        Notification.report("Proxy", Severity.INFO, "UDP Proxy service " + (enabled ? "enabled" : "disabled"));
        if (enabled) {
            connectAll();
        } else {
            disconnectAll();
        }
    }

    private void connectAll() {
        List<String> devs = deviceManager.getDeviceList();
        for (String dev : devs) {
            processNewDevice(dev);
        }
    }

    private void disconnectAll() {
        List<SNProtocol> sessions = new ArrayList<>(proxies.keySet());
        sessions.forEach(this::disconnect);
    }

    private class ProxyDeviceSession {
        public String deviceName;
        public int port;
        public long lastUpdated;

        public ProxyDeviceSession(String deviceName, int port, long lastUpdated) {
            this.deviceName = deviceName;
            this.port = port;
            this.lastUpdated = lastUpdated;
        }
    }
}
