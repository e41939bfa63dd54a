/*
 * Serves HTTP requests about a single device, the virtual device collection and the device
 * listing, and wraps each outcome in an ApiResponse. handleDeviceAccess checks read or write
 * credentials for the method, then picks one path: status or settings, stored records, live reads
 * and writes, message arguments, or device removal. When no live text access exists, it rewrites
 * the request parameters into a one-record record-store query and delegates to handleRecordAccess,
 * which returns JSON only and may reduce records with aggregate functions. getDeviceList merges
 * manager devices with names known only to the record store.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.io.record.AggregateCalculation;
import org.melnolin.sn.io.record.AggregateFunction;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageRecord;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.ProxyService;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.MessageCallable;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;

public class DeviceAPI {
	
	private final Logger logger = LogManager.getLogger(DeviceAPI.class);
	
	private static final String DEVICES = "devices";
	/**
	 * Third URI segment that selects the status (GET) or settings (POST) branch instead of
	 * parameter access.
	 */
	private static final String DEVICE_STATUS = "device_status";
	/**
	 * Query parameter that, when "true" in any letter case, requests all message segments at once.
	 */
	private static final String BRIEF = "brief";
	private static final String ME = "me";
	
	private final DeviceManager deviceManager;
	private final JSONAccessFormat jsonFormat;
	
	/**
	 * Supplies the per-device proxy port reported in status output.
	 */
	private final ProxyService proxyService;
	
	public DeviceAPI(DeviceManager manager, JSONAccessFormat format, ProxyService proxyService) {
		this.deviceManager = manager;
		this.jsonFormat = format;
		this.proxyService = proxyService;
	}
	
	/**
	 * uri_parts[1] is the device name and later segments form a dotted parameter path. A null
	 * method is treated as GET. The result string becomes the body of an OK response, and a null
	 * result becomes BAD_REQUEST. With aggregate set, the live and record paths return node or
	 * record responses instead of formatted strings.
	 */
	ApiResponse handleDeviceAccess(String[] uri_parts, HTTPParameters ap, Properties filters, Map<String, String> parms, final String method, final String response_mime, final Credentials cred, boolean aggregate) throws IOException, SNException {
		String result = "";
		String var = "";
		
		// Mutates the caller's array, so "my_dev" is looked up, and seen by the caller afterwards,
		// as "my dev".
		uri_parts[1] = uri_parts[1].replace('_', ' ');
		boolean json_type = response_mime.equals("application/json");

		// textAccess and device_ref are fetched independently; a device may be known to the
		// manager yet have no live access, which selects the fallback below.
		TextAccess textAccess = deviceManager.getTextAccess(uri_parts[1]);
		String device_name = uri_parts[1];
		Device device_ref = deviceManager.getDevice(device_name);
		
		// For example /devices/my_dev/device_status; such requests skip parameter parsing
		// entirely.
		if (uri_parts.length > 2 && uri_parts[2].equals(DEVICE_STATUS)) {
			if (method == null || method.equals("GET")) {
				cred.checkReadPermission(Resource.DEVICE_ACCESS, device_name);
				int proxyPort = proxyService.getDevicePort(device_name);
				result = deviceManager.getDeviceInfo().getStatus(device_name, proxyPort);
				if (result == null) {
					return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Device " + device_name + " not found ");
				}
			} else if (method.equals("POST")){
				cred.checkWritePermission(Resource.DEVICE_ACCESS, device_name);
				result = deviceManager.getDeviceInfo().handleSettingRequest(device_name, parms.get("postData"));
				if (result == null) {
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to process device settings request.");
				}
			}
		} else {
		
			// Joins segments from index 2 with dots: ["devices","dev","a","b"] gives "a.b". With
			// only two segments var stays "".
			for (int i=2; i< uri_parts.length; i++) {
				var += uri_parts[i];
				if (i < uri_parts.length-1) {
					var += ".";
				}
			}
		
			// Yank the parameter name out of the URI and put it in the proper parameter entry.
			if (device_ref != null && ap.aps.attributeRequest != null) {
				try {
					// Only filled when the device is known and the request carried attribute
					// parameters.
					ap.aps.attributeRequest.parameters.setProperty("device_name", uri_parts[1]);
					ap.aps.attributeRequest.parameters.setProperty("parameter_name", var);
				} catch (Exception e) {
					return new ApiResponse(RStatus.INTERNAL_ERROR, response_mime, "Exception occured while processing attributes: " + e.getMessage());
				}
			}

			// Assess the situation and determine how to handle this request.

			if (ap.record_access) { // Non-live access to record store
				if (device_ref != null) {
					// Record lookups use the manager's label for a known device rather than the
					// name from the URI.
					device_name = deviceManager.getDeviceLabel(device_ref);
				}
				cred.checkReadPermission(Resource.DEVICE_ACCESS, device_name);
				// Limit and scale are mutually exclusive, and average is only meaningful together
				// with scale.
				if (ap.custom_limit && ap.custom_scale) {
					return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Unable to process record access, limit and scale parameters conflict.");
				}
				if (ap.rps.average && !ap.rps.scale) {
					return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Unable to process record access, average parameter requires scale parameter to also be defined.");
				}
				// trimSingle and nullOnEmpty are false here, so the full record array is returned
				// and an empty result is still OK.
				return handleRecordAccess(method, device_name, var, ap, false, false, filters, aggregate, parms);
			} else {
				if (textAccess == null) { // Live access unavailable
					cred.checkReadPermission(Resource.DEVICE_ACCESS, device_name);
					// Should retrieve the most recent data point for the device in an attempt to provide access in spite of live data access.

					ap.rps.limit = 1;
					ap.record_access = true;
					ap.custom_limit = true;
					ap.rps.to = -1;

					if (ap.after > 0 || ap.active) { // If a time constraint was defined in terms of legacy API or live device related variable, reject the request. 
						return new ApiResponse(RStatus.NOT_FOUND, response_mime, "ERROR: Unable to access given device data, device is not active.");
					}

					if (!json_type) { // Ensure that request is made with JSON response mode
						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to complete request, given response format not supported for record access: " + response_mime);
					}
					// Both flags true: a single record is unwrapped from its array and an empty
					// result becomes NOT_FOUND.
					return handleRecordAccess(method, device_name, var, ap, true, true, filters, aggregate, parms);
				}
				device_name = deviceManager.getDeviceLabel(device_ref);

				// A value of -1 means the request does not address message arguments; otherwise
				// msg_arg and end_msg_arg bound the segments passed to the text access calls.
				int msg_arg = -1;
				int end_msg_arg = -1;
				if (isBriefRequest(parms)) { // when we are requesting brief output, handle all message segments.
					msg_arg = 0;
					end_msg_arg = 2;
				} else {
					try {
						// A numeric var such as "3" selects message 3 alone (start and end both
						// 3). A name such as "temp", or the empty var of a two-segment URI, throws
						// and leaves both at -1.
						int m = Integer.parseInt(var);
						msg_arg = m;
						end_msg_arg = m;
					} catch (NumberFormatException e) { // not a message-arg request. - do nothing
					}
				}

				if (method == null || method.equals("GET")) {			        
					cred.checkReadPermission(Resource.DEVICE_ACCESS, device_name);

					// The response MIME type picks the rendering: HTML or plain text content, a
					// raw argument dump for message requests, or a parameter value read.
					if (response_mime.equals("text/html")) {
						result = (msg_arg >= 0) ?  
								textAccess.getHTMLContent(null, filters, msg_arg, end_msg_arg, ap.timeout, ap.after, ap.until) :
									textAccess.getHTMLContent(var, filters, ap.timeout, ap.after, ap.until);
								// Replaces the plus-minus character with its HTML entity so it
								// renders regardless of page encoding.
								result = result.replace("±", "&plusmn;");
					} else if (response_mime.equals("text/plain")) {
						result = (msg_arg >= 0) ?
								textAccess.getTextContent(null, filters, msg_arg, end_msg_arg, ap.timeout, ap.after, ap.until) :
									textAccess.getTextContent(var, filters, ap.timeout, ap.after, ap.until);
					} else if (msg_arg >= 0 ) {
						// The JSON formatter is passed only for JSON responses; other types get
						// null.
						result = textAccess.getArguments(msg_arg, json_type ? jsonFormat : null);
					} else {
						// Waiting reads block up to ap.timeout for a fresh value; otherwise
						// getValue is called with status "OK" and returns without waiting.
						boolean wait = (ap.wait || ap.mode.equals("ack") || ap.mode.equals("force"));
						if (aggregate) {
							TextAccess.NodeWrapper wrap = wait?
							        textAccess.waitRawValue(var, ap.aps, ap.timeout, ap.after, ap.until, filters, true):
							    	    textAccess.getRawValue(var, "OK", ap.after, ap.aps, filters);
							    // Aggregate callers get the tree node itself, or a status object
							    // when none was produced.
							    return processDataWrapper(wrap, response_mime);
						} else {
							String val = (wait ?
							    	  textAccess.waitValue(var, ap.aps, json_type ? jsonFormat : null, ap.timeout, ap.after, ap.until, filters, true):
							    		  textAccess.getValue(var, "OK", ap.after, ap.aps, json_type ? jsonFormat : null, filters));
							result = val;
						}
					}
				} else if (method != null && method.equals("POST")) {
					
					cred.checkWritePermission(Resource.DEVICE_ACCESS, device_name);
					
					if (msg_arg >= 0) {
						// The request body arrives in parms under the key "postData"; a null parse
						// result yields 400 before any arguments are set.
						byte[] args = jsonFormat.parseArgRequest(parms.get("postData"));
						if (args == null) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process argument set request, no valid parameter entry found. ");
						} else {
							result = textAccess.setArguments(msg_arg, args, json_type ? jsonFormat : null);
						}
					} else {
						String post_data = parms.get("postData");
						// An absent, empty or "{}" body carries no values to set, so the request
						// falls through to sendQueries for var instead.
						if (post_data != null && post_data.length() != 0 && !post_data.equals("{}")) {
							logger.debug("POST API: " + post_data);
							
							// Mode "send" only transmits the new values; other modes set and force
							// them with the request's timeout.
							boolean send_only = ap.mode.equals("send");
							
							// Builds the value tree from the JSON body, rooted at the parameter
							// path var and resolved against this device.
							SNTreeNode node = JSONAccessFormat.parseStructureRequests(post_data, var, device_ref);
							if ( node == null ) {
							    return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Unable to process value set request, no valid parameter entry found. ");
							}
							if (aggregate) {
							    TextAccess.NodeWrapper wrap = textAccess.setAndForceRawValue(node, ap.aps, ap.timeout, ap.after, filters);
							    return processDataWrapper(wrap, response_mime);
							} else {
        						String res = send_only? 
        								textAccess.sendValue(node, json_type ? jsonFormat : null):
        									textAccess.setAndForceValue(node, ap.aps, json_type ? jsonFormat : null, ap.timeout, ap.after, filters);
        								result = res;
							}
						} else {
							result = textAccess.sendQueries(var, json_type ? jsonFormat : null);
						}
					}
				} else if (uri_parts.length == 2 && method.equals("DELETE")) { 
					// Deleting the specified device.
					cred.checkWritePermission(Resource.DEVICE_ACCESS, device_name);
					// The protocol handler releases the device before its drivers and messages are
					// cleared and it is removed from the manager. The object is then flagged for
					// auto-load and marked not loaded.
					MessageCallable msg_handler = device_ref.getMessageHandler();
					if (msg_handler != null && msg_handler instanceof SNMessageProtocol) {
						((SNMessageProtocol)msg_handler).releaseDevice(device_ref);
					}
					device_ref.clearAllDrivers();
					device_ref.clearMessages();
					deviceManager.removeDevice(device_ref);
					device_ref.setAutoLoad(true);
					device_ref.setLoaded(false);
					String st = "OK";
					result = jsonFormat.formatCommandOutput(st);
				}
			}
		}
		ApiResponse r;
		// Only null counts as failure; the initial empty string still produces OK with an empty
		// body.
		if (result != null) {
			r = new ApiResponse(RStatus.OK, response_mime, result);
		} else {
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process request. Check URI and parameters");
		}
		return r;
	}
	
	/**
	 * Answers from the file-backed record store in JSON. A numeric param selects message records;
	 * anything else selects variable records filtered by filters. trimSingle unwraps a lone
	 * result, and nullOnEmpty turns an empty result into NOT_FOUND. A "calc" key in rawparams
	 * routes variable records through aggregate functions.
	 */
	ApiResponse handleRecordAccess(String method, String device, String param, HTTPParameters params, boolean trimSingle, boolean nullOnEmpty, Properties filters, boolean aggregate, Map<String, String> rawparams) {
		MessageStore store = FileMessageStore.getInstance();
		String response_mime = "application/json";
		// Repeated here so callers passing underscore-encoded names are still normalized.
		device = device.replace('_', ' ');

		if (method != null && !method.equals("GET")) {
			return new ApiResponse(RStatus.METHOD_NOT_ALLOWED, response_mime, method + " method not supported for record operations. ");
		}

		int msg = -1;
		try {
			int m = Integer.parseInt(param);
			msg = m;
		} catch (NumberFormatException e) { // not a msg-based record request. - do nothing
		}

		if (msg >= 0) {
			// Given parameter is probably for an entry in the messages list.
			MessageRecord[] records = store.getRecords(device, msg, params.rps);
			if (nullOnEmpty && (records == null || records.length == 0)) {
				return new ApiResponse(RStatus.NOT_FOUND, response_mime, "ERROR: Unable to access data for " + device);
			}
			if (aggregate) {
				return new ApiMessageRecordResponse(RStatus.OK, response_mime, records);
			}
			return new ApiResponse(RStatus.OK, response_mime, jsonFormat.formatMessageRecords(records, params.custom_scale));
		}
        long start = System.currentTimeMillis();
		VariableRecord[] records = store.getVariableRecords(device, param, params.rps, filters);
        long end = System.currentTimeMillis();
        long duration = (end - start);
		if (nullOnEmpty && (records == null || records.length == 0)) {
			return new ApiResponse(RStatus.NOT_FOUND, response_mime, "ERROR: Unable to access data for " + device);
		}
		// The "calc" path takes precedence over both the aggregate and trimSingle handling below.
		if (rawparams.containsKey("calc")) {
		    return handleAggregateRecordGroupData(param, records, response_mime, rawparams, params);
		}
		
		// Aggregate with more than one record, and no trimming, returns the record array.
		// Aggregate with trimming and exactly one record returns that record's bare value. Every
		// other combination falls through to string formatting.
		if (aggregate && !trimSingle && records.length > 1) {
            return new ApiVariableRecordResponse(RStatus.OK, response_mime, records);			    
		} else if (aggregate && trimSingle && records.length == 1) {
		    // Here we should try to return one VariableRecord value directly, if only a single value is requested.
		    VariableRecord v = records[0];
		    return new ApiParameterResponse(RStatus.OK, response_mime, v.getValue());
		}
		String r = jsonFormat.formatVariableRecords(records, params.aps, params.custom_scale, params.rps.average, false);
		// Strips the outer brackets of a one-element JSON array, so "[{...}]" becomes "{...}".
		if (r != null && trimSingle && records.length == 1) {
			if (r.startsWith("[") && r.endsWith("]")) {
				r = r.substring(1, r.length()-1);
			}
		}
		return new ApiResponse(RStatus.OK, response_mime, r);
	}
	
	/**
	 * GET lists active virtual devices; POST creates one from the request body. Any other method
	 * leaves result null and yields BAD_REQUEST.
	 */
	ApiResponse handleVirtualAccess(String[] uri_parts, HTTPParameters ap, Map<String, String> parms, final String method, final String response_mime, final Credentials cred) throws JsonParseException, JsonMappingException, IOException {
		// Any MIME type containing "json" selects JSON list output.
		boolean json = response_mime.contains("json");
		String result = null;
		
		if (method == null || method.equals("GET")) {			        
			cred.checkReadPermission(Resource.DEVICE_ACCESS, "virtual");
			// Active devices only, virtual devices only, no owner filter.
			result = getDeviceList(true, json, true, null);
		} else if (method != null && method.equals("POST")) {
			cred.checkWritePermission(Resource.DEVICE_ACCESS, "virtual");
			boolean res = VirtualMessageHandler.createNewVirtualDevice(parms.get("postData"), null);
			// Creation failure is reported as "Error" in the body, still under an OK status.
			String st = res ? "OK" : "Error";
			result = jsonFormat.formatCommandOutput(st);
		}		
		ApiResponse r;
		if (result != null) {
			r = new ApiResponse(RStatus.OK, response_mime, result);
			r.addHeader("content-type", response_mime);
		} else {
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process request. Check URI and parameters");
		}
		return r;
	}
	
    /**
     * Manager devices are filtered by the virtual and owner flags. Those with a label become
     * "name\tlabel\tactive" or "name\tlabel\tloading" entries, others just "name". Each one is
     * recorded in the active or loading map, keyed by name, with its label or entry as value.
     */
    String getDeviceList(boolean active_only, boolean json, boolean virtual_only, String owner_filter) {
		// With no manager the list is empty and the loop adds nothing.
		List<String> devices = deviceManager != null ? deviceManager.getDeviceList() : new ArrayList<String>();
		
		ArrayList<String> entries = new ArrayList<String>();
		ArrayList<String> inactive_entries = new ArrayList<String>();
		Map<String, String> active = new HashMap<String, String>();
		Map<String, String> loading = new HashMap<String, String>();
		String delimiter = "\t";
		for (String deviceName : devices) {
			String label = deviceName;
			Device device = deviceManager.getDevice(label);
			// With an owner filter, devices whose owner is null are excluded as well as those with
			// a different owner.
			if ((virtual_only && !deviceManager.isVirtual(device)) ||
			    (owner_filter != null && (deviceManager.getOwner(device) == null || !owner_filter.equals(deviceManager.getOwner(device))))) {
				continue;
			}
			String desc = deviceManager.getDeviceLabel(deviceName);
			if (desc != null) {
				label = label + delimiter + desc + delimiter + (device.isFinishedLoading() ? "active" : "loading");
			}
			// The maps are filled before the active_only check, so loading devices still reach the
			// JSON output through the loading map even when active_only drops them from the text
			// entries.
			if (device.isFinishedLoading()) {
				active.put(deviceName, desc != null ? desc : label);
			} else {
				loading.put(deviceName, desc != null ? desc : label);
			}
			if (active_only && !device.isFinishedLoading()) {
				continue;
			}
			entries.add(label);
		}
		// Record-store names unknown to the manager are added as "name\tinactive", for example
		// "old dev\tinactive".
		if (!active_only) {
			// Add inactive entries from record store
			MessageStore store = FileMessageStore.getInstance();
			String[] records = store.getDeviceList();
			for (int i = 0; i < records.length; i++) {
				String desc = records[i];
				if (deviceManager.getDevice(desc) == null) {
					inactive_entries.add(desc);
					desc = desc + delimiter + "inactive";
					entries.add(desc);
				}
			}
		}
		String[] data = new String[entries.size()];
		data = entries.toArray(data);
		// Text output starts with the entry count, e.g. "Available Devices: 2" followed by a blank
		// line, then one entry per line.
		if (json) {
			String[] inactive_data = new String[inactive_entries.size()];
			return jsonFormat.deviceListToJson(active, loading, inactive_entries.toArray(inactive_data), deviceManager, proxyService, active_only);
		} else {
			StringBuilder sb = new StringBuilder("Available Devices: " + data.length + "\n\n");
			for (String dev : entries) {
				sb.append(dev + "\n");
			}
			return sb.toString();
		}
	}
	
    /**
     * Encodes all records under the key param. Each parsed function is applied to the full record
     * array, with results keyed by function, and final layout is left to
     * LinkedAccessHandler.formatRecordResult.
     */
    private ApiResponse handleAggregateRecordGroupData(String param, VariableRecord[] data, String mimetype, Map<String, String> params, HTTPParameters ap) {
        AggregateFunction[] aggregateFunctions = AggregateFunction.parseRecordFunctions(params);
        Map<String, JsonNode> results = new HashMap<String, JsonNode>();
        Map<AggregateFunction, VariableRecord> fun_results = new HashMap<AggregateFunction, VariableRecord>();
        JsonNode jsdata = jsonFormat.encodeVariableRecords(data, ap.aps, ap.rps.scale, ap.rps.average, false);
        results.put(param, jsdata);
        
        for (AggregateFunction f : aggregateFunctions) {
            VariableRecord res = AggregateCalculation.resolveRFunction(data, f);
            fun_results.put(f, res);
        }
        String formatted = LinkedAccessHandler.formatRecordResult(results, fun_results, params, ap);
        return new ApiResponse(RStatus.OK, mimetype, formatted);
    }
    
    /**
     * A node returned by the text access becomes a parameter response. Without one, the wrapper's
     * status and message are formatted with the current time.
     */
    private ApiResponse processDataWrapper(TextAccess.NodeWrapper wrap, final String mimetype) {
        SNTreeNode node = wrap.getNode();
        String status = wrap.getStatus();
        if (node != null) {
            return new ApiParameterResponse(RStatus.OK, mimetype, node);
        } else {
            return new ApiResponse(RStatus.OK, mimetype, jsonFormat.formatStatusOutput(status, wrap.getMessage(), System.currentTimeMillis()));
        }
    }
    
	private static boolean isBriefRequest(Map<String, String> parms) {
		// A missing "brief" entry gives false; only a value equal to "true", ignoring case, gives
		// true.
		return parms.containsKey(BRIEF) && parms.get(BRIEF).equalsIgnoreCase("true");
	}
}
