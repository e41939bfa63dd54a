package org.melnolin.sn.services.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.io.AttributeHandler;
import org.melnolin.sn.io.CommandInterpreter;
import org.melnolin.sn.io.JSONAccessFormat;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.ProxyService;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.stream.StreamHandler;
import org.melnolin.sn.services.BluetoothCallable;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.sn.services.SerialPortCallable;
import org.melnolin.sn.services.Service;
import org.melnolin.sn.services.ServiceManager;
import org.melnolin.sn.services.http.arp.ArpTable;
import org.melnolin.sn.services.http.arp.ArpTableAPI;
import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.sn.services.store.DataStore;
import org.melnolin.sn.services.store.StoreManager;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.config.ProtocolVersionUtil;

/**
 * ApiRequestHandler handles ISN API requests received from clients and returns responses.
 *
 * @see ApiRequestCallable
 */
public class ApiRequestHandler implements ApiRequestCallable {
	
	private static final Logger logger = LogManager.getLogger(ApiRequestHandler.class);
	
	private GlobalCommandInterpreter interpreter;
	private ConfigHandler configHandler;

	private JSONAccessFormat jsonFormat;
	private SNProtocolManager protocolManager;
	private CredentialsAPI credentialsAPI;
	private DeviceAPI deviceAPI;
	private ArpTableAPI arpTableAPI;
	private LinkedAccessHandler aggregateHandler;
	
	private String app = " ";
	private String versionMajor = "1";
	private String versionMinor = "0";
	private String release = "0";
	private String build = "1.0";
	private String apiVersion = "1.0";
	
	private static boolean premium = false;

    private static final String RECORDS = "records";
    
	private static final String DEVICES = "devices";
	private static final String SERVICES = "services";
	private static final String MANAGER = "manager";
	private static final String DEVICE = "device";
	private static final String UPGRADE = "upgrade";

	private static final String ME = "me";

	private static final String COMMANDS = "commands";
	private static final String CONFIG = "config";
	private static final String ALIASES = "aliases";
	private static final String TERMINAL = "terminal";
	private static final String SERVERTIME = "servertime";
	private static final String VERSION = "version";
	private static final String ACTIVITY = "activity";
	private static final String CUSTOM = "custom";
	private static final String STREAMS = "streams";
	private static final String BLUETOOTH = "bluetooth";
	private static final String SERIALPORT = "serial";
	private static final String PROPERTIES = "properties";
	private static final String VIRTUAL = "virtual";
	private static final String CONNECTIONS = "connections";
	private static final String CREDENTIALS = "credentials";
	private static final String ARPTABLE = "arptable";
	private static final String POST_DATA = "postData";
	private static final String APPEND = "append";

	private static final String STORAGE = "storage";
	private static final String DATABASE = "database";
	private static final String PIN = "pin";
	
	
	
	/**
	 * Create an ApiRequestHandler.
	 * 
	 * @param interpreter the GlobalCommandInterpreter is a pre-configured instance used for accessing and executing
	 * commands internally.
	 * @param manager the DeviceManager instance that manages the devices in this ISN installation.
	 * @param protocolManager the SNProtocolManager instance that manages the protocol adapters of this ISN installation.
	 * @param proxyService the proxy service passed to the device API.
	 */
	ApiRequestHandler(GlobalCommandInterpreter interpreter, DeviceManager manager, SNProtocolManager protocolManager, ProxyService proxyService) {
		// jsonFormat must exist before credentialsAPI, deviceAPI and aggregateHandler are built,
		// since each takes it. aggregateHandler also receives this handler itself.
		this.interpreter = interpreter;
		this.protocolManager = protocolManager;
		
		this.configHandler = ConfigHandler.getInstance();
		
		AttributeHandler attributeHandler = new AttributeHandler(manager, this.protocolManager);
		
		this.jsonFormat = new JSONAccessFormat(attributeHandler);
		
		this.credentialsAPI = new CredentialsAPI(jsonFormat);
		
		this.deviceAPI = new DeviceAPI(manager, jsonFormat, proxyService);
		this.arpTableAPI = new ArpTableAPI(ArpTable.getInstance());

		this.aggregateHandler = new LinkedAccessHandler(this, jsonFormat);
		
		// The upgrade manager is a shared singleton, and each construction hands it this manager.
		DeviceUpgradeManager.getInstance().setDeviceManager(manager);
	}
	
	/**
	 * Set the API version data for this specific handler instance.
	 * @param app the name of the application associated with this installation.
	 * @param versionMajor the current major version number.
	 * @param versionMinor the current minor version number.
	 * @param release the current release level.
	 * @param build the current build number.
	 * @param api the API version.
	 */
	public void setVersionData(String app, String versionMajor, String versionMinor, String release, String build, String api) {
		// Version data is per instance, unlike the static premium flag.
		this.app = app;
		this.versionMajor = versionMajor;
		this.versionMinor = versionMinor;
		this.release = release;
		this.build = build;
		this.apiVersion = api;
	}
	
