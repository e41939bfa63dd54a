package org.melnolin.sn.protocol.transport;

import java.util.ArrayList;

import javax.annotation.Nonnull;

/**
 * Ring buffer indexed by sequence number masked to the buffer size. Entries may arrive out of
 * order, and get() releases them in sequence order from inputPtr.
 */
final class SequenceSortedBuffer<T> {

    private static final int OUTPUT_OVERSIZE = 16;
    private static final int DEFAULT_INTERVAL_TOLERANCE_MULTIPLIER = 4;

    private final Object[] dataStore;
    private final int inputMask;
    private final Object syncObject = new Object();

    private int inputPtr;
    private int inputCounter;
    private boolean sequenceStarted;

    /**
     * Constructor with ceil rounding to power of two,
     *
     * @param packetCount Number of packets, that get
     *                    might need to be stored
     */
    SequenceSortedBuffer(final int packetCount) {
        // The size must be a power of two so that masking gives the slot. For example, 16383
        // becomes 16384 and 16 stays 16.
        final int sz = (packetCount != 0 && (packetCount & (packetCount - 1)) == 0) ? packetCount : nextPowerOf2(packetCount);
        dataStore = new Object[sz];
        inputMask = sz - 1;
    }

    /**
     * Constructor with ceil rounding to power of two,
     *
     * @param samplesInPacket  Number of samples in one packet
     * @param samplingRate     Number of samples per second
     * @param intervalMs       interval in milliseconds for get
     *                         requests
     * @param intervalToleranceMultiplier Multiplier for interval,
     *                         to calculate an appropriate buffer size
     */
    private SequenceSortedBuffer(final int samplesInPacket, final int samplingRate, final int intervalMs, final int intervalToleranceMultiplier) {
        // Each division truncates. For example, 24 samples, 100000/s, 100 ms and multiplier 4 give
        // 10000/24 = 416, then 416 * 4 = 1664, rounded up to 2048.
        this((samplingRate * intervalMs / 1000 / samplesInPacket) * intervalToleranceMultiplier);
    }

    /**
     * Constructor with ceil rounding to power of two,
     *
     * @param samplesInPacket  Number of samples in one packet
     * @param samplingRate     Number of samples per second
     * @param intervalMs       interval in milliseconds for get
     *                         requests
     */
    SequenceSortedBuffer(final int samplesInPacket, final int samplingRate, final int intervalMs) {
        this(samplesInPacket, samplingRate, intervalMs, DEFAULT_INTERVAL_TOLERANCE_MULTIPLIER);
    }

    /**
     *
     * @param data      packet to store
     * @param timeStamp sequence number of the packet
     * @return false if previous entry was overwritten or the packet
     *         is older than the already released ones
     */
    boolean put(@Nonnull final T data, final int timeStamp) {
        // Sequence numbers are taken modulo the buffer size.
        final int arrayIndex = timeStamp & inputMask;
        final boolean ret;
        synchronized(syncObject) {
            // The first packet sets the read position.
            if (!sequenceStarted) {
                sequenceStarted = true;
                inputPtr = arrayIndex;
            }
            // Only packets up to half the ring ahead of inputPtr are accepted. With 16384 slots
            // that is a distance of 0 to 8191. Anything else counts as already released.
            if (((arrayIndex - inputPtr) & inputMask) > (inputMask >> 1)) {
                return false;
            }
            // A duplicate sequence replaces the stored entry, returns false and does not raise the
            // count.
            ret = (dataStore[arrayIndex] == null);
            dataStore[arrayIndex] = data;
            if (ret) {
                inputCounter++;
            }
        }
        return ret;
    }

    SequenceSortedBufferOutput<T> get() {
        // The count is read outside the lock and only sizes the list.
        final ArrayList<T> packets = new ArrayList<>(inputCounter + OUTPUT_OVERSIZE);
        int droppedPackets = 0;
        synchronized(syncObject) {
            // Releases half the stored packets, rounded up. With 5 stored, 3 are released.
            final int cnt = getCounterWithDelay(inputCounter);
            // Empty slots passed over count as dropped. The loop ends because inputCounter counts
            // only occupied slots.
            for (int i = 0; i < cnt;) {
                if (dataStore[inputPtr] != null) {
                    packets.add((T) dataStore[inputPtr]);
                    dataStore[inputPtr] = null;
                    ++i;
                } else {
                    ++droppedPackets;
                }
                inputPtr = (inputPtr + 1) & inputMask;
            }
            inputCounter -= cnt;
        }
        return new SequenceSortedBufferOutput<>(packets, droppedPackets);
    }


    /**
     * Number of packets to release now: half of the stored
     * packets, rounded up, the rest stays buffered
     * @return number of packets to release
     */
    private int getCounterWithDelay(final int counter) {
        return (counter + 1) / 2;
    }

    /**
     * Ceil rounding to next power of 2
     *
     * @param value value to round up
     * @return next power of 2 at or above 'value'
     */
    private int nextPowerOf2(final int value) {
        // Example: 5 becomes 4, the shifts spread its bits to 7, and the increment gives 8.
        int v = value - 1;
        v |= v >>> 1;
        v |= v >>> 2;
        v |= v >>> 4;
        v |= v >>> 8;
        v |= v >>> 16;
        return ++v;
    }
}
