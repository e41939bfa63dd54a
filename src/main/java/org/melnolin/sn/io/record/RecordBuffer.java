/*
 * Serves fixed-length message records from a random-access data file followed by an in-memory list
 * of newer records. Both are addressed through one byte-offset space, in which cache entry k
 * starts at the file length plus k record lengths. getRecord and getRecords read across that
 * boundary, and the static searches locate records by timestamp with a binary search, which
 * assumes timestamps rise with offset. Search failures are reported through Notification and
 * become -1 or an empty array.
 */
package org.melnolin.sn.io.record;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

final class RecordBuffer {
    
    private RandomAccessFile dataFile;
    
    private int messageNumber;
    
    private int recordLength;
    
    /**
     * Logical byte length of the file plus the cache, computed once in the constructor; a
     * 1000-byte file, 3 cached records and length 20 give 1060.
     */
    private long fullSize;
    
    private List<MessageRecord> recordsCache;

    /**
     * Header bytes before the argument data: 8 for the timestamp, 4 for the count and 1 for the
     * length byte.
     */
    private static final int STATIC_LENGTH = 13;
    
    RecordBuffer(RandomAccessFile dataFile, List<MessageRecord> recordsCache, int messageNumber, int recordLength) throws IOException {
        this.dataFile = dataFile;
        this.recordsCache = recordsCache;
        this.messageNumber = messageNumber;
        this.recordLength = recordLength;
        this.fullSize = dataFile.length() + (long)((long)recordsCache.size() * (long)recordLength);
    }

    long getFullSize() {
        return fullSize;
    }
    
    int getRecordLength() {
        return recordLength;
    }
    
    int getMessageNumber() {
        return messageNumber;
    }
    
    /**
     * Offsets up to the last full record in the file are read from disk, and larger ones map to
     * the cache. With length 20 and a 100-byte file, offset 80 reads the fifth file record, while
     * offset 120 yields cache entry (120-100)/20 = 1, returned as a copy; offsets past the cache
     * throw IllegalStateException.
     */
    MessageRecord getRecord(long index, boolean scale) throws IOException, IllegalStateException {
        if (index <= (dataFile.length() - recordLength)) {
            byte[] array = new byte[recordLength];
            dataFile.seek(index);
            dataFile.readFully(array, 0, recordLength);
            return parseRecord(messageNumber, array, 0, recordLength, scale);
        }
        else {
            int inx = (int) ((index - dataFile.length()) / recordLength);
            if (recordsCache.size() > inx) return cloneRecord(recordsCache.get(inx), scale);
            else throw new IllegalStateException("index too large: " + index);
        }
    }
    
    /**
     * Uses the fullSize snapshot, so it returns the last cached record when the cache was
     * non-empty at construction, otherwise the last file record.
     */
    MessageRecord getLatestRecord() throws IOException {
        return getRecord(getFullSize() - recordLength, false);
    }

    /**
     * Covers size bytes starting at byte offset index. The file part is clamped at the file end
     * and parsed in full, then cache entries fill the rest until size is covered or limit records
     * are held; cache entries are added as the same objects, not copies.
     */
    ArrayList<MessageRecord> getRecords(long index, long size, int limit) throws IOException {
        long bsize = size;
        if (bsize + index > dataFile.length()) bsize = dataFile.length() - index;
        int count = 0;
        ArrayList<MessageRecord> list = new ArrayList<>();
        if (bsize > 0) {
            byte[] arr = new byte[(int) bsize];
            dataFile.seek(index);
            dataFile.readFully(arr, 0, arr.length);
            for (int i = 0; i < arr.length; i+= recordLength) {
                MessageRecord rec = parseRecord(messageNumber, arr, i, recordLength, false);
                list.add(rec);
                count++;
            }
        }
        if (bsize < size && count < limit) {
            int cacheIdx = 0;
            if (bsize <= 0) {
                // A non-positive bsize means the range starts inside the cache: with a 100-byte
                // file, length 20 and index 140, bsize is -40 and reading starts at cache entry 2.
                cacheIdx = (int) Math.abs(bsize / recordLength);
            }
            int cc = (int) (size / recordLength - count);
            for (int i = cacheIdx; i < cacheIdx + cc; i++) {
                if (i < recordsCache.size()) {
                    list.add(recordsCache.get(i));
                    count++;
                    if (count >= limit) return list;
                }
                else return list;
            }
            return list;
        }
        else return list;
    }
    
