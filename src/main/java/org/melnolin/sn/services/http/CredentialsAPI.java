/*
 * Routes credential, user and group management requests to the default CredentialsManager,
 * choosing a handler from the URI segments and the HTTP method and wrapping the outcome in an
 * ApiResponse. Each route checks the caller's Credentials before acting, and these checks signal
 * denial by throwing SecurityException. JSON strings from the manager are re-serialized compactly
 * through trimJson, and POST register and reset read the PIN from a JSON body through parsePin.
 * The only instance state is the JSONAccessFormat given at construction, used to wrap the plain
 * "OK" and "Error" results.
 */
package org.melnolin.sn.services.http;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.Map;

import org.melnolin.sn.io.JSONAccessFormat;

class CredentialsAPI {

	/**
	 * Path segment names: CREDENTIALS is matched against the first segment, USERS and GROUPS
	 * against the second, and PIN, REGISTER, RESET and MEMBERS against the third.
	 */
	private static final String USERS 	 	= "users";
	private static final String GROUPS 	 	= "groups";
	private static final String CREDENTIALS = "credentials";
	private static final String FILTER 	 	= "filter";
	private static final String KEY 	 	= "key";

	/**
	 * Request parameter names read from the map returned by ApiRequest.getParameters; PIN also
	 * names the field parsePin reads from a JSON body.
	 */
	private static final String USERNAME  = "username";
	private static final String TYPE  	  = "type";
	private static final String POST_DATA = "postData";
	private static final String PIN 	  = "pin";
	private static final String REGISTER  = "register";
	private static final String RESET     = "reset";
	private static final String MEMBERS	  = "members";

	/**
	 * Method names are matched with equals, so matching is case-sensitive and a lowercase "get"
	 * selects no branch.
	 */
	private static final String GET    = "GET";
	private static final String POST   = "POST";
	private static final String DELETE = "DELETE";

	private JSONAccessFormat jsonFormat;

	CredentialsAPI(JSONAccessFormat format) {
		jsonFormat = format;
	}

