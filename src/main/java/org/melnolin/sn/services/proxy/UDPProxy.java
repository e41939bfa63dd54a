package org.melnolin.sn.services.proxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * UDP proxy implementation. For given layer, a UDP server is started.
 * Data received on the UDP server are sent down the protocol stack.
 * Data received from the protocol stack are sent to all connected clients in form
 * of UDP packets. This class provides sessionless DataGram I/O.
 *
 */
public class UDPProxy {

    private static final Logger logger = LogManager.getLogger(UDPProxy.class);
    private static final String TAG = "UDP Proxy";
    /**
     * Caps the number of client addresses; getSession refuses new clients beyond this count.
     */
    private static final int DEFAULT_MAXIMUM_SESSIONS = 10;
    /**
     * SN protocol that will be receiving the data from the UDP datagrams
     */
    private SNProtocol protocol;
    private int port;
    private DatagramChannel channel = null;
    private ScheduledExecutorService executor;

    private int maximumSessions = DEFAULT_MAXIMUM_SESSIONS;
    /**
     * Keyed by client address and port. A concurrent map so that iteration tolerates sessions
     * added by the receive thread.
     */
    private final Map<InetSocketAddress, UDPProxySession> sessions = new ConcurrentHashMap<>();
    /**
     * Volatile so the receive thread sees stop() clearing it once the terminator packet unblocks
     * receive.
     */
    private volatile boolean running = false;

    UDPProxy(int port, SNProtocol protocol) {
        this.port = port;
        this.protocol = protocol;
        lastTimeoutCheck = System.currentTimeMillis();
        // The check interval is the protocol's retry timeout plus one second. For example, a 2000
        // ms retry gives 3000 ms, and sessions then expire after 15000 ms of silence (five
        // intervals).
        checkTimeout = this.protocol.getRetryTimeout() + 1000;
        executor = Executors.newSingleThreadScheduledExecutor();
    }

    /**
     * Refresh user sessions
     */
    private void performSessionTimeoutCheck() {
        // Drops sessions whose last received datagram is older than five check intervals. Sending
        // to a client does not keep its session alive.
        long now = System.currentTimeMillis();
        // collect expired sessions first and remove them after the iteration
        List<InetSocketAddress> delete = new ArrayList<>();

        for (Map.Entry<InetSocketAddress, UDPProxySession> s : sessions.entrySet()) {
            if (now - s.getValue().getLastReceiveTimestamp() > checkTimeout * 5) {
                Notification.report(TAG, Severity.INFO, "Disconnected udp session " + port + ", timeout detected");
                delete.add(s.getKey());
            }
        }

        for (InetSocketAddress a : delete) {
            sessions.remove(a);
        }
    }

    int getSessionCount() {
        return sessions.size();
    }

    int getPort() {
        return port;
    }

    /**
     * Start the UDP proxy
     *
     * @throws IOException
     */
    void start() throws IOException {
        // The channel is bound before the receive thread exists, so bind failures reach the caller
        // as IOException.
        openServerChannel(true);
        // Set before the thread starts, otherwise the receive loop would exit on its first check.
        running = true;
        // Dedicated blocking receive thread; it closes the channel itself when its loop ends.
        Thread t = new Thread(this::receiveData);
        t.start();
        Notification.report(TAG, Severity.INFO, "UDP proxy for " + protocol + " starting on port " + port);
    }

    /**
     * Stop this UDP proxy
     */
    void stop() {
        // Repeated calls do nothing once running is false.
        if (running) {
            logger.debug("Stopping proxy " + protocol.toString() + " at port: " + port + " sessions: " + sessions.size());
            for (UDPProxySession s : sessions.values()) {
                logger.debug("session clear " + s.getAddress().toString());
            }
            sessions.clear();
            // Cleared before the terminator is sent so the woken receive loop sees false and exits
            // instead of treating the packet as a client.
            running = false;
            try {
                // unblock the receive loop with a terminator packet, close the channel directly if that fails
                if (!sendTerminator()) {
                    // Closing the channel makes the blocked receive throw; with running false the
                    // loop exits without reporting it.
                    channel.close();
                }
            } catch (IOException e) {
                logger.error(e);
            }
        }
    }

    /*
     * Send a message to yourself to force the receive() command to unblock and notice that running flag has changed to false
     */
    private boolean sendTerminator() {
        // Sends a two-byte zero datagram to localhost on the proxy port and returns false on any
        // failure, so the caller can close the channel instead.
        try (DatagramSocket socket = new DatagramSocket()) {
            InetAddress address = InetAddress.getByName("localhost");
            byte[] buf = new byte[2];
            buf[0] = buf[1] = 0;
            DatagramPacket packet = new DatagramPacket(buf, buf.length, address, port);
            socket.send(packet);
            return true;
        } catch (Exception e) {
            logger.warn(e);
            return false;
        }
    }

