/*
 * Extends a variable record with a scale timestamp and a next record count, both reached only from
 * this package; equals and hashCode simply delegate upward.
 */
package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

final class VariableScaleRecord extends VariableRecord {

	private long scaleTimestamp;
	private int nextRecCount;
	
	VariableScaleRecord(String parameter, SNTreeNode value, long timestamp, int count) {
		super(parameter, value, timestamp, count);
		// Starts with scale timestamp 0 and next record count 1.
		this.scaleTimestamp = 0;
		this.nextRecCount = 1;
	}

	long getScaleTimestamp() {
		return this.scaleTimestamp;
	}
	
	int getNextRecCount() {
		return this.nextRecCount;
	}
	
	void setNextRecCount(int count) {
		this.nextRecCount = count;
	}
	
	void setScaleTimestamp(long timestamp) {
		this.scaleTimestamp = timestamp;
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
