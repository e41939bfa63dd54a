/*
 * Keeps a registry that maps each adapter type to the manager that lists and names its adapters.
 * The constructor seeds UNDEFINED with an inner manager that lists no adapters. Callers register
 * other managers with putManager and query them by type. A type with no manager gives null from
 * getManager, and either listing method throws NullPointerException for it.
 */
package org.melnolin.sn.services;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.melnolin.sn.protocol.phy.AdapterEntry;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.utilities.AdapterCallable;

public final class AdapterUtility {

	private static AdapterUtility instance;

	/**
	 * Creates the shared instance on the first call. The constructor is public, so other instances
	 * can still exist, each with its own registry.
	 */
	public static AdapterUtility getInstance() {
		if(instance == null) {
			instance = new AdapterUtility();
		}
		return instance;
	}
	
	private final Map<AdapterType, AdapterCallable> managers = new ConcurrentHashMap<>();

	public AdapterUtility() {
		managers.put(AdapterType.UNDEFINED, new UndefinedManager());
	}
	
	public AdapterCallable getManager(AdapterType type) {
		return managers.get(type);
	}
		
	public void putManager(AdapterType type, AdapterCallable manager) {
		managers.put(type, manager);
	}
	
	public List<AdapterEntry> listAvailableAdapters(AdapterType type) {
		return managers.get(type).listAvailableAdapters();
	}

	/**
	 * Names each listed entry with the same manager's calculateIdentifier and keeps the list
	 * order. An empty adapter list gives an empty result.
	 */
	public List<String> listAvailableAdapterID(AdapterType type) {
		AdapterCallable manager = managers.get(type);

		List<String> data = new ArrayList<>();
		List<AdapterEntry> list = manager.listAvailableAdapters();
		for(AdapterEntry entry : list) {
			data.add(manager.calculateIdentifier(entry));
		}
		
		return data;
	}
	
	private class UndefinedManager implements AdapterCallable {
	
		@Override
		public String calculateIdentifier(AdapterEntry entry) {
			return entry.getType().toString();
		}
		
		@Override
		public String calculateDescription(AdapterEntry entry) {
			return null;
		}

		@Override
		public List<AdapterEntry> listAvailableAdapters() {
			return new ArrayList<>();
		}

	}

}
