package org.melnolin.sn.io.record;

/**
 * Mutable position in a record buffer, shared between search calls.
 */
final class BufferIndex {
    /**
     * Kept in an object so a search call can move the position seen by its caller.
     */
    private long index;

    BufferIndex(long index) {
        this.index = index;
    }

    long getIndex() {
        return index;
    }

    void setIndex(long index) {
        this.index = index;
    }
}