	/**
	 * Call this method to set the premium mode for the current installation.
	 * @param mode if true, enables premium mode (includes premium only features).
	 */
	public static void setPremium(boolean mode) {
		premium = mode;
	}
	
	/**
	 * Returns whether premium mode is enabled
	 * @return true if premium mode is enabled, false otherwise.
	 */
	public static boolean isPremium() {
		return premium;
	}
	
	/**
	 * Handles an aggregate request.
	 *
	 * @param request the ApiRequest object representing the user request.
	 * @return the ApiResponse object representing the response.
	 * @see ApiRequest
	 * @see ApiResponse
	 */
	@Override
	public ApiResponse handleAggregateRequest(ApiRequest request) {
		return handleRequest(request, true);
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ApiResponse handleRequest(ApiRequest request) {
		return handleRequest(request, false);
	}


	/**
	 * The main request handler method.
	 *
	 * @param request the ApiRequest object representing the user request.
	 * @param aggregate is true if this is an aggregate request.
	 * @return the ApiResponse object representing the response.
	 * @see ApiRequest
	 * @see ApiResponse
	 */
	private ApiResponse handleRequest(ApiRequest request, boolean aggregate) {
		
		String uri = request.uri;
		String method = request.method;
		String mimetype = request.getMimeType();

		// Only one leading slash is removed, so "/me" and "me" route the same way.
		if (uri.startsWith("/"))
				uri = uri.substring(1);
			
		
		Map<String, String> parms = request.getParameters();
		String response_mime = "application/json";
		RStatus response_code = RStatus.OK;
		String result = "";
		
		boolean json_type = true;
		
			// One format suffix is stripped and selects the output. "me/servertime.txt" becomes
			// "me/servertime" with text/plain output. ".html" changes only the response MIME type;
			// json_type stays true, so the body is still JSON-formatted.
			if (uri.endsWith(".json")) {
				json_type = true;
				uri = uri.substring(0, uri.length() - 5);
			} else if (uri.endsWith(".txt")) {
				json_type = false;
				uri = uri.substring(0, uri.length() - 4);
				response_mime = "text/plain";
			} else
			if (uri.endsWith(".html")) {
				uri = uri.substring(0, uri.length() - 5);
				response_mime = "text/html";
			}
		
			// Segments are matched by position. An empty URI splits into a single empty segment,
			// which matches no branch.
			String [] uri_parts = uri.split("/");
			
			Credentials cred = request.getCredentials();
			
			try {
		
				// These defaults are set before parsing, and the same object is later passed on to
				// device access.
				Properties filters = new Properties();
				filters.setProperty("advanced", "false");
				filters.setProperty("development", "false");
				filters.setProperty("hidden", "false");
				filters.setProperty("convertUnit", "false");
	
				HTTPParameters ap = HTTPParameters.parseParameters(parms, json_type, filters);
				
				// OPTIONS is answered before any routing or credential check, whatever the path,
				// so every path returns the CORS headers.
				if (method != null && method.equals("OPTIONS")) {
					return handleOptionsRequest(uri, mimetype, parms);
				} else if (uri_parts[0].equals(CREDENTIALS)) {
					return credentialsAPI.processCredentialsRequest(request, uri_parts, response_mime);
				} else if (uri_parts[0].equals(ARPTABLE)) {
					return arpTableAPI.handleRequest(request);
				} else if (uri_parts.length > 2 && uri_parts[0].equals(MANAGER) && uri_parts[1].equals(DEVICE) && uri_parts[2].equals(UPGRADE)) {
					// The length test above guarantees that segments 0 to 2 exist. GET or a
					// missing method needs read permission; every other method needs write
					// permission.
					if (method == null || method.equals("GET"))
						cred.checkReadPermission(Resource.CONFIG_MANAGEMENT);
					else
						cred.checkWritePermission(Resource.CONFIG_MANAGEMENT);
					return handleFirmwareRequest(uri_parts, method, response_mime, parms);
				} else if (uri_parts.length == 1 && uri_parts[0].equals(ME)) {
					
					// "me" alone returns the device list, filtered by ap.active.
					cred.checkReadPermission(Resource.DEVICE_LIST);
					result = deviceAPI.getDeviceList(ap.active, json_type, false, null);
	
				} else if (uri_parts.length == 2 && uri_parts[0].equals(ME) && uri_parts[1].equals(SERVERTIME)) {
	
					cred.checkReadPermission(Resource.SERVER_INFO);
					
					// JSON carries the raw millisecond clock. Text divides it by 1000 to give
					// seconds, so 12345 ms becomes 12.345.
					if (json_type)
						result = jsonFormat.serverTimeToJson(System.currentTimeMillis(), "OK");
					else
						result = NumUtil.formatNumber(System.currentTimeMillis() / 1000D, 3, false);
							
	
				} else if (uri_parts.length == 2 && uri_parts[0].equals(ME) && uri_parts[1].equals(VERSION)) {
					
					String isn = Integer.toString(ProtocolVersionUtil.getInstance().getProtocolVersion());
	
					if (json_type)
						result = jsonFormat.versionToJson(this.app, this.versionMajor, this.versionMinor, this.release, this.build, "OK", this.apiVersion, premium, isn);
					else
						result = app + 
								"\nVersion <" + versionMajor + "." + versionMinor + 
								">\nRelease <" + release + 
								">\nBuild <" + build + 
								">" + ">\nApi <" + apiVersion + 			
								">" + ">\nMode <" + (premium ? "premium" : "standard") + 			
								">" + ">\nISN protocol <" + isn + 
								">";
	
				} else if (uri_parts.length == 2 && uri_parts[0].equals(ME) && uri_parts[1].equals(ACTIVITY)) {
	
					return getActivityLog(method, ap, parms, json_type, cred);
	
				} else if (uri_parts.length == 3 && uri_parts[0].equals(ME) && uri_parts[1].equals(CUSTOM) && uri_parts[2].equals(STREAMS)) {
	
					cred.checkReadPermission(Resource.PORT_INFO);
					result = StreamHandler.getFormattedStreamList(null);
	
				} else if (uri_parts.length == 3 && uri_parts[0].equals(ME) && uri_parts[1].equals(STORAGE)) {
	
					// For GET, segment 2 selects "records" or "database"; POST handles only
					// "records". Any other segment, or any other method, leaves result empty and
					// falls through to an OK response.
					if (method == null || method.equals("GET")) {
						
						cred.checkReadPermission(Resource.CONFIG_MANAGEMENT);

						if (uri_parts[2].equals(RECORDS)) {
							
       						// The default record store may be absent; report NOT_FOUND instead of
       						// dereferencing null.
       						MessageStore store = MessageStore.getDefaultMessageStore();
        					if (store == null)
        						return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Record store not found");
       						
        					result = store.getMessageStoreStatus();
        					
        				} else if (uri_parts[2].equals(DATABASE)) 
							result = StoreManager.getInstance().getDataStoreStatus();
						
					} else if (method.equals("POST")) {

						cred.checkWritePermission(Resource.CONFIG_MANAGEMENT);
						
						if (uri_parts[2].equals(RECORDS)) {
							
       						MessageStore store = MessageStore.getDefaultMessageStore();
        					if (store == null)
        						return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Record store not found");

        					result = store.handleConfigRequest(parms.get(POST_DATA));
     						
        					// A null result means the store rejected the posted configuration.
        					if (result == null)
        						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to process record store request.");
        					
        				}
					}
	
				} else if (uri_parts.length >= 2
							&& uri_parts[0].equals(ME)
							&& (uri_parts[1].equals(BLUETOOTH) || 
								uri_parts[1].equals(SERIALPORT) ||  
								uri_parts[1].equals(CONNECTIONS))) {
	
					// A missing method counts as GET. The POST test below never sees null because
					// this condition catches it first.
					if (method == null || method.equals("GET")) {
						
						cred.checkReadPermission(Resource.PORT_INFO);
	
						// "me/<type>" returns a list. A longer path dumps protocol info for the
						// adapter named in segment 2, and the type segment plays no part in that
						// lookup.
						if (uri_parts.length == 2) {
							
							if (uri_parts[1].equals(CONNECTIONS))
								result = getConnectionsList(json_type);
							else
								result = uri_parts[1].equals(BLUETOOTH) ? getBluetoothList(json_type, ap.after) : getSerialList(json_type, ap.after);
							
						} else {
														
							
							result = protocolManager.getProtocolInfo().getProtocolDump(uri_parts[2]);
							
							if (result == null)
								return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Adapter not found");

						}
						
					} else if (method.equals("POST")) {
						
						cred.checkWritePermission(Resource.PORT_INFO);

						// POST needs "me/<type>/<adapter>/<level>". Segments 2 and 3 are passed on
						// together with the posted data.
						if (uri_parts.length < 4)
	        				return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to set protocol parameter, protocol level not specified");
	
						result = protocolManager.getProtocolInfo().handleSettingRequest(uri_parts[2], uri_parts[3], parms.get(POST_DATA));
    					
    					if (result == null)
    						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to process protocol request.");
	
					}
					
				} else if (uri_parts.length >= 3 && uri_parts[0].equals(ME) && uri_parts[2].equals(PROPERTIES)) {
					
					// Reached for "me/<dev>/properties/..." only when segment 1 is not bluetooth,
					// serial or connections, because that branch is tested first. Segment 1 is the
					// device identifier.
					if (StoreManager.getInstance().isDataStoreEnabled())
						return handlePropertiesAccess(uri_parts, parms, method, json_type, cred, false, aggregate);
					else
						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to process properties request, data storage access disabled");

				} else if (uri_parts.length >= 2 && uri_parts[0].equals(ME) && uri_parts[1].equals(SERVICES)) {
					
					// Both this branch and the virtual one must stay above the generic devices/me
					// branch, which also accepts these paths. Premium is static and shared by all
					// handlers.
					if (premium)
						return handleServiceAccess(uri_parts, uri, parms, method, json_type, ap, cred);
					else
						return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Service access not enabled in standard IoT version");

				} else if (uri_parts.length >= 2 && uri_parts[0].equals(ME) && uri_parts[1].equals(VIRTUAL)) {

					return deviceAPI.handleVirtualAccess(uri_parts, ap, parms, method, response_mime, cred);
					
				} else if (uri_parts.length >= 2 && (uri_parts[0].equals(DEVICES) || uri_parts[0].equals(ME))) {

					// Catch-all for "devices/..." and for every remaining "me/..." path of two or
					// more segments. Any more specific "me" route has to be placed above this
					// branch or it is never reached.
					return deviceAPI.handleDeviceAccess(uri_parts, ap, filters, parms, method, response_mime, cred, aggregate);

				} else if (uri_parts.length >= 2 && uri_parts[0].equals(TERMINAL) && 
						(uri_parts[1].equals(COMMANDS) || uri_parts[1].equals(ALIASES))) {
					
					return handleCommandAccess(uri_parts, ap, parms, method, response_mime, cred);
					
				} else if (uri_parts.length >= 2 && uri_parts[0].equals(TERMINAL) && 
						(uri_parts[1].equals(CONFIG) || uri_parts[1].equals("config.json"))) {
					
					return handleConfigAccess(parms, method, response_mime, cred);

				}
				
			} catch (IllegalArgumentException iex) {
				
				// The try also covers parameter parsing, so an IllegalArgumentException raised
				// there maps to UNPROCESSABLE_ENTITY too, carrying the exception message.
				return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, iex.getMessage());
				
			}  catch(com.fasterxml.jackson.databind.JsonMappingException je) {
				
				return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Failure while processing JSON request: "+je.getMessage());

			}  catch(com.fasterxml.jackson.core.JsonParseException ex) {
				
				return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Failure while processing JSON request: "+ex.getMessage());

			} catch (IOException | SNException ex) {
				
				return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Encountered processing exception: " + ex.getMessage());
				
			} catch (SecurityException e) {
				// Any SecurityException thrown while routing is answered with UNAUTHORIZED and its
				// message.
				return new ApiResponse(RStatus.UNAUTHORIZED, response_mime, e.getMessage());
			} 
			
			
		// If no branch matches, result is still the empty string rather than null, so the client
		// gets OK with an empty body. The BAD_REQUEST fallback below fires only when a branch
		// leaves result null.
		ApiResponse r;
		
		if (result != null)
		 	r = new ApiResponse( response_code, response_mime, result);
		else 
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process request. Check URI and parameters");
		
		return r;
	
	}

