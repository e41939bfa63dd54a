/*
 * Stores the auto-connect filters for each stack as one JSON object in the config misc node under
 * "auto". Each field of that object holds an array of adapter prefixes. processAutoConnectSetting
 * reads one field's list, adds or removes an adapter id, and writes the whole object back, keeping
 * the other fields. Both adding and removing match entries as prefixes of the adapter id.
 */
package org.melnolin.sn.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.config.ConfigHandler;

public class ConnectionUtility {
	
	static final String FIELD_AUTO_CONNECT="auto";		
	
	static final Logger logger = LogManager.getLogger(ConnectionUtility.class);
	
	/**
	 * Return the list of approved adapters for auto-connect
	 * @return list of adapter strings
	 */
	public static List<String> getAutoFilter(String field) {
		ConfigHandler config = ConfigHandler.getInstance(); 
		return getAutoFilter(config.getMiscNode(FIELD_AUTO_CONNECT), field);
	}

	/**
	 * Returns an empty list for null input, a missing field or JSON that fails to parse, which is
	 * logged. A field value that is not an array throws ClassCastException at the cast.
	 */
	public static List<String> getAutoFilter(String input, String field) {
		List<String> list = new ArrayList<>();
		if(input!=null) {
			ArrayNode array;
			try {
				ObjectMapper mapper = new ObjectMapper();
				JsonNode node = mapper.readValue(input, JsonNode.class);
				if(node.has(field)) {
					array = (ArrayNode)node.get(field);
					Iterator<JsonNode> iter = array.elements();
					while(iter.hasNext()) {
						JsonNode n = iter.next();
						list.add(n.asText());
					}
				}
			} catch (IOException e) {
				logger.error(e);
			}
		}

		return list;
	}

	/**
	 * this will process a setting that will turn on/off an auto-connect for an adapter
	 * @param type which stack the filter belongs to
	 * @param id adapter identifier
	 * @param value setting value (on/off)
	 */
	public static void processAutoConnectSetting(String type, String id, String value) {
		List<String> list = getAutoFilter(type);
		// Only "on" or "off", in any letter case, is accepted; anything else throws
		// IllegalArgumentException before anything is written.
		boolean setting = getSettingMode(value);
		if(setting) {
			processAdd(list, id);
		} else {
			processRemove(list, id);
		}
		setAutoConnectFilter(list, type);
	}

	private static boolean getSettingMode(String value) {
		if(value.equalsIgnoreCase("on")) {
			return true;
		} else if(value.equalsIgnoreCase("off")) {
			return false;
		} else {
			throw new IllegalArgumentException(String.format("Invalid setting: %s, valid settings: 'on', 'off'", value));
		}
	}

	/**
	 * Set the filter that will be used during auto-connect stage
	 * @param filter list of adapters
	 */
	public static void setAutoConnectFilter(List<String> filter, String field) {
		ConfigHandler config = ConfigHandler.getInstance();
		String data = config.getMiscNode(FIELD_AUTO_CONNECT);
		ObjectNode node;
		ObjectMapper mapper = new ObjectMapper();
		if(data==null) {
			node = mapper.createObjectNode();
		} else {
			try {
				node = mapper.readValue(data, ObjectNode.class);
			} catch (IOException e) {
				logger.error(e);
				node = mapper.createObjectNode();
			}
		}
		
		// putArray replaces any array already stored under this field, so the filter is written
		// whole while the object's other fields stay as read.
		ArrayNode array = node.putArray(field);
		for(String f : filter) {
			array.add(f);
		}

		try {
			config.setMiscNode(FIELD_AUTO_CONNECT, node.toString());
		} catch (IOException e) {
			logger.error(e);
		}
	}

	/**
	 * Skips the add when an existing entry is a prefix of the adapter, so a filter of "ttyUSB"
	 * already covers "ttyUSB0". Otherwise it appends to and returns the caller's list.
	 */
	public static List<String> processAdd(List<String> list, String adapter) {
		for(String f : list) {
			if(adapter.startsWith(f)) {
				return list;
			}
		}
		list.add(adapter);
		return list;
	}

	public static List<String> processRemove(List<String> list, String adapter) {
		// Collects matches first and removes them afterwards, so the list is not changed while it
		// is iterated. Every prefix match goes, so removing "ttyUSB0" also drops "ttyUSB".
		List<String> modified = new ArrayList<>();
		for(String f : list) {
			if(adapter.startsWith(f)) {
				modified.add(f);
			}
		}
		
		for(String m : modified) {
			list.remove(m);
		}
		
		return list;
	}
	
	public static String trimAdapter(String adapter) {
		// Keeps the text before the first dot, so "hci0.1" becomes "hci0"; input without a dot is
		// returned unchanged.
		int inx = adapter.indexOf('.');
		if(inx>=0) {
			return adapter.substring(0, inx);
		} else {
			return adapter;
		}
	}

	// prevent instantiation
	private ConnectionUtility() {
		
	}
}
