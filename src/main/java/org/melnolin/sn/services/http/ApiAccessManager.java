/*
 * Routes HTTP API calls. processRequest strips a leading slash, reads the version prefix and crops
 * it, so later steps see a bare path such as "devices/x". Only V1 requests go on to
 * processV1Request. That method checks the path against a fixed list of top-level segments, times
 * the call into the handler set with setRequestHandler, and reports the method, client IP and
 * bucketed size and duration through Notification. Any exception on that path becomes an
 * INTERNAL_ERROR response, and the first frames of its stack trace are reported.
 */
package org.melnolin.sn.services.http;

import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * This class is responsible for handling the calls from the HTTP interface.
 */
public class ApiAccessManager {

	/**
	 * Handles API requests
	 *
	 * @param request DataItems for current session.
	 * @return Response
	 */
	public ApiResponse processRequest(ApiRequest request)
	{
		// Check correct URI and strip it
		String full_uri = request.uri;
		// The slash is removed here and again inside ApiVersion, so "/api/v1/devices" and
		// "api/v1/devices" give the same result.
		if (full_uri.startsWith("/")) {
			full_uri = full_uri.substring(1);
		}
		// parseVersion returns null when the path has none of the prefixes api/v0, api/v0.0,
		// api/v1 or api/v1.0; such requests are rejected below and are not treated as V1.
		ApiVersion version = ApiVersion.parseVersion(full_uri);
		// Example: "api/v1.0/records/5" is cropped to "records/5"; a path without a version prefix
		// comes back unchanged.
		String uri = ApiVersion.cropVersionFromUri(full_uri);

		String mime_response = "application/json";
		if (uri.endsWith(".txt")) mime_response = "text/plain";
		// The request is changed in place, so the handler sees the cropped URI and the parsed
		// version.
		request.uri = uri;
		request.version = version;

		// Handle version requests
		if (version == null) {
			return new ApiResponse(RStatus.NOT_IMPLEMENTED, mime_response, "Invalid API version");
		}
		else if (version == ApiVersion.V0) {
			return new ApiResponse(RStatus.NOT_IMPLEMENTED, mime_response, "API Version not implemented");
		}
		else if (version == ApiVersion.V1) {
			return processV1Request(request);  // Process API V1 request
		}
		else {
			return new ApiResponse(RStatus.NOT_IMPLEMENTED, mime_response, "API Version not implemented");
		}
	}

	/**
	 * Process API V1
	 */
    private ApiResponse processV1Request(ApiRequest request) {

    	int dataLength = 0;
        String response_mime = "application/json";
        try {

        	// Provide debug info
            if (request.getParameters().containsKey("postData")) {
                // Only the character length of the postData parameter is measured, and it feeds
                // the size bucket in the log line.
                dataLength = request.getParameters().get("postData").length();
            }
            String uri = request.uri;
            String method = request.method;
            request.getMimeType();
            String ipAddress = request.clientIP;
            request.getParameters();

            if (uri.endsWith(".txt")) response_mime = "text/plain";
            if (uri.endsWith(".html")) response_mime = "text/html";

            /**
             * Requests that can be processed by the manager locally
             */
            if (!isLocalAccessUri(uri))
            {
            	// The cropped path must begin with one of the segments in isLocalAccessUri, or the
            	// handler is never called.
            	return new ApiResponse(RStatus.BAD_REQUEST, response_mime, "Invalid URI.");
            }

            /**
             * Handle general request
             */
            long start = System.currentTimeMillis();
            // Wall time around the handler call is measured in milliseconds. If setRequestHandler
            // was never called, this call throws and the request ends in the catch block.
            ApiResponse res = this.requestHandler.handleRequest(request);
            long end = System.currentTimeMillis();
            long duration = end - start;

            // Report debug info
            String dur = getDurationInfo(duration);
            String siz = getSizeInfo(dataLength);
            // Example: a 250 ms call with 150 characters of postData is logged as "< 1 s" and "< 1
            // kB"; a null method is shown as GET.
            Notification.report("HTTP Server", Severity.API, "Request: "+(method != null ? method + " " : "GET ")+uri+", IP "+ipAddress+", size "+siz+", duration "+dur);

            // Report if not status OK
            if (res != null)
            {
                if (res.getStatus() != RStatus.OK)
                {
                	Notification.report("HTTP Server", Severity.WARNING, res.getStatus() + " \n" + uri + " \n" + res.getText());
                }
            }

            if (res != null)
            {
            	return res;
            }
            // A null result from the handler becomes UNPROCESSABLE_ENTITY, so callers never
            // receive null.
            return new ApiResponse(RStatus.UNPROCESSABLE_ENTITY, response_mime, "Unable to process request.");
        }
        catch (Exception ex) {
        	// Provide error details
        	Notification.report("HTTP Server", Severity.WARNING, "Encountered processing exception: "+ex.getMessage());
            StackTraceElement[] elements = ex.getStackTrace();
            StringBuilder sb = new StringBuilder("");
            // At most six stack frames are collected for the warning.
            for (int i = 0; i < elements.length && i < 6; i++) {
            	sb.append(elements[i].toString()+"\n");
            }
        	Notification.report("HTTP Server", Severity.WARNING, sb.toString());
        	return new ApiResponse(RStatus.INTERNAL_ERROR, response_mime, "Encountered processing exception: "+ex.getMessage());
        }

    }

