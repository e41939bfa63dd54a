/*
 * Carries the bytes of one protocol ID between a lower protocol binding and a TCP stream handler.
 * Outgoing data is cut into chunks that fit the lower layer's maximum transmit size. Each chunk
 * gets the protocol ID as its first byte, except when the lower binding is a UART adapter with
 * stream attach enabled. Incoming frames lose their first byte and the rest is written to the
 * stream. The handler is opened on lower bind and closed, along with any pending file send, once
 * no lower binding remains; a finished file send is followed by an end-of-stream frame.
 */
package org.melnolin.sn.protocol.stream;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SendFileRunnable;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Stream Protocol Implementation
 * <p>
 * Pipes the data of a single protocol ID between the lower layer and a TCP stream.
 */
public class SNStreamProtocol extends SNProtocol {
    public static final int ID_MIN = 1;
    public static final int ID_MAX = 15;

    private static final Logger logger = LogManager.getLogger(SNStreamProtocol.class);

    /**
     * The only ID isValidProtocolID accepts, and the byte placed at the front of each prefixed
     * frame and of the end-of-stream frame.
     */
    protected int protocolID;
    /**
     * Kept so onRelease can cancel a file send that is still scheduled or running.
     */
    private ScheduledFuture<?> sendFileFuture;

    /**
     * Null until onLowerBind, and it may stay null if creation fails, so every reader checks it
     * first.
     */
    private StreamHandler stream;

    /**
     * Constructor
     * <p>
     * Construct a Stream Protocol using the given protocol ID and pipe data to/from the upper layer via stream
     *
     * @param protocolID id (see {@link #ID_MIN} to {@link #ID_MAX})
     */
    public SNStreamProtocol(int protocolID)
    {
        super();
        this.protocolID = protocolID;
    }

    @Override
    public String getProtocolLayerName()
    {
        return "Stream Protocol";
    }

    @Override
    public String getDataUnit()
    {
        return "byte";
    }

    @Override
    public String getStatus(boolean brief) {
        return "Rx Bytes: " + rxCount + ", Rx Errors: " + rxErrorCount + ", Tx Bytes: " + txCount + ", Tx Errors: " +
                txErrorCount + ", Port: " + (stream != null ? stream.getPort() : "-1") + ", Adapter: " + getID() + ", Channel: " + getChannel() +
                ", Protocol: " + protocolID;
    }

    /**
     * Returns an empty string when the stream is not running or has no clients; otherwise
     * something like "Connected Clients: 2, a, b".
     */
    public String getClientStatus() {
        String status = "";
        if (stream != null && stream.isRunning()) {
            List<String> clients = stream.getClientIDList();
            if (!clients.isEmpty()) {
                StringBuilder sb = new StringBuilder(String.format("Connected Clients: %d", clients.size()));
                for (String c : clients) {
                    sb.append(String.format(", %s", c));
                }
                status = sb.toString();
            }
        }
        return status;
    }

    public String getStreamPort() {
        return stream != null && stream.isRunning() ? stream.getPort() : "-1";
    }

    public String getStreamPortWithClientCount() {
        String status = "";
        if (stream != null && stream.isRunning()) {
            List<String> clients = stream.getClientIDList();
            status = String.format("Stream TCP: %s (%d)", getStreamPort(), clients.size());
        }
        return status;
    }

    public String getIDWithPort() {
        return String.format("%s (%s)", getID(), getStreamPort());
    }

    @Override
    protected ObjectNode formatStatusNode(ObjectNode status)
    {
        // Unlike getStreamPort, this reports the handler's port even when the stream is not
        // running, and "-1" only when no handler exists.
        status.put("port", stream != null ? stream.getPort() : "-1");
        status.put("adapter", getID());
        status.put("channel", getChannel());
        status.put("protocol", protocolID);
        List<String> clients = stream != null ? stream.getClientIDList() : List.of();

        ArrayNode array = status.putArray("clients");
        for (String s : clients) {
            array.add(s);

        }
        return status;
    }

    @Override
    public boolean isValidProtocolID(int protocolID)
    {
        return (protocolID == this.protocolID);
    }

    @Override
    public Layer getLayer()
    {
        return Layer.CUSTOM;
    }

    @Override
    public void sendFile(File file)
    {
        // The zero-delay schedule runs the send on the shared executor so the caller returns at
        // once.
        if (!sendingFile) {
            sendFileFuture = DefaultScheduledExecutor.getExecutor().schedule(new SendFileRunnable(file, this), 0,
                    TimeUnit.MILLISECONDS);
        } else {
            logger.error("Unable to send file, another send file operation already in progress.");
        }
    }

    @Override
    public int sendData(byte[] buffer, int index, int length, SNProtocol reference)
    {
        return sendData(buffer, index, length, false);
    }

    @Override
    public boolean sendStreamingData(byte[] buffer, int index, int length, SNProtocol reference) {
        return (sendData(buffer, index, length, true) >= 0);
    }

