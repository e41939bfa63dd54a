/*
 * Keeps one SequenceSortedBuffer per channel ID, created on the first frame seen for that channel,
 * so frames from different channels are reordered independently. put copies a frame and stores it
 * under its sequence number. drain visits channels 0 to 255 in turn, passes released frames to a
 * consumer and adds skipped gaps to a running drop count.
 */
package org.melnolin.sn.protocol.transport;

import java.util.Arrays;
import java.util.function.Consumer;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

final class SequenceSortedBufferHolder {
    private static final Logger logger = LogManager.getLogger(SequenceSortedBufferHolder.class);

    /**
     * Channel IDs come from one unsigned byte, so 256 slots cover every possible value.
     */
    private static final int MAXIMUM_CHANNEL_COUNT = 256;

    private final Object syncObject = new Object();
    private final Object[] channels = new Object[MAXIMUM_CHANNEL_COUNT];

    private final int samplesInPacket;
    private final int samplingRate;
    private final int intervalMs;

    private long droppedPackets = 0L;

    SequenceSortedBufferHolder(final int samplesInPacket, final int samplingRate, final int intervalMs) {
        this.samplesInPacket = samplesInPacket;
        this.samplingRate = samplingRate;
        this.intervalMs = intervalMs;
    }

    void put(final int channelId, final int sequence, final byte[] data, final int offset, final int length) {
        SequenceSortedBuffer<byte[]> channelBuffer;
        synchronized (syncObject) {
            channelBuffer = (SequenceSortedBuffer<byte[]>) channels[channelId];
            if (channelBuffer == null) {
                // 16383 is rounded up to 16384 slots, one per 14-bit sequence number.
                channels[channelId] = channelBuffer = new SequenceSortedBuffer<>(16383);
            }
        }
        // The copy keeps the stored frame independent of the caller's array. put returns false
        // when the slot is already filled or the sequence lies outside the half of the ring ahead
        // of the next one to release.
        if (!channelBuffer.put(Arrays.copyOfRange(data, offset, offset + length), sequence)) {
            logger.warn("unable to put packet in buffer,  channel: {}, seq: {}", channelId, sequence);
        }
    }

    void drain(final Consumer<byte[]> consumer) {
        for (int i = 0; i < MAXIMUM_CHANNEL_COUNT; ++i) {
            SequenceSortedBuffer<byte[]> channelBuffer;
            // Only the slot lookup is locked here; each channel buffer takes its own lock in get.
            synchronized (syncObject) {
                channelBuffer = (SequenceSortedBuffer<byte[]>) channels[i];
            }
            if (channelBuffer != null) {
                final SequenceSortedBufferOutput<byte[]> sequenceSortedBufferOutput = channelBuffer.get();
                if (sequenceSortedBufferOutput.getDroppedPackets() != 0) {
                    final int dropped = sequenceSortedBufferOutput.getDroppedPackets();
                    // Only the drain task updates this total, and the transport reads it after
                    // each drain.
                    droppedPackets += dropped;
                    logger.warn("{} input packets dropped for channel {}", dropped, i);
                }
                sequenceSortedBufferOutput.getPackets().forEach(consumer);
            }
        }
    }

    long getDroppedCount() {
        return droppedPackets;
    }
}
