/*
 * Serves one TCP client with two threads. The input thread reads up to 512 bytes at a time and
 * forwards a copy through the handler's processStreamData. The output thread drains a bounded
 * queue of byte chunks into the socket. writeData only enqueues copies and never blocks; when the
 * queue is full the chunk is dropped, and 1024 drops in a row mark the session not running so the
 * handler prunes it. destroy runs once, stops the output thread, closes the socket and tells the
 * handler, which sends an end-of-stream frame.
 */
package org.melnolin.sn.protocol.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.ByteUtil;

/**
 * This class handles communication with individual stream clients. Client sessions are tracked and managed by the
 * TCPStreamHandler class.
 */
final class TCPStreamSession {
    private static final Logger logger = LogManager.getLogger(TCPStreamSession.class);
    private static final int INPUT_BUFFER_SIZE = 512;
    /**
     * Queue capacity is counted in chunks, not bytes.
     */
    private static final int OUTPUT_QUEUE_SIZE = 512;
    /**
     * Counts consecutive drops only, since each successful offer resets the counter.
     */
    private static final int OUTPUT_PACKET_DROPPED_LIMIT = 1024;

    private final BlockingQueue<byte[]> outputQueue = new ArrayBlockingQueue<>(OUTPUT_QUEUE_SIZE);
    private final StreamHandler streamHandler;
    private final InputStream inputStream;
    private final OutputStream outputStream;
    private final Socket socket;

    private final Thread outputThread;
    /**
     * Only the input thread uses this buffer, and it forwards a copy so the next read can reuse
     * it.
     */
    private final byte[] buffer = new byte[INPUT_BUFFER_SIZE];
    private int outputPacketDropped;
    private volatile boolean running = true;
    private final AtomicBoolean destroyed = new AtomicBoolean(false);

    TCPStreamSession(StreamHandler streamHandler, Socket socket) throws IOException {
        this.streamHandler = streamHandler;
        this.socket = socket;
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        // TCP keepalive lets the operating system detect a peer that vanished without closing.
        socket.setKeepAlive(true);

        final Thread inputThread = getInputThread();
        inputThread.setName(String.format("TCPStreamSession input %s:%d", socket.getInetAddress().getHostAddress(), socket.getPort()));

        outputThread = getOutputThread();
        outputThread.setName(String.format("TCPStreamSession output %s:%d", socket.getInetAddress().getHostAddress(), socket.getPort()));

        // Threads start only after every field is set, because both lambdas read them.
        inputThread.start();
        outputThread.start();
    }

    public boolean isRunning() {
        return running;
    }

    public String getId() {
        // Uses getHostName, which may do a reverse lookup, while the thread names use the numeric
        // address.
        return String.format("%s:%d", socket.getInetAddress().getHostName(), socket.getPort());
    }

    /**
     * Terminates this TCPSession instance by interrupting outputThread and closing
     * the socket.
     */
    void destroy() {
        // compareAndSet lets only the first caller proceed, for example when the input thread's
        // end-of-stream destroy races with pruning by the handler.
        if (destroyed.compareAndSet(false, true)) {
            running = false;
            if (outputThread.isAlive()) {
                // The interrupt wakes the output thread from take(), and closing the socket makes
                // the input thread's blocked read fail.
                outputThread.interrupt();
            }
            close();
            streamHandler.notifyDestroy(this);
        }
    }

    /**
     * Write length number of bytes taken out of data to a temporary output queue
     *
     * @param data raw byte buffer
     * @param inx offset index of array data to start at
     * @param length number of bytes to read from the buffer
     */
    void writeData(byte[] data, int inx, int length) {
        // Gated on the handler's running flag; the handler checks this session's own flag before
        // calling.
        if (streamHandler.running) {
            logger.trace("TCP Write : len: " + length + " " + new String(Arrays.copyOfRange(data, inx, inx + length)) +
                         " hex: " + ByteUtil.bytesToHex(data, inx, length));
            // offer returns at once when the queue is full, and the copy keeps the caller's array
            // out of the queue.
            if (!outputQueue.offer(Arrays.copyOfRange(data, inx, inx + length))) {
                ++outputPacketDropped;
                logger.warn("output packet dropped");
            } else {
                outputPacketDropped = 0;
            }
            if (outputPacketDropped >= OUTPUT_PACKET_DROPPED_LIMIT) {
                logger.debug("Output packet dropped limit reached, exiting");
                // Only the flag changes here; the handler's next writeData or getClientIDList
                // destroys and removes the session.
                running = false;
            }
        }
    }

    private void close() {
        try {
            socket.close();
        } catch (IOException e) {
            logger.warn("error closing TCPStreamSession", e);
        }
    }

    private Thread getInputThread() {
        return new Thread(() -> {
            while (running) {
                try {
                    // Blocks until data, end of stream or socket closure; a zero-byte read is
                    // ignored.
                    int receivedBytes = inputStream.read(buffer);
                    if (receivedBytes > 0) {
                        streamHandler.processStreamData(Arrays.copyOfRange(buffer, 0, receivedBytes), 0, receivedBytes);
                    } else if (receivedBytes == -1) {
                        // -1 indicates the other side has shutdown the socket cleanly.
                        logger.debug("Session end stream detected, terminating");
                        // destroy clears running, so the loop ends after this pass.
                        destroy();
                    }
                } catch (IOException e) {
                    // A read failure caused by our own socket close is expected and not logged.
                    if (!socket.isClosed()) {
                        logger.warn("exception while receiving data: " + e.getMessage());
                    }
                    break;
                }
            }
            logger.debug("input thread exiting, closing input stream");
            try {
                inputStream.close();
            } catch (IOException e) {
                logger.error("error closing TCPStreamSession input stream");
            }
            // Clearing the flag lets the handler prune this session even when the loop ended on an
            // exception.
            running = false;
        });
    }

    private Thread getOutputThread() {
        return new Thread(() -> {
            try {
                while (running) {
                    // take blocks until a chunk arrives or destroy interrupts this thread.
                    byte[] b = outputQueue.take();
                    outputStream.write(b);
                    outputStream.flush();
                }
            } catch (InterruptedException e) {
                // Restores the interrupt status that take cleared before the thread winds down.
                Thread.currentThread().interrupt();
            } catch (IOException e) {
                if (!socket.isClosed()) {
                    logger.warn("exception while sending data: " + e.getMessage());
                }
            }
            logger.debug("Output thread exiting, closing output stream");
            try {
                outputStream.close();
            } catch (IOException e) {
                logger.error("error closing TCPStreamSession output stream");
            }
            running = false;
        });
    }
}
