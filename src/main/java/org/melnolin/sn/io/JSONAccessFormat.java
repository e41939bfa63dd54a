/*
 * Converts device variable trees, recorded samples, message arguments and port and device lists
 * into Jackson JSON trees or JSON text, and parses JSON write requests back into a variable tree.
 * Most output methods create a fresh ObjectMapper and build an ObjectNode or ArrayNode, and the
 * variable methods share the recursive traverse, which turns a tree of Variable nodes into nested
 * objects keyed by full or short names as AccessParameters selects. Millisecond timestamps are
 * divided by 1000.0 and formatted with three decimals. On input, parseStructureRequests takes the
 * first object-valued top-level field and either hands a vector value to the device's message
 * parser or builds a new tree with traverseStructure. The only per-instance state is the attribute
 * handler given to the constructor.
 */
package org.melnolin.sn.io;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.io.Serializable;
import java.util.Iterator;
import java.util.Map;

import org.melnolin.sn.io.record.AggregateNode;
import org.melnolin.sn.io.record.AggregateRecord;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.ProxyService;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.NumUtil;

public class JSONAccessFormat implements AccessFormat {

	/**
	 * Used only by encodeVariableOutput to fill the "attributes" object; when null, that object is
	 * never added.
	 */
	private final AttributeHandler attributeHandler;

	/**
	 * Shared key for both directions: traverse writes each parameter's value under it, and on
	 * input its presence marks a leaf in traverseStructure and a vector value in
	 * parseStructureRequests.
	 */
	private static final String VALUE_FIELD = "value";

	public JSONAccessFormat(AttributeHandler attributeHandler) {
		this.attributeHandler = attributeHandler;
	}

