package org.melnolin.sn.io.record;

/**
 * Message record carrying a scale timestamp, a repeat count and a link to the next record.
 */
final class MessageScaleRecord extends MessageRecord {  
    /**
     * 0 means no scale timestamp has been set.
     */
    private long            scaleTimestamp  = 0;
    /**
     * Links records into a series; null ends the series.
     */
    private MessageRecord   nextRecord      = null;
    /**
     * This is separate from the count given to the constructor, which goes to Record. It stays 0
     * until set.
     */
    private int             repeatCount     = 0;

    /**
     * Create a message record.
     *
     * @param msg       Message id.
     * @param args      Message arguments.
     * @param len       Args length.
     * @param timestamp Timestamp of the message.
     * @param count     Repeat record count.
     */
    MessageScaleRecord(int msg, byte[] args, byte len, long timestamp, int count) {
        super(msg, args, len, timestamp, count);
    }

    /**
     * Get the timestamp of this scale record.
     * This is the timestamp used on the graph.
     * 
     * @return the scale timestamp. Returns 0 if no scale timestamp set
     */
    long getScaleTimestamp() {
        return scaleTimestamp;
    }

    /**
     * Set the scale timestamp of this record.
     * This timestamp is used on the graph.
     * @param timestamp the time to set it to
     */
    void setScaleTimestamp(long timestamp) {
        this.scaleTimestamp = timestamp;
    }

    /**
     * Set the record repeat count.
     * @param count number of samples represented by this record
     */
    void setRepeatCount(int count) {
        this.repeatCount = count;
    }

    /**
     * Get the record repeat count.
     * @return number of samples represented by this record
     */
    int getRepeatCount() {
        return repeatCount;
    }

    /**
     * Get the next record in a series.
     * @return next record or null if not set
     */
    MessageRecord getNextRecord() {
        return nextRecord;
    }  

    /**
     * Set the next record.
     * @param record next record in series
     */
    void setNextRecord(MessageRecord record) {
        this.nextRecord = record;
    }
    
    @Override
    public boolean equals(Object o) {
        // Scale timestamp, next record and repeat count take no part in equality.
        return super.equals(o);
    }
    
    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
