package org.melnolin.sn.services.http;

import java.util.Map;

/**
 * Mutable request passed through the HTTP layer. processRequest overwrites uri and version before
 * routing.
 */
public class ApiRequest {

	public String uri;
	public String method;
	public String clientIP = null;
	/**
	 * V1 until processRequest sets the parsed version.
	 */
	public ApiVersion version = ApiVersion.V1;
	private final Map<String, String> parms;
	private final Map<String, String> header;
	private Credentials credentials = null;

	/**
	 * Creates a new API request.
	 */
	public ApiRequest(String uri, String method, Map<String, String> parms, Map<String, String> header)
	{
		this.uri = uri;
		this.method = method;
		// Both maps are kept by reference. addParameter and addHeader write into the caller's
		// maps, so those must be mutable.
		this.parms = parms;
		this.header = header;
	}

	/**
	 * Adds an entry to the header.
	 */
	public void addHeader(String name, String value)
	{
		this.header.put(name, value);
	}

	/**
	 * Returns the header entry with the specified name.
	 */
	public String getHeaderEntry(String name)
	{
		if (this.header.containsKey(name))
		{
			return this.header.get(name);
		}
		else
		{
			return null;
		}
	}


    /**
     * Sets the security credentials.
     *
     * @param cred Credentials
     */
    public void setCredentials(Credentials cred) {
        this.credentials = cred;
    }

    /**
     * Returns credentials.
     *
     * @return Credentials
     */
    public Credentials getCredentials() {
        return this.credentials;
    }

	public static final String CONTENT_TYPE = "Content-Type";

	public String getMimeType()
	{
	    // Tries the exact "Content-Type" key, then the all-lowercase form. Any other spelling
	    // falls back to "text/plain".
	    if (this.header.containsKey(CONTENT_TYPE)) {
	        return this.header.get(CONTENT_TYPE);
	    }
		else if (this.header.containsKey(CONTENT_TYPE.toLowerCase())) {
			return this.header.get(CONTENT_TYPE.toLowerCase());
		}
	    return "text/plain";
	}

	/**
	 * Returns the entire header of the request.
	 */
	public Map<String, String> getHeader()
	{
		return this.header;
	}

	/**
	 * Adds a parameter to the request
	 */
	public void addParameter(String name, String value)
	{
		this.parms.put(name, value);
	}

	/**
	 * Returns the value of the specified parameter name.
	 */
	public String getProperty(String name)
	{
		if (this.parms.containsKey(name))
		{
			return this.parms.get(name);
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns a map of all parameters in the request.
	 */
	public Map<String, String> getParameters()
	{
		return this.parms;
	}

}
