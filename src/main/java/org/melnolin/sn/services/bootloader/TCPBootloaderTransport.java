/*
 * Bootloader transport over a plain TCP socket, connected in the constructor with a 1000 ms socket
 * read timeout. write sends and flushes each packet at once and turns IOException into
 * BootloaderException. read gathers bytes into a 64-byte buffer until the requested length
 * arrives, returning short data once the timeout has passed or an IOException, including a socket
 * timeout, stops reading. It throws BootloaderException only when the stream ends or nothing at
 * all was received.
 */
package org.melnolin.sn.services.bootloader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.hardware.cypress.bootloader.BootloaderException;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderTransport;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPBootloaderTransport implements BootloaderTransport {

    private static final Logger logger = LogManager.getLogger(TCPBootloaderTransport.class);

    private static final int MAXIMUM_PACKET_SIZE = 64;
    private static final int DEFAULT_IO_TIMEOUT_MS = 1000;

    private String host;
    private int port;

    private boolean connected = false;
    private InputStream inputStream;
    private OutputStream outputStream;

    private Socket socket;

    public TCPBootloaderTransport(String host, int port) throws IOException {
        this.host = host;
        this.port = port;
        connect();
    }

    private void connect() throws IOException {
        socket = new Socket(host, port);
        // A blocked read then throws SocketTimeoutException, an IOException, which read catches
        // and turns into a partial result or an error.
        socket.setSoTimeout(DEFAULT_IO_TIMEOUT_MS);
        inputStream = socket.getInputStream();
        outputStream = socket.getOutputStream();
        connected = true;
        Notification.report("TCP Transport", Severity.INFO, String.format("Successfully established connection to %s:%d", host, port));
    }

    public void disconnect() {
        // Close errors are logged rather than thrown, so callers in finally blocks are not
        // interrupted.
        if (connected) {
            try {
                socket.close();
            } catch (IOException e) {
                logger.warn("error closing TCPBootloaderTransport", e);
            }
        }
    }

    public boolean isConnected() {
        return connected;
    }

    @Override
    public int getMaximumPacketSize() {
        return MAXIMUM_PACKET_SIZE;
    }

    @Nonnull
    @Override
    public byte[] read(int responseLength) {
        // A response can never exceed 64 bytes, and each read asks for the rest of this buffer,
        // not just responseLength.
        byte[] msg = new byte[MAXIMUM_PACKET_SIZE];
        int result = 0, count = 0;
        long start = System.currentTimeMillis();
        try {
            while (count < responseLength) {
                result = inputStream.read(msg, count, msg.length - count);
                if (result > 0) {
                    count += result;
                    logger.trace(String.format("recv: %d : %s len: %d", result, ByteUtil.bytesToHexNoSpaces(msg), count));
                    if (count != responseLength) {
                        // For example, with responseLength 8: a first read of 5 bytes at 10 ms
                        // continues, and a second read of 3 bytes returns all 8. If the second
                        // read blocks past 1000 ms, the timeout exception is caught and the 5
                        // bytes are returned.
                        if (System.currentTimeMillis() - start < DEFAULT_IO_TIMEOUT_MS) continue;
                    }
                    // Requested length was read, or the timeout passed and the short data is returned
                    return Arrays.copyOfRange(msg, 0, count);
                } else if (result < 0) throw  new BootloaderException(String.format("TCP connection %s:%d read timed out",host, port));
            }
        } catch (IOException e) {
        }
        // Return whatever data was there
        if (count > 0) return  Arrays.copyOfRange(msg, 0, count);
        // Nothing was returned - communication error
        else throw new BootloaderException(String.format("TCP connection %s:%d read error occured",host, port));
    }

    @Override
    public void write(@Nonnull byte[] data) {
        try {
            outputStream.write(data);
            outputStream.flush();
        } catch (IOException e) {
            // The IOException's message is copied into the BootloaderException so the caller's
            // report names the cause.
            throw new BootloaderException(String.format("TCP connection %s:%d write error occured: %s", host, port, e.getMessage()));
        }
    }
}
