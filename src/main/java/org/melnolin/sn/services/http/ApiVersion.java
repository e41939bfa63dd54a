package org.melnolin.sn.services.http;

/**
 * API Version enumeration to handle version related request processing
 *
 */
public enum ApiVersion {

	V0,
	V1;

	/**
	 * Parses the API request version from the URI. If API version is not provided, null is returned.
	 *
	 * @return ApiVersion
	 */
	static ApiVersion parseVersion(String uri) {
		// Check correct URI and strip it
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		// The trailing slash is required, so "api/v1" alone yields null.
		if (uri.startsWith("api/v0/") || uri.startsWith("api/v0.0/")) {
			return ApiVersion.V0;
		}
		else if (uri.startsWith("api/v1/") || uri.startsWith("api/v1.0/")) {
			return ApiVersion.V1;
		}
		return null;  // No version specified, return null and process by client
	}

	static String cropVersionFromUri(String uri) {
		// Check correct URI and strip it
		if (uri.startsWith("/")) {
			uri = uri.substring(1);
		}
		if (uri.startsWith("api/v0/") || uri.startsWith("api/v1/")) {
			// Both short prefixes are 7 characters long. For example, "api/v1/devices" becomes
			// "devices".
			return uri.substring("api/v0/".length());
		}
		else if (uri.startsWith("api/v0.0/") || uri.startsWith("api/v1.0/")) {
			// Both long prefixes are 9 characters long, so the v0.0 length also serves v1.0.
			return uri.substring("api/v0.0/".length());
		}
		return uri;
	}
}
