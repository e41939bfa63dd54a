/*
 * Relays packets between an SNProtocol instance and a UDP endpoint. connect stores the target,
 * opens a non-blocking DatagramChannel connected to it and starts a receive loop on the shared
 * scheduled executor. That loop waits on a Selector, hands ordinary datagrams to the protocol and
 * echoes heartbeat packets back. Outgoing data goes through sendData, which also runs the
 * inactivity check that can end the session. The connected flag, the channel and the timestamps
 * are shared between the caller's thread and the loop, which exits once the flag is cleared.
 */
package org.melnolin.sn.protocol.phy.udp;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.ForwardSession;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class UDPForwardSession implements ForwardSession {
    private static final Logger logger = LogManager.getLogger(UDPForwardSession.class);
    /**
     * Added to the protocol's retry timeout to form checkTimeout, in milliseconds.
     */
    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    /**
     * Bounds each select wait, so the loop sees a cleared connected flag within about half a
     * second.
     */
    private static final int SOCKET_SELECTION_TIMEOUT_MS = 500;
    /**
     * DatagramChannel.receive discards whatever part of a larger datagram does not fit in this
     * many bytes.
     */
    private static final int MAXIMUM_INPUT_PACKET_SIZE = 512;
    private final ForwardService service;
    private int port = -1;
    private String host = null;
    private boolean connected = false;
    /**
     * Milliseconds: heartbeats are echoed only after this long without sending, and the session
     * times out after five times this long without receiving.
     */
    private int checkTimeout = DEFAULT_ROUNDTRIP_TIMEOUT;
    private long lastTimeoutCheck = 0;
    private long lastSendTimestamp = 0;
    private long lastReceiveTimestamp = 0;
    private SNProtocol protocol = null;
    private DatagramChannel datagramChannel = null;
    private SocketAddress socketAddress = null;

    public UDPForwardSession(ForwardService service) {
        this.service = service;
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    public String getHostname() {
        return host;
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void disconnect(boolean notifyBack) {
        // Only a live session closes the channel and notifies the service; clearing connected
        // makes the receive loop leave its while loop.
        if (isConnected()) {
            try {
                datagramChannel.close();
            } catch (Exception e) {
                logger.error(e);
            }
            connected = false;
            if (notifyBack) service.notifyDisconnect(this, protocol);
        }
        Notification.report(getID(), Severity.INFO, "Stopped UDP forwarding to " + host + ":" + port);
    }

    @Override
    public void sendData(byte[] data, int inx, int length) {
        if (!isConnected()) return;
        if (isConnected()) {
            try {
                logger.trace("sending packet to: " + socketAddress);
                // The buffer covers exactly data[inx, inx+length) of the caller's array.
                datagramChannel.send(ByteBuffer.wrap(data, inx, length), socketAddress);
                lastSendTimestamp = System.currentTimeMillis();
            } catch (IOException e) {
                logger.error(e);
            }
            // The inactivity check runs only on this send path.
            performSessionTimeoutCheck();
        }
    }

    @Override
    public boolean connect(String host, int port, SNProtocol reference) {
        this.host = host;
        this.port = port;
        protocol = reference;
        // Resetting all three timestamps gives a new session a full window before its first
        // timeout check.
        lastSendTimestamp = System.currentTimeMillis();
        lastReceiveTimestamp = System.currentTimeMillis();
        lastTimeoutCheck = System.currentTimeMillis();
        // reference must be non-null, since it is dereferenced before the try block. Example: a
        // retry timeout of 2000 ms gives checkTimeout 3000 ms and a silence limit of 15000 ms.
        checkTimeout = protocol.getRetryTimeout() + DEFAULT_ROUNDTRIP_TIMEOUT;
        try {
            Notification.report(getID(), Severity.INFO, "Connecting UDP forwarding session to " + host + ":" + port);
            // InetSocketAddress resolves the host here; an unresolved name surfaces as
            // UnresolvedAddressException from the channel's connect.
            socketAddress = new InetSocketAddress(host, port);
            connectChannel();
            // Started only after connectChannel has set connected, because the loop registers the
            // channel and runs while isConnected holds.
            DefaultScheduledExecutor.getExecutor().execute(getSocketIoRunnable());
            Notification.report(getID(), Severity.INFO, "Connected UDP forwarding to " + host + ":" + port);
            return true;
        } catch (SocketException e) {
            Notification.report(getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage());
        } catch (UnknownHostException e) {
            Notification.report(getID(), Severity.WARNING, "UDP Unknown Host exception: " + e.getMessage());
        } catch (IOException e) {
            Notification.report(getID(), Severity.WARNING, "UDP IO exception: " + e.getMessage());
        } catch (UnresolvedAddressException e) {
            Notification.report(getID(), Severity.WARNING, "UnresolvedAddressException: " + e.getMessage());
        }
        // Each caught failure falls through to this report and a false result.
        Notification.report(getID(), Severity.ERROR, "Unable to connect UDP forwarding to " + getID());
        return false;
    }

    private void performSessionTimeoutCheck() {
        long now = System.currentTimeMillis();
        // Example: with checkTimeout 3000, more than 15000 ms since the last received datagram
        // disconnects and notifies the service.
        if ((now - lastReceiveTimestamp) > (checkTimeout * 5)) {
            // We didn't get any traffic for some time - disconnect the session
            Notification.report(getID(), Severity.INFO, "Disconnected udp session " + host + ":" + port + ", timeout detected");
            disconnect(true);
        }
    }

    private void connectChannel() throws IOException {
        // A connected channel only receives datagrams from socketAddress and can report ICMP
        // port-unreachable as PortUnreachableException.
        datagramChannel = DatagramChannel.open();
        datagramChannel.connect(socketAddress);
        // Non-blocking mode is required before the channel can be registered with a Selector.
        datagramChannel.configureBlocking(false);
        connected = true;
    }

    private Runnable getSocketIoRunnable() {
        return () -> {
            // One buffer is reused for every datagram and cleared after each is handled.
            final ByteBuffer inputBuffer = ByteBuffer.allocate(MAXIMUM_INPUT_PACKET_SIZE);

            try (Selector selector = Selector.open()) {
                datagramChannel.register(selector, SelectionKey.OP_READ);
                while (isConnected()) {
                    try {
                        int n = selector.select(SOCKET_SELECTION_TIMEOUT_MS);
                        // A timed-out select returns zero; looping back re-checks isConnected.
                        if (n == 0) continue;

                        SocketAddress remoteAddress = datagramChannel.receive(inputBuffer);
                        // flip sets the limit to the bytes received, so the copy has the
                        // datagram's exact length.
                        final byte[] receivedData = fromByteBuffer(inputBuffer.flip());

                        logger.trace(String.format("received packet from: %s [%s]",
                                remoteAddress.toString(),
                                ByteUtil.bytesToHexNoSpaces(receivedData)));

                        if (SNProtocol.isHeartbeatPacket(receivedData)) {
                            // echo the heartbeat back only when nothing was sent recently
                            if (System.currentTimeMillis() - lastSendTimestamp > checkTimeout)
                                sendData(receivedData, 0, receivedData.length);
                        } else {
                            // Every non-heartbeat datagram goes to the protocol whole, with a null
                            // final argument.
                            protocol.sendData(receivedData, 0, receivedData.length, null);
                        }

                        // Heartbeats and data alike count as traffic for the inactivity check.
                        lastReceiveTimestamp = System.currentTimeMillis();
                        // Clearing the selected keys lets the next select report the channel again
                        // when new data arrives.
                        selector.selectedKeys().clear();
                        inputBuffer.clear();
                    } catch (PortUnreachableException exc) {
                        logger.trace("port is unreachable");
                        // The failed channel is replaced by a fresh one to the same address and
                        // registered with the same selector.
                        datagramChannel.close();
                        connectChannel();
                        datagramChannel.register(selector, SelectionKey.OP_READ);
                    }
                }
            } catch (Exception e) {
                // Any other failure, including one during reconnection, ends the loop; only a
                // session still marked connected reports it and notifies the service.
                logger.warn(e);
                if (isConnected()) {
                    Notification.report(getID(), Severity.WARNING, "UDP Socket exception: " + e.getMessage());
                    disconnect(true);
                }
            }
        };
    }

    private static byte[] fromByteBuffer(final ByteBuffer b) {
        // Copies from the current position to the limit; the caller passes a freshly flipped
        // buffer whose position is zero.
        final byte[] bytes = new byte[b.limit()];
        b.get(bytes);
        return bytes;
    }

    private String getID() {
        // Gives a fixed label until connect has set the protocol.
        return (protocol != null) ? protocol.getID() : "UDP Forward";
    }
}