    /**
     * Returns formatted info on the duration.
     */
    private String getDurationInfo(long duration)
    {
    	String dur = "> 10 s";
    	// The buckets use strict less-than: 99 ms gives "< 100 ms", and exactly 10000 ms falls
    	// through to "> 10 s".
    	if (duration < 100) {
    		dur = "< 100 ms";
    	}
    	else if (duration < 1000) {
    		dur = "< 1 s";
    	}
    	else if (duration < 10000) {
    		dur = "< 10 s";
    	}
    	return dur;
    }

    /**
     * Returns formatted info on the size.
     */
    private String getSizeInfo(int size)
    {
    	String siz = "";

    	// Example: 0 gives "0 B", 999 gives "< 1 kB", 1000 gives "< 1 MB" and 1000000 gives "> 1
    	// MB".
    	if (size == 0) siz = "0 B";
    	else if (size < 100) {
    		siz = "< 100 B";
    	}
    	else if (size < 1000) {
    		siz = "< 1 kB";
    	}
    	else if (size < 1000000) {
    		siz = "< 1 MB";
    	}
    	else {
    		siz = "> 1 MB";
    	}
    	return siz;
    }

    /**
     * Checks validity of API request URI
     * @return boolean
     */
    public static boolean isValidAccessUri(String uri)
    {
    	// Accepts the api/ prefix with or without a leading slash and does not look at the version
    	// segment.
    	if (!uri.startsWith("/api/") && !uri.startsWith("api/"))
    	{
    		return false;
    	}
    	return true;
    }

    /**
     * Sets the implementation of the ApiRequestHandler for routing requests.
     */
    public void setRequestHandler(ApiRequestHandler handler)
    {
    	this.requestHandler = handler;
    }

    /**
     * Checks the URI for termination points.
     */
    public static boolean isLocalAccessUri(String uri)
    {
    	// These are plain startsWith tests, so any path that merely begins with one of these
    	// words, such as "records2", also matches.
    	if (uri.startsWith("/devices") || uri.startsWith("devices") ||
    			uri.startsWith("/me") || uri.startsWith("me") ||
    			uri.startsWith("/terminal") || uri.startsWith("terminal") ||
    			uri.startsWith("/records") || uri.startsWith("records") ||
    			uri.startsWith("/credentials") || uri.startsWith("credentials") ||
    			uri.startsWith("/arptable") || uri.startsWith("arptable") ||
    			uri.startsWith("/manager") || uri.startsWith("manager") )
    	{
    		return true;
    	}
    	return false;
    }

    /**
     * Resource for serving API requests.
     */
    private ApiRequestHandler requestHandler = null;

}
