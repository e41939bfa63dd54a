/*
 * Turns a device's numbered message descriptions into one parse tree and answers parameter reads,
 * writes, status and print requests against it. initialize must run first: it copies and sorts the
 * messages, joins continued descriptions, compares the embedded MD5 checksum, parses each
 * description and nests the results under a TRDevice root, then rebuilds the duplicate and
 * dependency handlers. Methods that walk the tree call checkIfInitialized and throw
 * IllegalStateException before that. Reads first try a cached or linearly calculated value, and
 * otherwise run a visitor interpreter over the tree that calls back here for message arguments,
 * timestamps and cached values. Writes go through a set interpreter that yields query messages,
 * merged per message number when a whole tree is written.
 */
package org.melnolin.sn.protocol.message.parser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.MessageStatus;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.ParseException;
import org.melnolin.sn.protocol.message.parser.javacc.Parser;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.DependencyHandler;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.DuplicateHandler;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Format;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.HTMLDarkFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.HTMLFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.InterpreterParameterVars;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.MenuLinkFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.MessageInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.Operand;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.ParaInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.PlainFormat;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.PrintFilterInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.SetParaInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.SetValueRequest;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.StringUtil;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.UnitInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.VariableListInterpreter;
import org.melnolin.sn.protocol.message.parser.javacc.interpreter.VariableTreeInterpreter;
import org.melnolin.utilities.DescriptionParser;
import org.melnolin.utilities.LocaleUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ProtocolVersionUtil;

public final class DefaultMessageParser implements MessageParser, DeviceCallable {
	
	
	/**
	 * Shared by all instances and used in preprocessMessages to expand each description after
	 * continued messages have been joined.
	 */
	private final static StringExpansionHandler stringExpansion=new StringExpansionHandler();
	/**
	 * A description starting with this byte continues the description of the message numbered one
	 * lower; the byte is dropped when the two are joined.
	 */
	private static final byte MULTI_MSG_SEPARATOR=(byte)'+';
	/**
	 * Two-byte end-of-message trailer that is stripped from a description after joining, so "AB%!"
	 * becomes "AB".
	 */
	private static final byte EOM_INDICATOR[]= 	 {(byte)'%',(byte)'!'};
	private static final  Logger logger=LogManager.getLogger(DefaultMessageParser.class);
	/**
	 * Holds the newest queued message per message number, but only while setValue(SNTreeNode)
	 * runs. getArguments returns these args when called with pendingArgs true. The map is cleared
	 * before that method returns.
	 */
	private final HashMap<Integer, Message > pendingMessages=new HashMap<>();
	/**
	 * Per-parameter cache keyed by parameter name: the last value, precision and accuracy, sync
	 * flags, list values and any status override set through setStatus.
	 */
	private final Map<String,ParameterEntry> parameters=new ConcurrentHashMap<>();
	/**
	 * Parse failures keyed by message number. Key -1 is used for an error while building the tree
	 * structure. Key 1 marks a continuation of message 0 that was discarded.
	 */
	private final Map<Integer, Throwable> parseErrors=new java.util.concurrent.ConcurrentHashMap<>();
	/**
	 * Built with a reference to this parser and rebuilt from the new tree at the end of each
	 * successful createParseTree; the vector, dependency and interpreter-variable lookups delegate
	 * to it.
	 */
	private final DependencyHandler dependencyHandler;
	private Device deviceReference;
	private TRDevice deviceParseTree;
	private MessageParser.InterpreterMode interpreterMode=MessageParser.InterpreterMode.ORDINARY;
	/**
	 * Highest message number that had a non-blank description in the last parse attempt.
	 */
	private int maximumMessageId;
	/**
	 * Counts from the last accepted parse. A later attempt that parses fewer descriptions than
	 * totalParsed while having failures is rejected. temporaryFailed always holds the count of the
	 * latest attempt.
	 */
	private int totalParsed;
	private int totalFailed;
	private int temporaryFailed;
	private boolean cacheEnabled=true;
	private boolean initialized;
	/**
	 * False when message 0's description contains arguments; it starts out true.
	 */
	private boolean staticMsg0=true;
	private String calculatedChecksum=null;
	private String staticChecksum=null;
	private int minimumVersion=-1;

	public DefaultMessageParser(){
		// The dependency handler needs this parser to resolve lookups, so it is created here even
		// though it stays empty until a parse tree exists.
		dependencyHandler=new DependencyHandler(this);
	}

	/**
	 * Used as the source label for every Notification report. It needs deviceReference to be set,
	 * which initialize does before any parsing starts.
	 */
	public String getTag()
	{
		String label=deviceReference.getLabel();
		return (label != null) ? label : "Parser";
	}
	
	@Override
	public boolean initialize(Message[] messages, Device reference){
		// The device must be assigned before createParseTree, because parse reports call getTag
		// and argument lookups read from the device.
		deviceReference=reference;
		initialized=createParseTree(messages);
		return initialized;
	}

	@Override
	public  Device getDeviceReference()
	{
		return deviceReference;
	}
	
	@Override
	public boolean isInitialized()
	{
		return initialized;
	}
	@Override
	public SNTreeNode getVariableTree(Variable root, Properties params)	{
		checkIfInitialized();	
		syncAccess();
		// Fast path: when the caller did not ask for arguments, getLinearValue may answer from the
		// cache or by a linear calculation without walking the tree. A result found this way
		// becomes a single-node tree.
		if (root != null && root!=null && !DeviceAccess.includeArgs(params)){
			Variable v= getLinearValue(root.getName());
			if (v!=null){
				return new SNTreeNode(v);
			}
		}
		// Full interpretation: the visitor walks the whole device tree and returns an SNTreeNode.
		// Any other result type becomes null.
		VariableTreeInterpreter inter=new VariableTreeInterpreter();
		inter.init(this, root, params);
		Object result=deviceParseTree.jjtAccept(inter, null);
		if (result!=null && result instanceof SNTreeNode ){
			return (SNTreeNode)result;
		}
		return null;
	}
	
