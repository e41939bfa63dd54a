/*
 * Walks a parsed device description tree and builds lookup tables for it: each assigned
 * parameter's interpreter variables, header flags and message dependencies, each structure scope's
 * messages, and each message's total argument length and cross-referenced messages. The parameter,
 * structure and message tables are filled during the walk, and the vector tables after it. reinit
 * clears all tables, resets the inherited counters, visits the tree, and then runs two
 * post-passes. The first post-pass, calculateDependencies, resolves name references transitively
 * into message lists. The second, calculateVectors, groups digit-suffixed parameter names into
 * vectors. The public query methods only read these tables, and getInterpreterVars returns null
 * while a reinit is running.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRFunction;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

/**
 * A visitor that reuses the MessageInterpreter traversal but overrides the node visits that define
 * names, scopes, arguments and cross-references, so it can record dependencies instead of
 * computing message values.
 */
public class DependencyHandler extends MessageInterpreter {
	
	/**
	 * Keyed by the full dotted parameter name, built from the structure path passed down as
	 * visitor data plus the assigned name, e.g. "a.b.x"; top-level names have no prefix because
	 * visit(TRDevice) passes "".
	 */
	private final Map<String, ParameterEntry> parameters = new ConcurrentHashMap<String, ParameterEntry>();
	/**
	 * Keyed by the accumulated currentScope path rather than the data path used for parameter
	 * names; each key's entry lists every message described inside that scope or any scope nested
	 * under it.
	 */
	private final Map<String, StructureEntry> structures = new ConcurrentHashMap<String, StructureEntry>();
	/**
	 * Vector root name to its sorted member parameter names; filled only by calculateVectors, so
	 * it stays empty until a reinit finishes.
	 */
	private final Map<String, List<String>> vectors = new ConcurrentHashMap<String, List<String>>();
	/**
	 * Maps a parent structure path to a vector root when the structure's last segment equals the
	 * root's last segment, so the structure name can be used in place of the vector name.
	 */
	private final Map<String, String> vectorWraps = new ConcurrentHashMap<String, String>();
	/**
	 * Message number to the summed argLength of every argument visited in DEFAULT mode; each
	 * TRDescription resets its own entry to 0.
	 */
	private final Map<Integer,Integer> argumentLengths = new ConcurrentHashMap<Integer,Integer>();

	/**
	 * Set by visit(TRList) and cleared at the start of every TRGeneralExpression, so it only holds
	 * values from the expression most recently visited.
	 */
	private Map<String,Operand> lastListValues = null;

	/**
	 * Per-parameter record: msgDependencies starts with the defining message and grows during
	 * reference resolution, mainMsg keeps just the defining message, and msgs caches
	 * msgDependencies as an array. references holds names cross-referenced inside the parameter's
	 * expression, and referenceInProgress stops recursion through reference cycles.
	 */
	private class ParameterEntry {
		final public InterpreterParameterVars vars = new InterpreterParameterVars();
		final public List<String> references = new CopyOnWriteArrayList<String>();
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<Integer>();
		public String name;
		boolean advancedHeader = false;
		boolean developmentHeader = false;
		boolean referenceResolved = false;
		boolean referenceInProgress = false;
		int[] msgs = null;
		int[] mainMsg;
		
		ParameterEntry(String name, int msg) {
			this.name = name;
			this.msgDependencies.add(msg);
			mainMsg =new int[] {msg};
		}
	}
	
	/**
	 * Per-message record: references collects every parameter assigned or referenced while this
	 * message was current, and msgDependencies collects cross-referenced message ids plus, after
	 * resolution, the messages of those parameters.
	 */
	private class MessageEntry {
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<Integer>();
		final public List<String> references = new CopyOnWriteArrayList<String>();
		boolean referenceResolved = false;
		public int msg;
		int[] msgs = null;
		
		MessageEntry(int msg) {
			this.msg = msg;
		}
	}

	/**
	 * Per-scope record; baseMsg is the message that was current when the scope was first seen, and
	 * msgDependencies lists each message described in or below the scope, without duplicates.
	 */
	private class StructureEntry {
		final List<Integer> msgDependencies = new CopyOnWriteArrayList<Integer>();
		final int baseMsg;
		public String name;
		int[] msgs = null;
		boolean advancedHeader = false;
		boolean developmentHeader = false;
		
		StructureEntry(String name, int msg) {
			this.name = name;
			this.msgDependencies.add(msg);
			baseMsg = msg;
		}
	}
	