	/**
	 * uri_parts holds the path segments; for users and groups only the second and third segments
	 * are compared. Error responses always use response_mime, and a route that sets no result ends
	 * in a generic BAD_REQUEST.
	 */
	ApiResponse processCredentialsRequest(ApiRequest request, String[] uri_parts, String response_mime) {

		CredentialsManager manager = CredentialsManager.getDefaultCredentialsManager();
		String method = request.method;
		Credentials cred = request.getCredentials();
		// Never reassigned, so every successful response carries OK.
		RStatus response_code = RStatus.OK;
		String mime_type = response_mime;
		Map<String, String> parms = request.getParameters();
		// Always true, so the plain-string side of each json ternary never runs.
		boolean json = true;

		String result = null;

		try {
			// Matches only the single segment array ["credentials"]; the caller reads its own
			// entry.
			if (uri_parts.length == 1 && uri_parts[0].equals(CREDENTIALS)) {
				// /api/credentials
				// ----------------------------------------------------------------
				// get current user's credential
				// ----------------------------------------------------------------
				cred.checkGeneratedUserAccess(true);
				result = trimJson(manager.getFormattedCredentials(cred, false));

			} else if (uri_parts.length >= 2 && uri_parts[1].equals(USERS)) {
				// /api/security/users
				// GET, POST, DELETE
				// /api/security/users/pin
				// GET, POST, DELETE
				// /api/security/users/register
				// GET, POST
				// /api/security/users/reset
				// GET, POST
				if (method == null || method.equals(GET)) {
					// GET request
					if (uri_parts.length != 3 || (!uri_parts[2].equals(REGISTER) && !uri_parts[2].equals(RESET))) {
						// GET register and reset with exactly three segments skip the
						// USER_MANAGEMENT read check, so a caller without management rights can
						// claim a pending PIN for its own credentials; those routes call
						// checkGeneratedUserAccess(false) instead.
						cred.checkReadPermission(Resource.USER_MANAGEMENT);
					}

					// The filter parameter is passed as is and is null when absent.
					if (uri_parts.length == 3 && uri_parts[2].equals(PIN)) {
						// ----------------------------------------------------------------
						// get Pending user list
						// ----------------------------------------------------------------
						PendingCredentials[] data = manager.getPendingUserList(parms.get(FILTER));
						result = trimJson(manager.getFormattedPendingCredentialsList(data));

					} else if (uri_parts.length == 3 && uri_parts[2].equals(REGISTER)) {
						// ----------------------------------------------------------------
						// register certificate user that has pending PIN
						// ----------------------------------------------------------------
						cred.checkGeneratedUserAccess(false);

						// A missing PIN is rejected here; a non-numeric one makes parseInt throw
						// NumberFormatException, which the generic handler turns into BAD_REQUEST.
						if(!parms.containsKey(PIN)) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: PIN not specified.");
						}
						int pin = Integer.parseInt(parms.get(PIN));

						int res = manager.registerUser(pin, cred);

						// A result of -2 is reported as a missing pending entry; any other
						// negative value is reported as an existing user.
						if (res < 0) {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to register user, " + 
								(res == -2 ? "pending entry not found" : "user already exists"));
						} else {
							result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");
						}

					} else if (uri_parts.length == 3 && uri_parts[2].equals(RESET)) {
						// ----------------------------------------------------------------
						// register certificate user that has pending PIN (reset request)
						// ----------------------------------------------------------------
						cred.checkGeneratedUserAccess(false);

						if(!parms.containsKey(PIN)) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: PIN not specified.");
						}
						int pin = Integer.parseInt(parms.get(PIN));

						int res = manager.resetUser(pin, cred);

						if (res < 0) {
							// Same mapping as registration: -2 means no pending entry, any other
							// negative value a data mismatch.
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to reset user login, " + 
								(res == -2 ? "pending entry not found" : "user data doesn't match"));
						} else {
							result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");
						}

					} else if (uri_parts.length == 2) {
						// ----------------------------------------------------------------
						// get user list
						// ----------------------------------------------------------------
						Credentials.Type type = Credentials.parseType(parms.get(TYPE));
						// No type or CERTIFICATE reads the "key" parameter; any other type reads
						// "username", so type=PASSWORD&username=bob passes "bob" as the key
						// filter.
						String key_filter = (type == null || type == Credentials.Type.CERTIFICATE ? KEY : USERNAME);

						// Listing is capped at 1000 entries.
						Credentials[] data = manager.getUserList(parms.get(FILTER), parms.get(key_filter), 1000, type);
						result = trimJson(manager.getFormattedCredentialsList(data, false));
					}

				} else if (method.equals(POST)) {
					// POST request
					if (uri_parts.length != 3 || (!uri_parts[2].equals(REGISTER) && !uri_parts[2].equals(RESET))) {
						// POST mirrors the GET exemption: register and reset with three segments
						// skip the write check.
						cred.checkWritePermission(Resource.USER_MANAGEMENT);
					}

					// the data is json object with the given parameters (consisting of the Credentials object)
					String data = parms.get(POST_DATA);

					// The pending entry comes from the postData JSON and is stamped with the
					// current time in milliseconds; a null parse result becomes BAD_REQUEST.
					if (uri_parts.length == 3 && uri_parts[2].equals(PIN)) {
						// ----------------------------------------------------------------
						// add Pending user by PIN
						// ----------------------------------------------------------------
						PendingCredentials c = manager.parsePendingCredentials(data, true, System.currentTimeMillis());

						if (c == null) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to parse pending user credentials.");
						}

						// set user credentials and permissions
						int res = manager.setPendingUserCredentials(c);
						// A negative result from setPendingUserCredentials is reported as the
						// target user not being found.
						if (res < 0) {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Unable to add user reset request, user not found.");
						} else {
							// read back saved entry
							result = manager.getFormattedPendingCredentials(c);
						}

					} else if (uri_parts.length == 3 && uri_parts[2].equals(REGISTER)) {
						// ----------------------------------------------------------------
						// register certificate user that has pending PIN
						// ----------------------------------------------------------------
						cred.checkGeneratedUserAccess(false);

						// Unlike GET, the PIN comes from the "pin" field of the JSON body, not
						// from a query parameter.
						int pin = parsePin(data);

						int res = manager.registerUser(pin, cred);

						if (res < 0) {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to register user, " + 
								(res == -2 ? "pending entry not found" : "user already exists"));
						} else {
							result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");
						}

					} else if (uri_parts.length == 3 && uri_parts[2].equals(RESET)) {
						// ----------------------------------------------------------------
						// register certificate user that has pending PIN (reset request)
						// ----------------------------------------------------------------
						cred.checkGeneratedUserAccess(false);

						int pin = parsePin(data);

						int res = manager.resetUser(pin, cred);

						if (res < 0) {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to reset user login, " + 
								(res == -2 ? "pending entry not found" : "user data doesn't match"));
						} else {
							result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");
						}

					} else if (uri_parts.length == 2) {
						// ----------------------------------------------------------------
						// add user
						// ----------------------------------------------------------------
						Credentials c = manager.parseCredentials(data, true);

						if (c == null) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to parse user credentials.");
						}

						// set user credentials and permissions
						manager.setUserCredentials(c);
						// setUserCredentials returns nothing that is checked, so OK is returned
						// unless it throws.
						result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");
					}

				} else if (method.equals(DELETE)) {
					// DELETE request
					cred.checkWritePermission(Resource.USER_MANAGEMENT);

					// Deletes one pending entry, found either by PIN or by filter.
					if (uri_parts.length == 3 && uri_parts[2].equals(PIN)) {
						// ----------------------------------------------------------------
						// delete Pending user by PIN or filter
						// ----------------------------------------------------------------
						PendingCredentials entry = null;

						// When both PIN and filter are present, PIN wins and the filter is
						// ignored.
						if (parms.containsKey(PIN)) {
							int pin = Integer.parseInt(parms.get(PIN));
							entry = manager.getPendingUser(pin);

						} else if (parms.containsKey(FILTER)) {
							PendingCredentials[] data = manager.getPendingUserList(parms.get(FILTER));

							// A filter may match several pending entries; only the first one
							// returned is deleted.
							if (data.length > 0) {
								entry = data[0];
							}

						} else {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Pending user not specified.");
						}

						if (entry == null) {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Pending user not found.");
						}

						boolean res = manager.deletePendingUserCredentials(entry);

						String r = (res ? "OK" : "Error");
						// The manager's boolean becomes "OK" or "Error" inside a normal OK
						// response, not an error status.
						result = (json ? jsonFormat.formatCommandOutput(r) : r);

					} else if (uri_parts.length == 2) {
						// ----------------------------------------------------------------
						// delete user
						// ----------------------------------------------------------------
						// format user type parameter
						Credentials.Type type = Credentials.parseType(parms.get(TYPE));

						// Unlike listing, deletion requires an explicit type.
						if (type == null) {
							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: User type not specified.");
						}

						// CERTIFICATE needs a filter or key and PASSWORD needs a filter or
						// username, so type=PASSWORD with only key=... is rejected.
						if ( (type == Credentials.Type.CERTIFICATE && !parms.containsKey(FILTER) && !parms.containsKey(KEY)) ||
							(type == Credentials.Type.PASSWORD && !parms.containsKey(FILTER) && !parms.containsKey(USERNAME) )) {

							return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: User constrains not specified correctly.");
						}

						// Chooses the key or username parameter by the same rule as listing.
						String key_filter = (type == null || type == Credentials.Type.CERTIFICATE ? KEY : USERNAME);

						// A limit of 1 means only the first match is fetched and deleted, even
						// when the filter matches several users.
						Credentials[] data = manager.getUserList(parms.get(FILTER), parms.get(key_filter), 1, type);

						if (data.length <= 0)  {
							return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: User not found.");
						}

						boolean res = manager.deleteUserCredentials(data[0]);
						String r = (res ? "OK" : "Error");
						result = (json ? jsonFormat.formatCommandOutput(r) : r);
					}
				}

			} else if (uri_parts.length >= 2 && uri_parts[1].equals(GROUPS)) {
				// /api/security/groups
				// GET, POST, DELETE
				// /api/security/groups/members
				// GET
				if (method == null || method.equals(GET)) {
					// GET request
					cred.checkReadPermission(Resource.USER_MANAGEMENT);

					// Members are selected by the filter and key parameters, either of which may
					// be null.
					if (uri_parts.length == 3 && uri_parts[2].equals(MEMBERS)) {
						// ----------------------------------------------------------------
						// get group members
						// ----------------------------------------------------------------
						Credentials[] data = manager.getGroupMemberList(parms.get(FILTER), parms.get(KEY));
						result = trimJson(manager.getFormattedCredentialsList(data, false));

					} else if (uri_parts.length == 2) {
						// ----------------------------------------------------------------
						// get group list data
						// ----------------------------------------------------------------
						GroupPermissions[] group_data = manager.getGroupList(parms.get(FILTER), parms.get(KEY), 1000);
						// Group listing is capped at 1000 entries.
						result = trimJson(manager.getformattedGroupList(group_data));
					}


				} else if (method.equals(POST)) {
					// POST request
					cred.checkWritePermission(Resource.USER_MANAGEMENT);

					// set new group
					// the data is json object with the given parameters (consisting of the group object)
					String data = parms.get(POST_DATA);
					// The caller's credentials are passed to parseGroup along with the postData
					// JSON; a null result becomes BAD_REQUEST.
					GroupPermissions group = manager.parseGroup(data, cred);

					if (group == null) {
						return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Unable to parse group credentials.");
					}

					// set group
					manager.setGroup(group);
					result = (json ? jsonFormat.formatCommandOutput("OK") : "OK");

				} else if (method.equals(DELETE)) {
					// delete group request
					cred.checkWritePermission(Resource.USER_MANAGEMENT);

					// At least one of filter or key must be present, so a bare DELETE cannot reach
					// getGroupList with both null.
					if (!parms.containsKey(FILTER) && !parms.containsKey(KEY) ) {
						return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Group not specified.");
					}

					// With a limit of 1, only the first matching group is deleted.
					GroupPermissions[] data = manager.getGroupList(parms.get(FILTER), parms.get(KEY), 1);

					if (data.length <= 0)  {
						return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "ERROR: Group not found.");
					}

					boolean res = manager.deleteGroup(data[0]);
					String r = (res ? "OK" : "Error");
					result = (json ? jsonFormat.formatCommandOutput(r) : r);
				}
			}

		} catch(SecurityException e) {
			// Permission check failures arrive here and become UNAUTHORIZED with the exception's
			// message; this catch must come before the general one.
			return new ApiResponse(RStatus.UNAUTHORIZED, response_mime, e.getMessage());

		} catch(Exception e) {
			// Catches number format errors, JSON parse errors from parsePin and trimJson, and a
			// missing "pin" field, returning BAD_REQUEST with the exception message.
			return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "ERROR: Failure while processing  credentials request. Encountered exception: " + e.getMessage());
		}

		ApiResponse r;
		// result stays null when no branch matched, for example a PUT request, GET /users/unknown,
		// or a single segment other than "credentials".
		if (result != null) {
			r = new ApiResponse(response_code, mime_type, result);
		} else {
			r = new ApiResponse(RStatus.BAD_REQUEST, response_mime, 
				"ERROR: Unable to process credentials request. Check URI and parameters");
		}

		return r;
	}

	/* parse POST data to attach pending user certificate */
	private int parsePin(String input) throws JsonParseException, JsonMappingException, IOException{
		// A new ObjectMapper is built on each call; nothing is shared between requests.
		ObjectMapper mapper = new ObjectMapper();

		JsonNode rootNode = mapper.readValue(input, JsonNode.class);
		// get returns null when the body has no "pin" field, so asText then throws
		// NullPointerException, which the caller reports as BAD_REQUEST.
		JsonNode n = rootNode.get(PIN);
		// asText accepts both {"pin":1234} and {"pin":"1234"}, giving 1234 either way; a
		// non-numeric value throws NumberFormatException.
		int pin = Integer.parseInt(n.asText());

		return pin;
	}

	/**
	 * Parses the manager's JSON string into a tree and writes it back with toString, which drops
	 * insignificant whitespace; invalid JSON throws, ending in BAD_REQUEST.
	 */
	private String trimJson(String input) throws JsonParseException, JsonMappingException, IOException{
		ObjectMapper mapper = new ObjectMapper();

		JsonNode rootNode = null;
		rootNode = mapper.readValue(input, JsonNode.class);

		return rootNode.toString();
	}

}
