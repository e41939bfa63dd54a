/*
 * Holds one recorded variable sample: a parameter name and its SNTreeNode value on top of the
 * timestamp and count kept by Record, plus sync and valid flags and a link to another record;
 * equals and hashCode only delegate to Record.
 */
package org.melnolin.sn.io.record;

import org.melnolin.sn.protocol.SNTreeNode;

public class VariableRecord extends Record {

	private String parameter;
	private SNTreeNode value;
	private boolean sync;
	private boolean valid;
	private VariableRecord reference;
	
	public VariableRecord(String parameter, SNTreeNode value, long timestamp, int count) {
		super(timestamp, count);
		// New records start unsynced and valid, with no reference record.
		this.sync = false;
		this.valid = true;
		
		this.reference = null;
		this.parameter = parameter;
		this.value = value;
	}

	public SNTreeNode getValue() {
		return value;
	}
	
	public void setValue(SNTreeNode value) {
		this.value = value;
	}

	public String getParameter() {
		return parameter;
	}
	
	public boolean isSync() {
		return this.sync;
	}
	
	public void setSync(boolean sync) {
		this.sync = sync;
	}
	
	public boolean isValid() {
		return this.valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
	
	VariableRecord getReferenceRecord() {
		return this.reference;
	}
	
	void setReferenceRecord(VariableRecord ref) {
		this.reference = ref;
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
