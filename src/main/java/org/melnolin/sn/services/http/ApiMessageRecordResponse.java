package org.melnolin.sn.services.http;

import org.melnolin.sn.io.record.MessageRecord;

/**
 * This class is used for message record requests. It stores the reference to the records.
 * This allows serializing the response data using a ResponseFormatter.
 */
public class ApiMessageRecordResponse extends ApiResponse {

	private MessageRecord[] data;

	/**
	 * Creates a new API response.
	 */
	public ApiMessageRecordResponse(RStatus status, String mimeType, MessageRecord[] data) {
		// Text is null. The data is read through getData, keyed by getType.
		super(status, mimeType, null);
		// The array is kept by reference, so later changes by the caller show in the response.
		this.data = data;
	}

	/**
	 * Returns the message records as reference.
	 */
	public MessageRecord[] getData()
	{
		return this.data;
	}

	@Override
	public Type getType() {
		return Type.MESSAGE_RECORD;
	}
}
