/*
 * Frames outgoing payloads with a 4-byte header (protocol ID, channel, 14-bit transmit counter)
 * and passes them to the first lower bind. Incoming frames are not delivered at once but stored
 * per channel by sequence number in a SequenceSortedBufferHolder. A task scheduled in onLowerBind
 * drains that holder every 100 ms and hands the released frames, in sequence order, to
 * processPacket. processPacket strips the header and skip bytes and routes the rest to the upper
 * bind chosen by channel and upper protocol ID. The holder is created in onLowerBind, so
 * receiveData depends on that call having run, and onRelease cancels the drain task once no lower
 * bind is left.
 */
package org.melnolin.sn.protocol.transport;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Objects;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class LongTransportHandler extends SNTransportProtocol {

    public static final int ID = 125;

    private static final Logger logger = LogManager.getLogger(LongTransportHandler.class);

    /**
     * Sequence numbers wrap at 14 bits, from 0 to 16383, matching the 16384-slot per-channel
     * reorder buffers.
     */
    private static final int COUNTER_MASK = (1 << 14) - 1;
    private static final int REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS = 100;
    private static final int SAMPLES_IN_LONG_FORMAT_PACKET = 24;

    /**
     * Sequence number stamped into the next outgoing frame; resetParameters sets it back to 0.
     */
    private int transmitCount = 0;
    private int streamTransmitCount = 0;

    private AtomicReference<SequenceSortedBufferHolder> longProtocolChannelBuffers = new AtomicReference<>();

    private ScheduledFuture<?> drainFuture;

    public LongTransportHandler() {
        super();
    }

    @Override
    public boolean isValidProtocolID(int protocolID) {
        return (protocolID == ID);
    }

    @Override
    public int sendData(@Nonnull final byte[] buffer, final int index, final int length, @Nonnull final SNProtocol reference) {
        Objects.requireNonNull(reference, "SNProtocol reference must not be null");

        final int channel = reference.getChannel();
        if (channel >= 0) {
            final SNProtocol binder = getFirstLowerBind();
            if (binder != null) {
                final byte[] data = new byte[length + getOverheadSize()];
                // Header layout: byte 0 is the protocol ID, byte 1 the low 8 bits of the channel,
                // and bytes 2 and 3 the counter in little-endian order with only 6 bits in the
                // high byte. For example, counter 300 (0x12C) gives 0x2C then 0x01, which
                // receiveData reads back as 300.
                data[0] = (byte) ID;
                data[1] = (byte) (channel & 0xff);
                data[2] = (byte) (transmitCount & 0xff);
                data[3] = (byte) ((transmitCount & 0x3f00) >> 8);

                System.arraycopy(buffer, index, data, getOverheadSize(), length);

                binder.sendData(data, 0, data.length, this);
                txCount++;
                // After 16383 the counter returns to 0.
                transmitCount = (transmitCount + 1) & COUNTER_MASK;
                return 0;
            }
        }

        // Reached for a negative channel or when no lower bind exists.
        txErrorCount++;
        return -1;
    }

    @Override
    public int receiveData(final byte[] buffer, final int index, final int length, final SNProtocol reference) {
        final ByteBuffer b = ByteBuffer.wrap(buffer, index, length).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (b.get() == ID) {
                // A frame holding only the header carries no upper protocol ID, so it counts as an
                // error and is not buffered.
                if (length <= getOverheadSize()) {
                    rxErrorCount++;
                    return 0;
                }
                final int channelId = b.get() & 0xff;
                final int sequence = b.getShort() & COUNTER_MASK;
                // The whole frame, header included, is copied into the buffer; processPacket later
                // rereads the channel from byte 1.
                longProtocolChannelBuffers.get().put(channelId, sequence, buffer, index, length);
            }
        } catch (final Exception e) {
            logger.warn(e);
        }
        return 0;
    }

    @Override
    public int getRetryTimeout() {
        final SNProtocol binder = getFirstLowerBind();
        if (binder != null) {
            // For example, a lower timeout of 50 with 3 upper binds gives 150.
            return binder.getRetryTimeout() * getUpperBindCount();
        }
        return 1;
    }

    @Override
    public void onLowerBind(final SNProtocol instance) {
        Objects.requireNonNull(instance, "SNProtocol instance must not be null");
        setIdentifiers("LongTransport", instance.getPreset());

        longProtocolChannelBuffers.set(new SequenceSortedBufferHolder(SAMPLES_IN_LONG_FORMAT_PACKET, 100 * 1000, REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS));

        // On each run, every channel releases about half of its buffered frames, rounded up, in
        // sequence order. Frames therefore wait at least one interval so late arrivals can fill
        // gaps, and any gaps passed over are counted as dropped.
        drainFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(() -> {
            final SequenceSortedBufferHolder sequenceSortedBufferHolder = longProtocolChannelBuffers.get();
            if (sequenceSortedBufferHolder != null) {
                sequenceSortedBufferHolder.drain(data -> processPacket(data, 0, data.length));
                rx_dropped_count = sequenceSortedBufferHolder.getDroppedCount();
            }
        }, 0, REQUEST_LONG_FORMAT_PACKETS_INTERVAL_MS, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onRelease(final SNProtocol instance) {
        // The counter is reset and the drain task stopped only when the last lower bind is gone.
        if (getFirstLowerBind() == null) {
            resetParameters(false);
            drainFuture.cancel(true);
        }
    }

    @Override
    public int getOverheadSize() {
        return 4;
    }

    private void processPacket(final byte[] data, final int inx, final int length) {
        final int payloadLength = length - this.getOverheadSize();
        if (payloadLength < 1 || data.length < inx + length) {
            rxErrorCount++;
            return;
        }
        final int channelId = data[inx + 1] & 0xff;
        // Leading payload bytes that getSkipByteCount reports are passed over; at least one byte
        // must remain, and it is the upper protocol ID.
        final int skip = this.getSkipByteCount(data, inx + this.getOverheadSize(), payloadLength);
        if (skip < 0 || skip >= payloadLength) {
            rxErrorCount++;
            return;
        }
        final int upperId = data[inx + this.getOverheadSize() + skip] & 0xff;
        final SNProtocol binder = this.getUpperProtocolBind(upperId, channelId, true);
        if (binder != null) {
            // The forwarded message starts at the upper protocol ID byte; for example, length 20
            // with skip 1 gives 20 - 4 - 1 = 15 bytes.
            final byte[] msg = new byte[length - this.getOverheadSize() - skip];
            System.arraycopy(data, inx + this.getOverheadSize() + skip, msg, 0, msg.length);
            binder.receiveData(msg, 0, msg.length, this);
            rxCount++;
        } else {
            rxErrorCount++;
        }
    }

    @Override
    public void resetParameters(final boolean resetCounters) {
        transmitCount = 0;
        super.resetParameters(resetCounters);
    }
}