	/**
	 * Builds one record object with time, count, an optional sum and the record's variable tree
	 * merged in at top level. The value tree is first written into a scratch object and its fields
	 * are then copied onto the record node, so the root structure sits beside "time" rather than
	 * under it. When aggregate is true, rec must be an AggregateRecord or the cast throws. Any
	 * exception while encoding the value is swallowed, leaving only time and count.
	 */
	public static JsonNode encodeVariableRecord(VariableRecord rec, AccessParameters ap, boolean scale, boolean average,
			boolean aggregate) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		// Timestamps are in milliseconds; 1234567 becomes 1234.567 before formatting to three
		// decimals.
		node.put("time", NumUtil.formatNumber(rec.getTimestamp() / 1000.0, 3, false));
		// The count goes under "M" only when scale is true and average is false; every other
		// combination writes "N".
		node.put(scale && !average ? "M" : "N", rec.getCount());
		if (aggregate) {
			node.put("N_sum", ((AggregateRecord) rec).getSum());
		}
		if (rec.isValid()) {
			SNTreeNode snTreeNode = rec.getValue();
			try {
				if (snTreeNode != null) {
					ObjectNode n = mapper.createObjectNode();
					// No time wrapper is passed, so parameter timestamps are not collected here.
					traverse(snTreeNode, n, ap, average, null);
					Iterator<Map.Entry<String, JsonNode>> iter = n.fields();
					while (iter.hasNext()) {
						Map.Entry<String, JsonNode> entry = iter.next();
						node.set(entry.getKey(), entry.getValue());
					}
				}
			} catch (Exception e) {
			}
		}
		return node;
	}

	/**
	 * Returns "" for a null node, otherwise the JSON text of the tree with default
	 * AccessParameters. The wrapper's time is tracked but never written, so unlike
	 * encodeVariableOutput no "time" field appears. The node's user object must be non-null.
	 */
	public static String formatVariableOutput(SNTreeNode node) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode n = mapper.createObjectNode();
		if (node != null) {
			Variable v = node.getUserObject();
			// The wrapper starts at the root's timestamp; traverse updates it whenever a later
			// parameter is met.
			Variable timeWrapper = new Variable("time_wrapper", null, null, v.getTimestamp(), Variable.Type.PARAMETER);
			AccessParameters ap = new AccessParameters();
			traverse(node, n, ap, false, timeWrapper);
			return n.toString();
		}
		return "";
	}

	/**
	 * Returns null only when both node and status are null; with only a status it yields
	 * {"status": ...}. With a node, the tree is written followed by "time", an optional "N_sum"
	 * (node must then be an AggregateNode) and an "attributes" object, which stays empty when the
	 * handler returns null or no entries.
	 */
	public JsonNode encodeVariableOutput(SNTreeNode node, String status, AccessParameters ap, boolean aggregate) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode n = mapper.createObjectNode();
		if (node == null && status == null)
			return null;
		if (status != null)
			n.put("status", status);
		if (node != null) {
			Variable v = node.getUserObject();
			Variable timeWrapper = new Variable("time_wrapper", null, null, v.getTimestamp(), Variable.Type.PARAMETER);
			traverse(node, n, ap, false, timeWrapper);

			// Written after traverse so it reflects the newest timestamp: root at 1000 ms with
			// parameters at 1500 and 1200 gives 1.500.
			n.put("time", NumUtil.formatNumber(timeWrapper.getTimestamp() / 1000.0, 3, false));
			if (aggregate) {
				n.put("N_sum", ((AggregateNode) node).getSum());
			}

			if (ap.attributeRequest != null && attributeHandler != null) {
				ObjectNode attr = n.putObject("attributes");
				Map<String, String> attributes = attributeHandler.resolveAttribute(ap.attributeRequest);
				if (attributes != null && attributes.size() > 0) {
					for (Map.Entry<String, String> entry : attributes.entrySet()) {
						attr.put(entry.getKey(), entry.getValue());
					}
				}
			}
		}
		return n;
	}

	/**
	 * Returns the "args" field's text decoded from hex, or null when the field is absent or
	 * parsing or decoding throws.
	 */
	public byte[] parseArgRequest(String input) {
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode rootNode = mapper.readValue(input, JsonNode.class);
			JsonNode node = rootNode.get("args");
			if (node == null) return null;
			return ByteUtil.hexStringToByte(node.asText());
		} catch (Exception e) {
			return null;
		}
	}


	public String serverTimeToJson(long time, String status) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("time", NumUtil.formatNumber(time / 1000.0, 3, false));
		node.put("status", status);
		return node.toString();
	}

	public String versionToJson(String app, String version_major, String version_minor, String release, String build,
			String status, String version_api, boolean premium, String versionProtocol) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("application", app);
		node.put("major", version_major);
		node.put("minor", version_minor);
		node.put("release", release);
		node.put("build", build);
		node.put("isnProtocol", versionProtocol);
		// The "api" key is omitted when no API version is given.
		if (version_api != null)
			node.put("api", version_api);
		node.put("status", status);
		node.put("mode", premium ? "premium" : "standard");
		return node.toString();
	}

	/**
	 * Lists active devices with their root key, physical port when an adapter is found and proxy
	 * port when positive; with activeOnly the list stops there. Otherwise loading devices follow
	 * without ports, then recorded device names as "inactive" without a root. Entries are not
	 * merged, so a device present in several inputs appears once per input.
	 */
	public String deviceListToJson(Map<String, String> activeDevices, Map<String, String> loadingDevices,
			String[] recordDevices, DeviceManager manager, ProxyService proxy, boolean activeOnly) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode array = mapper.createArrayNode();
		for (Map.Entry<String, String> entry : activeDevices.entrySet()) {
			ObjectNode node = mapper.createObjectNode();
			node.put("name", entry.getValue());
			node.put("root", entry.getKey());
			node.put("status", "active");
			SNPhysicalProtocol phy = manager.getProtocolManager().getPhysicalAdapter(manager.getDevice(entry.getKey()));
			if (phy != null)
				node.put("port", phy.getID());
			// The proxy is looked up by device name (the map value), not by root key.
			int proxyPort = proxy.getDevicePort(entry.getValue());
			if (proxyPort > 0)
				node.put("proxyPort", proxyPort);
			array.add(node);
		}
		if (activeOnly)
			return array.toString();
		for (Map.Entry<String, String> entry : loadingDevices.entrySet()) {
			ObjectNode node = mapper.createObjectNode();
			node.put("name", entry.getValue());
			node.put("root", entry.getKey());
			node.put("status", "loading");
			array.add(node);
		}
		for (String dev : recordDevices) {
			ObjectNode node = mapper.createObjectNode();
			node.put("name", dev);
			node.put("status", "inactive");
			array.add(node);
		}
		return array.toString();
	}

	/**
	 * A device counts as connected exactly when the protocol manager has a physical handler for
	 * its address.
	 */
	public String bluetoothListToJson(Map<String, String> data, long timestamp, SNProtocolManager manager) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ArrayNode array = root.putArray("devices");
		for (Map.Entry<String, String> entry : data.entrySet()) {
			ObjectNode node = mapper.createObjectNode();
			node.put("name", entry.getValue());
			node.put("address", entry.getKey());
			SNPhysicalProtocol phy = manager.getPhysicalHandler(entry.getKey());
			if (phy != null)
				node.put("connected", true);
			else
				node.put("connected", false);
			array.add(node);
		}
		root.put("time", NumUtil.formatNumber(timestamp / 1000.0, 3, false));
		return root.toString();
	}

	/**
	 * "connected" changes type: the handler's preset string when it has one, true when a handler
	 * has no preset, false when there is no handler.
	 */
	public String serialListToJson(String[] data, long timestamp, SNProtocolManager manager) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ArrayNode array = root.putArray("ports");
		for (String entry : data) {
			ObjectNode node = mapper.createObjectNode();
			node.put("port", entry);
			SNPhysicalProtocol phy = manager.getPhysicalHandler(entry);
			if (phy != null) {
				String preset = phy.getPreset();
				if (preset != null)
					node.put("connected", preset);
				else
					node.put("connected", true);
			} else {
				node.put("connected", false);
			}
			array.add(node);
		}
		root.put("time", NumUtil.formatNumber(timestamp / 1000.0, 3, false));
		return root.toString();
	}

	/**
	 * Writes one entry per physical connection with its ID, status, preset and state, plus the
	 * list time.
	 */
	public String connectionListToJson(SNPhysicalProtocol[] data, long timestamp) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		ArrayNode array = root.putArray("connections");
		for (SNPhysicalProtocol phy : data) {
			ObjectNode node = mapper.createObjectNode();
			node.put("port", phy.getID());
			node.put("status", phy.getStatus(true));
			node.put("preset", phy.getPreset());
			node.put("state", phy.getState().toString());
			array.add(node);
		}
		root.put("time", NumUtil.formatNumber(timestamp / 1000.0, 3, false));
		return root.toString();
	}

	/**
	 * Encodes each message record as time, count key ("M" when scale, else "N") and length, with
	 * hex arguments only for valid records.
	 */
	public JsonNode encodeMessageRecords(MessageRecord[] records, boolean scale) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode array = mapper.createArrayNode();
		for (int i = 0; i < records.length; i++) {
			MessageRecord rec = records[i];
			ObjectNode node = array.addObject();
			node.put("time", NumUtil.formatNumber(rec.getTimestamp() / 1000.0, 3, false));
			node.put(scale ? "M" : "N", rec.getCount());
			node.put("len", (short) rec.getLength());
			if (rec.isValid())
				node.put("args", ByteUtil.bytesToHexNoSpaces(rec.getArgs()));
		}
		return array;
	}

	public String formatMessageRecords(MessageRecord[] records, boolean scale) {
		JsonNode array = encodeMessageRecords(records, scale);
		return array.toString();
	}

	/**
	 * Array form of encodeVariableRecord with the same key rules and swallowed exceptions. Each
	 * node is added to the array before it is filled, so a record whose value fails to encode
	 * still appears with time and count.
	 */
	public JsonNode encodeVariableRecords(VariableRecord[] records, AccessParameters ap, boolean scale, boolean average,
			boolean aggregate) {
		ObjectMapper mapper = new ObjectMapper();
		ArrayNode array = mapper.createArrayNode();
		for (int i = 0; i < records.length; i++) {
			VariableRecord rec = records[i];
			ObjectNode node = mapper.createObjectNode();
			array.add(node);
			node.put("time", NumUtil.formatNumber(rec.getTimestamp() / 1000.0, 3, false));
			node.put(scale && !average ? "M" : "N", rec.getCount());
			if (aggregate) {
				node.put("N_sum", ((AggregateRecord) rec).getSum());
			}
			if (rec.isValid()) {
				SNTreeNode snode = rec.getValue();
				try {
					if (snode != null) {
						snode.getUserObject();
						ObjectNode n = mapper.createObjectNode();
						traverse(snode, n, ap, average, null);
						Iterator<Map.Entry<String, JsonNode>> iter = n.fields();
						while (iter.hasNext()) {
							Map.Entry<String, JsonNode> entry = iter.next();
							node.set(entry.getKey(), entry.getValue());
						}
					}
				} catch (Exception e) {
				}
			}
		}
		return array;
	}

	public String formatVariableRecords(VariableRecord[] records, AccessParameters ap, boolean scale, boolean average,
			boolean aggregate) {
		JsonNode array = encodeVariableRecords(records, ap, scale, average, aggregate);
		return array.toString();
	}

	/**
	 * Delegates without the aggregate sum.
	 */
	@Override
	public String formatVariableOutput(SNTreeNode node, String status, AccessParameters ap) {
		JsonNode res = encodeVariableOutput(node, status, ap, false);
		return res.toString();
	}

	@Override
	public String formatStatusOutput(String status, String message, long timestamp) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode n = mapper.createObjectNode();
		n.put("status", status);
		n.put("message", message);
		n.put("time", NumUtil.formatNumber(timestamp / 1000.0, 3, false));
		return n.toString();
	}

	@Override
	public String formatCommandOutput(String output) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode n = mapper.createObjectNode();
		// Concatenating with "" turns a null output into the text "null".
		n.put("result", "" + output);
		return n.toString();
	}

	/**
	 * Length and hex arguments are written only when the message has arguments; the time comes
	 * from its last update.
	 */
	@Override
	public String formatArgs(Message msg) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode node = mapper.createObjectNode();
		node.put("time", NumUtil.formatNumber(msg.getLastUpdated() / 1000.0, 3, false));
		if (msg.getArgs() != null) {
			node.put("len", msg.getArgs().length);
			node.put("args", ByteUtil.bytesToHexNoSpaces(msg.getArgs()));
		}
		return node.toString();
	}


	/**
	 * Writes one node of the variable tree into dest. A parameter becomes an object with its
	 * formatted value plus unit (when requested and present), accuracy (when requested and not
	 * NaN), "SD" when averaging, an options object when requested and an args array when present.
	 * A structure becomes an object filled by recursing over its children in order. Nodes of other
	 * types are skipped, and a repeated name replaces the earlier object in dest.
	 */
	private static void traverse(SNTreeNode source, ObjectNode dest, AccessParameters ap, boolean average, Variable timeWrapper) {
		if (source == null)
			return;
		Variable var = source.getUserObject();
		if (var.getType() == Variable.Type.PARAMETER) {
			// check timestamp from timewrapper
			if (timeWrapper != null) {
				// When the parameter is newer than the wrapper, its timestamp is passed to the
				// wrapper's setValue; encodeVariableOutput reads the wrapper's timestamp
				// afterwards for "time".
				if (timeWrapper.getTimestamp() < var.getTimestamp()) timeWrapper.setValue(0, var.getTimestamp());
			}
			ObjectNode n = dest.putObject(ap.absolutePath ? var.getName() : var.getShortName());
			n.put(VALUE_FIELD, var.getFormattedValueString());
			String un = var.getUnit();
			if (un != null && ap.unit)
				n.put("unit", un);
			double acc = var.getAccuracy();
			if (!Double.isNaN(acc) && ap.accuracy) {
				n.put("accuracy", NumUtil.getFormattedPrecision(Double.valueOf(acc)));
			}
			if (average) {
				double dev = var.getStandardDeviation();
				String s = NumUtil.getFormattedPrecision(dev);
				n.put("SD", s);
			}
			if (ap.options) {
				formatOptionsNode(var, n.putObject("options"));
			}
			String[] args = var.getArgValues();
			if (args != null) {
				ArrayNode array = n.putArray("args");
				for (String arg : args) {
					array.add(arg);
				}
			}
		} else if (var.getType() == Variable.Type.STRUCTURE) {
			String name = ap.absolutePath ? var.getName() : var.getShortName();
			// Only a parentless node named "var" is renamed, so the tree's root always appears as
			// "data".
			if (name.equals("var") && source.getParent() == null) name = "data"; // 'var' is root
			ObjectNode arr = dest.putObject(name);
			if (source.getChildCount() > 0) {
				for (int i = 0; i < source.getChildCount(); i++) {
					SNTreeNode child = source.getChildAt(i);
					traverse(child, arr, ap, average, timeWrapper);
				}
			}
		}
	}

	/**
	 * Describes how a parameter can be set: readOnly flag, "enum" with allowedValues when a value
	 * list exists, or "free" otherwise. Allowed values are listed only for writable enums, with
	 * "NaN" shown as "---".
	 */
	private static void formatOptionsNode(Variable var, ObjectNode node) {
		boolean readOnly = var.getAccess() == Variable.Access.READ_ONLY;
		node.put("readOnly", readOnly);
		String[] op = var.getListValues();
		if (op != null) {
			node.put("type", "enum");
			if (!readOnly) {
				ArrayNode array = node.putArray("allowedValues");
				for (String option : op) {
					if (option.equals("NaN"))
						array.add("---");
					else
						array.add(option);
				}
			}
		} else {
			node.put("type", "free");
		}
	}

	/**
	 * Rebuilds a variable tree from JSON. An object with a "value" field becomes a parameter: JSON
	 * null gives a null value, anything else is parsed by the device using the full dotted path.
	 * Other objects become structures, each field a child whose path gains ".key" unless the path
	 * already equals the key or ends with it; "var.a" with key "b" gives "var.a.b", with key "a"
	 * stays "var.a". A unit is taken from the JSON text form, so a string unit keeps its quotes.
	 */
	private static void traverseStructure(JsonNode source, SNTreeNode dest, String structure, Device device) throws SNException {
		if (source == null)
			return;
		JsonNode valu = source.get(VALUE_FIELD);
		boolean soft = false;
		if (valu != null) { // NODE
			JsonNode unit = source.get("unit");
			Serializable val = null;
			if (valu.isNull()) {
				val = null;
			} else {
				String value = valu.toString();
				// Strips one pair of outer quotes from string values: "12.5" in quotes becomes
				// 12.5, while a JSON number 12.5 passes unchanged.
				if ((value.startsWith("\"") || value.startsWith("'")) && (value.endsWith("\"") || value.endsWith("'")))
					value = value.substring(1, value.length() - 1);
				val = device.parseValue(structure, value);
				if (device.isSoftValue(value))
					soft = true;
			}
			Variable req = new Variable(structure, val, unit != null ? unit.toString() : null, System.currentTimeMillis(),
					Variable.Type.PARAMETER);
			req.setSoftValue(soft);
			dest.setUserObject(req);
		} else {
			Iterator<Map.Entry<String, JsonNode>> iter = source.fields();
			dest.setUserObject(new Variable(structure, null, null, System.currentTimeMillis(), Variable.Type.STRUCTURE));
			while (iter.hasNext()) {
				String datas = structure;
				Map.Entry<String, JsonNode> e = iter.next();
				String struct = e.getKey();
				String suffix = "." + struct;
				if (!datas.equals(struct) && !datas.endsWith(suffix))
					datas = datas + suffix;
				JsonNode node = e.getValue();
				SNTreeNode new_node = new SNTreeNode();
				dest.add(new_node);
				traverseStructure(node, new_node, datas, device);
			}
		}
	}

	/**
	 * Plain holder of a parameter name, value and unit as strings.
	 */
	public static class ValueRequest {
		public String parameter;
		public String value;
		public String unit;

		public ValueRequest(String parameter, String value, String unit) {
			this.parameter = parameter;
			this.value = value;
			this.unit = unit;
		}
	}

	/**
	 * Parses a write request, skipping "$"-prefixed keys and non-object values and acting on the
	 * first object-valued field; the path is extended with ".key" as in traverseStructure. Returns
	 * null when the input is not valid JSON or no field qualifies.
	 */
	public static SNTreeNode parseStructureRequests(String input, String structure, Device device) throws SNException {
		ObjectMapper mapper = new ObjectMapper();
		try {
			JsonNode rootNode = mapper.readValue(input, JsonNode.class);
			Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();
			while (iter.hasNext()) {
				String data = structure;
				Map.Entry<String, JsonNode> e = iter.next();
				String struct = e.getKey();
				if (struct.startsWith("$")) // ignore $schema...
					continue;
				String suffix = "." + struct;
				if (!data.equals(struct) && !data.endsWith(suffix))
					data = data + suffix;

				JsonNode child = e.getValue();
				if (!child.isObject())
					continue;

				ObjectNode main = (ObjectNode) child;
				// The vector test uses the requested structure name, not the extended path, and
				// passes the value as JSON text, so string values keep their quotes.
				if (device.getMessageParser().isVector(structure) && main.has(VALUE_FIELD)) { // vector
					return parseVectorRequest(structure, main.get(VALUE_FIELD).toString(), device);
				} else { // parameters
					SNTreeNode newNode = new SNTreeNode();
					traverseStructure(main, newNode, data, device);
					return newNode;
				}
			}
		} catch (IOException e) {
			return null;
		}
		return null;
	}

	/**
	 * Fetches the vector's parameter tree with full filters and lets TextAccess fill it from the
	 * value text.
	 */
	private static SNTreeNode parseVectorRequest(String param, String value, Device device) {
		SNTreeNode node = device.getMessageParser().getVectorParameters(param, DeviceAccess.getFullFilters());
		TextAccess.prepareVectorSet(node, value);
		return node;
	}

}