	/**
	 * Handle command access request from terminal user interface.
	 * @param uri_parts the URI as an array split on "/".
	 * @param ap the HTTP parameter object.
	 * @param parms the Request parameters.
	 * @param method the request method. Only POST is accepted.
	 * @param response_mime the response MIME type.
	 * @param cred the credentials associated with the caller.
	 * @return the response message.
	 */
	public ApiResponse handleCommandAccess(String [] uri_parts, HTTPParameters ap, Map<String, String> parms, 
			String method, String response_mime, Credentials cred) throws JsonParseException, JsonMappingException, IOException {
		
		// Write permission is checked first, before the method and body are validated.
		JsonNode rootNode = null;
		String input = parms.get(POST_DATA);
		
		cred.checkWritePermission(Resource.COMMAND_ACCESS);
		
		if (input == null || !method.equals("POST")) {

			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Invalid method specified");

		}
		
		String com1 = null;
		ArrayList<String> parameters = new ArrayList<>();
		
		ObjectMapper mapper = new ObjectMapper();
        // Malformed JSON throws out of this method, and handleRequest turns it into BAD_REQUEST.
        rootNode = mapper.readValue(input, JsonNode.class);

        // Callers reach this only with segment 1 equal to commands or aliases, and that choice
        // picks the JSON key, "command" or "alias".
        JsonNode n = rootNode.get(uri_parts[1].equals(COMMANDS)  ? "command" : "alias");
        if (n != null)
        	com1 = n.asText();
        
        JsonNode phy = rootNode.get("phy");       
        Properties command_params = null;
        
        if (phy != null) {
        	
        	String phy_adapter = phy.asText();
        	command_params = new Properties(); 
        	command_params.setProperty("phy", phy_adapter);
        }
	        
        n = rootNode.get("parameters");
        
        // A "parameters" value that is not an array is ignored. Each element is converted with
        // asText.
        if (n != null && n.isArray()) 
    		for (int i = 0; i < n.size(); i++) 
    			parameters.add(n.get(i).asText());
    	
        	
       	if (com1 != null) {
       		
       		// Commands become a call expression and aliases stay a bare name. For example,
       		// {"command":"run","parameters":["1","2"]} gives "$run(1, 2)", while {"alias":"run"}
       		// gives "$run" and any parameters are dropped.
       		StringBuilder sb = new StringBuilder("$" + com1);
       		if (uri_parts[1].equals(COMMANDS)) {
       			sb.append("(");
       			for (int i = 0; i < parameters.size(); i++) {
       				sb.append(parameters.get(i));
       				if (i < parameters.size() - 1)
       					sb.append(", ");
       			}
       			sb.append(")");
       		}
       		
       		GlobalCommandInterpreter inter = this.interpreter;
       		if (inter == null)
       			return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to process command, invalid identifier specified");

       				
       		// Aliases run with NETWORK_ALIAS access and commands with NETWORK access. The optional
       		// phy adapter travels in command_params, which is null when no phy is given.
       		String res =  inter.executeCommand(sb.toString(),
       									  true, true, this, uri_parts[1].equals(ALIASES) ? 
									CommandInterpreter.CommandAccess.NETWORK_ALIAS : 
									CommandInterpreter.CommandAccess.NETWORK,
									command_params);
       		
       		return new ApiResponse(RStatus.OK, 
       				response_mime, 
       				jsonFormat.formatCommandOutput(res));
			       		
		} else { 
		
			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Command not specified correctly");
			
		}

		
	}

