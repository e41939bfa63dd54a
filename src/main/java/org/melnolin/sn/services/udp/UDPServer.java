/*
 * Maps UDP peers to sessions on one bound channel. A dedicated thread receives each datagram, keys
 * it by source address and port, and passes it to that peer's UDPSessionHandler. A new handler is
 * created on a peer's first datagram, up to maximumSessions, and registered with the protocol
 * manager. Sessions send replies through sendData on the same channel and leave the map through
 * notifyClose. Each second, a single-thread scheduler drops sessions idle for 2 s (local peers) or
 * 10 s (others). When broadcast ports are set, it also sends one heartbeat broadcast after start.
 */
package org.melnolin.sn.services.udp;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Unconnected UDP server: a single datagram channel receives from arbitrary
 * peers and each remote address gets its own {@link UDPSessionHandler}.
 */
public class UDPServer implements SessionCallable {
    /**
     * Keyed by address and port, so two peers on one host get separate sessions; the receive
     * thread, the idle sweep and session callbacks all use this map.
     */
    private final Map<InetSocketAddress, UDPSessionHandler> sessions = new ConcurrentHashMap<>();
    private final SNProtocolManager manager;
    private DatagramChannel channel = null;
    private String defaultPreset = null;
    private int port = -1;
    /**
     * A copy-on-write list lets a broadcast iterate while the ports are replaced.
     */
    private final List<Integer> broadcastPorts = new CopyOnWriteArrayList<>();
    private int maximumSessions = DEFAULT_MAXIMUM_SESSIONS;
    private ScheduledExecutorService executor;
    /**
     * Volatile because start and stop write it while the receive thread and the scheduled tasks
     * read it.
     */
    private volatile boolean running = false;
    private static final Logger logger = LogManager.getLogger(UDPServer.class);
    private static final String TAG = "UDP Server";
    /**
     * Idle limit for peers that are neither loopback nor one of this host's interface addresses;
     * local peers get the 2000 ms limit.
     */
    private static final long SESSION_TIMEOUT_REMOTE_MS = 10000;
    private static final long SESSION_TIMEOUT_LOCAL_MS = 2000;
    private static final int DEFAULT_MAXIMUM_SESSIONS = 100;
    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    public UDPServer(@Nonnull final SNProtocolManager manager) {
        Objects.requireNonNull(manager);
        this.manager = manager;
        // One scheduler thread per server runs the idle sweep and the start-time heartbeat.
        executor = Executors.newSingleThreadScheduledExecutor();
        Runnable r = () -> {
            if (running) {
                try {
                    synchronized (this) {
                        sessions.entrySet().removeIf(s -> {
                            // Example: a remote session last heard at t = 0 is removed by the
                            // first sweep at or after t = 10000, a loopback one at or after t =
                            // 2000; with a one-second sweep, removal can lag the limit by up to a
                            // second.
                            if (System.currentTimeMillis() - s.getValue().getLastReceiveTimestamp() >= getSessionTimeout(s.getValue())) {
                                s.getValue().disconnect();
                                logger.debug("closing stale session {}", s.getKey().toString());
                                return true;
                            }
                            return false;
                        });
                    }
                } catch (Exception e) {
                    // Catching here keeps the fixed-rate task scheduled, since an uncaught
                    // exception would cancel its later runs.
                    Notification.report(TAG, Severity.WARNING, "UDP server timeout check exception: " + e.getMessage());
                }
            }
        };
        // The sweep starts one second after construction and repeats every second, but does
        // nothing until start has set running.
        executor.scheduleAtFixedRate(r, 1000, 1000, TimeUnit.MILLISECONDS);

    }

