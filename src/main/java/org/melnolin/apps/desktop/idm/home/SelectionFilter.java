/*
 * Maps adapter types to filter values and back. isMatchingFilter lets ALL pass everything, while
 * PHYSICAL and NETWORK each group several adapter types; the other methods translate one-to-one
 * between adapter types and single-type filters.
 */
package org.melnolin.apps.desktop.idm.home;

import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;

public enum SelectionFilter {
	
	ALL,
	PHYSICAL,
	NETWORK,
	SERIAL,
	USB,
	BLUETOOTH,
	UDP_CLIENT,
	UDP_SERVER,
	TCP_CLIENT,
	VIRTUAL,
	INACTIVE;
	
	public static boolean isMatchingFilter(SNPhysicalProtocol phy, SelectionFilter filter) {
		
		final AdapterType type = phy.getAdapterType();
		
		// ALL is accepted before the switch, so it matches even adapter types the switch does not
		// list.
		if(filter == ALL) return true;
		
		switch(type) {
		
			case BLUETOOTH:
				return filter == PHYSICAL || filter == BLUETOOTH;
			case UART:
				return filter == PHYSICAL || filter == SERIAL;
			case UDP_CLIENT:
				return filter == NETWORK || filter == UDP_CLIENT;
			case USB:
				return filter == PHYSICAL || filter == USB;
			case TCP_CLIENT:
				return filter == NETWORK || filter == TCP_CLIENT;
			// A UDP session adapter passes NETWORK or UDP_SERVER, but not UDP_CLIENT.
			case UDP_SESSION:
				return filter == NETWORK || filter == UDP_SERVER;
			// Unlisted adapter types fail every filter except ALL; VIRTUAL and INACTIVE match no
			// adapter here.
			default:
				return false;
		}
	}
	
	public static SelectionFilter getSelectionFilter(SNPhysicalProtocol phy) {
		
		final AdapterType type = phy.getAdapterType();
		return getSelectionFilter(type);
	}
	
	public static SelectionFilter getSelectionFilter(AdapterType type) {
		
		switch(type) {
		
			case BLUETOOTH:
				return BLUETOOTH;
			case UART:
				return SERIAL;
			case UDP_CLIENT:
				return UDP_CLIENT;
			case USB:
				return USB;
			case TCP_CLIENT:
				return TCP_CLIENT;
			case UDP_SESSION:
				return UDP_SERVER;
			// Unlisted adapter types yield null rather than a filter, so callers must handle it.
			default:
				return null;
		}
	}

	public static AdapterType getAdapterType(SelectionFilter filter) {
		
		switch(filter) {
		
			case BLUETOOTH:
				return AdapterType.BLUETOOTH;
			case SERIAL:
				return AdapterType.UART;
			case UDP_CLIENT:
				return AdapterType.UDP_CLIENT;
			case USB:
				return AdapterType.USB;
			case TCP_CLIENT:
				return AdapterType.TCP_CLIENT;
			case UDP_SERVER:
				return AdapterType.UDP_SESSION;
			// ALL, PHYSICAL, NETWORK, VIRTUAL and INACTIVE name no single adapter type and map to
			// UNDEFINED.
			default:
				return AdapterType.UNDEFINED;
		}
	}
}
