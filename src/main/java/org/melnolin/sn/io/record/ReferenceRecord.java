package org.melnolin.sn.io.record;

/**
 * Message record of an averaging window that points to the window's main record (null for the main record itself).
 */
final class ReferenceRecord extends MessageRecord {
    /**
     * Null marks the main record of its averaging window.
     */
    private MessageRecord reference = null;

    /**
     * Create a message record.
     *
     * @param msg Message id.
     * @param args Message arguments.
     * @param len Args length.
     * @param timestamp Timestamp of the message.
     * @param count Number of records.
     */
    ReferenceRecord(int msg, byte[] args, byte len, long timestamp, int count) {
        super(msg, args, len, timestamp, count);
    }

    /**
     * @return the main record of the averaging window, null for the main record itself.
     */
    MessageRecord getReference() {
        return reference;
    }

    /**
     * @param reference the main record of the averaging window, null for the main record itself.
     */
    void setReference(MessageRecord reference) {
        this.reference = reference;
    }

    @Override
    public boolean equals(Object o) {
        // The reference takes no part in equality or hash: records differing only in their
        // reference are equal.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
