/*
 * Abstract base for entries in a selection list: subclasses supply type, adapter, status and
 * description, and each entry carries a filter that starts as ALL. Ordering and equality both use
 * only the EntryType ordinal, so two entries of the same type compare and test equal.
 */
package org.melnolin.apps.desktop.idm.home;

public abstract class SelectionEntry 

	implements Comparable<SelectionEntry> {
	
	/**
	 * Declaration order sets sort order in compareTo, e.g. DEVICE (0) sorts before INACTIVE (6).
	 */
	public enum EntryType {
		DEVICE,
		CONNECTION,
		BOOTLOADER,
		AVAIL_PRESET,
		ADAPTER,
		UNAVAIL_PRESET,
		INACTIVE
	}
	
	public abstract EntryType getType();
	public abstract String getAdapter();
	public abstract String[] getAdapterStatus();
	public abstract String getDescription();
	public abstract String[] getStatus();
	
	private SelectionFilter filter = SelectionFilter.ALL;
	
	public SelectionFilter getFilter() {
		return filter;
	}
	
	public void setFilter(SelectionFilter filter) {
		this.filter = filter;
	}
	
	public String getFormattedDescription() {
		
		return getDescription();
	}

	@Override
	public int compareTo(SelectionEntry rec) {
		
		// For a DEVICE versus an ADAPTER entry this compares 0 with 4, giving a negative result.
		return Integer.compare(getType().ordinal(), rec.getType().ordinal());
	}

	@Override
	public boolean equals(Object o) {
		
		if(this == o) return true;
		if(!(o instanceof SelectionEntry)) return false;
		
		SelectionEntry e = (SelectionEntry) o;
		return getType().ordinal() == e.getType().ordinal();
	}
}