	@Override
	public java.util.List<Variable[]> getVariableList(Properties params, Variable root, boolean separate){
		checkIfInitialized();
		syncAccess();
		VariableListInterpreter inter=new VariableListInterpreter();
		inter.init(this, root, params, separate);
		Object result=deviceParseTree.jjtAccept(inter, null);
		// The interpreter result is cast unchecked to a list of Variable arrays. A result of any
		// other type yields null.
		if (result!=null && result instanceof java.util.ArrayList<?> ){
			return (java.util.ArrayList<Variable[]>)result;
		}		
		return null;
	}
	@Override
	public Variable findVariable(String parameter,Variable root)
	{
		checkIfInitialized();
		syncAccess();
		// Same fast path as getVariableTree, but it is taken whenever a parameter name is given,
		// because no argument options exist here.
		if (parameter!=null){
			Variable v= getLinearValue(parameter);
			if (v!=null){
				return v;
			}
		}
		ParaInterpreter inter=new ParaInterpreter();
		inter.init(this, parameter);
		Object result=deviceParseTree.jjtAccept(inter, null);
		if (result!=null){
			// An Operand result supplies its raw value plus precision and accuracy. Any other
			// Serializable result is used as is. The unit comes from a separate UnitInterpreter
			// pass over the tree.
			Variable res=new Variable(parameter,(result instanceof Operand)? ((Operand)result).getRawValue() : (result instanceof Serializable)? (Serializable)result :null,getUnit(parameter), Variable.Type.PARAMETER);
			if (result instanceof Operand){
				res.setPrecision(((Operand)result).getSensitivity());
				res.setAccuracy(((Operand)result).getAccuracy());
			}
			return res;			
		}
		return null;
	}
	@Override
	public Variable getVariable(String parameter,Properties params)
	{
		checkIfInitialized();
		syncAccess();
		// Skips the cache when params ask for arguments, so that argument-dependent output is
		// always interpreted fresh.
		if (parameter!=null && !DeviceAccess.includeArgs(params)){
			Variable v= getLinearValue(parameter);
			if (v!=null){
				return v;
			}
		}
		VariableTreeInterpreter inter=new VariableTreeInterpreter();
		inter.init(this, parameter, params);
		Object result=deviceParseTree.jjtAccept(inter, null);
		if (result!=null && result instanceof SNTreeNode ){
			return ((SNTreeNode)result).getUserObject();
		}
		return null;
	}
	
	@Override
	public  Message setValue(Variable variable) throws SNException {
		checkIfInitialized();
		// Checks are ordered so that a missing value fails with IllegalArgumentException before
		// the settable check can raise SNException.
		if (variable==null || variable.getValue()==null){
			throw new IllegalArgumentException("Incomplete arguments. ");
		}
		syncAccess();
		String name=variable.getName();
		if (!isSettable(name)){
			throw new SNException("Parameter "+name+" is not settable");
		}
		SetParaInterpreter setParaInterpreter=new SetParaInterpreter(deviceReference.getLabel());
		setParaInterpreter.init(this,name,variable.getValue(),variable.isSoftValue());
		// The set interpreter locates the parameter in the tree and encodes the value into the
		// argument bytes of its message, returned as a SetValueRequest.
		Object result=deviceParseTree.jjtAccept(setParaInterpreter, null);
		if (result!=null && result instanceof SetValueRequest ){
			SetValueRequest req=(SetValueRequest)result;
			if (req.getArgs()==null){
				throw new SNException("Unable to complete value set request for "+name+", invalid data. ");
			}
			Message m=new Message(req.getMsgID(),null,req.getArgs(),MessageFlags.MID_QUERY_ARG);
			// For a soft value, the device's current valid arguments for the same message are
			// attached. They are null when the stored args are invalid or the message is not
			// initialized.
			if (variable.isSoftValue()){
				m.setSoftValue(true,getArguments(m.getNumber(),false,false));
			}
			InterpreterParameterVars vars=getInterpreterVars(name, null, true);
			// Write-only arguments cannot be read back, so the message is marked WRITE_ONLY.
			// Otherwise a feedback request is registered for the parameter's byte range
			// (arg_index, arg_length) so that the reply can be matched later.
			if (vars!=null){
				if (vars.write_only_arg_count>0){
					m.setStatus(MessageStatus.WRITE_ONLY);
				}else{
					m.addFeedbackRequest(vars.arg_index,vars.arg_length);
				}
			}
			return m;
		}else{
			throw new SNException("Unable to complete value set request for "+name);
		}
	}
	
	@Override
	public Message[] setValue(SNTreeNode node)
	{
		checkIfInitialized();
		java.util.ArrayList<Message> reqs=new java.util.ArrayList<> ();
		// Each PARAMETER leaf that has a raw value becomes one request; structure nodes are
		// flattened by traverseValue.
		ValueRequest[] requests=parseValueRequests(node);
		for (ValueRequest req: requests){
			try {
				Message msg= setValue(req.value);
				if (msg!=null){
					int msgID=msg.getNumber();
					boolean exist=false;
					// Requests that land in the same message are merged. The earlier message takes
					// the newer args, and the newer request's feedback masks are added to it.
					// Example: two parameters in message 7 produce one message 7 carrying both
					// feedback ranges.
					for (Message m: reqs){
						if (m.getNumber()!=msgID){
							continue;
						}
						Message.ArgumentMask[] masks=msg.getArgumentMasks();
						m.setArgs(msg.getArgs(), System.currentTimeMillis());
						if (msg.isSoftValue()){
							m.setSoftValue(true, getArguments(msgID, false, false));
						}
						for (Message.ArgumentMask mask: masks){
							m.addFeedbackRequest(mask.idx, mask.len);
						}
						exist=true;
						break;
					}
					if (!exist){
						reqs.add(msg);						
					}
					// Records the newest args for this message number, so that getArguments with
					// pendingArgs true sees values queued earlier in this batch.
					if (pendingMessages.containsKey(msgID)){
						Message pm=pendingMessages.get(msgID);
						pm.setArgs(msg.getArgs(), System.currentTimeMillis());
					}else{
						pendingMessages.put(msgID, msg);
					}
				}
			} catch (SNException e) {
				// A failing request is reported as a warning and skipped, so the returned array
				// may cover only part of the tree.
				Notification.report(getTag(),Severity.WARNING, e.getMessage());
			}	
		}
		pendingMessages.clear();
		return reqs.toArray(new Message[reqs.size()]);
	}
	

