package org.melnolin.sn.io.record;

import java.util.Arrays;

import org.melnolin.utilities.ByteUtil;

/**
 * Message record that is saved into the record stores.
 */
public class MessageRecord extends Record {
    private final int               msg;
    private final byte[]            args;
    /**
     * Held as a signed byte, so lengths above 127 read back negative. The value is stored as given
     * and not checked against args.
     */
    private final byte              len;
    /**
     * Records start valid and unsynced.
     */
    private boolean                 valid   = true;
    private boolean                 sync    = false;

    /**
     * Create a message record.
     *
     * @param msg Message id.
     * @param args Message arguments.
     * @param len Args length.
     * @param timestamp Timestamp of the message.
     */
    public MessageRecord(int msg, byte[] args, byte len, long timestamp) {
        super(timestamp);

        this.msg = msg;
        // Arguments are cloned on the way in and the way out, so callers cannot change a record's
        // bytes. Null stays null.
        this.args = args != null ? args.clone() : null;
        this.len = len;
    }
    
    /**
     * Create a message record.
     *
     * @param msg Message id.
     * @param args Message arguments.
     * @param len Args length.
     * @param timestamp Timestamp of the message.
     * @param count Number of records.
     */
    public MessageRecord(int msg, byte[] args, byte len, long timestamp, int count) {
        super(timestamp, count);

        this.msg = msg;
        this.args = args != null ? args.clone() : null;
        this.len = len;
    }

    /**
     * @return Message arguments
     */
    public byte[] getArgs() {
        return args.clone();
    }

    /**
     * Get arguments length.
     *
     * @return Arguments length.
     */
    public byte getLength() {
        return len;
    }

    /**
     * @return Message id.
     */
    public int getMsg() {
        return msg;
    }

    /**
     * @return true if the record is synced with storage; else false
     */
    public boolean isSync() {
        return sync;
    }
    
    /**
     * 
     * @param sync set to true to indicate record has been synced
     */
    public void setSync(boolean sync) {
        this.sync = sync;
    }
    
    /**
     * @return true if the record is valid and can be used.
     */
    public boolean isValid() {
        return valid;
    }

    /**
     * Set valid flag for the record.
     *
     * @param valid The state of the flag.
     */
    public void setValid(boolean valid) {
        this.valid = valid;
    }

    /**
     * Evaluates if the given message arguments match those contained within 
     * record instance.
     *
     * @param data byte array with arguments
     * @return true if arguments match; else false.
     */
    boolean equalsArgs(byte[] data) {
        // Compares contents, so two null arrays also match.
        return Arrays.equals(args, data);
    }

    @Override
    public String toString() {
        return "MessageRecord{" + "msg=" + msg + ", args=[" + ByteUtil.bytesToHexNoSpaces(args) + "]," +
                "\nlen=" + len + ", valid=" + valid + ",\nsync=" + sync + '}';
    }
    
    @Override
    public boolean equals(Object o) {
        // Equality and hash come only from Record. msg, args, len and the flags are not compared.
        return super.equals(o);
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
