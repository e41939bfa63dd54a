package org.melnolin.sn.protocol.message.parser;

import java.io.Serializable;

import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand;

/**
 * Per-device view used by the interpreter: message data is looked up by message number, cached
 * parameter state by parameter name.
 */
public interface DeviceCallable {
	//copy of the arguments
	byte[] getArguments(int msgNum, boolean longMode, boolean addChecksum);

	//the last time any sn_get requests were send  
	long getLastUpdated(int msgNum);

	//the root of the parse tree (needed for looking up list elements when running expression trees)
	SNPNode getRootParseNode();

	//get a reference to the Device
	Device getDeviceReference();

	//the current message status
	MessageStatus getStatus(int msgNum);

	//the current message status by parameter name
	MessageStatus getStatus(String paramName);

	//the id the variable was last assigned (used by INTERPRETER)
	int getLastMsgID();

	//the interpreter variables and meta variables (used by INTERPRETER)
	InterpreterParameterVars getInterpreterVars(String paramName, String expression, boolean isResponse);

	//the cached value of the parameter
	Operand getCachedValue(String paramName);

	double getCachedPrecision(String paramName);

	void setCachedPrecision(String paramName, double precision);

	double getCachedAccuracy(String paramName);

	void setCachedAccuracy(String paramName, double lastAccuracy);

	/**
	 * Value, precision, accuracy and list values each have their own getter and Synced check. This
	 * overload stores an Operand; the next stores raw Serializable data with precision and
	 * accuracy in one call.
	 */
	void setCachedValue(String paramName, Operand val, long changed);

	void setCachedValue(String paramName, Serializable val, double precision, double accuracy, long changed);

	void setCachedListValues(String paramName, String[] listValues);

	String[] getCachedListValues(String paramName);

	boolean isValueSynced(String paramName);

	boolean isPrecisionSynced(String paramName);

	boolean isAccuracySynced(String paramName);

	boolean isListValuesSynced(String paramName);	

	long getCachedTimestamp(String paramName);

	void setDynamicAccuracy(String paramName, boolean dynamic);

	boolean getDynamicAccuracy(String paramName);

	/**
	 * Check if the parameter is a vector
	 * @param paramName
	 */
	public boolean isVector(String paramName);

	/**
	 * Check if the request is settable
	 * @param paramName
	 */
	public boolean isSettable(String paramName);
}