    /**
     * Send data down from underlying SN layer to all UDP clients in the client table
     *
     * @param data
     * @param inx
     * @param length
     */
    public void sendData(byte[] data, int inx, int length) {
        // Broadcasts one datagram to every current session. A send failure for one client is
        // reported and the remaining clients still receive it.
        if (running) {
            // Expired sessions are purged lazily here, before broadcasting, rather than on a
            // timer.
            if (sessions.size() > 0 && System.currentTimeMillis() - lastTimeoutCheck > checkTimeout) {
                performSessionTimeoutCheck();
            }
            // the concurrent map allows sessions to be added or removed while iterating
            for (Map.Entry<InetSocketAddress, UDPProxySession> session : sessions.entrySet()) {
                try {
                    // The region is wrapped again for each client because send consumes the
                    // buffer's position.
                    ByteBuffer buffer = ByteBuffer.wrap(data, inx, length);
                    channel.send(buffer, session.getKey());
                    session.getValue().notifySend();
                } catch (IOException e) {
                    Notification.report(TAG, Severity.WARNING, "Error sending data to " + session.getKey() + " : " + e.getMessage());
                }
            }
        }
    }

    /**
     * Replies to a single session; used to echo heartbeats back to their sender.
     */
    private void sendData(byte[] data, int inx, int length, UDPProxySession session) {
        ByteBuffer buffer = ByteBuffer.wrap(data, inx, length);
        if (running) {
            if (sessions.size() > 0 && System.currentTimeMillis() - lastTimeoutCheck > checkTimeout) {
                performSessionTimeoutCheck();
            }
            try {
                channel.send(buffer, session.getAddress());
                session.notifySend();
            } catch (IOException e) {
                Notification.report(TAG, Severity.WARNING, "Error sending data to " + session.getAddress() + " : " + e.getMessage());
            }
        }
    }

    /**
     * Timestamp used to periodically purge connected clients without datagrams for specified period of time
     */
    private long lastTimeoutCheck;
    private int checkTimeout;

    /**
     * Binds on all interfaces at the proxy port in blocking mode, so the receive thread waits
     * without polling.
     */
    private void openServerChannel(boolean reuseAddr) throws IOException {
        channel = DatagramChannel.open();
        SocketAddress socketAddress = new InetSocketAddress(port);
        channel.bind(socketAddress);
        channel.setOption(StandardSocketOptions.SO_REUSEADDR, reuseAddr);
        channel.configureBlocking(true);
    }

    /**
     * Blocking call to receive UDP datagrams
     */
    private void receiveData() {
        // Each datagram is read into a fresh 512-byte buffer. The channel silently discards any
        // bytes of a longer datagram beyond that.
        try {
            while (running) {
                try {
                    byte[] buf = new byte[512];
                    ByteBuffer buffer = ByteBuffer.wrap(buf);
                    InetSocketAddress socketAddress = (InetSocketAddress) channel.receive(buffer);

                    // The terminator packet is recognised only by running being false, not by its
                    // content.
                    if (!running) {
                        // someone sent a termination packet...
                        break;
                    }

                    // Null when the session limit is reached; the datagram is then dropped.
                    UDPProxySession session = getSession(socketAddress);
                    if (session != null) {
                        // Every datagram, heartbeats included, refreshes the client's receive
                        // time.
                        session.notifyReceive();
                        // After flip the limit equals the bytes received, so dataSize is the
                        // datagram length (at most 512).
                        buffer.flip();
                        int dataSize = buffer.limit();
                        byte[] data = new byte[dataSize];
                        buffer.get(data, 0, dataSize);

                        if (logger.isTraceEnabled()) {
                            logger.trace("received data:" + ByteUtil.bytesToHexNoSpaces(data));
                        }

                        // Heartbeats never reach the stack. One is echoed back only if nothing was
                        // sent to this client within one check interval, for example 3000 ms.
                        if (SNProtocol.isHeartbeatPacket(data)) {
                            if (System.currentTimeMillis() - session.getLastSendTimestamp() > checkTimeout) {
                                sendData(data, 0, data.length, session);
                            }
                        } else {
                            // A null reference is passed, so no originating layer is identified
                            // for this data.
                            protocol.sendData(data, 0, dataSize, null);
                        }
                    }
                } catch (SocketTimeoutException e) {
                    // ignore for now
                } catch (SocketException se) {
                    Notification.report(TAG, Severity.WARNING, "UDP proxy socket exception: " + se.getMessage());
                } catch (Exception oe) {
                    // Exceptions raised after stop, such as from the closed channel, are not
                    // reported.
                    if (running) {
                        Notification.report(TAG, Severity.WARNING, "UDP proxy exception: " + oe.getMessage());
                    }
                }
            }
        } finally {
            // Runs on every exit, whether the terminator or an error ended the loop.
            try {
                channel.close();
            } catch (IOException e) {
                logger.error(e);
            }
        }
        Notification.report(TAG, Severity.INFO, "UDP proxy stopped.");
    }

    /**
     * Return a UDPProxy session for specified address or create new one
     *
     * @param address
     * @return UDPProxySession or null if the limit has been reached
     */
    @Nullable
    private UDPProxySession getSession(@Nonnull InetSocketAddress address) {
        if (sessions.containsKey(address)) {
            return sessions.get(address);
        }
        // Known clients are served even when the map is full; only new addresses are refused.
        if (sessions.size() >= maximumSessions) {
            Notification.report(TAG, Severity.WARNING, "UDP proxy session limit reached, unable to start a new one");
            return null;
        }

        UDPProxySession session = new UDPProxySession(this, address);
        // Expired sessions are purged whenever a new client joins.
        performSessionTimeoutCheck();
        sessions.put(address, session);
        Notification.report(TAG, Severity.INFO, "New proxy UDP session: " + address + " connected to layer: " + protocol.getIdentifier());

        return session;
    }
}
