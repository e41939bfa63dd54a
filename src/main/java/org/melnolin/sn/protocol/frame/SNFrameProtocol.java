/*
 * Sending prefixes a header encoding the payload length and, when the subclass's overhead is more
 * than one byte, appends the trailer from getTrailer, then passes the frame to the first lower
 * binding. Received bytes go through receiveData, which first drops a frame left incomplete past
 * the timeout, into parse, which finds headers, gathers each frame into a reused buffer and shows
 * bytes outside frames as output. processFrame checks the trailer, re-parses the rest after a
 * mismatch and routes a good payload by its first byte to an upper binding. The CRC check, the
 * dump flag and the timeout are read from the lower binding's preset when it binds.
 */
package org.melnolin.sn.protocol.frame;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Arrays;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;

/**
 * Common base class for SN-Frame layer protocols.
 * <p>
 * A frame is a header byte <code>base | (n-1)</code> followed by n = 1..64 payload bytes and an optional
 * trailer (CRC). The header is also the protocol ID by which the physical layer routes the frame. The
 * payload starts with the protocol ID of the upper layer (transport, message or stream).
 */
public abstract class SNFrameProtocol extends SNProtocol {

    private static final Logger logger = LogManager.getLogger(SNFrameProtocol.class);

    /** Maximum payload of a frame */
    public static final int MAX_PAYLOAD_SIZE = 64;
    /** Default time after which a partly received frame is discarded */
    public static final int DEFAULT_FRAME_TIMEOUT = 1000;

    /**
     * The low six bits hold n-1, so 0x3F encodes the largest payload of 64 bytes.
     */
    private static final int LENGTH_MASK = 0x3F;
    /**
     * The top two bits hold the header base, e.g. 0x80 or 0xC0.
     */
    private static final int HEADER_MASK = 0xC0;

    /**
     * Frames lost to the timeout or with no upper binding for their protocol ID; added to
     * getErrorCountSum.
     */
    protected long rx_dropped_count = 0;
    /**
     * Frames whose trailer did not match; each is also counted in rxErrorCount.
     */
    protected long rx_crc_error_count = 0;

    /**
     * Loaded from the preset in onLowerBind; the setters also store the new value in the preset.
     */
    private boolean checkCRC = true;
    private boolean dumpFrame = false;
    private int frameTimeout = DEFAULT_FRAME_TIMEOUT;

    /* Receive state: the frame being collected */
    private final byte[] frame = new byte[MAX_PAYLOAD_SIZE + 2];
    /**
     * Bytes of the current frame collected so far; 0 means parse is searching for a header.
     */
    private int frameIndex = 0;
    /**
     * Expected total of header, payload and trailer, taken from the header.
     */
    private int frameSize = 0;
    /**
     * When the header arrived, compared against frameTimeout on the next receive.
     */
    private long frameStartTime = 0;

    /**
     * Returns the header base (the header bits above the length field).
     */
    protected abstract int getHeaderBase();

    /**
     * Returns the trailer (check sum) of the frame held in buffer from index to index+length.
     * Only called when the frame has a trailer.
     */
    protected byte getTrailer(byte[] buffer, int index, int length) {
        // Default for frames without a trailer; callers only use the result when the overhead
        // leaves room for one.
        return 0;
    }

    /**
     * Returns the name used as identifier.
     */
    protected abstract String getFrameName();

    @Override
    public Layer getLayer() {
        return Layer.FRAME;
    }

    @Override
    public boolean isValidProtocolID(int protocolID) {
        // The byte must have no bits above 0xFF and its top two bits must equal the base; e.g.
        // with base 0xC0, 0xC5 passes as a 6-byte payload while 0x85 and 0x1C5 fail.
        return (protocolID & ~(HEADER_MASK | LENGTH_MASK)) == 0 && (protocolID & HEADER_MASK) == getHeaderBase();
    }

    public boolean isCheckCRCEnabled() {
        return checkCRC;
    }

    public void setCheckCRC(boolean check) {
        checkCRC = check;
        // Stored per preset so the next bind restores it.
        preferencesHandler.setCRCMode(getPreset(), check);
    }