    /**
     * Returns -1 if the channel cannot be opened or bound, leaving running false; otherwise
     * returns 0 after starting the receive thread.
     */
    public int start(int port, final boolean reuseAddress) {
        this.port = port;
        if(!openServerChannel(reuseAddress)){
            Notification.report(TAG, Severity.ERROR, "Unable to connect start UDP server on port " + port);
            return -1;
        }
        // running is set before the thread starts so the receive loop does not exit at once.
        running = true;
        Thread t = new Thread(this::receiveData);
        t.start();
        Notification.report(TAG, Severity.INFO, "UDP server starting on port " + port + " reuse addr: " + reuseAddress);
        // The heartbeat is broadcast once, 2 s after start, and only if broadcast ports were set
        // before start.
        if (!broadcastPorts.isEmpty())
            executor.schedule(() -> {
                sendBroadcastData(SNProtocol.HEARTBEAT_PACKET);
            }, 2000, TimeUnit.MILLISECONDS);
        return 0;
    }

    /**
     * UDP server stopping procedure
     */
    public void stop() {
        // Does nothing unless running; each session is disconnected before the map is cleared, and
        // running is cleared only after the channel close.
        if (running) {
            for (UDPSessionHandler s : sessions.values()) {
                s.disconnect();
            }
            sessions.clear();
            try {
                channel.close();
            } catch (IOException e) {
                logger.error(e);
            }
            running = false;
        }
    }

    public int getMaxSessionNumber() {
        return maximumSessions;
    }

    /**
     * Not checked against the current session count: lowering it refuses new peers but keeps
     * existing sessions.
     */
    public void setMaxSessions(final int max) {
        maximumSessions = max;
    }

    public String getDefaultPreset() {
        return defaultPreset;
    }

    public void setDefaultPreset(String preset) {
        defaultPreset = preset;
    }

    public int getPort() {
        return port;
    }

    public void setBroadcastPorts(final List<Integer> ports) {
        broadcastPorts.clear();
        broadcastPorts.addAll(ports);
    }

    public List<Integer> getBroadcastPorts() {
        // Returns a copy, so callers cannot change the configured ports through it.
        List<Integer> data = new ArrayList<>();
        data.addAll(broadcastPorts);
        return data;
    }

    /**
     * Sends a broadcast message to every configured broadcast port.
     *
     * @param data Data to send
     */
    public void sendBroadcastData(final byte[] data) {
        sendBroadcastData(data, 0, data.length);
    }

    /**
     * Sends data to the limited broadcast address on every configured broadcast port.
     *
     * @param data   byte array of messages.
     * @param inx    Start index of data
     * @param length Length of data
     */
    public void sendBroadcastData(final byte[] data, final int inx, final int length) {
        // Silently skipped before start, after stop or with no ports; each port is tried even if
        // an earlier send failed.
        if (!running || broadcastPorts.isEmpty()) return;
        for (int broadcastPort : broadcastPorts) {
            // Sending to the limited broadcast address needs SO_BROADCAST, which openServerChannel
            // sets on the channel.
            InetSocketAddress address = new InetSocketAddress(BROADCAST_ADDRESS, broadcastPort);
            try {
                logger.debug("Sending broadcast packet to: " + broadcastPort);
                //here broadcast state is enabled based on the global broadcast option set to channel
                final ByteBuffer buffer = ByteBuffer.wrap(data, inx, length);
                channel.send(buffer, address);
            } catch (IOException e) {
                Notification.report(TAG, Severity.WARNING, "Error sending broadcast data to " + address + " : " + e.getMessage());
            }
        }
    }

    @Override
    public void sendData(final byte[] data, final int inx, final int length, UDPSessionHandler reference) {
        try {
            final ByteBuffer buffer = ByteBuffer.wrap(data, inx, length);
            // Send failures are reported as warnings and not passed back to the session.
            channel.send(buffer, reference.getAddress());
        } catch (IOException e) {
            Notification.report(TAG, Severity.WARNING, "Error sending data to " + reference.getAddress() + " : " + e.getMessage());
        }
    }

    @Override
    public void notifyClose(UDPSessionHandler reference) {
        // Reports only a session still in the map, so one already removed, for example by the idle
        // sweep, produces no report.
        if (sessions.containsKey(reference.getAddress())) {
            sessions.remove(reference.getAddress());
            Notification.report(TAG, Severity.INFO, "Closed UDP session: " + reference.getAddress());
        }
    }