	@Override
	public boolean isSettable(String parameter) {
		// A vector counts as settable if at least one of its members is settable, checked
		// recursively.
		if (isVector(parameter)){
			java.util.List<String> members=dependencyHandler.getVectorMembers(parameter);
			for (String m: members){
				if (isSettable(m)){
					return true;
				}
			}
			return false;
		}else{
			InterpreterParameterVars vars=getInterpreterVars(parameter, null, true);
			// Settable needs known interpreter variables, at least one parameter argument, and not
			// every argument being read-only. Example: parameter_arg_count 3 with
			// read_only_arg_count 3 gives false.
			return vars!=null && vars.read_only_arg_count!=vars.parameter_arg_count &&  vars.parameter_arg_count!=0;
		}	
	}
	
	@Override
	public boolean isSettable(SNTreeNode node)
	{
		java.util.ArrayList<ValueRequest> list=new java.util.ArrayList<> ();
		traverseValue(node, list);
		// An empty tree, or one without valued parameters, is not settable. Otherwise every
		// collected parameter must be settable.
		if(!list.isEmpty()){
			for (ValueRequest req: list){
				if (!isSettable(req.value.getName())){
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public int getMsgNum(String parameter)
	{
		// Prefers the message number recorded in the parameter's interpreter variables, then the
		// first entry of its dependency list, and returns -1 when neither exists.
		InterpreterParameterVars vars=dependencyHandler.getInterpreterVars(parameter, null, true);
		if (vars!=null){
			return vars.msgno;
		}
		int dep[]=getMessageDependencyList(parameter, false, false);
		return (dep!=null && dep.length>0) ? dep[0] : -1; 
	}
	
	@Override
	public boolean isVector(String parameter)
	{
		return dependencyHandler.isVector(parameter);
	}
	
	@Override
	public boolean isVector(String parameter,boolean includeWrap)	{
		return dependencyHandler.isVector(parameter,includeWrap);
	}
	
	@Override
	public  SNTreeNode getVectorParameters(String vector, Properties params)
	{
		java.util.List<String> members= dependencyHandler.getVectorMembers(vector);
		java.util.List<String> options=new java.util.ArrayList<> ();
		// Without params this returns null. With params, each member is resolved through
		// getVariable and the union of all list values is collected in first-seen order.
		if (params!=null){
			Variable root=new Variable(vector," ",null,Variable.Type.STRUCTURE);
			SNTreeNode node=new SNTreeNode(root);
			for (String param: members){
				Variable val=getVariable(param, params);
				if (val!=null){
					String vals[]=val.getListValues();
					if (vals!=null){
						for (String v: vals){
							if (!options.contains(v)){
								options.add(v);
							}
						}
						// A member whose only list value is "---" or "NaN" is left out of the
						// children, although that value has already been added to the options.
						if (vals.length==1 && (vals[0].equals("---") || vals[0].equals("NaN"))){
							continue;
						}
					}
					node.add(new SNTreeNode(val));
				}
			}
			if (options.size()>0){
				root.setListValues(options.toArray(new String[options.size()]));
			}
			return node;
		}
		return null;											
	}

	@Override
	public int[] getMessageDependencyList(String parameter,boolean crossReferences,boolean excludeNoArgs)
	{
		// Always passes true as the second flag to the handler, unlike isValueSynced, which passes
		// false outside RECORD mode.
		return dependencyHandler.getMessageDependencyList(parameter, true,crossReferences,excludeNoArgs);
	}
	
	@Override
	public boolean isExcludedFilter(String parameter,Properties filter){
		return dependencyHandler.isExcludedFilter(parameter, filter);
	}
	
	@Override
	public int getMaximumValueLength(String parameter)
	{
		InterpreterParameterVars vars=dependencyHandler.getInterpreterVars(parameter, null, false);
		// Uses a non-expanded search and returns 0 for an unknown parameter.
		return vars!=null ? vars.maxValueLength : 0; 
	}
	
	@Override
	public int[] getMessageDependencyList(int msg){
		return dependencyHandler.getMessageDependencyList(msg);
	}

	@Override
	public void setInterpreterMode(MessageParser.InterpreterMode mode)	{
		interpreterMode=mode;
	}
	
	@Override
	public Serializable parseValue(String parameter, String value) throws SNException
	{
		// Null or empty input is returned unchanged. Otherwise the text is trimmed, and a leading
		// "~" is removed from the untrimmed text, which then replaces the trimmed value.
		Serializable val=value;
		if (value!=null && value.length()>0){
			val=value.trim();
			if (value.startsWith("~")){
				value=value.substring(1);
				val=value;
			}
			try {
				InterpreterParameterVars vars=dependencyHandler.getInterpreterVars(parameter, null, true);
				// "0x" input is always parsed as hexadecimal, whatever the parameter type; for
				// example "0x1F" gives BigInteger 31. Every other number needs the parameter's
				// interpreter variables, or SNException is thrown.
				if (val.toString().startsWith("0x")){
					val=val.toString().substring(2);
					val=new BigInteger(val.toString(),16) ;
				}else{
					if (vars==null){
						throw new SNException(String.format("Unable to process request, parameter %s not found",parameter));
					}
					// String arguments keep the text. Long-integer arguments with non-decimal text
					// become a base-10 BigInteger. Everything else goes through locale-aware
					// BigDecimal parsing of the text.
					if (vars.arg_type==null || !StringUtil.isStringArgument(vars.arg_type)){
						if (MessageInterpreter.isLongInteger(vars.arg_type) && !LocaleUtil.isDecimal(value)){
							val=new BigInteger(val.toString(),10);		
						}else{
							// locale aware parsing, some locales use a comma as decimal separator
							val=LocaleUtil.parseBigDecimalWithLocale(value);
						}					
					}
				}
			} catch (NumberFormatException e) {
			}
		}
		// When a NumberFormatException was swallowed above, val still holds the text it had
		// reached, so the caller gets a String instead of a number.
		return val;
	}

	@Override
	public int getMsgArgumentLength(int msg){
		return dependencyHandler.getArgumentLength(msg);
	}

	@Override
	public boolean isStaticMsgZero() {
		return staticMsg0;
	}

	@Override
	public void setCacheEnabled(boolean mode){
		cacheEnabled=mode;
	}
		
	@Override
	public int getParseErrorNum(boolean includeFailed){
		// True returns the failure count of the latest parse attempt, even a rejected one. False
		// returns the count of the last accepted parse.
		return includeFailed ? temporaryFailed : totalFailed;
	}
	
	@Override
	public Map<Integer,Throwable> getParseExceptions(){
		// Returns a snapshot, so callers never iterate the live concurrent map.
		return new HashMap<>(parseErrors);
	}
	@Override
	public void notifyUpdate(Message msg) {
	}
	@Override
	public void notifyDiscard(Message msg){
	}

	@Override
	public String getCalculatedChecksum() {
		return calculatedChecksum;
	}
	@Override
	public int getMinimumVersion(){
		return minimumVersion;
	}

	@Override
	public String getStaticChecksum() {
		return staticChecksum;
	}

	@Override
	public boolean isMatchingChecksum() {
		// Only a mismatch between two known checksums counts as failure. If either checksum is
		// missing, the result is true.
		if (staticChecksum!=null && calculatedChecksum!=null){
			return staticChecksum.equalsIgnoreCase(calculatedChecksum);
		}
		return true;
	}

	@Override
	public void printDevice(org.melnolin.sn.protocol.message.parser.MessageParser.PrintMode mode, OutputStream out, String root, Properties params,boolean tags, int start,int end)
	{
		checkIfInitialized();
		syncAccess();
		// PrintMode values other than the three HTML variants fall back to plain text output.
		if (mode==PrintMode.HTML){
			processData(out, new HTMLFormat(tags),root, start,end, params);
		}else if (mode==PrintMode.LINK_HTML){
			processData(out, new MenuLinkFormat(tags),root, start,end, params);
		}else if (mode==PrintMode.DARK_HTML){
			processData(out, new HTMLDarkFormat(tags),root, start,end, params);
		}else{
			processData(out, new PlainFormat(),root, start,end, params);
		}
	}
	
	@Override
	public byte[] getArguments(int msgID, boolean pendingArgs, boolean invalidArgs)
	{
		if (deviceReference!=null){
			// Arguments queued during a setValue batch take precedence over the device's stored
			// message.
			if (pendingArgs && pendingMessages.containsKey(msgID)){
				Message m=pendingMessages.get(msgID);
				if (m!=null){
					return m.getArgs();
				}
			}
			Message msg=deviceReference.get(msgID, null);
			if (msg!=null && msg.isInitialized()){
				// Stored args are returned only for an initialized message. Args flagged invalid
				// are hidden unless invalidArgs is true.
				return (msg.isInvalidArgs() && !invalidArgs ? null : msg.getArgs());				
			}
		}
		return null;
	}

	@Override
	public long getLastUpdated(int msgID){
		if (deviceReference!=null){
			Message msg=deviceReference.get(msgID, null);
			if (msg!=null){
				return msg.getLastUpdated();
			}
		}
		// -1 means the device or the message is unknown, and isValueSynced treats that as
		// unsynced.
		return -1;
	}

	@Override
	public SNPNode getRootParseNode() {
		return deviceParseTree;
	}
	
	@Override
	public MessageStatus getStatus(int msgID) 
	{	
		if (deviceReference!=null){
			// An outstanding query message, when present, decides the status ahead of the stored
			// message.
			Message msg=deviceReference.getQuery(msgID, false);
			if (msg==null){
				msg=deviceReference.get(msgID, null);
			}
			if (msg!=null){
				return msg.getStatus();
			}
		}
		return MessageStatus.NORMAL;
	}
	@Override
	public boolean setStatus(String variable, MessageStatus status) {
		getMsgNum(variable);		
		// The override applies only to a parameter that already has a cache entry. Its timestamp
		// lets getStatus(String) tell whether a newer message update has replaced it.
		ParameterEntry entry=parameters.get(variable);
		if (entry!=null){
			entry.status=status;
			entry.statusUpdateTimestamp=System.currentTimeMillis();
			deviceReference.getNotificationManager().ifPresent(manager -> manager.notifyListeners(variable,""));
			return true;
		}
		return false;
	}

	@Override
	public List<String> getParametersWithStatus(MessageStatus status) {
		java.util.List<String> data=new ArrayList<>();
		for (java.util.Map.Entry<String,ParameterEntry> entry: parameters.entrySet()){
			ParameterEntry val=entry.getValue();
			if (val.status!=null && val.status==status){
				data.add(entry.getKey());
			}
		}	
		return data;
	}
	@Override
	public MessageStatus getStatus(String variable) 
	{
		int msgID=getMsgNum(variable);
		InterpreterParameterVars vars=dependencyHandler.getInterpreterVars(variable, null, true);
		Message result=null;		
		if (deviceReference!=null){
			Message msg=deviceReference.getQuery(msgID, false);
			if (msg!=null){
				MessageStatus st=msg.getStatus();
				// A query message that is still waiting for feedback, or was NACKed, only counts
				// if one of its feedback masks covers this parameter's bytes. Example: a mask at
				// idx 4, len 2 covers a parameter at index 5, length 1, because 5 >= 4 and 5 + 1
				// <= 6.
				if (st!=MessageStatus.WAITING_FEEDBACK && st!=MessageStatus.NACK){
					result=msg;
				}else if (vars!=null){
					int inx=vars.arg_index;
					int len=vars.arg_length;
					Message.ArgumentMask[] masks=msg.getArgumentMasks();
					for (Message.ArgumentMask mask: masks){
						if( inx>=mask.idx && inx+len <= mask.idx+mask.len){
							result=msg;
						}
					}
				}
			}
			if (result==null){
				result=deviceReference.get(msgID, null);
			}
			if (result!=null){
				ParameterEntry entry=parameters.get(variable);
				if (entry!=null && entry.status!=null){
					// A status override wins while it is newer than the message's last update.
					// Once the message is newer, the override is cleared and listeners are told
					// that the parameter changed.
					if (entry.statusUpdateTimestamp > result.getLastUpdated()){
						return entry.status;
					}
					entry.status=null;
					deviceReference.getNotificationManager().ifPresent(manager -> manager.notifyListeners(variable,""));
				}
				return result.getStatus();
			}
		}
		return MessageStatus.NORMAL;
	}
	
	
	@Override
	public int getErrorCount() {
		int count=0;
		// Counts only status overrides set through setStatus, not message statuses.
		for (ParameterEntry  e:parameters.values()){
			if (e.status==MessageStatus.ERROR){
				count++;
			}
		}
		return count;
	}
	@Override
	public int getLastMsgID(){
		return maximumMessageId;
	}
	
	@Override
	public InterpreterParameterVars getInterpreterVars(String parameter,String referenceScope, boolean expandSearch) {
		return dependencyHandler.getInterpreterVars(parameter, referenceScope, expandSearch);
	}
	
	@Override
	public synchronized Operand getCachedValue(String parameter) {
		if (parameter!=null && parameters.containsKey(parameter)){
			return parameters.get(parameter).value;
		}
		return null;
	}
	@Override
	public double getCachedPrecision(String parameter) {
		if (parameter!=null && parameters.containsKey(parameter)){
			// These getters assume that a cached entry always holds a non-null Operand, which
			// setCachedValue guarantees when it creates the entry.
			return parameters.get(parameter).value.getSensitivity();
		}
		return Double.NaN;
	}
	@Override
	public double getCachedAccuracy(String parameter) {
		if (parameter!=null && parameters.containsKey(parameter)){
			return parameters.get(parameter).value.getAccuracy();
		}
		return Double.NaN;
	}
	@Override
	public void setCachedAccuracy(String parameter,double accuracy){
		// Every cache writer is a no-op while the cache is disabled, including during
		// createParseTree's handler rebuild.
		if (!cacheEnabled){
			return;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			entry.value.setAccuracy(accuracy);
			entry.syncAccuracy=true;
		}
	}
	@Override
	public void setCachedPrecision(String parameter,double precision){
		if (!cacheEnabled){
			return;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			entry.value.setSensitivity(precision);
			entry.syncPrecision=true;
		}
	}
	@Override
	public void setCachedValue(String parameter,Operand operand,long timestamp) {
		if (operand!=null){
			setCachedValue(parameter, operand.getRawValue(), operand.getSensitivity(), operand.getAccuracy(),timestamp);
		}
	}
	@Override
	public synchronized void setCachedValue(String parameter,Serializable value,double precision,double accuracy,long timestamp){
		if (!cacheEnabled){
			return;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			entry.value.setValue(value);
			entry.value.setSensitivity(precision);
			entry.value.setAccuracy(accuracy);
			// List values are tied to the old value, so they are marked unsynced. Value, precision
			// and accuracy are marked synced as of the given timestamp.
			entry.syncListValues=false;
			entry.updateTimestamp=timestamp;
			entry.syncPrecision=entry.syncAccuracy=entry.syncValue=true;
		}else{
			ParameterEntry e=new ParameterEntry(new Operand(value,precision,accuracy),timestamp);
			InterpreterParameterVars vars=dependencyHandler.getInterpreterVars(parameter, null, true);
			if (vars!=null){
				// Precision and accuracy count as fixed when the parameter is a linear expression,
				// has no cross-references and is not a float argument. isValueSynced then keeps
				// their sync flags when the value goes stale.
				e.staticSensitivity=(vars.linear_expression && vars.parameter_crossref_count==0 && !vars.floatArgument);
			}
			e.syncListValues=false;//for cached list type not supported
			parameters.put(parameter, e);
		}
	}
	
	@Override
	public void setCachedListValues(String parameter,String[] values){
		if (!cacheEnabled){
			return;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			entry.listValues=values;
			entry.syncListValues=true;
		}
	}
	@Override
	public String[] getCachedListValues(String parameter){
		if (!cacheEnabled){
			return null;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			return entry.listValues;
		}
		return null;
	}

	@Override
	public boolean isValueSynced(String parameter)
	{
		if (!cacheEnabled){
			return false;
		}
		// Only RECORD mode takes references into the dependency list, so cross-referenced messages
		// can also mark the value stale.
		final boolean includeReferences= (interpreterMode==InterpreterMode.RECORD);
		int depend[]=dependencyHandler.getMessageDependencyList(parameter,includeReferences,includeReferences,false);
		if (parameters.containsKey(parameter)){
			ParameterEntry en=parameters.get(parameter);
			for (int dep: depend){
				long ts=getLastUpdated(dep);
				// Stale when a dependency's timestamp is unknown (below 0), the entry was never
				// synced, the message is newer than the cached value, or the timestamps are equal
				// but the message updates several times fast, so equal milliseconds cannot prove
				// freshness. A parameter with no dependencies and a cache entry counts as synced.
				if (ts<0 || !en.syncValue || ts > en.updateTimestamp || (ts==en.updateTimestamp && isMultipleFastUpdate(dep))){
					if (!en.staticSensitivity){
						en.syncPrecision=false;
						en.syncAccuracy=false;							
					}
					return false;
				}
			}
			return true;
		}
		return false;
	}
	
	@Override
	public boolean isPrecisionSynced(String parameter)
	{
		if (!cacheEnabled){
			return false;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry e=parameters.get(parameter);
			return e.syncPrecision;
		}
		return false;
	}
	@Override
	public boolean isAccuracySynced(String parameter){
		if (!cacheEnabled){
			return false;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			// With dynamic accuracy, accuracy is only as fresh as the value, so the value's sync
			// state decides.
			if (entry.dynamicAccuracy){
				return isValueSynced(parameter);
			}
			return entry.syncAccuracy;
		}
		return false;
	}
	@Override
	public boolean isListValuesSynced(String parameter){
		if (!cacheEnabled){
			return false;
		}
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			// List values also require the value itself to be current.
			return entry.syncListValues && isValueSynced(parameter);
		}
		return false;
	}

	@Override
	public long getCachedTimestamp(String parameter) {
		if (parameter!=null && parameters.containsKey(parameter)){		
			return parameters.get(parameter).updateTimestamp;
		}
		return 0;
	}

	@Override
	public void setDynamicAccuracy(String parameter, boolean dynamic) {
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			entry.dynamicAccuracy=dynamic;
		}
	}


	@Override
	public boolean getDynamicAccuracy(String parameter) {
		if (parameter!=null && parameters.containsKey(parameter)){		
			ParameterEntry entry=parameters.get(parameter);
			return entry.dynamicAccuracy;
		}
		return false;
	}
	
	private static ValueRequest[] parseValueRequests(SNTreeNode input){
		java.util.ArrayList<ValueRequest> list=new java.util.ArrayList<> ();
		traverseValue(input, list);
		return list.toArray(new ValueRequest[list.size()]);
	}
	
	private boolean isMultipleFastUpdate(int msgID){
		if (deviceReference!=null){
			Message msg=deviceReference.get(msgID, null);
			if (msg!=null){
				return msg.isMultipleFastUpdate();
			}
		}
		return false;
	}
	
	
	private void checkIfInitialized(){
		if  (!initialized){
			throw new IllegalStateException("Parser not properly initialized. ");
		}
	}
	
	// Returns the value from cache or a linear calculation, null when a full interpretation is needed
	private Variable getLinearValue(String param){
		InterpreterParameterVars vars=getInterpreterVars(param, null, true);
		if (vars!=null){
			// Parameters with list values take this path only when their cached list is in sync.
			// Otherwise the full interpreter must build the list.
			if (vars.list_values!=null){
				if (!isListValuesSynced(param)){
					return null;
				}
			}
			Operand o=null;
			long tst=0;
			// Everything here needs a synced, non-zero precision. A fresh cached value is returned
			// directly. Otherwise a linear parameter is recalculated from the current args of its
			// own message and cached under that message's last-update time.
			if ( isPrecisionSynced(param) ){
				double cachedPrecision=getCachedPrecision(param);
				if ( isValueSynced(param) && cachedPrecision!=0){
					o= getCachedValue(param);
					tst=getCachedTimestamp(param);
				}else if (vars.linear_calculation && cachedPrecision!=0){
		        	int messageNumber=vars.msgno;                                  
		        	o=MessageInterpreter.calculateLinearValue(vars,getArguments(messageNumber,false, false),getCachedPrecision(param),getCachedAccuracy(param));
		        	tst=getLastUpdated(messageNumber);
		        	setCachedValue(param, o,tst);                    	   
				}
			}
			if (o!=null){
        		Variable.Access acc=Variable.Access.READ_WRITE;
        		// Access: if all arguments are read-only the result is READ_ONLY, else any
        		// write-only argument gives WRITE_ONLY, otherwise READ_WRITE.
        		if (vars.read_only_arg_count==vars.parameter_arg_count){ 
        			acc=Variable.Access.READ_ONLY;
        		}else if (vars.write_only_arg_count>0){
        			acc=Variable.Access.WRITE_ONLY;
        		}
				Variable var=new Variable(param,o.getRawValue(),vars.unit,tst,MessageStatus.NORMAL,Variable.Type.PARAMETER,acc);
				var.setAccuracy(o.getAccuracy());
				var.setPrecision(o.getSensitivity());
				if (vars.hex_arg>0){
					var.setHexMode(vars.arg_length);
				}
				if (vars.hidden){
					var.setHidden(true);
				}
				if (vars.list_values!=null){
					if (isListValuesSynced(param)){
						var.setListValues(getCachedListValues(param));
					}else{
						// When the cached list is not in sync, the keys of the parameter's defined
						// list values are used instead.
						var.setListValues(vars.list_values.keySet().toArray(new String[vars.list_values.size()]));
					}
				}
				var.setMasked(vars.mask_enabled);
				return var;
			}
		}
		return null;
	}

	private static void traverseValue(SNTreeNode source,java.util.ArrayList<ValueRequest> data){
		if (source!=null){
			// Every node's user object must be a Variable. PARAMETER nodes without a raw value and
			// nodes of any other type add nothing.
			Variable var=(Variable) source.getUserObject();
			switch 	(var.getType()){
				case PARAMETER:{
					if (var.getRawValue()!=null){
						data.add(new ValueRequest(var));
					}
					break;
				}		
				
				case STRUCTURE:{
					for	(int i=0; i<source.getChildCount();i++){
						traverseValue((SNTreeNode) source.getChildAt(i), data);
					}
					break;
				}
				default:
					break;
			}
		}	
	}
	
	private void syncAccess(){
	}
	
	private  String getUnit(String parameter)
	{
		checkIfInitialized();
		// Runs its own pass over the whole tree just to find the unit of one parameter.
		UnitInterpreter unitInter=new UnitInterpreter();
		unitInter.init(this, parameter);
		Object result=deviceParseTree.jjtAccept(unitInter, null);
		if (result!=null && result instanceof String ){
			return (String)result;
		}
		return null;
	}
	
	private boolean createParseTree(Message messageData[]){
		parseErrors.clear();
		Message messages[]=preprocessMessages(messageData);		
		logger.debug(" parser init start, messages: "+messageData.length);
		// An empty message set leaves the previous tree and state in place and returns false.
		if (messages.length==0){
			return false;
		}
		maximumMessageId=0;
		java.util.ArrayList<TRDescription> descVec=new java.util.ArrayList<> ();
		int tempNumParsed=0;
		temporaryFailed=0;
		for (Message message: messages) {
			byte desc[]=message.getDescription();
			// Blank descriptions are skipped, so they neither raise maximumMessageId nor count as
			// parsed or failed.
			if (desc== null || desc.length==0 || new String(desc).replaceAll(" ", "").length()==0){ 
				continue;
			}
			int msgID=message.getNumber();
			if (msgID>maximumMessageId){
				maximumMessageId=msgID;
			}
			if (msgID==0){
				staticMsg0=!DescriptionParser.containsArguments(new String(desc,StandardCharsets.US_ASCII));
			}
			// Each description is parsed on its own with a fresh Parser. A failure is recorded
			// under its message number and the loop goes on with the next message.
			try (InputStream io=new ByteArrayInputStream(desc)){
				Parser parser=new Parser(io);
				descVec.add(parser.Description(msgID));
				tempNumParsed++;			
			} catch (ParseException e) {
				parseErrors.put(msgID, e);
				Notification.report(getTag(),Severity.ERROR, "Parse error detected in Message: "+msgID+" Description: "+new String(desc,StandardCharsets.US_ASCII));
				Notification.report(getTag(),Severity.ERROR, "Error content: "+e.getMessage());				
				temporaryFailed++;
			
			}catch(Throwable e){
				parseErrors.put(msgID, e);
				Notification.report(getTag(),Severity.ERROR, e.getMessage());				
				temporaryFailed++;
			}
		}
		// Rejects the attempt when nothing parsed, or when it parsed fewer descriptions than the
		// last accepted parse while having failures. Example: 120 accepted before, now 118 parsed
		// with 2 failed gives false, and the previous tree stays in use.
		if ( ( (tempNumParsed < totalParsed) && temporaryFailed > 0) || (tempNumParsed <=0)  ){
			return false;
		}
		// Sorting by message number is required by updateTreeStructure, which pairs structure open
		// and close markers in message order.
		descVec.sort(Comparator.comparingInt(SNPNode::getID));		
		deviceParseTree = new TRDevice( 34 );
		// Build an iterative tree constructed of the DescVec vector.
		// In DescVec TRsParameter, TRUnit, etc.. is hanging on TRDescription
		// In TreeModel, these nodes are furher down the structure.
		try {
			// A failure while nesting or rewriting the tree is stored under key -1 and reported,
			// but initialization still succeeds with the tree as built so far.
			updateTreeStructure (deviceParseTree,descVec, 0);
			updateNodes(deviceParseTree);			
		} catch (Exception e) {
			parseErrors.put(-1, e);
			Notification.report(getTag(),Severity.WARNING, "Error while creating parse tree: "+e.getMessage());
		} 
		totalParsed=tempNumParsed;
		totalFailed=temporaryFailed;
		boolean tempCacheEnabled=cacheEnabled;
		// The cache is off while the duplicate and dependency handlers rebuild from the new tree,
		// so nothing they compute is stored. The previous setting is restored afterwards.
		cacheEnabled=false;
		DuplicateHandler duplicateHandler=new DuplicateHandler(this);
		duplicateHandler.reinit(deviceParseTree);	
		dependencyHandler.reinit(deviceParseTree);
		cacheEnabled=tempCacheEnabled;
		return true;
	}
	private static void updateNodes(Node node){
		// A leaf precision node whose text starts with "%" is rewritten into an expression holding
		// one argument node with that text, so that the precision is evaluated like any other
		// expression. Its own entry is cleared.
		if (node instanceof TRPrecision && node.jjtGetNumChildren()==0){
			TRPrecision prec=(TRPrecision)node;
			String s=prec.toString();
			if (s!=null && s.startsWith("%")){
					TRExpression ex= new TRExpression(8);
					TRArgument arg=new TRArgument(32);
					arg.setEntry(s);
					ex.jjtAddChild(arg, 0);
					prec.setEntry(null);
					prec.jjtAddChild(ex, 0);
			}
		}	
		for (int i=0;i<node.jjtGetNumChildren();i++){
			updateNodes(node.jjtGetChild(i)); 
		}
	}
	private  Message[] preprocessMessages(Message raw[]){
		if (raw!=null){
			if (raw.length==0){
				return raw;
			}
			// New Message objects hold only number and description, so the setDescription calls
			// below change these objects and not the caller's messages.
			Message data[]=new Message[raw.length];
			for(int i=0;i< raw.length;i++){
				Message m=raw[i];
				data[i]=new Message(m.getNumber(),m.getDescription(),null,MessageFlags.MID_UPDATE);
			}
			// The join loop relies on consecutive message numbers being next to each other after
			// this sort.
			Arrays.sort(data);
			int newCount=data.length;
			int previousMsg=-1;
			byte previousDesc[]=null;
			Message hashMsg=null;
			// The highest message is checked for an embedded MD5 sum. When one is found, it
			// provides the static checksum and optionally a minimum version.
			Optional<String> sum=DescriptionParser.getMD5Sum(data[data.length-1].getDescription());
			minimumVersion=-1;
			if (sum.isPresent()){
				hashMsg=data[data.length-1];
				staticChecksum=sum.get();
				Optional<Integer> version=DescriptionParser.getMinimumVersion(hashMsg.getDescription());
				version.ifPresent(s -> minimumVersion=s);
			}
			int minver=ProtocolVersionUtil.getInstance().getMinimumVersion();
			// The checksum is calculated before the hash message's description is rewritten below.
			// A version value is passed only when the descriptions did not declare a minimum
			// version, and the configured minimum is then used.
			Optional<String> mdsum=DescriptionParser.calculateMD5Sum(data, minimumVersion>=0 ? null : ProtocolVersionUtil.formatVersionToHex(minver, 4));
			if (minimumVersion<0){
				minimumVersion=minver;
			}
			mdsum.ifPresent(s -> calculatedChecksum=s);
			if (staticChecksum!=null && hashMsg!=null){
				hashMsg.setDescription(DescriptionParser.modifyWithMD5SumParameter(hashMsg.getDescription(),staticChecksum), hashMsg.getLastUpdated());
			}
			// join descriptions continued in the following message and strip end of message markers
			for (int i=data.length-1; i >=0 ;i--){
				Message m= data[i];
				int msg=m.getNumber();
				byte desc[]=m.getDescription();
				if (desc !=null  && desc.length>0 ){
					if (previousMsg==msg+1 && previousDesc!=null && previousDesc.length>0 && previousDesc[0] == MULTI_MSG_SEPARATOR){
						// Message 0 cannot take a continuation. Message 1's text is dropped and an
						// error is recorded under key 1. The warning is skipped while the tag is
						// the default "Parser", which happens when the device has no label.
						if (msg==0){
							if (!getTag().equalsIgnoreCase("Parser")){
								Notification.report(getTag(),Severity.WARNING,"Message 0 cannot be split among multiple messages, parts not contained in message 0 will be discarded");
							}
							parseErrors.put(1, new ParseException("Message 0 cannot be split among multiple messages"));
						}else{
							// Copies every byte of the lower description, then the continuation
							// without its leading '+'.
							byte combinedDesc[]=new byte[desc.length+previousDesc.length-1];
							System.arraycopy(desc, 0, combinedDesc, 0, desc.length);
							System.arraycopy(previousDesc, 1, combinedDesc, desc.length, previousDesc.length-1);
							desc=combinedDesc;
							m.setDescription(desc,m.getLastUpdated());
						}
						data[i+1]=null;
						newCount--;
					}
					// The "%!" trailer is removed after joining. The stripped text then becomes
					// previousDesc for the next lower message.
					if (desc.length>1 && desc[desc.length-2]==EOM_INDICATOR[0] && desc[desc.length-1]==EOM_INDICATOR[1] ){
						byte shortDesc[]=new byte[desc.length-2];
						System.arraycopy(desc, 0, shortDesc, 0, shortDesc.length);
						desc=shortDesc;
						m.setDescription(desc,m.getLastUpdated());
					}
					// Only non-empty descriptions update previousMsg, so an empty message breaks a
					// chain of continuations.
					previousDesc=desc;
					previousMsg=msg;
				}
			}
			Message newData[]=new Message[newCount];
			int count=0;
			for (Message aData : data) {
				if (aData!=null){
					byte descB[]=aData.getDescription();
					if (descB!=null){
						try {
							// String expansion runs on each remaining description. A failure is
							// reported with its offset and the description is kept unexpanded.
							byte dData[]=stringExpansion.processDescription(descB);
							aData.setDescription(dData,aData.getLastUpdated());
						} catch (java.text.ParseException e) {
							Notification.report(getTag(),Severity.WARNING,"Description error: "+e.getMessage()+" offset: "+e.getErrorOffset());
						}
					}
					newData[count]=aData;
					count++;
				}
			}
			return newData;
		}
		return null;
	}
	/**
	 * Nests the flat, sorted description list. Each description is appended to root. One whose
	 * last child is a data structure without its own end marker takes the following descriptions
	 * as children until a description ending in a structure end closes it. Returns the index of
	 * the next unconsumed description.
	 */
	private static int updateTreeStructure(Node root, java.util.ArrayList<TRDescription> msgVec, int vec_i)
	{
		int inx=vec_i;
		if ((root == null) || (msgVec == null)){
			return inx;
		}		
		while (inx< msgVec.size()){
			TRDescription desc=msgVec.get(inx);
			// A null or childless description stops this level and every enclosing level without
			// consuming it.
			if (desc==null ||  desc.jjtGetNumChildren() < 1) {
				return inx;
			}
			Node node=desc.jjtGetChild(desc.jjtGetNumChildren()-1);
			root.jjtAddChild(desc, root.jjtGetNumChildren());
			inx++;
			// The closing description is added inside the structure before this level returns.
			// Example: 10 opens, 11 is a parameter, 12 ends, so all three sit under 10's structure
			// node and the caller continues at index 3.
			if ((root instanceof TRDataStructure) && (node instanceof TRDataStructureEnd)){
				return inx;
			}
			if (node instanceof TRDataStructure){
				Node lastChild=node.jjtGetChild(node.jjtGetNumChildren()-1);
				if (!(lastChild instanceof TRDataStructureEnd)){
					inx=updateTreeStructure(node, msgVec, inx);
				}
			}	
		}
		return inx;
	}
	
	/**
	 * The format writes its header before the filter visitor prints the selected part of the tree,
	 * and its footer afterwards. The from and to range and params are passed straight to the
	 * visitor.
	 */
	private void processData(OutputStream out,Format cformat,String root, int from, int to,Properties params)
	{	
		Format format=null;
		if (cformat != null) {
			format = cformat;
			format.prepend(out,"",0);
		}
		PrintFilterInterpreter visitor=new PrintFilterInterpreter();
		visitor.init(this,out,format,root,params, from, to);
		if (deviceParseTree!=null)	{
			deviceParseTree.jjtAccept(visitor,null);
		}
		if (format != null) {
			format.append(out,"",0);
		}
	}
	
	/**
	 * Cache entry for one parameter. Its sync flags say whether value, precision, accuracy and
	 * list values are still current. status and statusUpdateTimestamp carry an override set
	 * through setStatus.
	 */
	private static class ParameterEntry{
		private Operand value;
		private String[] listValues=null;
		private long updateTimestamp;
		private boolean syncListValues=false;
		private boolean syncValue;
		private boolean syncPrecision;
		private boolean syncAccuracy;
		private boolean dynamicAccuracy;
		private boolean staticSensitivity;
		private MessageStatus status=null;
		private long statusUpdateTimestamp=0;
		private ParameterEntry(Operand value,long timestamp){
			this.value=value;
			syncValue=true;
			updateTimestamp=timestamp;
		}
	}
	/**
	 * Wraps one PARAMETER variable collected from a tree for setValue or isSettable.
	 */
	private static class ValueRequest{
		private final Variable value;
		ValueRequest(Variable v){
			value=v;
		}
	}



}
