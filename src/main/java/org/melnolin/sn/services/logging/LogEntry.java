/*
 * Holds one log record and converts records to and from JSON. Repeated identical messages share
 * one record: N counts occurrences, while first and last hold the earliest and latest times in
 * milliseconds. Ordering is by last, which LogEntryManager relies on for binary searches over its
 * time-ordered list. parseNotification builds a record from an incoming JSON notification, filling
 * defaults, and formatActivityLog renders an array of records as a JSON array.
 */
package org.melnolin.sn.services.logging;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.Serializable;

import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;

public class LogEntry implements Serializable, Comparable<LogEntry> {
	public long first;
	public long last; 
	public String message;
	/**
	 * Single-time record with no module, title or status; LogEntryManager also uses it as a
	 * binary-search key whose last is the time searched for.
	 */
	public LogEntry(Severity severity, String message, long time) {
		this(null, severity, message, null, null, time, time);
	}
	public LogEntry(String module, Severity severity, String message, String title, String status, long first, long last) {
		this.first = first;
		this.last = last;
		this.message = message;
		this.severity = severity;
		this.module = module;
		this.title = title;
		this.status = status;
	}
	/**
	 * Starts at 1 and is raised each time a repeat is merged into this record.
	 */
	public int N = 1;
	public Severity severity;
	public String module;
	public String title;
	public String status;
	/**
	 * Used as a title or status filter, matches any record whose field is set.
	 */
	public static final String WILDCARD = "_";
	public static final String FIELD_MODULE = "module";
	public static final String FIELD_SEVERITY = "severity";
	public static final String FIELD_MESSAGE = "message";
	public static final String FIELD_FIRST = "first";
	public static final String FIELD_LAST = "last";
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_N = "N";
	private static final long serialVersionUID = 2029612071284124471L;
	
	@Override
	public int compareTo(LogEntry log) {
		return Long.compare(last, log.last);
	}

	/**
	 * Returns null when the JSON has no message field or cannot be read, printing the stack trace.
	 * Missing fields take defaults: module from defaultModule, severity API, last the current
	 * time, first equal to last and N equal to 1.
	 */
	public static LogEntry parseNotification(String data, String defaultModule) {
		try {
			final ObjectMapper mapper = new ObjectMapper();
			JsonNode rootNode = null;
			rootNode = mapper.readValue(data, JsonNode.class);
			JsonNode n = null;
			
			n = rootNode.get(FIELD_MESSAGE);
			if (n == null) {
				return null;
			}
			final String text = n.asText();
			String module = defaultModule;
			n = rootNode.get("module");
			if (n != null) {
				module = n.asText();
			}
			String title = null;
			n = rootNode.get(FIELD_TITLE);
			if (n != null) {
				title = n.asText();
			}
			String status = null;
			n = rootNode.get(FIELD_STATUS);
			if (n != null) {
				status = n.asText();
			}
			Severity severity = Severity.API;
			n = rootNode.get(FIELD_SEVERITY);
			if (n != null) {
				Severity s = Severity.toSeverity(n.asText());
				// An unknown severity name keeps the API default instead of rejecting the record.
				if (s != Severity.INVALID) {
					severity = s;
				}
			}
			long last = System.currentTimeMillis();
			n = rootNode.get(FIELD_LAST);
			if (n != null) {
				// A value that is not a whole number is ignored and the default kept; for example
				// "last":"abc" leaves last at the current time.
				try {
					last = Long.parseLong(n.asText());
				} catch(NumberFormatException e) {}
			}
			// first defaults to last, so a record given only last covers a single instant.
			long first = last;
			n = rootNode.get(FIELD_FIRST);
			if (n != null) {
				try {
					first = Long.parseLong(n.asText());
				} catch(NumberFormatException e) {}
			}
			int N = 1;
			n = rootNode.get(FIELD_N);
			if (n != null) {
				try {
					N = Integer.parseInt(n.asText());
				} catch(NumberFormatException e) {}
			}
			final LogEntry en = new LogEntry(module, severity, text, title, status, first, last);
			en.N = N;
			return en;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Times are written as seconds (milliseconds / 1000, passed to NumUtil with three decimals);
	 * first and N appear only for merged records with N above 1, and a null title or status is
	 * left out.
	 */
	public static String formatActivityLog(LogEntry[] data) {
		final ObjectMapper mapper = new ObjectMapper();
		final ArrayNode array = mapper.createArrayNode();
		LogEntry entry;
		for (int i = 0; i < data.length; i++) {
			entry = data[i];
			final ObjectNode node = array.addObject();
			node.put(FIELD_LAST, NumUtil.formatNumber((double) entry.last / 1000, 3, false));
			if (entry.N > 1) {
				node.put(FIELD_FIRST, NumUtil.formatNumber((double) entry.first / 1000, 3, false));
				node.put(FIELD_N, entry.N);
			}
			node.put(FIELD_MODULE, entry.module);
			node.put(FIELD_SEVERITY, entry.severity.toString());
			node.put(FIELD_MESSAGE, entry.message);
			if (entry.title != null) {
				node.put(FIELD_TITLE, entry.title);
			}
			if (entry.status != null) {
				node.put(FIELD_STATUS, entry.status);
			}
		}
		return array.toString();
	}
	
}