	/**
	 * Parameter being assigned right now; visit(TRCrossReference) adds references to it, so it
	 * must be null outside an assignment's value expression.
	 */
	private ParameterEntry currentEntry = null;
	/**
	 * Argument slots consumed by the precision clause of the latest expression; subtracted from
	 * the parameter's arg_length so the length covers only the value arguments.
	 */
	private int accuracyArgLength = 0;
	private Map<Integer,MessageEntry> messages = new ConcurrentHashMap<Integer, DependencyHandler.MessageEntry>();
	/**
	 * Starts true so getInterpreterVars answers null until the first reinit has completed both
	 * post-passes.
	 */
	private boolean reinitInProgress = true;
    /**
     * Reset to true per assignment and cleared by functions or division by an argument; copied
     * into vars.linear_expression.
     */
    private boolean linearEquation = true;
    private boolean floatArgument = false;
    private boolean argDetected = false;
	private boolean advancedMode = false;
	private boolean developmentMode = false;
	private boolean nanArgument = false;
	private int maxStringArgLength = 0;

	
	public DependencyHandler(DeviceCallable session) {
		sessionCB = session;
		argIndex=0;
	}
	
	/**
	 * Null-safe equality: two nulls compare equal, a null and a non-null do not.
	 */
	public static boolean compare(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
	
	/**
	 * The order matters: the tree walk must fill parameters and messages before
	 * calculateDependencies resolves references, and calculateVectors needs the complete parameter
	 * map. If the walk throws, reinitInProgress stays true and getInterpreterVars keeps returning
	 * null.
	 */
	public void reinit(TRDevice root) {
		reinitInProgress = true;
		parameters.clear();
		structures.clear();
		vectors.clear();
		vectorWraps.clear();
		messages.clear();
		argumentLengths.clear();
		currentParameter = null;
		currentEntry = null;

		argIndex=0;
		argTimestamp = 0;
        crossRefTimestamp = 0;
        parameterArgCount = 0;
        derivateArgCount = 0;
		parameterAccuracyCount = 0;
		parameterArgIndex = 0;
        combinationMask = 0;
        parameterCrossRefCount = 0;
        derivateCrossRefCount = 0;
        currentScope = null;
        currentMsg = 0;
        useCache = false;
        // The root visit passes "" down as the structure path, from which every parameter key is
        // built.
        root.jjtAccept(this, null);
        calculateDependencies();
        calculateVectors();
        reinitInProgress = false;
	}
	
	/**
	 * Tries a parameter first, using suffix search, then an exact structure path; a name found in
	 * neither is never excluded. The suffix search can throw IllegalArgumentException when the
	 * short name matches more than one parameter.
	 */
	public boolean isExcludedFilter(String parameter, Properties filter) {
		ParameterEntry entry = getExistingEntry(parameter, null, true);
		if (entry != null) return isExcluded(filter, entry.advancedHeader, entry.developmentHeader);		
		else if (structures.containsKey(parameter)) {
			StructureEntry e = structures.get(parameter);
			return isExcluded(filter, e.advancedHeader, e.developmentHeader);			
		}
		return false;
	}

	/**
	 * Excludes hidden-level items unless the filter opts in with exactly "true"; e.g. an advanced
	 * entry with advanced="TRUE" is excluded because the comparison is case-sensitive.
	 */
	private static boolean isExcluded(Properties filter, boolean adv, boolean dev) {
		String advs = filter.getProperty("advanced");
		if (adv && (advs == null || !advs.equals("true"))) return true;
		String devs = filter.getProperty("development");
		if (dev && (devs == null || !devs.equals("true"))) return true;
		return false;
	}

	
	/**
	 * An exact key wins. With a reference scope, the first key accepted by isMatchingScope is
	 * returned in map iteration order. Without a scope, a key matches when it ends with the name
	 * at a dot boundary: "x" matches "a.x" but not "ax". A name starting with "." such as ".x"
	 * matches any key ending in ".x". A second suffix match throws instead of guessing.
	 */
	private ParameterEntry getExistingEntry(String parameter, String referenceScope, boolean expandSearch) {
		ParameterEntry entry = null;
		if (parameters.containsKey(parameter)) {
			entry = parameters.get(parameter);
		} else if (expandSearch) {
			int len = parameter.length();
			for (Map.Entry<String, ParameterEntry> e : parameters.entrySet()) {
				String key = e.getKey();
				if (referenceScope != null) {
					if (isMatchingScope(parameter, key, referenceScope)) {
						return e.getValue();
					}
				}
				else if (key.endsWith(parameter) && (parameter.startsWith(".") || 
						(key.length()>len && key.charAt(key.length()-len-1)=='.'))) {
					if (entry != null) throw new IllegalArgumentException("Ambiguity detected, Multiple potential matching parameters found for "+parameter);
					entry = e.getValue();
				}
			}
		}
		return entry;
	}

	/**
	 * Union of every parameter's defining message, without duplicates and in first-seen order;
	 * this is what an empty or null parameter name asks for.
	 */
	private int[] getFullMsgDependency() {
		List<Integer> full = new ArrayList<>();
		for (Map.Entry<String, ParameterEntry> e : parameters.entrySet()) {
			ParameterEntry entry = e.getValue();
			if (entry.mainMsg != null) {
				for (int i :entry.mainMsg) {
					if (!full.contains(new Integer(i))) full.add(new Integer(i));
				}
			}
		}
		return full.stream().mapToInt(x -> x).toArray();
	}
	
	/**
	 * Merges the dependency lists of all vector members, dropping duplicates; expects a vector or
	 * vector-wrap name, since getVectorMembers returns null for anything else.
	 */
	public int[] getVectorDependencyList(String parameter, boolean expandSearch, boolean crossReferences, boolean excludeNoArgs) {
		List<Integer> msgs = new ArrayList<>();
		List<String> members = getVectorMembers(parameter);
		for (String member : members) {
			int[] d = getMessageDependencyList(member, expandSearch, crossReferences, excludeNoArgs);
			for (int i : d) {
				if (!msgs.contains(i)) msgs.add(i);
			}
		}
		return msgs.stream().mapToInt(x -> x).toArray();
	}

	/**
	 * Lookup order: empty name gives all defining messages, then vectors, then parameters (with
	 * optional suffix search), then exact structure paths, and otherwise an empty array. For
	 * parameters, crossReferences chooses between the full resolved list and only the defining
	 * message. excludeNoArgs only affects structures. The cached array is returned itself and
	 * rebuilt only when its length no longer matches the list.
	 */
	public int[] getMessageDependencyList(String parameter, boolean expandSearch, boolean crossReferences, boolean excludeNoArgs) {
		if (parameter == null || parameter.length() == 0) return getFullMsgDependency();
		
		if (isVector(parameter)) return getVectorDependencyList(parameter, expandSearch, crossReferences, excludeNoArgs);
		
		ParameterEntry entry = getExistingEntry(parameter, null, expandSearch);
		if (entry != null) {
			List<Integer> list = entry.msgDependencies;
			if (entry.msgs == null || entry.msgs.length != list.size()) {
				int[] res = new int[list.size()];
				for (int i=0; i<res.length; i++) res[i] = list.get(new Integer(i));
				entry.msgs = res;
			}
			return crossReferences ? entry.msgs : entry.mainMsg;
		} else if (structures.containsKey(parameter)) {
			StructureEntry e = structures.get(parameter);
			List<Integer> list = e.msgDependencies;
			if (e.msgs == null || e.msgs.length != list.size()) {
				int[] res = new int[list.size()];
				for (int i=0; i<res.length; i++) res[i] = list.get(new Integer(i));
				e.msgs = res;
			}
			// leave out the structure's own base message
			if (excludeNoArgs && e.msgs.length > 1) {
				int[] res = new int[list.size()-1];
				int count = 0;
				for (Integer i : list) if ((int)i != e.baseMsg) {res[count]=i;count++;}
				return res;
			}
			return e.msgs;
		}
		else return new int[0];
	}
	
	/**
	 * After reinit this holds the message's cross-referenced message ids plus the messages of
	 * every parameter it assigns or references, never its own number; unknown messages give an
	 * empty array.
	 */
	public int[] getMessageDependencyList(int msg) {
		if (messages.containsKey(msg)) {
			MessageEntry entry = messages.get(msg);
			List<Integer> list = entry.msgDependencies;
			if (entry.msgs == null || entry.msgs.length != list.size()) {
				int[] res = new int[list.size()];
				for (int i=0; i<res.length; i++) res[i] = list.get(i);
				entry.msgs = res;
			}
			return entry.msgs;
		}
		else return new int[0];
	}
	
	public boolean isVector(String parameter, boolean includeWraps) {
		return vectors.containsKey(parameter) || (includeWraps && vectorWraps.containsKey(parameter));
	}
	
	public boolean isVector(String parameter) {
		return isVector(parameter, true);
	}

	public boolean isVectorWrap(String parameter) {
		return vectorWraps.containsKey(parameter);
	}
	
	/**
	 * Translates a wrap structure name to its vector root; any other name, vector or not, is
	 * returned unchanged.
	 */
	public String getVectorName(String parameter) {
		return isVectorWrap(parameter) ? vectorWraps.get(parameter) : parameter;
	}
	
	/**
	 * Returns the stored member list itself, not a copy, or null when the name is neither a vector
	 * nor a wrap.
	 */
	public List<String> getVectorMembers(String parameter) {
		if (vectors.containsKey(parameter)) return vectors.get(parameter);
		else if (vectorWraps.containsKey(parameter)) return vectors.get(vectorWraps.get(parameter));
		else return null;
	}

	/**
	 * Null while a reinit is running, for a null name, or when no entry matches; the search rules
	 * are those of getExistingEntry, including its ambiguity exception.
	 */
	public InterpreterParameterVars getInterpreterVars(String parameter, String referenceScope, boolean expandSearch) {
		if (parameter != null && !reinitInProgress) {
			ParameterEntry entry = getExistingEntry(parameter, referenceScope, expandSearch);
			if (entry!=null) return entry.vars;
		}
		return null;
	}
	
	/**
	 * -1 means the message was never described; a described message without arguments gives 0.
	 */
	public int getArgumentLength(int msg) {
		if (argumentLengths.containsKey(msg)) return argumentLengths.get(msg);		
		return -1;
	}
	
	/**
	 * Node types without their own visit contribute nothing here, and their children are not
	 * visited.
	 */
	public Object visit(SimpleNode node, Object data) {
		return null;
	}

	public Object visit(TRDevice node, Object data) {
		for(int i=0; i<node.jjtGetNumChildren(); i++) {
			node.jjtGetChild(i).jjtAccept(this, "");
		}
		return null;
	}

	/**
	 * Starts a new message: registers a MessageEntry once per id, restarts its argument length at
	 * 0, and adds the message to every enclosing scope before visiting the description's children.
	 */
	public Object visit(TRDescription node, Object data) {
		int msg = node.getID();
		initArgs(msg, true, true, false);
		// The timestamp is read for currentMsg after initArgs has run for this node.
		argTimestamp = sessionCB.getLastUpdated(currentMsg);
		argumentLengths.put(msg, 0);
		if (!messages.containsKey(msg))  messages.put(msg, new MessageEntry(msg));
		if (currentScope!=null && currentScope.length()>0) {
			// register the message with the current scope and each of its parent scopes
			String tempScope = currentScope;
			boolean sc = true;
			while(sc) {
				// A scope first seen here gets currentScope as its name even when tempScope is a
				// parent, and the current header flags.
				if (!structures.containsKey(tempScope)) {
					StructureEntry se = new StructureEntry(currentScope, currentMsg); 
					se.advancedHeader = advancedMode;
					se.developmentHeader = developmentMode;
					structures.put(tempScope, se);
				}
				StructureEntry entry = structures.get(tempScope);
				List<Integer> list = entry.msgDependencies;
				if (!list.contains(currentMsg)) list.add(currentMsg);
				int inx = tempScope.lastIndexOf('.');
				// Walking up stops when no dot is left or the only dot is at index 0; e.g. "a.b.c"
				// registers in "a.b.c", "a.b" and "a".
				if (inx>0) {
					tempScope = tempScope.substring(0, inx);
				} else sc = false;
			}
		}
		for(int i=0; i<node.jjtGetNumChildren(); i++) {
			node.jjtGetChild(i).jjtAccept(this, data);
		}
		return null;
	}

	/**
	 * The first child yields the structure's prefix, which extends both currentScope and the data
	 * path. The remaining children receive the extended data path, so nested assignments are keyed
	 * as "outer.inner.name".
	 */
	public synchronized Object visit(TRDataStructure node, Object data) {
		if (node.jjtGetNumChildren()>0) {
			String prefix = (String)node.jjtGetChild(0).jjtAccept(this, data);
			if (currentScope==null) currentScope = prefix;
			else currentScope += "." + prefix;
			String param = "";
			if (data instanceof String) param = (String)data;
			String structure = param + (param.length()>0 ? "." : "") + prefix;
			if (!structures.containsKey(currentScope)) {
				StructureEntry se = new StructureEntry(currentScope, currentMsg); 
				se.advancedHeader = advancedMode;
				se.developmentHeader = developmentMode;
				structures.put(currentScope, se);
			}
			// Both branches make the same call, so every child after the prefix is visited with
			// the structure path.
			for(int i=1; i<node.jjtGetNumChildren(); i++) {
				if (!(node.jjtGetChild(i) instanceof TRAssignment) &&
						!(node.jjtGetChild(i) instanceof TRDescription) &&
						!(node.jjtGetChild(i) instanceof TRDataStructure)) {
					 node.jjtGetChild(i).jjtAccept(this, structure);					
				} else node.jjtGetChild(i).jjtAccept(this, structure);
			}
		}
		return null;
	}
	
	/**
	 * Child 0 gives the parameter name, child 1 the value expression and an optional child 2 the
	 * unit. An entry is only registered when there is a value and the data is a structure path
	 * string. Per-assignment flags are reset first so values from the previous parameter do not
	 * leak into this one.
	 */
	public Object visit(TRAssignment node, Object data) {
		currentParameter = null;
		currentEntry = null;
		linearEquation = true;
		nanArgument = false;
		floatArgument = false;
		maxStringArgLength = 0;
		accuracyArgLength = 0;
		if (node.jjtGetNumChildren()>0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
		    if (d instanceof String) {
			    int argTempIndex = argIndex;
		    	if (node.jjtGetNumChildren()>1) {
			    	String pname = (String)d; 
			    	if (data instanceof String) {
			    		String param = (String)data;
			    		String structure = param + (param.length()>0 ? "." : "") + pname;
			    		currentParameter = structure;
			    		MessageEntry msgentry = messages.get(currentMsg);
			    		// Every assigned parameter is also a message reference, so resolution
			    		// later pulls the parameter's dependencies into the message's list.
			    		if (msgentry != null && !msgentry.references.contains(structure)) msgentry.references.add(structure);
			    		ParameterEntry en;
			    		// The first definition fixes arg_index, msgno and parent_structure; a
			    		// later assignment to the same name keeps them but overwrites the other
			    		// variables and header flags.
			    		if (!parameters.containsKey(structure)) {
			    			en = new ParameterEntry(structure, currentMsg);
			    			en.vars.arg_index = argTempIndex;
			    			en.vars.msgno = currentMsg;
			    			en.vars.parent_structure = currentScope;
			    			parameters.put(structure, en);
			    		} else en = parameters.get(structure);
			    		currentEntry = parameters.get(structure);
			    		en.advancedHeader = advancedMode;
			    		en.developmentHeader = developmentMode;
			    		// The value is visited only after currentEntry is set, so cross-references
			    		// inside it attach to this parameter.
			    		Object value = node.jjtGetChild(1).jjtAccept(this, data);
			    		// E.g. argIndex 4 before, 7 after, with 1 precision slot gives arg_length
			    		// 2, and argIndex is set to 4+2+1=7, just past the precision slots.
			    		en.vars.arg_length = argIndex-argTempIndex-accuracyArgLength;
				    	argIndex = argTempIndex+en.vars.arg_length+accuracyArgLength;
				    	en.vars.accuracy_arg_length = accuracyArgLength;
				    	en.vars.parameter_accuracy_count = parameterAccuracyCount;
				    	en.vars.parameter_arg_count = parameterArgCount;
				    	en.vars.derivateArgCount = derivateArgCount;
				    	en.vars.parameter_crossref_count = parameterCrossRefCount;
				    	en.vars.derivateCrossrefCount = derivateCrossRefCount;
				    	en.vars.read_only_arg_count = readOnlyArgCount;
				    	en.vars.write_only_arg_count = writeOnlyArgCount;
				    	en.vars.hex_arg = hexArg;
				    	en.vars.endian = endianMode;
				    	en.vars.root = node;
				    	en.vars.linear_expression = linearEquation;
	                	en.vars.nanArgument = nanArgument;
	                	en.vars.floatArgument = floatArgument;
	                	en.vars.maxValueLength = maxStringArgLength;
	                	en.vars.mask_enabled = isMaskListExpression(node.jjtGetChild(1)); 
				    	// List values are only stored when the last expression produced some;
				    	// otherwise list_values is left as it was.
				    	if (lastListValues!=null && lastListValues.size()>0) en.vars.list_values = lastListValues;			    	    
			    		if (node.jjtGetChild(1) instanceof TRGeneralExpression) {
			    			calculateLinearExpressionParameters((TRGeneralExpression)node.jjtGetChild(1), en.vars);
				        }						    	
			    		String unit = null;
				    	if (node.jjtGetNumChildren()>2) {
				    		Object u = node.jjtGetChild(2).jjtAccept(this, data);
				    		if (u instanceof String) unit = (String)u;
				    	}
				    	en.vars.unit = unit;
				    	// hidden is only ever set to true here, never cleared by a later
				    	// assignment.
				    	if (currentHidden) en.vars.hidden = true;
				    	currentParameter = null;
				    	currentEntry = null;
				    	return value;
			    	} else node.jjtGetChild(1).jjtAccept(this, data);
		    	}
	    	}
	    }
	    // Reached when nothing was registered, so later cross-references cannot attach to a stale
	    // entry.
	    currentParameter = null;
	    currentEntry = null;
		return null;
	}
	
	/**
	 * Returns the first child's string, or "" when there is no child or it is not a string.
	 */
	public Object visit(TRUnit node, Object data) {
		String s = "";
		if (node.jjtGetNumChildren()>0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if (d instanceof String) s = (String)d;	
		}
		return s;
	}	
	
	/**
	 * When child 1 is a list, the list node replaces the incoming data for the expression; when it
	 * is a precision clause, the argument slots it consumes are recorded in accuracyArgLength.
	 * Without a precision clause precision stays NaN, which is not equal to 0, so setAccuracy
	 * receives NaN unless an argument was missing.
	 */
	public Object visit(TRGeneralExpression node, Object data) {
		missingArg = false;
		lastListValues = null;
		listRawValue = null;
		if (node.jjtGetNumChildren()>0 && node.jjtGetChild(0) instanceof TRExpression) {
			Object ap = data;
			if (node.jjtGetNumChildren()>1 && node.jjtGetChild(1) instanceof TRList) ap = (TRList)node.jjtGetChild(1);
			Object d = node.jjtGetChild(0).jjtAccept(this, ap);
			double precision = Double.NaN;
			if (node.jjtGetNumChildren()>1 && node.jjtGetChild(1) instanceof TRPrecision) {
				int inx = argIndex;
				precision = (Double)node.jjtGetChild(1).jjtAccept(this, data);
			    accuracyArgLength = argIndex-inx;
			}
			if (d instanceof Operand) {
				Operand operand = (Operand)d;
			    if (precision != 0 && !missingArg) operand.setAccuracy(precision);
			    return operand;
			} else return d;
		}
		return null;
	}

	
	/**
	 * Tracks which header section later definitions fall under. A header that is not advanced or
	 * development, found while such a mode is active, ends the mode when its level is at or above
	 * the section's level (digit <= headerLevel). E.g. an advanced header at level 2, then a plain
	 * one at level 3, keeps advanced mode, while a plain one at level 2 ends it and resets
	 * headerLevel to 9.
	 */
	public Object visit(TRTextFormat node, Object data) {
	    String s = node.toString();
        boolean adv = isAdvancedHeader(s);
        boolean dev = isDevelopmentHeader(s);
        // header tokens carry their level as the digit after 'T'
        if (s.length()>2 && s.charAt(1)=='T' && Character.isDigit(s.charAt(2))) {
            int digit = Character.digit(s.charAt(2), 10);
            if ((advancedMode && !adv) || (developmentMode && !dev)) {
                if (digit<=headerLevel) {
                    developmentMode = false;
                    advancedMode = false;
                	headerLevel = 9;                
                }
            }
            if (dev) {
                developmentMode = true;
            	headerLevel = digit;
            }
            if (adv) {
                advancedMode = true;
            	headerLevel = digit;
            }
        }
		for(int i=0; i<node.jjtGetNumChildren(); i++) {
			node.jjtGetChild(i).jjtAccept(this, data);
		}
		return node.toString();
	}

	/**
	 * A string child is a parameter reference and is added to the message's and the current
	 * parameter's reference lists. An integer operand followed by a second integer operand is a
	 * message reference, and its first value is added as a message id. Accuracy evaluation adds
	 * nothing to the parameter entry. The counters advance only in DEFAULT mode, but
	 * parameterArgIndex advances every time.
	 */
	public Object visit(TRCrossReference node, Object data) {
	    if (node.jjtGetNumChildren()<1) return null;
	    Object res = node.jjtGetChild(0).jjtAccept(this, data);
	    MessageEntry messageEntry = messages.get(currentMsg);
	    if (res instanceof String) {
		    String parameter = (String)res;
		    if (!messageEntry.references.contains(parameter)) messageEntry.references.add(parameter);
		    if (!accuracyCalculation && currentEntry != null && !currentEntry.references.contains(parameter)) currentEntry.references.add(parameter);
		} else if (res instanceof Operand) {
			if (((Operand)res).getValue() instanceof Integer && node.jjtGetNumChildren()>=2) {
			    Object res2 = node.jjtGetChild(1).jjtAccept(this, data);
			    if (res2 instanceof Operand && ((Operand)res2).getValue() instanceof Integer) {
			    	int msgId = (Integer)((Operand) res).getValue();
			    	if (!messageEntry.msgDependencies.contains(msgId)) messageEntry.msgDependencies.add(msgId);
					if (!accuracyCalculation && currentEntry != null && !currentEntry.msgDependencies.contains(msgId)) currentEntry.msgDependencies.add(msgId);
		    	}			    
			}
		}
		if (processMode == ProcessMode.DEFAULT) {
			parameterCrossRefCount++;
			if (derivate) derivateCrossRefCount++;
		}
		parameterArgIndex++;
		return null;
	}

	public Object visit(TRList node, Object data) {
		// Values are captured before the default traversal so the enclosing assignment can store
		// them.
		lastListValues = getListValues(node);
		return super.visit(node, data);
	}

	/**
	 * Folds the children with the operator chosen for each position, resetting argDetected before
	 * each child so only that child's arguments count; e.g. "c / arg" marks the equation
	 * non-linear, while "arg / c" does not.
	 */
	public Object visit(TRMultiply node, Object data) {
		Operand sumRes = new Operand(0.0);
        for(int i=0; i<node.jjtGetNumChildren(); i++) {
        	int lev = i;
            Operand.Operators op = Operand.opCalc(lev, node.toString());
            argDetected = false;
            Object d = node.jjtGetChild(lev).jjtAccept(this, data);
            // division by an argument makes the expression non-linear
            if (argDetected && op == Operand.Operators.DIV) linearEquation = false;
            if (d instanceof Operand) sumRes = Operand.numCalc(i, sumRes, (Operand)d, Operand.opCalc(lev, node.toString()));
        }
		return sumRes;
	}

	/**
	 * Any function call makes the parameter's expression non-linear.
	 */
	public Object visit(TRFunction node, Object data) {
	    linearEquation = false;
		return super.visit(node, data);
	}

	/**
	 * Only DEFAULT mode adds the token's length to the current message's total and sets the
	 * argument flags; argTimestamp-driven or accuracy passes leave them alone. maxStringArgLength
	 * takes the length of the latest string argument, not the largest.
	 */
	public Object visit(TRArgument node, Object data) {
	    String argToken = node.toString();
		int len = argLength(argToken);
	    if (processMode == ProcessMode.DEFAULT) {
		    Integer current = argumentLengths.get(new Integer(currentMsg));
		    argumentLengths.put(currentMsg, current!=null ? current+len : len);
		    argDetected = true;
        	// NaN-capable argument tokens containing "<" do not set nanArgument.
        	if (isNaNType(argToken) && !argToken.contains("<")) nanArgument = true;
        	if (isFloatType(argToken)) floatArgument = true;
		    if (StringUtil.isStringArgument(argToken)) maxStringArgLength = StringUtil.getStringArgumentLength(argToken);
	    }
	    return super.visit(node, data);
	}
	
	// each leading dot of the parameter allows the scope to be widened by one level
	private boolean isMatchingScope(String parameter, String storedParam, String parameterScope) {
		String name = getParameterName(parameter);
		String storedName = getParameterName(storedParam);
		String storedScope = getParameterScope(storedParam);
		int dots = leadingDots(parameter);
		if (storedName.equals(name)) {
			if (compare(parameterScope, storedScope)) {
				return true;
			} else {
				for (int i = 0; i<dots; i++) {
					if (storedScope != null && storedScope.endsWith(parameterScope)) return true;
					int inx = parameterScope.lastIndexOf('.');
					if (inx < 0) return false;
					parameterScope = parameterScope.substring(0, inx);
				}
			}
		}
		return false;
	}
	
	/**
	 * Last dot-separated segment, or the whole string when it has no dot.
	 */
	private String getParameterName(String parameter) {
		if (parameter!=null) {
			int inx = parameter.lastIndexOf(".");
			if (inx >=0) return parameter.substring(inx+1);
		}		
		return parameter;
	}

	/**
	 * Everything before the last dot, or null for an undotted name, which compare treats as equal
	 * only to a null scope.
	 */
	private String getParameterScope(String parameter) {
		if (parameter!=null) {
			int inx = parameter.lastIndexOf(".");
			if (inx >=0) return parameter.substring(0, inx);
		}		
		return null;
	}

	/**
	 * Counts only dots before the first other character: "..x" gives 2, "x.y" gives 0.
	 */
	private int leadingDots(String parameter) {
		int dots = 0;
		if (parameter!=null) {
			char[] data = parameter.toCharArray();
			for(char c:data) {
				if (c=='.') dots++;
				else return dots;
			}
			return dots;
		}		
		return dots;
	}

    // detects expressions of the form coefficient * argument and stores the coefficient
    private boolean calculateLinearExpressionParameters(TRGeneralExpression node, InterpreterParameterVars vars) {
    	if (node.jjtGetNumChildren()>0 && node.jjtGetChild(0) instanceof TRExpression) {
    		if (node.jjtGetNumChildren()>1 && node.jjtGetChild(1) instanceof TRList) {
		        vars.linear_calculation = false;
    		    return false;
		    }
	        TRExpression exnode = (TRExpression)node.jjtGetChild(0);
	        Node n = exnode.jjtGetChild(0);
	        if (n instanceof TRArgument) {
	        	vars.linear_calculation = true;
	            vars.coeficient = 1;
                vars.arg_type = n.toString();
	        } else if (n instanceof TRInteger || n instanceof TRFloat) {
	        	Object data = n.jjtAccept(this, null);
	        	vars.linear_calculation = true;
	        	Serializable val = ((Operand) data).getRawValue();
	            if (val instanceof String) vars.coeficient = Long.parseLong(val.toString(), 16); 
	            else vars.coeficient = (Number) ((Operand) data).getRawValue();
                vars.arg_type = null;
	        } else if (n instanceof TRMultiply) {
	        	String op = n.toString();
	        	if (op.equals("*")) {
		        	String argtype = null;
		        	int argCount = 0;
		        	ArrayList<Number> coeficients = new ArrayList<Number>();
		        	boolean nonLinear = false;
		        	for(int i=0; i<n.jjtGetNumChildren(); i++) {
		        		if (n.jjtGetChild(i) instanceof TRArgument) {
		        			argCount++;
		        			argtype = n.jjtGetChild(i).toString();
		        		} else if (n.jjtGetChild(i) instanceof TRInteger || n.jjtGetChild(i) instanceof TRFloat) {
		        			Operand c = (Operand)n.jjtGetChild(i).jjtAccept(this, null);
				        	Serializable raw = c.getRawValue();
				        	Number num = raw instanceof String ? Long.valueOf(raw.toString(), 16) : (Number) raw;
				        	coeficients.add(num);
		        		} else {
		        			nonLinear = true;
			        		break;
		        		}
		        	}
		        	if (argCount<=1 && !nonLinear) {
		        		vars.linear_calculation = true;
		        		if (coeficients.size()==1) vars.coeficient = coeficients.get(0);
		        		else {
		        			double sum = 1;
		        			for (Number num : coeficients) {
		        				sum *= num.doubleValue();
		        			}
		        			vars.coeficient = sum;
		        		}
		        		vars.arg_type = argtype;
		        	}
	        	} else if (op.equals("/") && n.jjtGetNumChildren() == 2 && n.jjtGetChild(0) instanceof TRArgument &&
	        			(n.jjtGetChild(1) instanceof TRInteger || n.jjtGetChild(1) instanceof TRFloat)) {
	        			String argtype = n.jjtGetChild(0).toString();
	        			Operand c = (Operand)n.jjtGetChild(1).jjtAccept(this, null);
	                	Serializable raw = c.getRawValue();
	                	Number num = raw instanceof String ? Long.valueOf(raw.toString(), 16) : (Number) raw;
	                	if (num.doubleValue() != 0) {
			        		vars.linear_calculation = true;
	                		vars.coeficient = 1 / num.doubleValue();
	                		vars.arg_type = argtype;
	                	}	        			
	        	}
	        }
	    }
  	    // Whole-number doubles become longs: 6.0 turns into 6, while 0.25 stays a double.
  	    if (vars.linear_calculation && vars.coeficient instanceof Double && 
  	    		Math.abs(vars.coeficient.doubleValue() - vars.coeficient.longValue()) == 0) {
  	        vars.coeficient = vars.coeficient.longValue();
  	    }
  	    // Floating-point argument types disable the coefficient shortcut even for linear forms.
  	    if (vars.arg_type!=null && isFloat(vars.arg_type)) {	    	
  	    	vars.linear_calculation = false;
  	    }
  	    return vars.linear_calculation; 
    }

	/**
	 * Parameters resolve first so message resolution can reuse their resolved flags and merged
	 * lists.
	 */
	private void calculateDependencies() {
		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			ParameterEntry en = entry.getValue();
			referenceResolve(en);
		}
		for (Map.Entry<Integer, MessageEntry> entry : messages.entrySet()) {
			messageReferenceResolve(entry.getValue());
		}
	}

