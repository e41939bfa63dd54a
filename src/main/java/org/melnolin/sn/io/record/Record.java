package org.melnolin.sn.io.record;

/**
 * Base of the records kept by the record stores: a timestamp and the number of samples the record stands for.
 * Records are ordered by their timestamp.
 */
public abstract class Record implements Comparable<Record> {
    private long    timestamp;
    private int     count;

    /**
     * Create a record standing for a single sample.
     *
     * @param timestamp Timestamp of the record.
     */
    protected Record(long timestamp) {
        // A single sample: count 1.
        this(timestamp, 1);
    }

    /**
     * Create a record.
     *
     * @param timestamp Timestamp of the record.
     * @param count Number of samples the record stands for.
     */
    protected Record(long timestamp, int count) {
        this.timestamp = timestamp;
        this.count = count;
    }

    /**
     * @return Timestamp of the record.
     */
    public long getTimestamp() {
        return timestamp;
    }

    /**
     * @param timestamp Timestamp of the record.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    /**
     * @return Number of samples the record stands for.
     */
    public int getCount() {
        return count;
    }

    /**
     * @param count Number of samples the record stands for.
     */
    public void setCount(int count) {
        this.count = count;
    }

    /**
     * Count one more repeated sample and move the record's end to its timestamp.
     *
     * @param timestamp Timestamp of the repeated sample.
     */
    void increaseCount(long timestamp) {
        count++;
        // The timestamp only moves forward. Example: record at 100, repeated sample at 90: count
        // goes up by one, timestamp stays 100.
        this.timestamp = Math.max(this.timestamp, timestamp);
    }

    @Override
    public int compareTo(Record o) {
        // Ordering uses the timestamp only, while equals also compares class and count, so records
        // can compare as 0 without being equal.
        return Long.compare(timestamp, o.timestamp);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Records of different classes are never equal, even with the same timestamp and count.
        if (o == null || getClass() != o.getClass()) return false;
        Record r = (Record) o;
        return timestamp == r.timestamp && count == r.count;
    }

    @Override
    public int hashCode() {
        return 31 * Long.hashCode(timestamp) + count;
    }
}