    private boolean openServerChannel(boolean reuseAddr) {
        try {
            channel = DatagramChannel.open();
            // Binds to the wildcard address on the configured port.
            final SocketAddress socketAddress = new InetSocketAddress(port);
            channel.setOption(StandardSocketOptions.SO_BROADCAST,true);
            logger.debug("Setting broadcast option for UDP server");
            // Set before bind, because address reuse only affects binding.
            channel.setOption(StandardSocketOptions.SO_REUSEADDR,reuseAddr);
            channel.bind(socketAddress);
            // Blocking mode makes receive wait for a datagram instead of returning null.
            channel.configureBlocking(true);
            return true;
        } catch (SocketException e) {
            Notification.report(TAG, Severity.WARNING, "UDP server startup socket exception: " + e.getMessage());
            return false;
        } catch (IOException e1) {
            Notification.report(TAG, Severity.WARNING, "UDP server startup IO exception: " + e1.getMessage());
            return false;
        }
    }

    /**
     * Runs on its own thread while running: each pass receives one datagram, copies its bytes and
     * routes them to the sender's session, and exceptions are reported without leaving the loop.
     */
    private void receiveData() {
        while (running) {
            try {
                //We use a LOT smaller receive buffer size than for TCP endpoints
                byte[] buf = new byte[512];
                ByteBuffer buffer = ByteBuffer.wrap(buf);
                InetSocketAddress socketAddress = (InetSocketAddress) channel.receive(buffer);
                // Example: a 20-byte datagram leaves position 20; flip sets limit 20 and position
                // 0, so dataSize is 20.
                buffer.flip();
                int dataSize = buffer.limit();
                byte[] data = new byte[dataSize];
                buffer.get(data, 0, dataSize);

                if (logger.isTraceEnabled()) logger.trace("received data:" + ByteUtil.bytesToHexNoSpaces(data));
                // The session is found or created before the size check, so an empty datagram
                // still opens a session but delivers nothing.
                UDPSessionHandler session = getSession(socketAddress);
                if (session != null && dataSize > 0)
                    session.receiveData(data, 0, dataSize);

            } catch (SocketTimeoutException ste) {
            } catch (SocketException se) {
                Notification.report(TAG, Severity.WARNING, "UDP socket exception: " + se.getMessage());
            }
            catch (Exception oe) {
                Notification.report(TAG, Severity.WARNING, "UDP server exception: " + oe.getMessage());
            }
        }
        Notification.report(TAG, Severity.INFO, "UDP server stopped.");
    }

    @Nullable
    private UDPSessionHandler getSession(@Nonnull InetSocketAddress address) {
        if (sessions.containsKey(address)) return sessions.get(address);
        // At the limit, the datagram from the new peer is dropped and null is returned.
        if (sessions.size() >= maximumSessions) {
            Notification.report(TAG, Severity.WARNING, "UDP session limit reached, unable to start a new one");
            return null;
        }
        // A new session is connected with the default preset, which may be null, and registered
        // with the protocol manager before it is stored.
        final UDPSessionHandler session = new UDPSessionHandler(this);
        session.connect(address, defaultPreset);
        manager.addProtocolHandler(session);
        sessions.put(address, session);
        Notification.report(TAG, Severity.INFO, "New UDP session: " + address);
        return session;
    }

    private long getSessionTimeout(UDPSessionHandler sessionHandler) {
        final InetAddress sessionAddress = sessionHandler.getAddress().getAddress();
        // Loopback peers, peers matching any address of any local interface, and the case where
        // interfaces cannot be listed all get 2000 ms; any other peer gets 10000 ms.
        if (sessionAddress.isLoopbackAddress())
            return SESSION_TIMEOUT_LOCAL_MS;
        try {
            // peers on one of our own interface addresses count as local
            Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                Enumeration<InetAddress> eip = en.nextElement().getInetAddresses();
                while (eip.hasMoreElements()) {
                    if (eip.nextElement().equals(sessionAddress))
                        return SESSION_TIMEOUT_LOCAL_MS;
                }
            }
        } catch (SocketException ignored) {
            return SESSION_TIMEOUT_LOCAL_MS;
        }
        return SESSION_TIMEOUT_REMOTE_MS;
    }
}
