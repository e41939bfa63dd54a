/*
 * Fixed-size ring buffer that preallocates maximumSize Message objects and reuses them. put
 * overwrites the slot at currentIndex, and once the buffer is full it also advances startIndex so
 * the oldest entry is dropped. remove returns the stored slot object itself, which a later
 * wrapping put will overwrite. Every method that changes state is synchronized.
 */
package org.melnolin.sn.protocol.message;

import java.util.Objects;

import javax.annotation.Nonnull;

public final class MessageFifo {
    private final int maximumSize;

    private final Message[] storage;

    private int currentSize;

    private int currentIndex;

    private int startIndex;

    public MessageFifo(int maximumSize) {
        this.maximumSize = maximumSize;
        storage = new Message[maximumSize];
        for (int i = 0; i < this.maximumSize; i++) {
            storage[i] = new Message(0, null, null, MessageFlags.MID_NORMAL);
        }
    }

    public synchronized int size() {
        return currentSize;
    }

    /**
     * Only the indices reset; slots keep their old contents until overwritten.
     */
    public synchronized void clear() {
        currentSize = 0;
        currentIndex = 0;
        startIndex = 0;
    }

    public int getMaximumSize() {
        return maximumSize;
    }

    public synchronized boolean isFull() {
        return currentSize == maximumSize;
    }

    public synchronized Message remove() {
        Message last = null;
        if (currentSize > 0) {
            last = storage[startIndex];
            startIndex = (startIndex + 1) % maximumSize;
            currentSize--;
        }
        return last;
    }

    public synchronized void put(@Nonnull Message message) {
        Objects.requireNonNull(message);
        put(message.getNumber(), message.getDescription(), message.getArgs(), message.getFlags(), message.getStatus());
    }

    public synchronized void put(int number, byte[] desc, byte[] args, MessageFlags flags, MessageStatus status) {
        long ts = System.currentTimeMillis();

        storage[currentIndex].setNumber(number, ts);
        storage[currentIndex].setDescription(desc, ts);
        // setArgs ignores null, so null args leave the slot's previous bytes in place.
        storage[currentIndex].setArgs(args, ts);
        // Flags are OR-ed into what the reused slot held: 0x5000 followed by 0xC000 gives 0xD000,
        // which becomes MID_NORMAL.
        storage[currentIndex].setFlags(flags, null);
        storage[currentIndex].setStatus(status);

        currentIndex = (currentIndex + 1) % this.maximumSize;
        // When full, currentIndex equalled startIndex, so the oldest entry was just overwritten
        // and startIndex moves past it.
        if (currentSize >= this.maximumSize) {
            startIndex = (startIndex + 1) % this.maximumSize;
        }
        else {
            currentSize++;
        }
    }
}
