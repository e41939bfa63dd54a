/*
 * Holds one protocol message (its number, flag, description bytes and argument bytes) along with
 * the state used while it is sent and answered: timestamps, retry and NACK counts, status, soft
 * values and feedback masks. Byte arrays are cloned whenever they are stored or returned, except
 * that setArgsWithoutMask copies into an existing array in place. addFeedbackRequest records byte
 * ranges and sets WAITING_FEEDBACK. compareFeedbackArgs then checks a reply over those ranges, and
 * setArgsWithoutMask leaves them untouched. Equality, hashing and ordering use only the number.
 */
package org.melnolin.sn.protocol.message;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.utilities.ByteUtil;

/**
 * Basic Message Frame Object
 *
 */
public final class Message implements Comparable<Message> {

    /**
     * Retry ceiling that all three constructors give every new instance; setMaxRetryCount can
     * change it afterwards.
     */
    private static final int DEFAULT_MAX_RETRY_COUNT = 10;

    private int number;

    private MessageFlags flags;

    private byte[] description;

    private byte[] args;

    /**
     * Timestamp of the last change; it starts at -1, but the two non-copy constructors overwrite
     * it with the current time.
     */
    private long lastUpdated;

    private long lastSent;

    /**
     * True once argument bytes have been supplied; the length-only constructor allocates a zeroed
     * array yet leaves this false.
     */
    private boolean initialized;

    private boolean invalid;

    private boolean processing;

    /**
     * Set by setLastUpdated when the new timestamp equals the previous one: two updates both
     * stamped 1000 give true, and a third at 1001 gives false.
     */
    private boolean multipleFastUpdate;

    /**
     * Counts every setStatus call with NACK or TIMEOUT_NACK; nothing here resets it.
     */
    private int nackCounter;

    private boolean soft;

    private byte[] softArgs;

    private MessageStatus status;

    private int retryCount;

    private int maxRetryCount;

    /**
     * Created on the first addFeedbackRequest; null means no ranges, which isByteMasked treats as
     * nothing masked and compareFeedbackArgs as nothing to check.
     */
    private ArrayList<ArgumentMask> masks;

    /**
     * Copy Constructor
     *
     * Clones the supplied message into this message object
     *
     * @param original Original Message Object to clone from
     */
    public Message(@Nonnull Message original) {
        this.lastUpdated = -1;
        this.lastSent = -1;
        this.status = MessageStatus.NORMAL;
        this.maxRetryCount = DEFAULT_MAX_RETRY_COUNT;

        // The copy takes number, description, args, initialized, flags and both timestamps;
        // status, retry and NACK counts, masks, soft values, invalid and processing keep the
        // defaults set above.
        Objects.requireNonNull(original);
        this.number = original.number;
        this.description = cloneOrNull(original.getDescription());

        // initialized is copied only together with args, so a source without args yields an
        // uninitialized copy.
        if (original.args != null) {
            this.args = original.getArgs();
            this.initialized = original.isInitialized();
        }

        this.flags = original.getFlags();
        this.lastUpdated = original.getLastUpdated();
        this.lastSent = original.getLastSent();
    }

    /**
     * Default Constructor
     *
     * Sets the current last updated parameter with current timestamp.
     *
     * @param number Message number
     * @param desc byte[] containing the message description
     * @param args byte[] containing the message arguments
     * @param flags MessageFlags declaring message attributes
     */
    public Message(int number, @Nullable byte[] desc, @Nullable byte[] args, @Nullable MessageFlags flags) {
        this.lastUpdated = -1;
        this.lastSent = -1;
        this.status = MessageStatus.NORMAL;
        this.maxRetryCount = DEFAULT_MAX_RETRY_COUNT;
        this.number = number;
        this.args = cloneOrNull(args);
        this.description = cloneOrNull(desc);
        this.flags = flags;

        // Any non-null array, even a zero-length one, counts as initialized.
        if (args != null) {
            this.initialized = true;
        }
        this.lastUpdated = System.currentTimeMillis();
    }

    /**
     * Followup Constructor
     *
     * Creates an empty, uninitialized argument array of the given length.
     *
     * @param number Message number
     * @param desc byte[] containing the message description
     * @param argLength Length of the argument array to initialize
     * @param flags MessageFlags declaring message attributes
     */
    public Message(int number, @Nullable byte[] desc, int argLength, MessageFlags flags) {
        this.lastUpdated = -1;
        this.lastSent = -1;
        this.status = MessageStatus.NORMAL;
        this.maxRetryCount = DEFAULT_MAX_RETRY_COUNT;

        this.number = number;
        // Math.abs lets a negative length size the array by its magnitude, e.g. -4 allocates four
        // zero bytes.
        this.args = new byte[Math.abs(argLength)];
        this.description = cloneOrNull(desc);
        this.flags = flags;
        this.initialized = false;
        this.lastUpdated = System.currentTimeMillis();
    }

    public int getNumber() {
        return number;
    }

    /**
     * Writes lastUpdated directly, bypassing setLastUpdated, so multipleFastUpdate is left as it
     * was.
     */
    public void setNumber(int number, long timestamp) {
        this.number = number;
        this.lastUpdated = timestamp;
    }

