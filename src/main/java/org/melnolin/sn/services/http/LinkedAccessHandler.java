/*
 * Splits one JSON request that names several resource paths into separate API calls, then merges
 * their answers into one JSON document. handleLinkedRequest parses the body into a GroupRequest
 * with parseStructureRequests and lets preprocessGroupRequest fix a common upper time bound. It
 * then sends each path through apiHandler and passes the OK responses to processGroupData. That
 * method picks a handler by response type; each handler encodes the responses to JsonNode keyed by
 * URI, may run aggregate functions over them, and serialises the result with formatAggregateResult
 * or formatLinkedResult. The level and suffix helpers use the position of a "_" URI segment to
 * split a dotted property into its linked part and a path suffix.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;

import org.melnolin.sn.io.AccessParameters;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.io.record.AggregateCalculation;
import org.melnolin.sn.io.record.AggregateFunction;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.io.record.VariableRecord;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.services.http.ApiResponse.Type;

public class LinkedAccessHandler
{
	/**
	 * Receives one ApiRequest per resolved resource path; every response it returns must have
	 * status OK or the whole group stops.
	 */
	private ApiRequestCallable apiHandler;
	
    /**
     * Encodes parameter and record responses to JsonNode before they are merged.
     */
    private JSONAccessFormat jsonFormat;
    
	/**
	 * Query parameter names read here: show=all keeps per-resource data next to aggregate results,
	 * and filter and filterout select array entries by their status suffix.
	 */
	private final static String KEY_AGGR = "aggr";
    private final static String KEY_SHOW = "show";
    private final static String KEY_FILTER = "filter";
    private final static String KEY_FILTEROUT = "filterout";
    
    /**
     * Separates a resource path from its status in array entries. The last occurrence splits, so
     * "/a/b?x?ok" yields path "/a/b?x" and status "ok".
     */
    private final static String DELIMETER = "?";
    
	/**
	 * Parsed group body: the resource paths to fetch, the remaining data object with the leading
	 * underscore key removed, and whether the paths came from an array, which forces keyed output
	 * even for a single result.
	 */
	private class GroupRequest
	{
		public GroupRequest(List<String> resources, JsonNode node)
		{
			this.resources = resources;
			this.node = node;
		}
		
		public boolean array_request = false;
		public final List<String> resources;
		public final JsonNode node;
	}
	
	public LinkedAccessHandler(ApiRequestCallable apiHandler, JSONAccessFormat format)
	{
		this.apiHandler = apiHandler;
		this.jsonFormat = format;
	}

	/**
	 * Returns how deep the linked part reaches: the first "_" at URI index i gives i - 3, so index
	 * 4 gives 1 and index 6 gives 3. Scanning starts at index 4, so earlier segments never count,
	 * and 0 means no link.
	 */
	public int getLinkedRequestLevel(String[] uri_parts, Map<String, String> params)
	{
		for (int i = 4; i < uri_parts.length; i++)
		{
			if (uri_parts[i].equals("_"))
			{
				return i - 3;
			}
		}
		
		return 0;
	}
	
	
	/**
	 * Cuts the dotted property after 'level' segments. Example: level 2 and "a.b.c.d" find dots at
	 * 1 and 3, giving "a.b". When the dots run out, inx becomes the length and later searches past
	 * the end also return -1, so the whole property is kept; level 0 returns it unchanged.
	 */
	public String getLinkedRequestParameter(String[] uri_parts, String property, Map<String, String> params)
	{
		int level = getLinkedRequestLevel(uri_parts,params);

		if (level > 0)
		{
			// Keep only the first 'level' dot-separated segments of the property
			int inx = -1;
			for (int i = 0; i < level; i++)
			{
				inx = property.indexOf('.', inx+1);
				if (inx < 0)
				{
					inx = property.length();
				}
			}
			
			property = property.substring(0,inx);
		}
		
		return property;
	}
	
	/**
	 * Returns the segments beyond the linked ones as a slash path, which needs level + 1 dots.
	 * Example: level 1 and "a.b.c" find dots at 1 and 3, so ".c" becomes "/c"; "a.b" has no second
	 * dot and yields an empty string.
	 */
	public String getLinkedRequestSuffix(String[] uri_parts, String property, Map<String, String> params)
	{
		int level = getLinkedRequestLevel(uri_parts,params);

		if (level > 0)
		{
			// Return the segments after the linked one as a path suffix
			int inx = -1;
			for (int i = 0; i < level+1; i++)
			{
				inx = property.indexOf('.', inx+1);
				if (inx < 0)
				{
					return "";
				}
			}
			
			property = property.substring(inx, property.length());
			property = property.replace(".", "/");
			return property;
		}
		
		return "";
	}
	
	/**
	 * Entry point for a group request: parse, pin the time bound, fetch each resource, then merge.
	 * Any exception, including a body of the wrong JSON shape, becomes 422 with the exception
	 * message; an empty data object gives 400.
	 */
	public ApiResponse handleLinkedRequest(String input, String suffix, String method, String mimetype, Map<String, String> params, Credentials cred)
	{
		try
		{
			GroupRequest req = parseStructureRequests(input,suffix,params);
			if (req != null)
			{
				HTTPParameters ap = new HTTPParameters();
				
				// The parsed parameters are shared with preprocessGroupRequest, which may set
				// rps.to, and with the type handlers.
				ap = HTTPParameters.parseParameters(params, false, new Properties());
				
				ArrayList<ApiResponse> data = new ArrayList<>();
				
				// Must run before the loop: it may add a "to" entry to params, and every
				// sub-request below is built from that same map, so all resources are read up to
				// one common timestamp.
				req = preprocessGroupRequest(req,params,ap);
				
				for (String s : req.resources)
				{
					// Each resolved path becomes its own request with the caller's credentials and
					// content type and no other headers.
					ApiRequest r = new ApiRequest(s, method, params, new HashMap<String, String>());
					r.setCredentials(cred);
					r.addHeader("Content-Type", mimetype);
					
					ApiResponse res = apiHandler.handleAggregateRequest(r);
					res.setURI(s);
					
					// The first failing sub-request is returned as is; later resources are not
					// fetched and no partial merge is produced.
					if (res.getStatus() != RStatus.OK)
					{
						return res;
					}
					
					data.add(res);
				}
				
				return processGroupData(req,data,mimetype,params,ap);
			}
			else
			{
				return new ApiResponse(RStatus.BAD_REQUEST, mimetype, "Unable to process group request, request could not be parsed correctly.");
			}
			
		}
		catch (Exception e)
		{
			return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, mimetype, "Error while processing group request: " + e.getMessage());
		}
	}
	
	/**
	 * When record access is requested and rps.to is -1, replaces it with the newest last-update
	 * time over all resources, both in ap and as "to" in params (for example "1500ms"). Because
	 * the search starts from 0, an empty resource list sets the bound to 0.
	 */
	private GroupRequest preprocessGroupRequest(GroupRequest req, Map<String, String> params, HTTPParameters ap)
	{
		if (ap.record_access && ap.rps.to == -1L)
		{
			// Calculate latest update timestamp of the requested resources
	    	long ts = 0L;
	    	for (String s : req.resources)
	    	{
				String uri = s;
				
				if (uri.startsWith("/"))
				{
					uri = uri.substring(1);
				}
				
				String[] uri_parts = uri.split("/");
			
				// Segment 0 is skipped, segment 1 is the device with underscores turned into
				// spaces, and the rest are joined with dots. Example: "/x/my_dev/temp/value" gives
				// device "my dev" and variable "temp.value". A path with fewer than two segments
				// throws, which the caller reports as 422.
				String dev = uri_parts[1].replace('_', ' ');
				
				String var = "";
				for (int i = 2; i < uri_parts.length; i++)
				{
					var += uri_parts[i];
					if (i < uri_parts.length - 1)
					{
						var += '.';
					}
				}
				
				MessageStore store = FileMessageStore.getInstance();
				
				long updated = store.getLastUpdated(dev,var);
				
				if (updated > ts)
				{
					ts = updated;
				}
	    	}
	    	
	    	ap.rps.to = ts;
	    	params.put("to", ts + "ms");	    	
		}
		
		return req;
	}
	
	/**
	 * Requires every response to share one type, else 422, and dispatches on that type. An empty
	 * list leaves the type null and goes to the JSON path, which yields "{}".
	 */
	public ApiResponse processGroupData(GroupRequest req, List<ApiResponse> data, String mimetype, Map<String, String> params, HTTPParameters ap)
	{
		Type type = null;
		
		for (ApiResponse d : data)
		{
			Type t = d.getType();
			
			if (type == null)
			{
				type = t;
			}
			else
			{
				if (type != t)
				{
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, mimetype, "Unable to process group request, data types don't match ");
				}
			}
		}
		
		if (type == Type.PARAMETER)
		{
			return handleParameterGroupData(data, mimetype, params, ap,req.array_request);
		}
		else if (type == Type.VARIABLE_RECORD)
		{
			return handleVariableRecordGroupData(data, mimetype, params, ap,req.array_request);
		}
		else if (type == Type.MESSAGE_RECORD)
		{
			return new ApiResponse(RStatus.NOT_IMPLEMENTED, mimetype, "Unable to process group request, raw message aggregation not supported ");
		}
		else 
		{
			return handleJsonGroupData(data, mimetype, params, ap,req.array_request);
		}
	}
	
	/**
	 * Encodes each parameter response under its URI and keeps the raw tree nodes for aggregation.
	 * With at least one aggregate function in params, each function is resolved over all nodes and
	 * the output comes from formatAggregateResult; otherwise formatLinkedResult merges the per-URI
	 * results.
	 */
	private ApiResponse handleParameterGroupData(List<ApiResponse> data, String mimetype, Map<String, String> params, HTTPParameters ap, boolean force_group)
	{
		ArrayList<SNTreeNode> list = new ArrayList<>();
    	
    	AggregateFunction[] aggregateFunctions = AggregateFunction.parseFunctions(params);
    	Map<String,JsonNode> results = new HashMap<String,JsonNode>();
	    	
    	Map<AggregateFunction, JsonNode> fun_results = new HashMap<>();
    	
		for (ApiResponse d : data)
		{
			// The cast holds because processGroupData routes only PARAMETER responses here.
			ApiParameterResponse r = (ApiParameterResponse) d;
			
			SNTreeNode node = r.getData();
			list.add(node);
			JsonNode js = jsonFormat.encodeVariableOutput(node, "OK", ap.aps, false);
			
			// Keyed by URI, so a path listed twice keeps one entry here, while list still holds
			// both nodes for the aggregate.
			results.put(r.getURI(), js);
		}

		if (list.size() > 0 && aggregateFunctions.length > 0)
    	{    		
    		for (AggregateFunction f : aggregateFunctions)
			{
				SNTreeNode res = AggregateCalculation.resolveFunction(list, f, false);
				JsonNode js = jsonFormat.encodeVariableOutput(res, "OK", ap.aps, true);
				fun_results.put(f, js);
			}
    		
			String formatted = formatAggregateResult(results, fun_results,params,ap);
			
			return new ApiResponse(RStatus.OK,mimetype,formatted);
    	}
		else
		{			
			String formatted = formatLinkedResult(results, params, ap,force_group);
			
			return new ApiResponse(RStatus.OK,mimetype,formatted);
		}
	}
	
	
	/**
	 * Same flow as the parameter case, but over record arrays. They are encoded with the scale and
	 * average settings from rps and aggregated by resolveRecordFunction with the full record
	 * parameters.
	 */
	private ApiResponse handleVariableRecordGroupData(List<ApiResponse> data, String mimetype, Map<String, String> params, HTTPParameters ap, boolean force_group)
	{
		AggregateFunction[] aggregateFunctions = AggregateFunction.parseFunctions(params);
    	
    	Map<String,JsonNode> results = new HashMap<String,JsonNode>();
	    	
    	Map<AggregateFunction, JsonNode> fun_results = new HashMap<>();
    	
    	ArrayList<VariableRecord[]> list = new ArrayList<>();
    	
		for (ApiResponse d : data)
		{
			ApiVariableRecordResponse r = (ApiVariableRecordResponse) d;
			
			VariableRecord[] recs = ((ApiVariableRecordResponse) r).getData();
			list.add(recs);
			
			JsonNode js = jsonFormat.encodeVariableRecords(recs, ap.aps, ap.rps.scale, ap.rps.average,false);
			results.put(r.getURI(), js);
		}
    	
		if (list.size() > 0 && aggregateFunctions.length > 0)
    	{
    		for (AggregateFunction f : aggregateFunctions)
			{
				VariableRecord[] res = AggregateCalculation.resolveRecordFunction(list, f, ap.rps);
				JsonNode js = jsonFormat.encodeVariableRecords(res, ap.aps, ap.rps.scale, ap.rps.average,true);
				fun_results.put(f, js);
			}

			String formatted = formatAggregateResult(results, fun_results,params,ap);
    		
			return new ApiResponse(RStatus.OK,mimetype,formatted);
    	}
		else
		{			
			String formatted = formatLinkedResult(results, params, ap,force_group);
			
			return new ApiResponse(RStatus.OK,mimetype,formatted);
		}
	}
	
	/**
	 * Parses each response body as JSON and keys it by URI; a body that fails to parse is logged
	 * and left out, and the merge carries on with the others.
	 */
	private ApiResponse handleJsonGroupData(List<ApiResponse> data, String mimetype, Map<String, String> params, HTTPParameters ap, boolean force_group)
	{
		Map<String,JsonNode> results = new HashMap<String,JsonNode>();
		
		for (ApiResponse d : data)
		{
			ObjectMapper mapper = new ObjectMapper(); 
			JsonNode rootNode = null;
			try
			{
				rootNode = mapper.readValue(d.getText(), JsonNode.class);
				results.put(d.getURI(), rootNode);
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		String formatted = formatLinkedResult(results, params, ap, force_group);
		
		return new ApiResponse(RStatus.OK,mimetype,formatted);
	}
	
	/**
	 * Expects a JSON object whose first field holds an object with a "data" object; other shapes
	 * throw from the casts or lookups. Only the first field of data is examined: if its key starts
	 * with "_", an array gives one path per element and a string gives one path, each with suffix
	 * appended, and the key is then removed. Any other first key yields a request with no paths,
	 * and an empty data object yields null.
	 */
	public GroupRequest parseStructureRequests(String input, String suffix, Map<String, String> params) throws JsonParseException, JsonMappingException, IOException
	{
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode rootNode = null;

		String filter = params.containsKey(KEY_FILTER) ? params.get(KEY_FILTER) : null;
		String filterout = params.containsKey(KEY_FILTEROUT) ? params.get(KEY_FILTEROUT) : null;
		
		// Retrieve root element
    	rootNode = (ObjectNode) mapper.readValue(input, JsonNode.class);
		
		boolean array_req = false;
		
		// Use only the first top-level element
		Iterator<Map.Entry<String, JsonNode>> iter = rootNode.fields();
		// An empty top-level object makes next() throw, which the caller reports as 422.
		Map.Entry<String, JsonNode> en = iter.next();
		rootNode = (ObjectNode) rootNode.get(en.getKey());
		rootNode = (ObjectNode) rootNode.get("data");
		
		List<String> resources = new ArrayList<String>();
		
		iter = rootNode.fields();
		if (iter.hasNext())
		{
			Map.Entry<String, JsonNode> e = iter.next();
			String key = e.getKey();
			
			if (key.startsWith("_"))
			{
				JsonNode child = e.getValue();
				if (child.isArray())
				{
					ArrayNode array = (ArrayNode) child;
					array_req = true;
					
					Iterator<JsonNode> i = array.elements();
					
					while (i.hasNext())
					{
						String res = i.next().asText();
						
						// Check for status filter
						int inx = res.lastIndexOf(DELIMETER);
						
						// Filtering example: with filter=ok, "/d/v?ok" is kept as "/d/v" and
						// "/d/v?err" is skipped; with filterout=err, "/d/v?err" is skipped and the
						// rest are kept. Entries without a status pass only when no filter is set.
						if (inx >= 0)
						{
							String stat = res.substring(inx+1);						
							res = res.substring(0, inx);
							
							// Skip results not matching the filter
							if (filterout != null && filterout.equals(stat) ||
								filter != null && !filter.equals(stat))
							{
								continue;
							}
						}
						else
						{
							// No status given, skip when a filter is present
							if (filter != null)
							{
								continue;
							}
						}
						
						res += suffix;
						
						resources.add(res);
					}
				}
				else if (child.isTextual())
				{
					// A single string entry is taken without status parsing or filtering.
					resources.add(child.asText() + suffix);
				}
				
				rootNode.remove(key);
			}
			
			GroupRequest req = new GroupRequest(resources,rootNode);
			req.array_request = array_req;
			
			return req;
		}
		
		return null;
	}
	
	/**
	 * Builds one JSON object: per-URI data appears only when there are no function results or
	 * show=all, followed by one field per function named by its toString. Function fields are set
	 * last, so they replace a data field of the same name.
	 */
	public static String formatAggregateResult(Map<String,JsonNode> result, Map<AggregateFunction, JsonNode> functionResult, Map<String, String> params, HTTPParameters ap)
	{
		boolean include_data = functionResult.size() <= 0;
		
		if (params.containsKey(KEY_SHOW))
		{
			String param = params.get(KEY_SHOW);
			
			if (param.equalsIgnoreCase("all"))
			{
				include_data = true;
			}
		}
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		if (include_data)
		{
			for (Entry<String,JsonNode> entry : result.entrySet())
			{
				root.set(entry.getKey(), entry.getValue());
			}
		}
		
		for (Entry<AggregateFunction, JsonNode> entry : functionResult.entrySet())
		{
			root.set(entry.getKey().toString(), entry.getValue());
		}
		
		return root.toString();
	}
	
	/**
	 * Like formatAggregateResult, but encodes each function's single VariableRecord itself, with
	 * default access parameters and the scale and average from ap.rps.
	 */
	public static String formatRecordResult(Map<String,JsonNode> result, Map<AggregateFunction, VariableRecord> functionResult, Map<String, String> params, HTTPParameters ap)
	{
		boolean include_data = functionResult.size() <= 0;
		
		if (params.containsKey(KEY_SHOW))
		{
			String param = params.get(KEY_SHOW);
			
			if (param.equalsIgnoreCase("all"))
			{
				include_data = true;
			}
		}
		
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		if (include_data)
		{
			for (Entry<String,JsonNode> entry : result.entrySet())
			{
				root.set(entry.getKey(), entry.getValue());
			}
		}
		
		for (Entry<AggregateFunction, VariableRecord> entry : functionResult.entrySet())
		{
			VariableRecord rec = entry.getValue();
			
			JsonNode node = JSONAccessFormat.encodeVariableRecord(rec, new AccessParameters(), ap.rps.scale,ap.rps.average,true);
			root.set(entry.getKey().toString(), node);
		}
		
		return root.toString();
	}
	
	/**
	 * A single result without force_group is returned unwrapped; otherwise the results become
	 * fields keyed by URI. So one path taken from an array still appears under its URI, while one
	 * path given as a string does not.
	 */
	public static String formatLinkedResult(Map<String,JsonNode> result, Map<String, String> params, HTTPParameters ap, boolean force_group)
	{
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		
		if (result.size() == 1 && !force_group)
		{
			return result.values().iterator().next().toString();
		}
		
		for (Entry<String,JsonNode> entry : result.entrySet())
		{
			root.set(entry.getKey(), entry.getValue());
		}
		
		return root.toString();
	}
	
	
}
