package org.melnolin.sn.services.http;

import org.melnolin.sn.protocol.SNTreeNode;

/**
 * This class is used for parameter requests. It stores the reference to a parameter.
 * This allows serializing the response data using a ResponseFormatter.
 */
public class ApiParameterResponse extends ApiResponse {

	private SNTreeNode data;

	/**
	 * Creates a new API response.
	 */
	public ApiParameterResponse(RStatus status, String mimeType, SNTreeNode data) {
		// Text is null. The parameter is read through getData, keyed by getType.
		super(status, mimeType, null);
		// The node is kept by reference, so later changes show in the response.
		this.data = data;
	}

	/**
	 * Returns the parameter as reference.
	 */
	public SNTreeNode getData()
	{
		return this.data;
	}

	@Override
	public Type getType() {
		return Type.PARAMETER;
	}
}