    public byte[] getDescription() {
        return cloneOrNull(description);
    }

    public void setDescription(@Nullable byte[] description, long timestamp) {
        this.description = cloneOrNull(description);
        this.lastUpdated = timestamp;
    }

    public static boolean isQuery(@Nullable MessageFlags flag) {
        return MessageFlags.isQuery(flag);
    }

    public static boolean isQueryDesc(@Nullable MessageFlags flag) {
        return MessageFlags.isQueryDesc(flag);
    }

    public synchronized byte[] getArgs() {
        return cloneOrNull(args);
    }

    /**
     * Replaces the whole array regardless of masks; a null array is ignored entirely, leaving
     * initialized, invalid and the timestamp unchanged.
     */
    public synchronized void setArgs(@Nullable byte[] args, long timestamp) {
        if (args == null) {
            return;
        }

        this.initialized = true;
        this.invalid = false;
        this.args = args.clone();
        setLastUpdated(timestamp);
    }

    public synchronized void setArgsWithoutMask(@Nullable byte[] args, long timestamp) {
        if (args == null) {
            return;
        }

        if (!this.initialized) {
            this.initialized = true;
        }

        this.invalid = false;

        // With no array yet every byte is taken, since isByteMasked reports nothing masked while
        // args is null.
        if (this.args == null) {
            this.args = args.clone();
        }
        else {
            // A longer incoming array is rejected without copying or touching the timestamp,
            // though initialized and invalid were already updated above.
            if (this.args.length < args.length) {
                return;
            }

            // A shorter array overwrites only its prefix: stored 6 bytes, mask idx 2 len 2 and
            // incoming 4 bytes copy positions 0 and 1, keep 2 and 3, and leave 4 and 5 untouched.
            for (int i = 0; i < args.length; i++) {
                if (!isByteMasked(i)) {
                    this.args[i] = args[i];
                }
            }
        }

        setLastUpdated(timestamp);
    }

    /**
     * True only if every argument position lies in some mask; null args give false, while a
     * zero-length array gives true because the loop never runs.
     */
    public boolean isWholeMessageMasked() {
        if (args == null) {
            return false;
        }

        for (int i = 0; i < args.length; i++) {
            if (!isByteMasked(i)) {
                return false;
            }
        }
        return true;
    }

    public synchronized void clearArgs() {
        this.args = null;
        this.initialized = false;
        this.multipleFastUpdate = false;
        this.lastUpdated = System.currentTimeMillis();
    }

    public synchronized boolean isInvalidArgs() {
        return this.invalid;
    }

    public synchronized void setInvalidArgs(boolean mode) {
        this.invalid = mode;
    }

    public synchronized MessageFlags getFlags() {
        return flags;
    }

    public synchronized void setFlags(@Nonnull MessageFlags setFlags, @Nullable MessageFlags clearFlags) {
        // With no current flags the new value is taken as is and clearFlags is ignored.
        if (this.flags == null) {
            this.flags = setFlags;
        }
        else {
            // Since & binds tighter than |, this is (current & ~clear) | set, reduced by its top
            // nibble: 0x5000 with set 0x7000 gives MID_QUERY_DESC, while 0x8000 or 0xD000 come
            // back as MID_NORMAL.
            int newFlags = this.flags.getFlag() & ~(clearFlags != null ? clearFlags.getFlag() : 0) | setFlags.getFlag();
            this.flags = MessageFlags.constructFlags(newFlags);
        }
    }

    public boolean isInitialized() {
        return this.initialized;
    }

    /**
     * Returns the lastUpdated, the creation date if empty
     *
     * @return last updated timestamp
     */
    public long getLastUpdated() {
        return lastUpdated;
    }

    public void setLastUpdated(long timestamp) {
        this.multipleFastUpdate = (timestamp == this.lastUpdated);
        this.lastUpdated = timestamp;
    }

    public boolean isMultipleFastUpdate() {
        return this.multipleFastUpdate;
    }

    /**
     * Returns the lastSent timestamp
     *
     * @return last sent timestamp
     */
    public long getLastSent() {
        return lastSent;
    }

    public boolean isProcessing() {
        return this.processing;
    }

    public void setProcessing(boolean processing, long timestamp) {
        this.processing = processing;
        this.lastSent = timestamp;
    }

