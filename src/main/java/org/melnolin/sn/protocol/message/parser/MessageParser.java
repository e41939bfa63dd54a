package org.melnolin.sn.protocol.message.parser;

import java.io.OutputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;

//parse the responses and build the tree
//expand responses
//convert to string
public interface MessageParser {
	/**
	 * Output format chosen for printDevice.
	 */
	public enum PrintMode {
		PLAIN,
		HTML,
		LINK_HTML,
		DARK_HTML
	}

	/**
	 * Chosen through setInterpreterMode.
	 */
	public enum InterpreterMode {
		ORDINARY,
		RECORD
	}

	//initialize the parser (return true if all messages have static reponses)
	public boolean initialize(final Message[] noMessages, Device deviceObj);

	//check if the parser is initialized
	public boolean isInitialized();

	//TouchedForInterpreter
	//given a list of response names get the list of matching names
	public List<String> getParametersWithStatus(MessageStatus status);

	//get the number of messages which had unexpected response layouts 
	public int getErrorCount();

	//get the tree of the variables (in the same way nic does)
	public SNTreeNode getVariableTree(Variable parameters, Properties filters);

	/**
	 * Takes the same filters and root Variable as getVariableTree but returns a list of Variable
	 * arrays instead of a tree.
	 */
	public List<Variable[]> getVariableList(Properties filters, Variable parameters, boolean ascend);

	//TouchedForInterpreter
	public Variable findVariable(String variable, Variable parameters);

	//TouchedForInterpreter
	public Variable getVariable(String variable, Properties filters);

	//get the sn_set message for a request
	public Message setValue(Variable variable) throws SNException;

	//get the sn_set messages for a request
	public Message[] setValue(SNTreeNode treeNode) throws SNException;

	//is it possible to set this variable
	public boolean isSettable(String variable);

	public boolean isSettable(SNTreeNode treeNode);

	//TouchedForInterpreter
	public boolean setStatus(String parameter, MessageStatus status);

	//given a parameter name return the index of the message which encoded this parameter
	public int getMsgNum(String paramName);

	public boolean isVector(String paramName, boolean variableLevel);

	//TouchedForInterpreter
	public boolean isVector(String variable);

	//TouchedForInterpreter
	public SNTreeNode getVectorParameters(String variable, Properties filters);

	public void setInterpreterMode(InterpreterMode mode);

	public Serializable parseValue(String var, String value) throws SNException;

	/**
	 * Starts from a parameter string; the int overload below takes a message index as returned by
	 * getMsgNum.
	 */
	public int[] getMessageDependencyList(String fetchParams, boolean dependenciesOnly, boolean cyclic);

	// TouchedForInterpreter
	public int[] getMessageDependencyList(int msgNum);

	// TouchedForInterpreter
	public int getMsgArgumentLength(int msgNum);

	//indicates if all messages have static reply encoding
	public boolean isStaticMsgZero();

	//enable or disable caching of values
	public void setCacheEnabled(boolean cacheEnabled);

	/**
	 * Separate from getErrorCount; includeSettableOk changes which parse errors are counted.
	 */
	public int getParseErrorNum(boolean includeSettableOk);

	public boolean isExcludedFilter(String var, Properties filters);

	public int getMaximumValueLength(String var);

	//TouchedForInterpreter
	public Map<Integer, Throwable> getParseExceptions();

	/**
	 * notifyDiscard and notifyUpdate take the Message itself, not its index.
	 */
	public void notifyDiscard(Message msg);

	public void notifyUpdate(Message message);

	public String getCalculatedChecksum();

	public String getStaticChecksum();

	public int getMinimumVersion();

	public boolean isMatchingChecksum();

	//TouchedForInterpreter
	public InterpreterParameterVars getInterpreterVars(String paramName, String expression, boolean isResponse);

	//TouchedForInterpreter
	public void printDevice(PrintMode mode, OutputStream out, String deviceName, Properties props, boolean dumpFetches,
			int start, int time);
}
