package org.melnolin.sn.services.http;

import org.melnolin.sn.io.record.VariableRecord;

/**
 * This class is used for variable record requests. It stores the reference to the records.
 * This allows serializing the response data using a ResponseFormatter.
 */
public class ApiVariableRecordResponse extends ApiResponse {

	private VariableRecord[] data;

	/**
	 * Creates a new API response.
	 */
	public ApiVariableRecordResponse(RStatus status, String mimeType, VariableRecord[] data) {
		// Text is null. The records are read through getData, keyed by getType.
		super(status, mimeType, null);
		// The array is kept by reference, so later changes by the caller show in the response.
		this.data = data;
	}

	/**
	 * Returns the variable records as reference.
	 */
	public VariableRecord[] getData()
	{
		return this.data;
	}

	@Override
	public Type getType() {
		return Type.VARIABLE_RECORD;
	}
}