    public boolean isDumpFrameEnabled() {
        return dumpFrame;
    }

    public void setDumpFrame(boolean dump) {
        dumpFrame = dump;
        preferencesHandler.setDumpSNPmode(getPreset(), dump);
    }

    @Override
    public int sendData(byte[] buffer, int index, int length, SNProtocol reference) {
        final SNProtocol binder = getFirstLowerBind();
        // No lower binding, or a payload outside 1..64, counts a transmit error and sends nothing.
        if (binder == null || length < 1 || length > MAX_PAYLOAD_SIZE) {
            txErrorCount++;
            return -1;
        }
        // The overhead includes the header, so the frame is length + 1 bytes without a trailer and
        // length + 2 with one.
        final byte[] data = new byte[length + getOverheadSize()];
        // e.g. base 0x80 and 10 payload bytes give the header 0x89.
        data[0] = (byte) (getHeaderBase() | (length - 1));
        System.arraycopy(buffer, index, data, 1, length);
        // The trailer covers both header and payload.
        if (data.length > length + 1) {
            data[length + 1] = getTrailer(data, 0, length + 1);
        }
        if (dumpFrame) {
            sendOutput(OutputCallable.OutputType.INFO, "Tx(" + data.length + ") : " + ByteUtil.bytesToHex(data));
        }
        binder.sendData(data, 0, data.length, this);
        txCount++;
        return 0;
    }

    @Override
    public synchronized int receiveData(byte[] buffer, int index, int length, SNProtocol reference) {
        // The stale partial frame is dropped before the new bytes are parsed, so they start a
        // fresh header search.
        if (frameIndex > 0 && System.currentTimeMillis() - frameStartTime > frameTimeout) {
            logger.debug(this + " frame timeout, discarding " + frameIndex + " bytes");
            rx_dropped_count++;
            frameIndex = 0;
        }
        parse(buffer, index, length);
        return 0;
    }

    /**
     * Collects frames from the data, hands completed frames on and shows bytes outside of frames as output.
     */
    private void parse(byte[] buffer, int index, int length) {
        final int end = index + length;
        // Start of a pending run of bytes outside any frame, -1 when there is none.
        int other = -1;
        for (int i = index; i < end; ) {
            if (frameIndex == 0) {
                final int b = buffer[i] & 0xFF;
                if (isValidProtocolID(b)) {
                    // The pending run of non-frame bytes is shown before the frame starts.
                    showOther(buffer, other, i);
                    other = -1;
                    // e.g. header 0x85 with a 2-byte overhead gives 6 + 2 = 8 bytes.
                    frameSize = (b & LENGTH_MASK) + 1 + getOverheadSize();
                    frameStartTime = System.currentTimeMillis();
                    frame[frameIndex++] = buffer[i++];
                } else {
                    // A zero byte does not start a run, but zeros after a started run stay in it.
                    if (b != 0 && other < 0) {
                        other = i;
                    }
                    i++;
                }
            } else {
                // Copies as much of the frame as this chunk holds; a frame split across calls
                // continues on the next call.
                final int n = Math.min(frameSize - frameIndex, end - i);
                System.arraycopy(buffer, i, frame, frameIndex, n);
                frameIndex += n;
                i += n;
                if (frameIndex == frameSize) {
                    // Cleared before processFrame because a trailer mismatch calls parse again,
                    // which needs the header search state.
                    frameIndex = 0;
                    processFrame();
                }
            }
        }
        // The run is shown per call, so one cut across two calls appears in two pieces.
        showOther(buffer, other, end);
    }

    private void showOther(byte[] buffer, int from, int to) {
        if (from >= 0) {
            sendOutput(buffer, from, to - from);
        }
    }

