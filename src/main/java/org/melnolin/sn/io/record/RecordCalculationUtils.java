/*
 * Builds result series from a RecordBuffer. loadSamples returns the raw records between two
 * timestamps, capped at a limit. loadScaleSamples lays params.limit evenly spaced slots over the
 * range and fills each one with the nearest record, an averaging window, or invalid placeholders.
 * processAverageRecords collapses each averaging group into its head record, which then carries
 * count-weighted means and standard deviations; the three tree walks share the rule that only
 * numeric PARAMETER nodes count and STRUCTURE nodes are descended.
 */
package org.melnolin.sn.io.record;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

class RecordCalculationUtils {

    /**
     * Walks data in order, collecting valid records into a group that restarts at each record
     * without a reference. A group is averaged when the next head, an invalid record or the end of
     * the list closes it. Invalid records are copied through in place, and a group with no head
     * yields nothing.
     */
    static VariableRecord[] processAverageRecords(List<VariableRecord> data, long averageLimit) {
        ArrayList<VariableRecord> buffer = new ArrayList<>();
        ArrayList<VariableRecord> finalBuffer = new ArrayList<>();
        VariableRecord avg;
        VariableRecord rec;
        for (int i = 0; i < data.size(); i++) {
            rec = data.get(i);
            if (rec.isValid()) {
                if (rec.getReferenceRecord() == null) {
                    avg = calculateAverage(buffer, averageLimit);
                    if (avg != null) finalBuffer.add(avg);
                    buffer.clear();
                }
                buffer.add(rec);
            }
            else {
                if (!buffer.isEmpty()) {
                    avg = calculateAverage(buffer, averageLimit);
                    if (avg != null) finalBuffer.add(avg);
                    buffer.clear();
                }
                finalBuffer.add(rec);
            }
            // Flushes the last open group once the final element has been handled.
            if (i >= (data.size() - 1) && !buffer.isEmpty()) {
                avg = calculateAverage(buffer, averageLimit);
                if (avg != null) finalBuffer.add(avg);
                buffer.clear();
            }
        }
        
        return finalBuffer.toArray(new VariableRecord[finalBuffer.size()]);
    }
    

    /**
     * Per parameter name, computes the mean weighted by each record's count and the sample
     * standard deviation over the total count, writes both into the head record's tree and sets
     * its count to the total. For example, values 2 (count 1) and 4 (count 3) give mean 14/4 =
     * 3.5, squared deviations 1*2.25 + 3*0.25 = 3, and deviation sqrt(3/3) = 1.
     */
    private static VariableRecord calculateAverage(List<VariableRecord> buffer, long averageDuration) {
        int count = 0;
        VariableRecord reference = null;
        HashMap<String, Double> map = new HashMap<>();
        HashMap<String, Double> deviationMap = new HashMap<>();
        for (VariableRecord rec : buffer) {
            // If several records lack a reference, the last of them becomes the head.
            if (rec.getReferenceRecord() == null) reference = rec;
            if (!rec.isValid()) continue;
            count += rec.getCount();
            traverse(rec.getValue(), map, rec.getCount());
        }
        if (reference != null && count > 0) {
            for (Map.Entry<String, Double> entry : map.entrySet()) {
                double sum = entry.getValue();
                double avg = sum / (double) count;
                entry.setValue(avg);
            }
            for (VariableRecord rec : buffer) {
                if (!rec.isValid()) continue;
                traverseDeviation(rec.getValue(), deviationMap, map, rec.getCount());
            }
            for (Map.Entry<String, Double> entry : deviationMap.entrySet()) {
                double sum = entry.getValue();
                double deviation = 0;
                if (count > 1) {
                    // Divides by count - 1, so a single sample keeps deviation 0.
                    double multi = 1.0 / (double) (count - 1.0);
                    deviation = Math.sqrt(multi * sum);
                }
                entry.setValue(deviation);
            }
            traverseFinalize(reference.getValue(), map, deviationMap, count);
            reference.setCount(count);
            return reference;
        }
        return null;
    }
    
    /**
     * Adds N times each numeric parameter's value to a sum keyed by parameter name; parameters
     * with the same name anywhere in the tree share one entry.
     */
    private static void traverse(SNTreeNode source, Map<String, Double> map, int N) {
        if (source != null) {
            Variable var = source.getUserObject();
            if (var.getType() == Variable.Type.PARAMETER) {
                String name = var.getName();
                Serializable value = var.getRawValue();
                if (value instanceof Number ) {
                    if (!map.containsKey(name)) map.put(name, 0.0);
                    Double avg = map.get(name);
                    avg += N * (((Number) value).doubleValue());
                    map.put(name, avg);
                }
            }
            else if (var.getType() == Variable.Type.STRUCTURE) {
                if (source.getChildCount() > 0) {
                    for (int i = 0; i < source.getChildCount(); i++) {
                        traverse(source.getChildAt(i), map, N);
                    }
                }
            }
        }
    }
    
