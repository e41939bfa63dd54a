/*
 * Carries what one drain of a channel buffer yields: the frames released in sequence order and the
 * number of empty slots skipped over.
 */
package org.melnolin.sn.protocol.transport;

import java.util.List;

public final class SequenceSortedBufferOutput<T> {
    private final List<T> packets;
    private final int droppedPackets;

    public SequenceSortedBufferOutput(final List<T> packets, final int droppedPackets) {
        this.packets = packets;
        this.droppedPackets = droppedPackets;
    }

    public List<T> getPackets() {
        return packets;
    }

    public int getDroppedPackets() {
        return droppedPackets;
    }
}
