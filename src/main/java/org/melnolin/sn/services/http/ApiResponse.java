package org.melnolin.sn.services.http;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.HashMap;
import java.util.Map;

/**
 * This class represents a response to an ApiRequest intended to be send back to the client.
 */
public class ApiResponse {

	/**
	 * Possible data types.
	 */
	public enum Type {
		TEXT,
		PARAMETER,
		MESSAGE_RECORD,
		VARIABLE_RECORD;
	}

	/**
	 * Generates a response object using the specified data.
	 */
	public ApiResponse(RStatus status, String mimeType, String text)
	{
		this(status, mimeType, text, false);
	}

	/**
	 * Generates a response object using the specified data.
	 * @param convertOkResponse boolean to convert to JSON also if status is RStatus.OK
	 */
	public ApiResponse(RStatus status, String mimeType, String text, boolean convertOkResponse)
	{
		this.status = status;
		this.mimeType = mimeType;
		// Ensure that JSON API responses are valid JSON format
		if ((convertOkResponse || status != RStatus.OK) && mimeType.equals("application/json"))
		{
			this.text = ApiResponse.convertToJson(text);
		}
		else
		{
			this.text = text;
		}
	}

	/**
	 * Converts a String message to a valid JSON formated string
	 *
	 * @param message The message to be formatted as JSON String
	 * @return The JSON formatted string
	 */
	public static String convertToJson(String message) {
		// Jackson escapes quotes and control characters. For example, He said "hi" becomes
		// {"message":"He said \"hi\""}, and a null message yields "message":null.
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		root.put("message", message);
		return root.toString();
	}

	/**
	 * Converts a String state and message to a valid JSON formated string
	 *
	 * @param status The state of the message would be set as "status" in the JSON String
	 * @param message The message to be formatted as JSON String
	 * @return The JSON formatted string
	 */
	public static String convertToJson(String status, String message) {
		ObjectMapper mapper = new ObjectMapper();
		ObjectNode root = mapper.createObjectNode();
		root.put("status", status);
		root.put("message", message);
		return root.toString();
	}

	/**
	 * Adds an entry to the header.
	 */
	public void addHeader(String name, String value)
	{
		header.put(name, value);
	}

	/**
	 * Returns the header entry with the specified name.
	 */
	public String getHeaderEntry(String name)
	{
		if (header.containsKey(name))
		{
			return header.get(name);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns the entire header of the response.
	 */
	public Map<String, String> getHeader()
	{
		// Returns the live map, so changes through it alter the response.
		return header;
	}

	/**
	 * Returns data type.
	 */
	public Type getType()
	{
		// Subclasses carrying data override this so a formatter knows which getData to read.
		return Type.TEXT;
	}

	/**
	 * Returns the text of the response.
	 */
	public String getText()
	{
		return this.text;
	}

	/**
	 * Returns the MIME type of the response.
	 */
	public String getMimeType()
	{
		return mimeType;
	}

	/**
	 * Returns the RStatus of the response.
	 */
	public RStatus getStatus()
	{
		return status;
	}

	/**
	 * Returns the URI to which the response is sent.
	 * @return uri
	 */
	public String getURI() {
		return uri;
	}

	public void setURI(String uri) {
		this.uri = uri;
	}

	/**
	 * The response status.
	 */
	private RStatus status;

	/**
	 * The mime type.
	 */
	private String mimeType;

	/**
	 * The text of the response.
	 */
	private String text = null;

	/**
	 * The header of the response.
	 */
	private final Map<String, String> header = new HashMap<String, String>();

	/**
	 * The HTTP method of the response.
	 */
	private String method = null;

	/**
	 * The URI of the response.
	 */
	private String uri = null;

}
