package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

/** Result of a set request: the message and its new argument bytes (null when the value could not be encoded). */
public class SetValueRequest {

	private final int msgID;

	/**
	 * The array is stored as passed, not copied, so later changes by the caller show through
	 * getArgs.
	 */
	private final byte[] args;

	public SetValueRequest(int msgID, byte[] args) {
		this.msgID = msgID;
		this.args = args;
	}

	/** @return the number of the message to send */
	public int getMsgID() {
		return msgID;
	}

	/** @return the new argument bytes of the message, null if the request failed */
	public byte[] getArgs() {
		return args;
	}
}
