package org.melnolin.sn.services.http;

/**
 * Contract for components that turn an ApiRequest into an ApiResponse.
 */
public interface ApiRequestCallable {

	/**
	 * Generates the response to the specified request.
	 *
	 * @return ApiResponse
	 */
	public abstract ApiResponse handleAggregateRequest(ApiRequest data);

	/**
	 * Generates the response to the specified request.
	 *
	 * @return ApiResponse
	 */
	public abstract ApiResponse handleRequest(ApiRequest data);

}