	/**
	 * Handle configuration request.
	 * @param parms request parameter
	 * @param method the request method, valid values are GET or POST
	 * @param response_mime the MIME type of the expected response.
	 * @param cred the credentials associated with the request.
	 * @return the result of the access.
	 */
	public ApiResponse handleConfigAccess(Map<String, String> parms, String method, String response_mime, Credentials cred) {
		
		// GET returns the whole configuration string, and POST replaces it with postData. Any
		// other method gets BAD_REQUEST.
		if (method.equals("GET")) {
			
			cred.checkReadPermission(Resource.CONFIG_MANAGEMENT);

			String c = configHandler.getConfigString();
			
			if (c != null)
				return new ApiResponse(RStatus.OK, response_mime, c);
			else
				return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to retrieve configuration data");
			
		} else if (method.equals("POST")) {
			
			cred.checkWritePermission(Resource.CONFIG_MANAGEMENT);

			String input = parms.get(POST_DATA);
			
			if (input != null) {
				
				boolean res = configHandler.setConfigString(input);
				
				if (res)
					return new ApiResponse(RStatus.OK, response_mime, jsonFormat.formatCommandOutput("Configuration set successfully"));
				else
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to set configuration data");

			} else
			
					return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "No configuration data specified");

        
		} else {
			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid request method");
		}
		
	}
		
	/**
	 * Handle device firmware upgrade request.
	 * @param uriParts uri.
	 * @param method request method.
	 * @param response_mime MIME type of response.
	 * @param params request parameters.
	 * @return response.
	 */
	private ApiResponse handleFirmwareRequest(String uriParts[], String method, String response_mime, Map<String, String> params) {
		
		// "manager/device/upgrade" with exactly three segments goes to upgrade handling with the
		// posted data. "manager/device/upgrade/settings..." goes to settings handling with all
		// parameters. Anything else gets BAD_REQUEST.
		if (uriParts.length == 3)
			return DeviceUpgradeManager.getInstance().handleDeviceUpgradeRequest(method, params.get(POST_DATA));
		else
		if (uriParts.length > 3 && uriParts[3].equals("settings"))
			return DeviceUpgradeManager.getInstance().handleSettingsRequest(method, params);
		else
			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid request method");
			
	}

	/**
	 * Handles an OPTIONS request type, allowing a client to check which transactions
	 * are valid server side.
	 * @param uri the request URI
	 * @param mimetype the request MIME type.
	 * @param params the request parameters.
	 * @return the ApiResponse object representing the response.
	 * @see ApiResponse
	 */
	private ApiResponse handleOptionsRequest(String uri, String mimetype, Map<String, String> params) {
		
		// The response echoes the request MIME type and has an empty body. The origin wildcard
		// admits any origin.
		ApiResponse r = new ApiResponse(RStatus.OK, mimetype, "");
		
		r.addHeader("Access-Control-Allow-Origin", "*");
		r.addHeader("Access-Control-Allow-Methods", "POST, GET, DELETE, OPTIONS");

		return r;
	}
	
	/**
	 * Get the log of activity for a device based on the parameters in the request provided.
	 *
	 * @param method the request method.
	 * @param ap the parsed ap parameters.
	 * @param params the regular parameters.
	 * @param json true if the request returns a JSON structure.
	 * @param cred the credentials associated with the request.
	 * @return the ApiResponse object representing the response.
	 * @see ApiResponse
	 */
	private ApiResponse getActivityLog(String method, HTTPParameters ap, Map<String, String> params, boolean json, Credentials cred) {
	
		String result = "";
		String response_mime = "text/plain";
		RStatus response_code = RStatus.OK;

		if (json) {
			response_mime = "application/json";		
		} 
		
		LogEntryManager log_manager = LogEntryManager.getInstance();
		
        // Methods here are compared ignoring case, unlike the rest of this handler, so "post" or
        // "delete" are accepted. A missing method counts as GET.
        if (method != null && !method.equalsIgnoreCase("GET")) {       
        
        	if (method.equalsIgnoreCase("POST")) {
        		
        		String input = params.get(POST_DATA);
        		
        		LogEntry log = LogEntry.parseNotification(input, "Unknown");
        		// A null result from the parser means the posted notification could not be read,
        		// which is answered with BAD_REQUEST.
        		if (log != null) {
        			Notification.report(log.module, log.severity, log.message, log.title, log.status);
					return new ApiResponse(RStatus.OK, response_mime, "OK", true);
        		} else
        			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Unable to parse notification");

        	} else if (method.equalsIgnoreCase("DELETE")) {
        		cred.checkWritePermission(Resource.ACTIVITY_LOG);
        		// Deletes the entries in the from/to range parsed from the request and reports how
        		// many were removed.
        		int n = LogEntryManager.getInstance().deleteLogs(ap.rps.from, ap.rps.to);
				return new ApiResponse(RStatus.OK, response_mime, "Deleted " + n + " log entries.", true);
			} else {
				return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid request method");
			}
        	
 		} else {
			cred.checkReadPermission(Resource.ACTIVITY_LOG);
		}
		
		// if no limit specified, use sync's limit
		if (!ap.custom_limit) 
			ap.rps.limit = LogEntryManager.getInstance().getSyncLimit();

		// The limit may have been replaced by the sync limit above. The raw parameters are also
		// passed on to getLogs.
		LogEntry [] logs = log_manager.getLogs(ap.rps.from, ap.rps.to, ap.rps.limit, params); 
		
		if (json) {

			result = LogEntry.formatActivityLog(logs);
			
		} else {
			
			// A per-call formatter avoids sharing SimpleDateFormat, which is not thread-safe,
			// across requests. Times use the JVM default time zone, and each line reads "HH:mm:ss
			// - severity: message".
			DateFormat dateFormat = new SimpleDateFormat("HH:mm:ss");
			Date date = new Date();
			StringBuffer sb = new StringBuffer();
			
			// The loop walks the array backwards, so the text lists entries in reverse of the
			// order getLogs returned them.
			for (int i = logs.length - 1; i >= 0; i--) {
				LogEntry entry = logs[i];

				date.setTime(entry.last);
				
				sb.append(dateFormat.format(date) + " - " +  
						entry.severity + ": " + entry.message + "\n");
						
				sb.append("");
				
			}
			
			result = sb.toString();
		}
		
		ApiResponse r;
		
		// Only a null from formatActivityLog reaches the BAD_REQUEST branch.
		if (result != null)
		 	r = new ApiResponse( response_code, response_mime, result);
		else 
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process request. Check URI and parameters");
		
		return r;
	
	}
	
	
	/**
	 * Retrieve property data
	 * @param uri_parts the parsed URI as an array
	 * @param parms the request parameters
	 * @param method the request method
	 * @param json true if json format required
	 * @param cred the caller credential information
	 * @param service true if service is being accessed
	 * @param aggregate indicates whether this is an aggregate request.
	 * @return the response
	 */
	private ApiResponse handlePropertiesAccess(String [] uri_parts, Map<String, String> parms, 
			String method, boolean json, Credentials cred, boolean service, boolean aggregate) {
		
		// The path layout is "me/<dev>/properties/<a>/<b>...". Segments from index 3 on are joined
		// with dots, so "me/d1/properties/net/ip" gives dev "d1" and property "net.ip".
		String dev = uri_parts[1];

		DataStore store = StoreManager.getInstance().getPrimaryDataStore();
		String proper = "";
		String response_mime = "text/plain";
		RStatus response_code = RStatus.OK;
		String result = "";
		
		if (json) {
			response_mime = "application/json";		
		}
		
		// Service callers are checked against SERVICE_ACCESS for the service name, and all other
		// callers against PROPERY_ACCESS for the device.
		Resource resource = service ? Resource.SERVICE_ACCESS : Resource.PROPERY_ACCESS;
		
		for (int i = 3; i < uri_parts.length; i++) {

			proper = proper + uri_parts[i];
			if (i < uri_parts.length - 1)
				proper = proper + ".";
		}
        
		if (method == null || method.equals("GET")) {

			cred.checkReadPermission(resource, dev);

			if (uri_parts.length == 3) {
				
				result = store.getFormattedPropertyList(dev);
				
			} else {

				
				String property_name = proper;
				
				// A level above 0 means a linked request. The property name then comes from the
				// aggregate handler instead of the joined path, and the value found is forwarded
				// with a suffix. Level 0 means a plain lookup.
				int level = aggregateHandler.getLinkedRequestLevel(uri_parts, parms);

				if (level > 0)
					property_name = aggregateHandler.getLinkedRequestParameter(uri_parts, proper, parms);

				result = store.getProperty(dev, property_name, parms);
			
				if (result == null) {
					
					// The not-found message names the joined path, even when a linked name was
					// looked up.
					return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Property " + proper + " not found.");

				} else
					if (level > 0) {
						
						String suffix = aggregateHandler.getLinkedRequestSuffix(uri_parts, proper, parms); 
						return aggregateHandler.handleLinkedRequest(result, suffix, method, response_mime, parms,  cred);
					}
				
			}
			
		} else if (method.equals("POST")) {
			
			// POST needs a property path; a bare "properties" gets BAD_REQUEST.
			if (uri_parts.length > 3) {
				
				cred.checkWritePermission(resource, dev);
				
				String input = parms.get(POST_DATA);
				
				// Append is on only when the parameter is exactly "true"; any other value, such as
				// "TRUE", means false.
				boolean append = parms.containsKey(APPEND) ? parms.get(APPEND).equals("true") : false;
				
				boolean res = store.setProperty(dev, proper, input, append);
				if (!res)
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to set " + proper );
				
				String st = "OK";
				result = json ? jsonFormat.formatCommandOutput(st) : st;
				
			} else {
				return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid request parameters");
			}
			
		} else if (method.equals("DELETE")) {

			cred.checkWritePermission(resource, dev);

			// DELETE without a property path removes all properties of the device and returns the
			// count as text.
			if (uri_parts.length == 3) {
				int res = store.deleteProperties(dev);
				
				String st = Integer.toString(res);
				result = json ? jsonFormat.formatCommandOutput(st) : st;
			} else {
				boolean res = store.deleteProperty(dev, proper, parms);
				if (!res)
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to delete " + proper );
				
				String st = "OK";
				result = json ? jsonFormat.formatCommandOutput(st) : st;
				
			}
			
		} else {
			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid request parameters");
		}
		

		ApiResponse r;
		
		if (result != null)
		 	r = new ApiResponse( response_code, response_mime, result);
		else 
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process request. Check URI and parameters");
		
		return r;

		
	}

	/**
	 * Handles service access requests.
	 * 
	 * @param uri_parts parts of the parsed uri.
	 * @param uri the original uri
	 * @param parms the request parameters.
	 * @param method the request method.
	 * @param json set to true if json format is requested
	 * @param ap the HTTP Access parameters parsed from the query string
	 * @param cred the credential included with the request
	 * @return ApiResponse object representing the response.
	 * @see ApiResponse
	 */
	private ApiResponse handleServiceAccess(String [] uri_parts, String uri, Map<String, String> parms, 
			String method, boolean json, HTTPParameters ap, Credentials cred) {
		
		long now = System.currentTimeMillis();
		ServiceManager manager = ServiceManager.getInstance();
		String response_mime = "text/plain";
		RStatus response_code = RStatus.OK;
		String result = "";
		
		if (json) {
			response_mime = "application/json";		
		}
		
		// "me/services" lists the services and "me/services/pin/<name>" generates a pin. Any other
		// path treats segment 2 as a service identifier.
		if (uri_parts.length == 2) {

			cred.checkReadPermission(Resource.SERVICE_ACCESS);
			result = manager.getFormattedServiceList(json);

		} else 
			if (uri_parts.length == 4 && uri_parts[2].equals(PIN)) {
			
				// This test precedes the service lookup, so a four-segment path with "pin" as
				// segment 2 always generates a pin and never reaches a service of that name.
				String service_name = uri_parts[3];

				cred.checkWritePermission(Resource.SERVICE_ACCESS, service_name);

				int pin = manager.generatePinEntry(service_name);
				result = manager.getFormattedPinEntry(service_name, pin);
				
		} else {
			
			String ser = uri_parts[2];
			
			String input = parms.get(POST_DATA);
			
			Service service = manager.getService(ser, true);
			if (service == null)
				return new ApiResponse(RStatus.NOT_FOUND, response_mime, "Service " + ser + " not found");

			String service_name = service.getServiceName();
			
			if (uri_parts.length > 3 && uri_parts[3].equals(PROPERTIES)) {
				
				if (service_name == null)
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to process service properties request, service name not specified");

				// Rewrites the service path into the device-property layout, with the service name
				// in the device position. For example, "me/services/s1/properties/a/b" (6
				// segments) becomes ["me", <service name>, "properties", "a", "b"] (5 segments).
				// Aggregate is forced to false here.
				String  [] p_uri = new String[uri_parts.length - 1];
				
				p_uri[0] = uri_parts[0];
				p_uri[1] = service_name;
				p_uri[2] = PROPERTIES;
				
				for (int i = 3; i < p_uri.length; i++)
					p_uri[i] = uri_parts[i+1];
				
				if (StoreManager.getInstance().isDataStoreEnabled())
					return handlePropertiesAccess(p_uri, parms, method, json, cred, true, false);
				else
					return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to process service properties request, data storage access disabled");
				
			
			} else
				if (uri_parts.length > 3 && uri_parts[3].equals(DEVICES)) {
					
 					if (service_name == null)
						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to process service devices request, service name not specified");

 					result = deviceAPI.getDeviceList(true, json, true, service_name);
 					
			} else {
				
				// this is everything else
				
				if (method == null || method.equals("GET")) {
					cred.checkReadPermission(Resource.SERVICE_ACCESS, service_name);

				} else {
					cred.checkWritePermission(Resource.SERVICE_ACCESS, service_name);
				}
				
				// The service receives the URI with its leading slash and suffix stripped, plus
				// the raw postData, and its response is returned unchanged. GET or a missing
				// method needs read permission; all other methods need write permission.
				ApiResponse res =  service.handleRequest(method, uri, input, parms, json);
				return res;
			}
			
		}
			
		ApiResponse r;
		
		if (result != null) {
		 	r = new ApiResponse( response_code, response_mime, result);
		 	// The content-type header is added only on this path.
		 	r.addHeader("content-type", response_mime);
		} else 
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to process service request. Check URI and parameters");
		
		return r;

		
	}
	
	/**
	 * Return the list of bluetooth devices in the specified form.
	 * @param json if true, return as JSON, otherwise as text. 
	 * @param after if greater than zero returns the list that were found after this time (UTC).
	 * @return the formatted list.
	 */
	private String getBluetoothList(boolean json, long after) {

		BluetoothCallable bluetooth = interpreter.getBluetoothCallable();
		
		// Without a bluetooth callable, a message string is returned as the body, and
		// handleRequest sends it with OK status.
		if (bluetooth != null) {
			
			// When after is greater than zero, the list is limited to devices found after that
			// time. Each text line is "id<TAB>name", with "<TAB>connected" appended when a
			// physical handler is registered for the id.
			Map<String, String> data = bluetooth.getDeviceList(null, after);
			
			if (json) {
				long time = bluetooth.getLastDeviceSearchTimestamp();
				return jsonFormat.bluetoothListToJson(data, time, protocolManager);
				
			} else { 
				StringBuilder sb = new StringBuilder("Bluetooth Devices: \n\n");
			
				for (Map.Entry<String, String> entry : data.entrySet()) { 

					String id = entry.getKey();
					String name = entry.getValue();
				
					sb.append(id + "\t" + name);
					
					SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(entry.getKey());
					
					sb.append(phy != null ? "\tconnected\n" : "\n");
					
				}
				
				return sb.toString();

			}
		
		} else
			
			return "Bluetooth support not enabled";
		
		
		
 	}
	
	/**
	 * Return the list of connections.
	 * @param json the requested format; the list is always formatted as JSON.
	 * @return the formatted list.
	 */
	private String getConnectionsList(boolean json) {

		SNPhysicalProtocol [] data = protocolManager.getPhysicalHandlers();
		
		// The json flag is not used; the list is always JSON and stamped with the current time.
		return jsonFormat.connectionListToJson(data, System.currentTimeMillis());
		
  	}
	
	
	/**
	 * Return the list of serial ports in the specified form.
	 * @param json if true, return as JSON, otherwise as text. 
	 * @param after if greater than zero returns the list that were found after this time (UTC).
	 * @return the formatted list.
	 */
	private String getSerialList(boolean json, long after) {

		SerialPortCallable serial = interpreter.getSerialCallable();
		
		// Without a serial callable, the message string is returned as the body with OK status.
		if (serial != null) {
			
			String [] data = serial.getPortList(null, after);
			
			if (json) { 
				
				long time = serial.getLastPortSearchTimestamp();
				return jsonFormat.serialListToJson(data, time, protocolManager);
			
			} else {
				
				StringBuilder sb = new StringBuilder("Serial Ports: \n\n");

				for (String entry : data) { 

					sb.append(entry);

					SNPhysicalProtocol phy = protocolManager.getPhysicalHandler(entry);
					
					// A port "ttyS0" whose handler has preset "fast" gives "ttyS0<TAB>connected
					// fast". With no preset it gives "ttyS0<TAB>connected", and with no handler
					// just "ttyS0".
					sb.append(phy != null ? "\tconnected" + (phy.getPreset() != null ? " " + phy.getPreset() + "\n" : "\n") : "\n");

					
				}
				return sb.toString();
				 
			}
			
		} else
			
			return "Unable to retrieve serial ports";
		
  	}

}
