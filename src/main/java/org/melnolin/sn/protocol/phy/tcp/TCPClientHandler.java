/*
 * Carries a byte stream over one outgoing TCP socket as a physical layer. connect opens the socket
 * and starts two threads. The input thread reads blocks of bytes and passes each to processInput.
 * The output thread drains a bounded queue that write fills. Both threads loop only while
 * isConnected() holds. stop closes the socket and interrupts the writer, and close and
 * closeOnError differ only in the state they leave afterwards.
 */
package org.melnolin.sn.protocol.phy.tcp;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPClientHandler extends PhysicalHandler {

    private static final Logger logger = LogManager.getLogger(TCPClientHandler.class);

    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    private static final int DEFAULT_SOCKET_COMMUNICATION_TIMEOUT = 5000;
    private static final int OUTPUT_QUEUE_SIZE = 128;

    private static final int INPUT_BUFFER_SIZE = 1024;
    /**
     * Every read reuses this buffer, so processCommunication copies the received bytes out before
     * passing them on.
     */
    private final byte[] buffer = new byte[INPUT_BUFFER_SIZE];
    /**
     * Carries packets from callers of write to the output thread. offer never blocks, so once 128
     * packets are waiting, new packets are dropped rather than stalling the caller.
     */
    private final BlockingQueue<byte[]> outputQueue = new ArrayBlockingQueue<>(OUTPUT_QUEUE_SIZE);
    private SNProtocol.Layer upperLayer = SNProtocol.Layer.FRAME;

    private String host = null;
    private int port = 0;

    private InputStream inputStream;
    private OutputStream outputStream;

    private Socket socket;

    private Thread inputThread;
    private Thread outputThread;

    /**
     * Counts drops in a row, because each successful enqueue resets it to zero.
     */
    private int outputPacketDropped = 0;

    public boolean connect(final String host, final int port, final String preset) {
        try {
            setIdentifiers(host + ":" + port, preset);
            this.host = host;
            this.port = port;

            setDumpData(preferencesHandler.getDumpDataMode(preset));
            Notification.report(getID(), Severity.INFO,"Connecting TCP client to " + getID());

            // The constructor blocks until the connection is made or fails. Any exception here,
            // including an unknown host, ends in the catch, which sets state ERROR and returns
            // false.
            socket = new Socket(host, port);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();

            // This is set before the threads start because both loops test isConnected() and would
            // otherwise exit at once.
            setState(SNPhysicalProtocol.State.CONNECTED);

            inputThread = new Thread(getSocketInputRunnable());
            inputThread.start();

            outputThread = getOutputThread();
            outputThread.start();
            Notification.report(getID(), Severity.INFO,"Successfully established connection to " + getID());
            return true;

        } catch (final Exception e) {
            Notification.report(getID(), Severity.WARNING,"Exception while Connecting TCP client to: " + e);
            setState(SNPhysicalProtocol.State.ERROR);
            return false;
        }
    }

    @Override
    public int getRetryTimeout() {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }

    @Override
    protected int close() {
        // The state changes only when stop tore down a live connection, so repeated calls leave it
        // alone.
        if(stop()) {
            setState(SNPhysicalProtocol.State.INACTIVE);
        }
        return 0;
    }

    @Override
    protected int closeOnError() {
        if(stop()) {
            setState(SNPhysicalProtocol.State.ERROR);
        }
        return 0;
    }

    @Override
    public int disconnectOnError() {
        return disconnect();
    }

    private boolean stop() {
        if(isConnected()) {
            try {
                socket.close();
            } catch (final IOException e) {
                logger.warn("error closing TCPClientHandler", e);
            }
            // The interrupt breaks the writer out of outputQueue.take(), which closing the socket
            // does not do when the queue is empty.
            if (outputThread != null) {
                outputThread.interrupt();
            }
            return true;
        }
        return false;
    }

    @Override
    protected void write(final byte[] data, final int length) {
        if(isConnected()) {
            // Copies only the first length bytes, so the caller may reuse its array at once.
            // txCount therefore counts bytes queued, not bytes written to the socket.
            if (!outputQueue.offer(Arrays.copyOfRange(data, 0, length))) {
                outputPacketDropped++;
                logger.warn("output packet dropped");
                txErrorCount++;
            } else {
                outputPacketDropped = 0;
                txCount += length;
            }
        }
    }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter() {
        return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.TCP_CLIENT;
    }

    private Runnable getSocketInputRunnable() {
        return () -> {
            while (isConnected()) {
                try {
                    processCommunication();
                } catch (final Exception e) {
                    close();
                    Notification.report(getID(), Severity.WARNING, "TCP Socket exception: " + e.getMessage());
                }
            }
        };
    }

    private void processCommunication() throws IOException {
        // Blocks until data arrives. A result of -1 means the peer closed its side, and a socket
        // closed by stop makes this throw, which the input runnable catches.
        final int receivedBytes = inputStream.read(buffer);
        if (receivedBytes < 0) {
            close();
            return;
        }
        if (receivedBytes > 0) {
            // Example: a 300-byte read yields a 300-byte array, and the rest of the 1024-byte
            // buffer is left out.
            final byte[] recv = new byte[receivedBytes];
            System.arraycopy(buffer, 0, recv, 0, receivedBytes);
            processInput(new ByteArrayInputStream(recv));
        }
    }

    private Thread getOutputThread() {
        return new Thread(() -> {
            try {
                while (isConnected()) {
                    outputStream.write(outputQueue.take());
                    outputStream.flush();
                }
            } catch (final InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (final IOException e) {
                // A write that fails after stop closed the socket is expected, so it is not
                // logged.
                if(!socket.isClosed()) {
                    logger.warn("exception while sending data: " + e.getMessage());
                }
            }
            // Reached on every way out of the loop, so the output stream is closed whenever the
            // writer ends.
            try {
                outputStream.close();
            } catch (final IOException e) {
                logger.error("error closing TCPStreamSession output stream");
            }
        });
    }
}
