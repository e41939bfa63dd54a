/*
 * Sends and receives datagrams for one UDP peer, or for the broadcast address, as a physical
 * layer. connect builds the target address, opens a non-blocking DatagramChannel through
 * connectChannel, and starts a selector loop on the shared scheduled executor. That loop passes
 * each received datagram to processInput. Each write is queued as its own send task on the same
 * executor. The loop and the write tasks each check isConnected() before doing any work.
 */
package org.melnolin.sn.protocol.phy.udp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.StandardSocketOptions;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.UnresolvedAddressException;
import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public final class UDPClientHandler extends PhysicalHandler {

    private static final Logger logger = LogManager.getLogger(UDPClientHandler.class);

    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    private static final int SOCKET_SELECTION_TIMEOUT_MS = 500;
    /**
     * Size of the receive buffer. DatagramChannel.receive discards the bytes of a longer datagram
     * that do not fit.
     */
    private static final int MAXIMUM_INPUT_PACKET_SIZE = 512;

    private static final String BROADCAST_ADDRESS = "255.255.255.255";

    private static final int MAX_PACKET_SIZE = 64;

    private DatagramChannel datagramChannel = null;
    private SocketAddress socketAddress = null;
    private boolean broadcast = false;

    public boolean connect(final String host, final int port, final String preset) {
        try {
            setIdentifiers(host + ":" + port, preset);
            // Only an exact string match counts. Any other host, including a subnet broadcast,
            // takes the connected path in connectChannel.
            broadcast = host.equals(BROADCAST_ADDRESS);
            setDumpData(preferencesHandler.getDumpDataMode(preset));

            Notification.report(getID(), Severity.INFO, "Connecting UDP to "+ getID());
            // The host is resolved here. An unresolvable name leaves the address unresolved, and
            // the later connect or send then raises UnresolvedAddressException, which is caught
            // below.
            socketAddress = new InetSocketAddress(host, port);
            connectChannel();
            DefaultScheduledExecutor.getExecutor().execute(getSocketIoRunnable());

            Notification.report(getID(), Severity.INFO, "Connected UDP client to "+ getID());
            return true;

        } catch (final SocketException e) {
            Notification.report(getID(), Severity.WARNING,"UDP Socket exception: " + e.getMessage());
        } catch (final UnknownHostException e) {
            Notification.report(getID(), Severity.WARNING,"UDP Unknown Host exception: " + e.getMessage());
        } catch (final IOException e) {
            Notification.report(getID(), Severity.WARNING,"UDP IO exception: " + e.getMessage());
        } catch (final UnresolvedAddressException e) {
            Notification.report(getID(), Severity.WARNING,"UnresolvedAddressException: " + e.getMessage());
        }
        Notification.report(getID(), Severity.ERROR, "Unable to connect UDP to "+ getID());
        setState(SNPhysicalProtocol.State.ERROR);
        return false;
    }

    private void connectChannel() throws IOException {
        setState(SNPhysicalProtocol.State.CONNECTING);
        datagramChannel = DatagramChannel.open();
        // A connected channel exchanges datagrams only with its peer. The broadcast channel
        // therefore stays unconnected, receives from any sender and sends with an explicit
        // address.
        if(broadcast) {
            datagramChannel.setOption(StandardSocketOptions.SO_BROADCAST, true);
            logger.debug(String.format("Setting broadcast option for UDP client %s", getID()));
        } else {
            datagramChannel.connect(socketAddress);
        }
        // This must come before the selector loop registers the channel, because register rejects
        // channels in blocking mode.
        datagramChannel.configureBlocking(false);
        setState(SNPhysicalProtocol.State.CONNECTED);
    }

    @Override
    public int getRetryTimeout() {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }

    @Override
    protected int close() {
        if(stop()) {
            setState(SNPhysicalProtocol.State.INACTIVE);
        }
        return 0;
    }

    @Override
    public int disconnectOnError() {
        return disconnect();
    }

    @Override
    protected int closeOnError() {
        if(stop()) {
            setState(SNPhysicalProtocol.State.ERROR);
        }
        return 0;
    }

    @Override
    protected void write(final byte[] data, final int length) {
        if(!isConnected())
            return;

        // Each write becomes its own executor task. The connection is checked again inside because
        // it may close before the task runs. A failed send is only logged, so txCount counts only
        // bytes that were actually sent.
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            if(isConnected()) {
                try {
                    logger.trace("sending packet to: " + socketAddress);
                    datagramChannel.send(ByteBuffer.wrap(data, 0, length), socketAddress);
                    txCount += length;
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        });
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.UDP_CLIENT;
    }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter() {
        return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM, SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE);
    }

    @Override
    public int getMaxTxSize() {
        return MAX_PACKET_SIZE;
    }

    private boolean stop() {
        if(isConnected()) {
            try {
                datagramChannel.close();
            } catch (final Exception e) {
                logger.error(e);
            }
            return true;
        }
        return false;
    }

    private Runnable getSocketIoRunnable() {
        return () -> {
            final ByteBuffer inputBuffer = ByteBuffer.allocate(MAXIMUM_INPUT_PACKET_SIZE);
            try(Selector selector = Selector.open()) {
                datagramChannel.register(selector, SelectionKey.OP_READ);

                while(isConnected()) {
                    try {
                        // Waits at most 500 ms, so the loop rechecks isConnected() regularly even
                        // when there is no traffic.
                        final int ready = selector.select(SOCKET_SELECTION_TIMEOUT_MS);
                        if (ready == 0) {
                            continue;
                        }

                        // Receiving and then flipping leaves exactly the datagram in view. A
                        // 20-byte datagram leaves position 20, flip sets limit 20 and position 0,
                        // and fromByteBuffer copies 20 bytes.
                        final SocketAddress remoteAddress = datagramChannel.receive(inputBuffer);

                        final byte[] receivedData = fromByteBuffer(inputBuffer.flip());
                        logger.trace(String.format("received packet from: %s [%s]", remoteAddress.toString(),
                                ByteUtil.bytesToHexNoSpaces(receivedData)));
                        processInput(new ByteArrayInputStream(receivedData));
                        // Clearing the selected-key set and the buffer prepares both for the next
                        // datagram. A key left in the set would not be counted again by select, so
                        // the loop could keep skipping a pending datagram.
                        selector.selectedKeys().clear();
                        inputBuffer.clear();

                    } catch(final PortUnreachableException e) {
                        // A connected channel reports an earlier unreachable reply this way. The
                        // channel is reopened and registered again with the same selector, and the
                        // loop carries on.
                        logger.trace("port is unreachable");
                        datagramChannel.close();
                        connectChannel();
                        datagramChannel.register(selector, SelectionKey.OP_READ);
                    } catch(final BufferUnderflowException e) {
                        logger.warn(e);
                        Notification.report(getID(), Severity.WARNING,"UDP buffer underflow exception: " + e.getMessage());
                        e.printStackTrace();
                    }
                }
            } catch (final Exception e) {
                logger.error(e);
                Notification.report(getID(), Severity.WARNING,"UDP Socket exception: " + e.getMessage());
            }
        };
    }

    private static byte[] fromByteBuffer(ByteBuffer b) {
        // Reads up to limit, so the buffer must be flipped first.
        byte[] bytes = new byte[b.limit()];
        b.get(bytes);
        return bytes;
    }

}
