/*
 * Runs one client TCP connection as a Service, polling the socket for packets that end in two
 * newlines and writing outgoing bytes to it. connect stores the socket and its streams, then
 * schedules a 5 ms receive poll and a 2-minute liveness check on the shared executor before
 * starting the service. The poll collects bytes in one fixed buffer until a packet ends with two
 * newlines, then passes the packet body to processReceivedData. A send or receive failure reports
 * a warning and stops the service, and close cancels both scheduled tasks and closes the streams
 * and socket.
 */
package org.melnolin.sn.services.tcp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.services.Service;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public final class TCPService extends Service {

    /*Constants */
    private static final int MAXIMUM_PACKET_SIZE = 16384;
    private static final int DEFAULT_SOCKET_COMMUNICATION_TIMEOUT = 5000; //milli-seconds
    /**
     * Five minutes with no received traffic makes checkConnection ask for a ping.
     */
    private static final int DEFAULT_PING_TIMEOUT = 300000; //milli-seconds
    private static final int PROCESS_COMMUNICATION_PERIOD_MS = 5; //time in milliseconds for reception processing
    private static final int CONNECTION_CHECKER_PERIOD_MINUTES = 2; //time in minutes for connection checking


    private static final Logger logger = LogManager.getLogger(TCPService.class);
    /**
     * Holds the packet being built across poll ticks; receivedSize counts how many of its bytes
     * are valid.
     */
    private final byte[] buffer  = new byte[MAXIMUM_PACKET_SIZE];
    /*Net resources */
    private InputStream networkInputStream;
    private OutputStream networkOutputStream;
    private Socket socket;
    /*Reception buffer */
    private int receivedSize;
    /*Connection Checking members*/
    private long receiveTimestamp;
    /*Executor Service future */
    private ScheduledFuture<?> processCommunicationFuture;
    private ScheduledFuture<?> connectionCheckerFuture;

    public int connect(Socket socket) {
        try {
            this.socket = socket;
            networkInputStream = socket.getInputStream();
            networkOutputStream = socket.getOutputStream();
            /* Read timeout and TCP keep-alive for the client connection */
            int timeout = DEFAULT_SOCKET_COMMUNICATION_TIMEOUT;
            // A read that blocks longer than 5 seconds throws an IOException, which
            // processCommunication handles by stopping the service.
            socket.setSoTimeout(timeout);
            socket.setKeepAlive(true);

            processCommunicationFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(this::processCommunication, 5, PROCESS_COMMUNICATION_PERIOD_MS, TimeUnit.MILLISECONDS);
            // Each tick checks running first; if the service has stopped, the task calls stop,
            // which catches a scheduled task left over from a stopped service.
            connectionCheckerFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
                if (running) {
                    checkConnection();
                } else
                    stop("Leftover service detected while performing connection check");
            }, CONNECTION_CHECKER_PERIOD_MINUTES, CONNECTION_CHECKER_PERIOD_MINUTES, TimeUnit.MINUTES);
            //Start the service
            start(null);
            return 0;
        } catch (IOException e) {
            // Only the stream getters and socket options can throw here, so a failure returns -1
            // before either task is scheduled.
            return -1;
        }
    }

    @Override
    public int sendData(byte[] data, int inx, int length) {
        if (running) {
            try {
                networkOutputStream.write(data, inx, length);
                networkOutputStream.flush();
                // Success reports the full length; a failure, or a call while not running, returns
                // 0.
                return length;
            } catch (SocketException e) {
                Notification.report(getServiceName(), Severity.WARNING, "Socket Exception while sending data: " + e.getMessage());
                stop("Socket Exception while sending data: " + e.getMessage());
                logger.warn(e);
            } catch (IOException e) {
                Notification.report(getServiceName(), Severity.WARNING, "IO Exception while sending data: " + e.getMessage());
                stop("IO Exception while sending data: " + e.getMessage());
                logger.warn(e);
            }/*Failed to send data*/
        }
        return 0;
    }

    @Override
    public int close() {
        try {
            /*Cancel future tasks*/
            if (processCommunicationFuture != null) processCommunicationFuture.cancel(true);
            if (connectionCheckerFuture != null) connectionCheckerFuture.cancel(true);
            /*Close connection resources*/
            networkInputStream.close();
            networkOutputStream.close();
            socket.close();
            return 0;
        } catch (Exception e) {
            // Any exception, including the one from a stream that was never set because connect
            // failed early, yields -1, and the resources after it in the sequence stay open.
            return -1;
        }
    }

    /**
     * Sends a ping when nothing has been received for longer than the ping timeout.
     */
    private void checkConnection() {
        // receiveTimestamp starts at 0, so the first check, two minutes after connect, sends a
        // ping unless a buffer longer than two bytes has already arrived.
        if (System.currentTimeMillis() - receiveTimestamp > DEFAULT_PING_TIMEOUT) {
            // The ping runs as its own executor task rather than inside the checker tick.
            DefaultScheduledExecutor.getExecutor().execute(this::sendPing);
        }

    }

    private void processCommunication() {
        if (running) {
            try { //Receiving message data (bytes) from socket
                receiveFromNetwork();
            } catch (SocketException e) {
                Notification.report(getServiceName(), Severity.WARNING, "Socket Exception while receiving service data: " + e.getMessage());
                stop("Socket Exception while receiving service data: " + e.getMessage());
                logger.warn(e);
            } catch (IOException e) {
                Notification.report(getServiceName(), Severity.WARNING, "IO Exception while receiving service data: " + e.getMessage());
                stop("IO Exception while receiving service data: " + e.getMessage());
                logger.warn(e);
            }/*Done receiving*/
        } else {
            stop("Leftover service detected");
        }
    }

    /**
     * Reads available bytes; a packet is complete when it ends with two newline characters.
     *
     * @throws IOException
     */
    private void receiveFromNetwork() throws IOException {
        /*Get available bytes in input stream */
        int availableBytes = networkInputStream.available();
        if (availableBytes >= 0) {
            // Example: with 16000 bytes held and 500 available, 16500 exceeds 16384, so the
            // partial packet is dropped and reading restarts at index 0.
            if (receivedSize + availableBytes > MAXIMUM_PACKET_SIZE) {
                receivedSize = 0; /*Reached maximum size (dump data)*/
            }
            while (networkInputStream.available() > 0 && receivedSize < MAXIMUM_PACKET_SIZE) {
                // Each read is capped at the space left in the buffer, so it never writes past the
                // end.
                receivedSize += networkInputStream.read(buffer, receivedSize, MAXIMUM_PACKET_SIZE - receivedSize);
            }
            // Only buffers longer than two bytes count as traffic for the liveness check, so a
            // bare two-newline packet is neither timestamped nor delivered.
            if (receivedSize > 2) {
                receiveTimestamp = System.currentTimeMillis();
                if (buffer[receivedSize - 1] == '\n' && buffer[receivedSize - 2] == '\n') {
                    // For "ab\n\n", receivedSize is 4 and bytes 0 to 1 are delivered without the
                    // two terminators; resetting the count then starts the next packet at index 0.
                    processReceivedData(buffer, 0, receivedSize - 2);
                    receivedSize = 0;
                }
            }
        }
    }
}
