package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;

/**
 * This class represents a tree node, which is a data container for aggregated variables.
 */
public class AggregateNode extends SNTreeNode {

    /**
     * Defaults to 1, so nodes whose sum is never set, such as structure nodes, report 1.
     */
    private int sum = 1;

    AggregateNode(Variable userObject) {
        super(userObject, true);
    }

    /**
     * Gets the sum records of aggregate function.
     *
     * @return the sum of aggregated records.
     */
    public int getSum() {
        return sum;
    }

    /**
     * Sets the sum of records used for aggregate function.
     *
     * @param sum is the count of aggregated records.
     */
    public void setSum(int sum) {
        this.sum = sum;
    }
}