    /**
     * Adds N times the squared distance from the first-pass mean; each name reached here has a
     * mean, because both passes apply the same rules to the same records.
     */
    private static void traverseDeviation(SNTreeNode source, Map<String, Double> deviationMap,  Map<String, Double> averageMap, int N) {
        if (source != null) {
            Variable var = source.getUserObject();
            if (var.getType() == Variable.Type.PARAMETER) {
                String name = var.getName();
                Serializable value = var.getRawValue();
                if (value instanceof Number ) {
                    if (!deviationMap.containsKey(name)) deviationMap.put(name, 0.0);
                    Double sum = deviationMap.get(name);
                    double dev = ((Number) value).doubleValue() - averageMap.get(name);
                    sum += N * (dev * dev);
                    deviationMap.put(name, sum);
                }
            }
            else if (var.getType() == Variable.Type.STRUCTURE) {
                if (source.getChildCount() > 0) {
                    for (int i = 0; i < source.getChildCount(); i++) {
                        traverseDeviation(source.getChildAt(i), deviationMap, averageMap, N);
                    }
                }
            }
        }
    }
    
    /**
     * Writes the mean as the parameter's value, keeping its timestamp, and attaches the deviation;
     * names without a mean are left unchanged.
     */
    private static void traverseFinalize(SNTreeNode source, HashMap<String, Double> map, HashMap<String, Double> deviationMap, int full_N) {
        if (source != null) {
            Variable var = source.getUserObject();
            if (var.getType() == Variable.Type.PARAMETER) {
                String name = var.getName();
                if (map.containsKey(name)) {
                    double avg = map.get(name);
                    var.setValue(avg, var.getTimestamp());
                    var.setStandardDeviation(deviationMap.get(name));
                }
            }
            else if (var.getType() == Variable.Type.STRUCTURE) {
                if (source.getChildCount() > 0) {
                    for (int i = 0; i < source.getChildCount(); i++) {
                        traverseFinalize(source.getChildAt(i), map, deviationMap, full_N);
                    }
                }
            }
        }
    }
    
    @SuppressWarnings("unused")
    private static void processEquidistantSamples(List<MessageRecord> list, MessageRecord lastValid, MessageRecord current ) {
        if (current.getCount() > 1) {
            if (lastValid.getCount() == 1) {
            }
        }
    }
    