    // greaterThan >= 0 looks for a record at or after the timestamp, greaterThan < 0 for one at or before it
    static long binarySearch(RecordBuffer buff, int len, long timestampKey, int greaterThan) {
        // Returns a byte offset, or -1 when the buffer holds no full record, no record lies on the
        // wanted side, or a read fails.
        long iedge = 0;
        try {
            long timestamp = timestampKey;
            long size = buff.getFullSize();
            long recsize = size / len;
            long imin = 0;
            long imax = recsize - 1;
            long imid = -1;
            if (size < len) return -1;
            // A negative key is open-ended: the earliest time for forward searches and the current
            // time for backward ones.
            if (timestamp < 0) timestamp = greaterThan >= 0 ? 1 : System.currentTimeMillis();
            iedge = (greaterThan >=0 ? imin : imax);
            MessageRecord edgeRec = buff.getRecord(iedge * len, false);
            // Searches only when the key lies inside the buffer as seen from the chosen edge;
            // otherwise the edge record answers. For greaterThan 0 or -1, an edge timestamp equal
            // to the key also returns the edge. For example, a forward search for 50 when the
            // first record has 80 returns offset 0.
            if ((greaterThan < 0 || edgeRec.getTimestamp() <= timestamp) && (greaterThan >= 0 || edgeRec.getTimestamp() >= timestamp) && (greaterThan != 0 && greaterThan != -1 || edgeRec.getTimestamp() != timestamp)) {
                MessageRecord rec = null;
                while (imin <= imax) {
                    // For imin 0 and imax 3 this gives 3 - Math.round(1.5) = 1.
                    imid = imax - Math.round((imax - imin) * 0.5);
                    rec = buff.getRecord(imid * len, false);
                    long ts = rec.getTimestamp();
                    if(ts == timestamp) { 
                        return imid * len;
                    }
                    else if(ts < timestamp) { 
                        imin = imid + 1;
                    }
                    else { 
                        imax = imid - 1;
                    }
                }
                // Without an exact hit, the last probed record can lie on the wrong side of the
                // key, so its neighbours are checked; a -1 from the correction passes through
                // unscaled.
                long inx = indexCorrection(buff, len, timestamp, greaterThan, imid, rec);
                return inx < 0 ? inx : inx * len;
            }
        }
        catch (Exception e) {
            Notification.report("FileMessageStore", Severity.WARNING, "Unable to calculate record position: " + e.getMessage());
            return -1;
        }

        return iedge * len;
    }
    
    /**
     * Finds the record nearest key between two byte offsets and, if it lies within dt of key,
     * gathers neighbours within averageDuration/2 of its timestamp, returning the main record
     * first. Otherwise, or on any failure, the result is empty.
     */
    static ReferenceRecord[] binarySearchAverage(RecordBuffer buff, BufferIndex fileIndexStart, BufferIndex fileIndexEnd, int len, long key, long dt, long averageDuration) {
        ArrayList<ReferenceRecord> records = new ArrayList<>();
        try {
            long size = buff.getFullSize();
            long recsize = size / len;
            long imin = fileIndexStart.getIndex() / len;
            long imax = fileIndexEnd.getIndex() / len;
            long imid = -1;
            if (size < len) return new ReferenceRecord[0];
            long ts = 0;
            ReferenceRecord mainRecord = null;
            while (imin <= imax) {
                imid = imax - (imax - imin) / 2;
                // Reads the file only; an offset in the cache yields null, and the exception that
                // follows is caught below, giving an empty result.
                mainRecord = buff.getReferenceRecord(imid * len);
                ts = mainRecord.getTimestamp();
                if(ts == key) {
                    break;
                }
                else if(ts < key) { 
                    imin = imid + 1;
                }
                else { 
                    imax = imid - 1;
                }
            }
            // ts is the last probed timestamp. The accepted main record is restamped with the
            // requested time and given no reference, which marks it as the head of its group.
            if (Math.abs(ts - key) < dt) {
                mainRecord.setReference(null);
                mainRecord.setTimestamp(key);
                records.add(mainRecord);
                int cycle = 1;
                long baseInx = imid * len;
                boolean edgeLeft = false;
                boolean edgeRight = false;
                boolean toggle = false;
                // With ts 5000 and averageDuration 1000, the window runs from 4500 to 5500.
                long beginTs = ts - (long) (averageDuration * 0.5);
                long endTs = ts + (long) (averageDuration * 0.5);
                long leftTs = ts;
                long rightTs = ts;
                while ((leftTs >= beginTs || rightTs <= endTs) && cycle < 200) {
                    // Probes alternate left and right of the main record at -1, +1, -2, +2 records
                    // and so on; cycle grows after each right probe, so each side gets at most 199
                    // probes.
                    long inx = baseInx + (cycle * (toggle ? 1 : -1) * len);
                    if (toggle) cycle++;
                    toggle = !toggle;
                    // An offset past either end flags that side; the offset of the last record
                    // already counts as past the right end.
                    if (inx < 0) {
                        edgeLeft = true;
                        continue;
                    }
                    else if (inx >= ((recsize - 1) * len)) {
                        edgeRight = true;
                        continue;
                    }
                    else if (edgeLeft && edgeRight) {
                        break;
                    }
                    else if (!toggle && edgeRight || toggle && edgeLeft) continue;
                    ReferenceRecord rec = buff.getReferenceRecord(inx);
                    if (rec != null) {
                        if (!toggle) {
                            rightTs = rec.getTimestamp();
                            if (rightTs > endTs) {
                                edgeRight = true;
                                continue;
                            }
                        }
                        if (toggle) {
                            leftTs = rec.getTimestamp();
                            if (leftTs < beginTs) {
                                edgeLeft = true;
                                continue;
                            }
                        }
                        rec.setReference(mainRecord);
                        records.add(rec);
                    }
                }
                ReferenceRecord[] data = new ReferenceRecord[records.size()];
                return records.toArray(data);
            }
        }
        catch (Exception e) {
            Notification.report("FileMessageStore", Severity.WARNING, "Unable to calculate average record position: " + e.getMessage());
        }
        
        return new ReferenceRecord[0];
    }
    