	// groups parameters whose names differ only in trailing digits into vectors
	private void calculateVectors() {
		// Only roots with more than one member become vectors. Members are sorted as strings, so
		// "x10" comes before "x2". The wrap is recorded from whichever member's parent structure
		// is seen when the root is first found.
		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String name = entry.getKey();
			if (Character.isDigit(name.charAt(name.length()-1))) {
				String root = TableEntry.removeDigits(name, 2);
				if (!vectors.containsKey(root)) {
					List<String> members = fillVector(root);
					if (members.size()>1) {
						Collections.sort(members);
						vectors.put(root, members);
						String n1 = getParameterName(root);
						String n2 = getParameterName(entry.getValue().vars.parent_structure);
						if (n2!=null && n1.equals(n2)) vectorWraps.put(entry.getValue().vars.parent_structure,root); 
					}
				}
			}
		}
	}

	/**
	 * Collects every parameter name ending in a digit whose stripped root equals the given root.
	 */
	private List<String> fillVector(String parameter) {
		List<String> list = new ArrayList<String>();
		for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String name = entry.getKey();
			if (Character.isDigit(name.charAt(name.length()-1))) {
				String en = TableEntry.removeDigits(name, 2);
				if (en.equals(parameter)) if (!list.contains(name)) list.add(name);
			}
		}
		return list;
	}

	/**
	 * Depth-first merge: an entry is resolved when it has no references or at least one reference
	 * resolves, and each resolved reference's full list is merged in. E.g. A refs B, B refs C: C
	 * yields [c], B [b,c], A [a,b,c]. An entry met again while in progress returns its current
	 * flag, which ends cycles. Unresolved entries are retried on later calls.
	 */
	private boolean referenceResolve(ParameterEntry param) {
		if (!param.referenceResolved && !param.referenceInProgress) {
			param.referenceInProgress = true;
			List<Integer> msgs = param.msgDependencies;
			if (param.references.isEmpty()) {
				param.referenceResolved = true;
			}
			else for (String ref : param.references) {
				ParameterEntry entry = getReference(ref);
				if (entry !=null) {
					boolean res = referenceResolve(entry);
					if (res) {
					    for (int msg : entry.msgDependencies) if (!msgs.contains(msg)) msgs.add(msg);
						param.referenceResolved = true;
					}
				}
			}
			param.referenceInProgress = false;
		}
		return param.referenceResolved;
	}

	/**
	 * Like referenceResolve but never adds the message's own number; messages are not referenced
	 * by name, so no recursion guard is needed here.
	 */
	private boolean messageReferenceResolve(MessageEntry param) {
		List<Integer> msgs = param.msgDependencies;
		if (param.references.isEmpty()) {
			param.referenceResolved = true;
		}
		else for (String ref : param.references) {
			ParameterEntry entry = getReference(ref);
			if (entry !=null) {
				boolean res = referenceResolve(entry);
				if (res) {
				    for (int msg : entry.msgDependencies) if (!msgs.contains(msg) && param.msg != msg) msgs.add(msg);
					param.referenceResolved = true;
				}
			}
		}
		return param.referenceResolved;
	}

	// looks up a parameter by its last name segment only
	private ParameterEntry getReference(String parameter) {
		if (parameter != null) for (Map.Entry<String, ParameterEntry> entry : parameters.entrySet()) {
			String param = entry.getKey();
			ParameterEntry en = entry.getValue();
			int inx = parameter.lastIndexOf(".");
			// After the first trim the name has no dot left, so later iterations leave it
			// unchanged.
			if (inx >= 0 && parameter.length()>inx+1) parameter = parameter.substring(inx+1);
			inx = param.lastIndexOf(".");
			if (inx >= 0 && param.length()>inx+1) param = param.substring(inx+1);
			if (parameter.equals(param)) return en;
		}
		return null;
	}

	
}