    private void processFrame() {
        final int payloadSize = frameSize - getOverheadSize();
        if (dumpFrame) {
            sendOutput(OutputCallable.OutputType.INFO, "Rx(" + frameSize + ") : " + ByteUtil.bytesToHex(frame, frameSize));
        }
        // Only frames with a trailer are checked, since frameSize exceeds payloadSize + 1 only
        // when the overhead is 2.
        if (checkCRC && frameSize > payloadSize + 1 && getTrailer(frame, 0, payloadSize + 1) != frame[payloadSize + 1]) {
            rx_crc_error_count++;
            rxErrorCount++;
            // resynchronise on the next header within the bytes that followed the bad header
            parse(Arrays.copyOfRange(frame, 1, frameSize), 0, frameSize - 1);
            return;
        }
        // The payload leaves out header and trailer; its first byte is the upper layer's protocol
        // ID.
        final byte[] payload = Arrays.copyOfRange(frame, 1, payloadSize + 1);
        final SNProtocol binder = getUpperProtocolBind(payload[0] & 0xFF, true);
        if (binder != null) {
            rxCount++;
            processReceivers(binder, payload, 0, payload.length);
        } else {
            // Payloads whose ID no upper binding accepts count as dropped.
            rx_dropped_count++;
        }
    }

    @Override
    public boolean isPacketInProgress() {
        return frameIndex > 0;
    }

    @Override
    public int getRetryTimeout() {
        // The retry timeout follows the lower layer, or is 1 while unbound.
        final SNProtocol binder = getFirstLowerBind();
        if (binder != null) {
            return binder.getRetryTimeout();
        }
        return 1;
    }

    @Override
    public int getMaxTxSize() {
        // Caps the base class limit at the 64-byte frame payload.
        return Math.min(MAX_PAYLOAD_SIZE, super.getMaxTxSize());
    }

    @Override
    public synchronized void resetParameters(boolean resetCounters) {
        // Discards any partly collected frame; counters are cleared only when requested.
        frameIndex = 0;
        if (resetCounters) {
            rx_dropped_count = 0;
            rx_crc_error_count = 0;
        }
        super.resetParameters(resetCounters);
    }

    @Override
    protected void onLowerBind(SNProtocol instance) {
        assert instance != null;
        final String preset = instance.getPreset();
        // The identifier joins the frame name and the lower binding's preset.
        setIdentifiers(getFrameName(), preset);
        checkCRC = preferencesHandler.getCRCMode(preset);
        dumpFrame = preferencesHandler.getDumpSNPmode(preset);
        final SerialDriverSettings settings = preferencesHandler.getCommunicationPreset(preset);
        // A missing preset or a timeout of zero or less falls back to the default of 1000 ms.
        frameTimeout = (settings != null && settings.frameTimeout > 0) ? settings.frameTimeout : DEFAULT_FRAME_TIMEOUT;
    }

    @Override
    protected void onRelease(SNProtocol instance) {
        // Receive state is reset, counters kept, only once the last lower binding is gone.
        if (getFirstLowerBind() == null) {
            resetParameters(false);
        }
    }

    @Override
    protected List<Layer> getUpperLayerFilter() {
        return Arrays.asList(Layer.TRANSPORT, Layer.MESSAGE, Layer.CUSTOM);
    }

    @Override
    protected List<Layer> getLowerLayerFilter() {
        return Arrays.asList(Layer.PHYSICAL);
    }

    @Override
    public String getStatus(final boolean brief) {
        // The brief form leaves out the counts of lower and upper bindings.
        return "Rx Frames: " + rxCount +
                ", Rx Errors: " + rxErrorCount +
                ", Tx Frames: " + txCount +
                ", Tx Errors: " + txErrorCount +
                ", CRC Errors: " + rx_crc_error_count +
                ", Dropped: " + rx_dropped_count +
                (brief ? "" : ", Low Layers: " + lowerBinds.size() +
                ", Upper Layers: " + upperBinds.size());
    }

    @Override
    protected ObjectNode formatStatusNode(ObjectNode status) {
        status.put("crc_error", rx_crc_error_count);
        status.put("dropped", rx_dropped_count);
        status.put("crc_check", checkCRC);
        return status;
    }

    @Override
    public long getErrorCountSum() {
        // Adds the dropped frames to the base class sum.
        return super.getErrorCountSum() + rx_dropped_count;
    }

    @Override
    public String toString() {
        // Used as the prefix of the timeout debug log.
        return getIdentifier() + ".frame";
    }

    @Override
    public String getDataUnit() {
        return "frame";
    }
}