    /**
     * The frame holds only the protocol ID byte with no payload, and counts as one transmitted
     * byte. Without a lower binding it counts a transmit error and returns false.
     */
    boolean sendEOSNotification() {
        SNProtocol handler = getFirstLowerBind();
        if (handler != null) {
            byte[] data = new byte[1];
            data[0] = (byte) this.protocolID;
            handler.sendData(data, 0, data.length, this);
            ++txCount;
            logger.debug("Sent EOS notification");
            return true;
        } else {
            ++txErrorCount;
            return false;
        }
    }

    @Override
    public void notifySendFileFinish(boolean success) {
        // Sent after the superclass bookkeeping, whether or not the send succeeded.
        super.notifySendFileFinish(success);
        sendEOSNotification();
    }

    /**
     * Example: max transmit size 64 on a prefixed link gives 63 payload bytes per chunk, so 130
     * bytes go out as frames of 64, 64 and 5 bytes. txCount grows by payload bytes only. A length
     * of 0 sends nothing and returns 0. The lower layer's result is ignored, so -1 means only that
     * there was no lower binding.
     */
    private int sendData(byte[] buffer, int index, int length, boolean stream) {
        SNProtocol handler = getFirstLowerBind();
        if (handler != null) {
            boolean serial = isSerialForwardConnection(handler);
            // Reserve one byte for the protocol ID unless forwarding to a serial channel
            int maxSize = getMaxTxSize() - (serial ? 0 : 1);
            for (int i = 0; i < length; ) {
                int len = length - i;
                if (len > maxSize) {
                    len = maxSize;
                }
                byte[] data = new byte[len + (serial ? 0 : 1)];
                if (!serial) {
                    data[0] = (byte) this.protocolID;
                }
                System.arraycopy(buffer, index + i, data, (serial ? 0 : 1), len);
                if (stream) {
                    handler.sendStreamingData(data, 0, data.length, this);
                } else {
                    handler.sendData(data, 0, data.length, this);
                }
                txCount += len;
                i += len;
            }
            return 0;
        } else {
            ++txErrorCount;
            return -1;
        }
    }

    // Detect if this is a direct connection to an adapter, which indicates this is a serial channel
    private boolean isSerialForwardConnection(SNProtocol handler) {
        // The cast is made only after the layer check shows a physical handler.
        if (handler.getLayer() == Layer.PHYSICAL) {
            SNPhysicalProtocol phy = (SNPhysicalProtocol) handler;
            return ((phy.getAdapterType() == AdapterType.UART) && phy.isAttachStreamProtocolEnabled());
        }
        return false;
    }

    @Override
    public int receiveData(byte[] buffer, int index, int length, SNProtocol reference)
    {
        // The length check is needed because the first byte is dropped. A one-byte frame writes
        // nothing but still returns 0, and rxCount excludes the ID byte.
        if ((stream != null) && stream.isRunning() && (length > 0)) {
            // Skip the leading protocol ID byte
            stream.writeData(buffer, index + 1, length - 1);
            rxCount += (length - 1);
            return 0;
        } else {
            ++rxErrorCount;
            return -1;
        }
    }

    @Override
    public int getRetryTimeout()
    {
        return 10;
    }

    @Override
    public void onLowerBind(SNProtocol instance)
    {
        // Only checked when assertions are enabled; a null here would fail on the next line
        // anyway.
        assert instance != null;
        // For example, protocol 3 becomes "Stream3", paired with the lower binding's preset.
        setIdentifiers("Stream" + protocolID, instance.getPreset());
        // Failure is only logged and the binding stays. receiveData then returns -1 for every
        // frame, because the stream is null or not running.
        if (!initializeStreamHandler(protocolID)) {
            logger.warn("Unable to initialize stream handler for protocol " + Integer.toHexString(protocolID));
        }
    }

    @Override
    public void onRelease(SNProtocol instance) {
        // Teardown waits until the last lower binding is gone, so releasing one of several
        // bindings keeps the stream open.
        if (getFirstLowerBind() == null) {
            closeStreamHandler();
            stopSendFileThread();
        }
    }

    @Override
    public int getOverheadSize()
    {
        // The one byte is the protocol ID prefix added by sendData.
        return 1;
    }

    private synchronized boolean initializeStreamHandler(int protocolID) {
        stream = StreamHandler.createStreamHandler(this, protocolID, StreamHandler.StreamType.TCP);
        return ((stream != null) && stream.open(protocolID, this));
    }

    private void closeStreamHandler() {
        if (stream != null) {
            logger.debug("Closing stream " + stream.getReferenceID());
            stream.close();
            // The handler is also unregistered from StreamHandler's instance tracking after
            // closing.
            StreamHandler.removeInstance(stream);
        }
    }

    private void stopSendFileThread() {
        if (sendFileFuture != null) {
            // Passing true interrupts the send if it is already running, not just one still
            // waiting to start.
            sendFileFuture.cancel(true);
            sendFileFuture = null;
        }
    }
}
