package org.melnolin.sn.io.record;

/**
 * Message record of an averaging window that points to the window's main record (null for the main record itself).
 */
final class ReferenceRecord extends MessageRecord {
    private MessageRecord reference = null;

    ReferenceRecord(int msg, byte[] args, byte len, long timestamp, int count) {
        super(msg, args, len, timestamp, count);
    }

    MessageRecord getReference() {
        return reference;
    }

    void setReference(MessageRecord reference) {
        this.reference = reference;
    }

    @Override
    public boolean equals(Object o) {
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
