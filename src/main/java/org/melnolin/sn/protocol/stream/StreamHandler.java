/*
 * Abstract base for stream endpoints, plus a static registry of open handlers that port allocation
 * and status listings read. createStreamHandler builds a TCP handler, since no other type is
 * produced. open registers the handler, stores the callback and protocol ID, then calls the
 * subclass openStream and marks it running only on success. Bytes from clients go through
 * processStreamData to the callback's sendStreamingData. Ending a client session calls
 * notifyDestroy, which makes the callback send an end-of-stream frame.
 */
package org.melnolin.sn.protocol.stream;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;

/**
 * Interface to generic data streams
 */
public abstract class StreamHandler {
    /**
     * Set in open; processStreamData and notifyDestroy dereference it, so open must come first.
     */
    private SNStreamProtocol callback;

    /**
     * Volatile because client session threads read it, for example in TCPStreamSession.writeData.
     */
    protected volatile boolean running = false;
    protected int protocolID = 1;

    /**
     * The copy-on-write list lets getStreamList iterate while other threads register or remove
     * handlers. The synchronized methods make the contains-then-add step atomic, so a handler is
     * listed at most once.
     */
    private static final List<StreamHandler> instances = new CopyOnWriteArrayList<>();

    private static final Logger logger = LogManager.getLogger(StreamHandler.class);

    static synchronized void addInstance(StreamHandler handler) {
        if (!instances.contains(handler)) {
            instances.add(handler);
        }
    }

    static synchronized void removeInstance(StreamHandler handler) {
        if (instances.contains(handler)) {
            instances.remove(handler);
        }
    }

    public static StreamHandler createStreamHandler(SNProtocol reference, int protocolID, StreamType type) {
        if (type == StreamType.TCP) {
            // Only TCP is built; FILE and any other type give null.
            return new TCPStreamHandler(TCPStreamHandler.getNextPortNumber(reference.getPreset(), protocolID));
        }
        return null;
    }

    public static synchronized StreamHandler[] getStreamList() {
        return getStreamList(null);
    }

    public static synchronized StreamHandler[] getStreamList(StreamType filter) {
        ArrayList<StreamHandler> data = new ArrayList<>();
        for (StreamHandler s : instances) {
            // A null filter includes handlers of every type.
            if ((filter == null) || (s.getType() == filter)) {
                data.add(s);
            }
        }
        StreamHandler[] array = new StreamHandler[data.size()];
        return data.toArray(array);
    }

    /**
     * Yields JSON such as [{"port":"33100","reference":"33100.1","adapter":"..."}], with port as a
     * string because getPort returns one.
     */
    public static String getFormattedStreamList(StreamType filter) {
        StreamHandler[] list = getStreamList(filter);
        ObjectMapper mapper = new ObjectMapper();
        ArrayNode array = mapper.createArrayNode();
        for (StreamHandler stream : list) {
            ObjectNode node = mapper.createObjectNode();
            array.add(node);
            node.put("port", stream.getPort());
            node.put("reference", stream.getReferenceID());
            node.put("adapter", stream.getCallbackReference().getIdentifier());
        }
        return array.toString();
    }

    /**
     * Opens a new stream
     *
     * @param id Protocol ID
     * @param callback Callback reference
     * @return return true if stream was opened
     */
    public boolean open(int id, SNStreamProtocol callback) {
        // The handler is registered before the subclass opens the stream. A failed open removes it
        // again and leaves running false.
        addInstance(this);
        this.callback = callback;
        protocolID = id;
        if (openStream()) {
            running = true;
        } else {
            removeInstance(this);
            return false;
        }
        return true;
    }

    /**
     * A unique ID to reference a stream object
     */
    public abstract String getReferenceID();

    /**
     * Closes an open stream
     *
     * @return return true if stream was successfully closed
     */
    public boolean close() {
        removeInstance(this);
        // Returns false without calling closeStream if the stream never ran; TCPStreamHandler
        // overrides this method entirely.
        return (running && closeStream());
    }

    public boolean isRunning() {
        return running;
    }

    /**
     * Get the port of this stream
     */
    public abstract String getPort();

    /**
     * Writes data to any connected streams
     *
     * @param buffer The raw byte buffer
     * @param index The offset index of array buffer to start at
     * @param length The number of bytes to process
     */
    public abstract void writeData(byte[] buffer, int index, int length);

    public boolean processStreamData(byte[] buffer, int index, int length) {
        // The trace text decodes the bytes with the platform default charset, next to a hex dump.
        logger.trace("TCP Read : len: " + length + " " + new String(Arrays.copyOfRange(buffer, index, index + length)) +
                " hex: " + ByteUtil.bytesToHex(buffer, index, length));
        // Passes a null reference; the result is false when the callback has no lower bind.
        return callback.sendStreamingData(buffer, index, length, null);
    }

    void notifyDestroy(TCPStreamSession session) {
        // The session argument is not used, so every ending session sends one end-of-stream frame.
        callback.sendEOSNotification();
    }

    public SNStreamProtocol getCallbackReference() {
        return callback;
    }

    public abstract StreamType getType();

    public abstract List<String> getClientIDList();

    protected abstract boolean openStream();

    protected abstract boolean closeStream();

    public enum StreamType {
        TCP,
        FILE
    }
}
