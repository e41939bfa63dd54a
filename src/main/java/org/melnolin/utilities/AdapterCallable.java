/*
 * Contract for listing available adapter entries and computing an identifier and a description
 * string for each.
 */
package org.melnolin.utilities;

import java.util.List;

import org.melnolin.sn.protocol.phy.AdapterEntry;

public interface AdapterCallable {
	public String calculateIdentifier (AdapterEntry entry);
	public String calculateDescription (AdapterEntry entry);
	public List <AdapterEntry>listAvailableAdapters();
}