    /**
     * Appends params.limit evenly spaced slots to list. Defaults are written back into params: a
     * negative from becomes the first record's time, a to of -1 becomes the last record's time,
     * and a to below -1 becomes the current time.
     */
    static List<MessageRecord> loadScaleSamples(RecordBuffer buff, RecordParameters params, List<MessageRecord> list) throws IOException {
        int len = buff.getRecordLength();
        int interpolate = params.interpolate;
        MessageRecord firstRec = buff.getRecord(0L, true);
        MessageRecord lastRec = buff.getLatestRecord();
        long firstTs = firstRec.getTimestamp();
        if (params.from < 0) params.from = firstRec.getTimestamp();
        if (params.to == -1) params.to = lastRec.getTimestamp();
        if (params.to < -1) params.to = System.currentTimeMillis();
        long fromTime = params.from;
        long toTime = params.to;
        long time = toTime - fromTime;
        // From 0 to 1000 with limit 11 gives interval 100 and dt 50, with slots at 0, 100, ...,
        // 1000.
        long interval = time / (long) (params.limit-1);
        long dt = interval / 2;
        long now = System.currentTimeMillis() + interval;
        // Averaging starts from the first record at or after from, otherwise from the last record
        // at or before it; a failed search falls back to offset 0.
        long fromInx = RecordBuffer.binarySearch(buff, len, params.from, (params.average ? 0 : -1));
        long toInx = RecordBuffer.binarySearch(buff, len, params.to, -1);
        if (fromInx < 0) fromInx = 0;
        BufferIndex fileIndexStart = new BufferIndex(fromInx);
        BufferIndex fileIndexEnd = new BufferIndex(toInx);
        long currentTime = fromTime;
        int zeroCount = 0;
        for (int i = 0; i < params.limit; i++) {
            int blank = 0;
            // A slot is blank when nothing lies at or before to, or when its time precedes the
            // first record or is more than one interval past now.
            if (toInx < 0 || currentTime < firstTs || currentTime > now ) {
                blank = 1;
            }
            else {
                if (params.average) {
                    // Only the non-averaging branch advances fileIndexStart, so here both bounds
                    // stay fixed across slots.
                    ReferenceRecord[] avgRec = RecordBuffer.binarySearchAverage(buff, fileIndexStart, fileIndexEnd, len, currentTime, dt, params.average_limit);
                    if (avgRec.length > 0) {
                        Collections.addAll(list, avgRec);
                    }
                    else {
                        blank = 1;
                    }
                }
                else {
                    long index = RecordBuffer.binarySearch(buff, len, currentTime, -1);
                    MessageScaleRecord rec = (MessageScaleRecord) buff.getRecord(index, true);
                    if (rec != null) {
                        // Records stepped over since the previous slot's record: with length 20,
                        // moving from offset 200 to 260 gives 3. The first slot also counts its
                        // own record if it lies within one interval before the slot time.
                        int count = (int) ((index-fileIndexStart.getIndex()) / len);
                        if (i == 0) {
                            if ((currentTime - rec.getTimestamp()) < interval) count++;
                        }
                        // A count of 0 means no new record since the previous slot; the following
                        // record is attached when it can be read, and a failed read just leaves it
                        // out.
                        if (count == 0) {
                            try {
                                MessageRecord nextRec = buff.getRecord(index+len, true);
                                rec.setNextRecord(nextRec);
                            } 
                            catch (IOException | IllegalStateException e) {}
                            zeroCount++;
                        }
                        // The stored count moves to repeatCount, and the start offset advances so
                        // the next slot counts from this record.
                        rec.setRepeatCount(rec.getCount());
                        rec.setCount(count);
                        fileIndexStart.setIndex(index);
                        rec.setScaleTimestamp(currentTime);
                        list.add(rec);
                        // With interpolation, each slot holds two records, one at or before its
                        // time and one at or after it; without it, the single record is restamped
                        // with the slot time.
                        if (interpolate > 0) {
                            long sIndex = RecordBuffer.binarySearch(buff, len, currentTime,  0);
                            rec = (MessageScaleRecord) buff.getRecord(sIndex, true);
                            if (rec != null) {
                                rec.setScaleTimestamp(currentTime);
                                list.add(rec);
                            }
                            else {
                                blank = 1;
                            }
                        }
                        else {
                            rec.setTimestamp(currentTime);
                        }
                    }
                    else {
                        // Blank slots add as many invalid placeholders as a filled slot would add
                        // records, keeping entries aligned with slots.
                        blank = interpolate > 0 ? 2 : 1;
                    }
                }
            }
            for (int j = 0; j < blank; j++) {
                MessageScaleRecord rec = new MessageScaleRecord(buff.getMessageNumber(), null, (byte) len, currentTime, 0);
                rec.setValid(false);
                rec.setScaleTimestamp(currentTime);
                list.add(rec);
                zeroCount++;
            }
            currentTime += interval;
        }
        
        return list;
    }

    /**
     * Appends the records from the first at or after from through the last at or before to, or
     * nothing if either search fails.
     */
    static List<MessageRecord> loadSamples(RecordBuffer buff, RecordParameters params, List<MessageRecord> list) throws IOException {
        int len = buff.getRecordLength();
        long fromInx = RecordBuffer.binarySearch(buff, len, params.from, 1);
        long toInx = RecordBuffer.binarySearch(buff, len, params.to, -2);
        if (fromInx >= 0 && toInx >= 0) {
            long fromBuff = fromInx;
            // Turns the offset of the last wanted record into an exclusive end offset.
            if (toInx <= buff.getFullSize() - len) toInx += len;
            long limitLen = (long)params.limit * (long) len;
            long bufferLen = toInx - fromInx;
            // With more than limit records in range, the span shrinks to limit records: taken from
            // the end when from is below -1, as with the default -2, and from the start otherwise.
            // For example, limit 100 and length 20 cap it at 2000 bytes.
            if (limitLen < bufferLen) {
                if (params.from != -1 && params.from < 0) fromBuff = toInx - limitLen;
                bufferLen = limitLen;
            }
            list.addAll(buff.getRecords(fromBuff, bufferLen, params.limit));
        }
        return list;
    }
    
    private RecordCalculationUtils() {
        
    }
}
