package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

/**
 * This class is for containing a single summary record which holds also additional information about the count of
 * records which made given record.
 */
public class AggregateRecord extends VariableRecord {

    /**
     * Defaults to 1 until set; only code in this package can change it.
     */
    private int sum = 1;

    AggregateRecord(String parameter, SNTreeNode value, long timestamp, int count) {
        super(parameter, value, timestamp, count);
    }

    public int getSum() {
        return sum;
    }

    void setSum(int sum) {
        this.sum = sum;
    }
}