    /**
     * Builds a new record object, so setters called on it, such as setCount or setTimestamp in the
     * sampling code, leave the cached record's fields unchanged.
     */
    private MessageRecord cloneRecord(MessageRecord r, boolean scale) {
        MessageRecord result = scale ? new MessageScaleRecord(r.getMsg(), r.getArgs(), r.getLength(), r.getTimestamp(), r.getCount()) : new MessageRecord(r.getMsg(), r.getArgs(), r.getLength(), r.getTimestamp(), r.getCount());
        result.setValid(r.isValid());
        result.setSync(r.isSync());
        return result;
    }
    
    /**
     * File-only counterpart of getRecord: offsets beyond the last full file record give null
     * instead of a cache entry.
     */
    private ReferenceRecord getReferenceRecord(long index) throws IOException {
        if (index <= (dataFile.length() - recordLength)) {
            byte[] array = new byte[recordLength];
            dataFile.seek(index);
            dataFile.readFully(array, 0, recordLength);
            return parseReferenceRecord(messageNumber, array, 0, recordLength);
        }
        else return null;
    }
    
    /**
     * Looks at records up to four positions either side of calculatedMid and returns the record
     * index, not a byte offset, of the one closest to key on the wanted side: at or after key when
     * greaterThan >= 0, at or before it otherwise. The start counts only if it is already on that
     * side, and -1 means nothing qualified. For example, a forward search for 100 with mid at 95
     * and mid+1 at 102 selects mid+1.
     */
    private static long indexCorrection(RecordBuffer buff, int len, long key, int greaterThan, long calculatedMid, MessageRecord calculatedRecord) throws IOException {
        long recsize = buff.getFullSize() / len;
        long selectedMid = calculatedMid;
        long ts = calculatedRecord.getTimestamp();
        long diff = Math.abs(key - ts);
        boolean invalid = false;
        if ((greaterThan >= 0 && ts < key) || (greaterThan < 0 && ts > key)) invalid = true;
        for (int i = -4; i <= 4; i++) {
            long mid = calculatedMid + i;
            if (i == 0) continue;
            else if (mid < 0 || mid > (recsize - 1)) continue;
            MessageRecord rec = buff.getRecord(mid * len, false);
            long recTimestamp = rec.getTimestamp();
            if ((greaterThan < 0 || recTimestamp >= key) && (greaterThan >= 0 || recTimestamp <= key)) {
                // A strict comparison keeps the earlier index on ties; a start on the wrong side
                // is replaced by the first qualifying neighbour, whatever its distance.
                if (Math.abs(key - recTimestamp) < diff || invalid) {
                    selectedMid = mid;
                    invalid = false;
                    diff = Math.abs(key - recTimestamp);
                }
            }
        }
        return invalid ? -1 : selectedMid;
    }
    
    /**
     * From offset inx: timestamp in bytes 0-7, count in bytes 8-11, length byte at 12, and the
     * remaining length - 13 bytes as arguments. A length below 13 throws IllegalArgumentException.
     */
    private MessageRecord parseRecord(int num, byte[] buffer, int inx, int length, boolean scale) {
        if (length < STATIC_LENGTH) throw new IllegalArgumentException(String.format("length too low: %d < %d", length, STATIC_LENGTH));
        long ts = ByteUtil.toLong(buffer, inx);
        int count = ByteUtil.toInt(buffer, inx + 8);
        byte len = buffer[inx + 12];
        byte[] args = new byte[length - STATIC_LENGTH];
        System.arraycopy(buffer, inx + STATIC_LENGTH, args, 0, args.length);
        return scale ? new MessageScaleRecord(num, args, len, ts, count) : new MessageRecord(num, args, len, ts, count);
    }
    
    /**
     * Same layout as parseRecord, but a length below the header size returns null instead of
     * throwing.
     */
    private ReferenceRecord parseReferenceRecord(int num, byte[] buffer, int inx, int length) {
        if (length < STATIC_LENGTH) return null;
        long ts = ByteUtil.toLong(buffer, inx);
        int count = ByteUtil.toInt(buffer, inx + 8);
        byte len = buffer[inx + 12];
        byte[] args = new byte[length - STATIC_LENGTH];
        System.arraycopy(buffer, inx + STATIC_LENGTH, args, 0, args.length);
        return new ReferenceRecord(num, args, len, ts, count);
    }
}