    /**
     * Increase counter when resending message
     */
    public void increaseRetryCount(long timestamp) {
        retryCount++;
        this.lastSent = timestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public int getMaxRetryCount() {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int count) {
        this.maxRetryCount = count;
    }

    /**
     * Each call appends a range, duplicates included, without checking it against the argument
     * length, and sets WAITING_FEEDBACK whatever the status was.
     */
    public void addFeedbackRequest(int maskInx, int maskLength) {
        this.status = MessageStatus.WAITING_FEEDBACK;

        if (masks == null) {
            this.masks = new ArrayList<>();
        }

        masks.add(new ArgumentMask(maskInx, maskLength));
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
        if (status == MessageStatus.NACK || status == MessageStatus.TIMEOUT_NACK) {
            nackCounter++;
        }
    }

    public int getNackCount() {
        return nackCounter;
    }

    public void setSoftValue(boolean soft, byte[] softargs) {
        this.soft = soft;
        this.softArgs = cloneOrNull(softargs);
    }

    public boolean isSoftValue() {
        return soft;
    }

    public boolean compareFeedbackArgs(@Nullable byte[] otherArgs, boolean receivedDescription) {
        // Any other status passes unchecked, so a message with no pending feedback request always
        // matches.
        if (status == MessageStatus.WAITING_FEEDBACK || status == MessageStatus.NACK) {

            // A description query reply is accepted only once its description has arrived.
            if (getFlags() == MessageFlags.MID_QUERY_DESC && !receivedDescription) {
                return false;
            }

            if (masks == null) {
                return true;
            }

            for (ArgumentMask mask : masks) {
                int minimumLength = mask.idx + mask.len;

                if (mask.len <= 0) {
                    continue;
                }

                // Soft mode rejects only a reply showing the soft bytes where the requested bytes
                // differ from them; ranges with missing or short data are skipped rather than
                // failing.
                if (soft) {
                    if (otherArgs == null || softArgs == null || otherArgs.length < minimumLength || softArgs.length < minimumLength || args == null) {
                        continue;
                    }

                    if (equals(softArgs, otherArgs, mask.idx, mask.len) && !equals(args, otherArgs, mask.idx, mask.len)) {
                        return false;
                    }
                }
                else {
                    // Strict mode fails on missing or short data and on any byte difference: args
                    // [1,2,3,4], mask idx 1 len 2 and reply [9,2,3,0] compare positions 1 and 2
                    // and match.
                    if (otherArgs == null || args == null || otherArgs.length < minimumLength || args.length < minimumLength) {
                        return false;
                    }

                    if (!equals(args, otherArgs, mask.idx, mask.len)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Never returns null; the mask objects are shared, but their fields are final.
     */
    public ArgumentMask[] getArgumentMasks() {
        if (masks != null) {
            return masks.toArray(new ArgumentMask[masks.size()]);
        }
        return new ArgumentMask[0];
    }

    /**
     * Ordering, equals and hashCode use only the number, so messages with equal numbers but
     * different arguments are equal and collapse in hashed or sorted collections.
     */
    @Override
    public int compareTo(Message msg) {
        return Integer.compare(this.getNumber(), msg.getNumber());
    }

    @Override
    public int hashCode() {
        return Objects.hash(number);
    }

    /**
     * Identity-based Object hash, shown in toString to tell apart instances that share a number.
     */
    public int hashCodeSup() {
        return super.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Message))
            return false;
        Message message = (Message) o;
        return number == message.number;
    }

    @Override
    public String toString() {
        return "Message{" + "number=" + number +
                ", flags=" + flags +
                ",\ndescription=" + Arrays.toString(description) +
                ", args=[" + ByteUtil.bytesToHex(args) + "]" +
                ",\nlastUpdated=" + lastUpdated +
                ", lastSent=" + lastSent +
                ",\ninitialized=" + initialized +
                ", invalid=" + invalid +
                ",\nprocessing=" + processing +
                ", multipleFastUpdate=" + multipleFastUpdate +
                ",\nnackCounter=" + nackCounter +
                ", soft=" + soft +
                ",\nsoftArgs=" + Arrays.toString(softArgs) +
                ", status=" + status +
                ",\nretryCount=" + retryCount +
                ", maxRetryCount=" + maxRetryCount +
                ",\nmasks=" + masks +
                ", hash=" + hashCodeSup() +
                '}';
    }

    /**
     * Bytes past either array's end count as zero, so [1,2] and [1,2,0] over pos 0, length 3 are
     * equal; two null arrays are equal, one null is not.
     */
    private static boolean equals(byte[] first, byte[] second, int pos, int length) {
        if (first == null && second == null) {
            return true;
        }
        else if (first == null || second == null) {
            return false;
        }

        for (int i = pos; i < pos + length; i++) {
            byte b1 = i < first.length ? first[i] : 0;
            byte b2 = i < second.length ? second[i] : 0;
            if (b1 != b2) {
                return false;
            }
        }
        return true;
    }

    /**
     * A position at or beyond the argument length is never masked, even inside a range; any one
     * covering range suffices.
     */
    private boolean isByteMasked(int position) {
        if (args != null && masks != null && args.length > position) {
            for (ArgumentMask mask : masks) {
                if (position >= mask.idx && position < mask.idx + mask.len) {
                    return true;
                }
            }
        }
        return false;
    }

    private static byte[] cloneOrNull(byte[] src) {
        if (src != null) {
            return src.clone();
        }
        return null;
    }

    /**
     * Byte range starting at idx and covering len bytes, ending exclusively at idx + len.
     */
    public static class ArgumentMask {
        public final int idx;
        public final int len;

        public ArgumentMask(int idx, int length) {
            this.idx = idx;
            this.len = length;
        }
    }
}
