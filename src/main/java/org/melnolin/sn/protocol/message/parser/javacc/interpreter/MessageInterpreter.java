package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.Node;
import org.melnolin.sn.protocol.message.parser.javacc.ParserVisitor;
import org.melnolin.sn.protocol.message.parser.javacc.SNPNode;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRAND;
import org.melnolin.sn.protocol.message.parser.javacc.TRAdd;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRCrossReference;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureBegin;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructureEnd;
import org.melnolin.sn.protocol.message.parser.javacc.TRDeclaration;
import org.melnolin.sn.protocol.message.parser.javacc.TRDerivate;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TREquation;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRFloat;
import org.melnolin.sn.protocol.message.parser.javacc.TRFunction;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRHyperLink;
import org.melnolin.sn.protocol.message.parser.javacc.TRInteger;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TRMultiply;
import org.melnolin.sn.protocol.message.parser.javacc.TROR;
import org.melnolin.sn.protocol.message.parser.javacc.TROption;
import org.melnolin.sn.protocol.message.parser.javacc.TRPower;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRShift;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntry;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextEntryLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPart;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextPartLite;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.sn.protocol.message.parser.javacc.TRXOR;
import org.melnolin.utilities.UnitUtil;

/**
 * Common base of the message description interpreters: the interpreter state, the evaluation of
 * expressions (arguments, constants, operators, functions, lists, cross references) and the
 * decoding of the message argument bytes.
 * <p>
 * Argument types are the printf-like tokens of the description, e.g. {@code %u}, {@code %<hi},
 * {@code %lX}, {@code %c16}: an optional {@code <} (read only) or {@code >} (write only) modifier,
 * an optional size prefix ({@code h} 1, none 2, {@code l} 4, {@code L} 8 bytes) and the type letter.
 * Upper case letters are big endian, lower case ones follow {@link #endianMode}.
 * The sensitivity of a value is the smallest change of the value when one argument (or cross
 * reference) changes by its own step, found by evaluating the expression again
 * ({@link ProcessMode#PRECISION}).
 */
public abstract class MessageInterpreter implements ParserVisitor {

	/** Evaluation mode: DEFAULT is the normal evaluation, PRECISION a repeated walk with one argument changed. */
	protected enum ProcessMode {
		DEFAULT,
		PRECISION
	}

	/**
	 * Null means no arguments are loaded and nothing is cached.
	 */
	protected DeviceCallable sessionCB = null;
	/** Byte offset of the next argument in {@link #arguments}. */
	protected int argIndex = 0;
	protected int currentMsg = 0;
	/**
	 * Read back from nested interpreters as the timestamp of a cross-referenced value.
	 */
	protected long argTimestamp = 0;
	/**
	 * Newest timestamp among the cross references of the current parameter; cleared for each new
	 * parameter value.
	 */
	protected long crossRefTimestamp = 0;
	protected String currentScope = null;
	protected String currentParameter = null;
	protected boolean useCache = true;
	protected boolean writeCache = true;
	/**
	 * Set when an argument or cross reference is unavailable; this class never clears it, and a
	 * set flag keeps the value out of the cache.
	 */
	protected boolean missingArg = false;
	protected boolean accuracyCalculation = false;
	protected boolean argAccuracyExpressionCalculation = false;
	/**
	 * With single-byte words, lower case types are read little endian.
	 */
	protected EndianMode endianMode = EndianMode.ENDIAN_8;
	protected byte[] arguments = null;
	protected Operand lastArgValue = null;
	/**
	 * Raw numeric value before a list label replaced the operand.
	 */
	protected Number listRawValue = null;
	protected ProcessMode processMode = ProcessMode.DEFAULT;
	protected int hexArg = 0;
	protected int argLen = 0;
	protected int parameterArgCount = 0;
	protected int readOnlyArgCount = 0;
	protected int writeOnlyArgCount = 0;
	protected int parameterCrossRefCount = 0;
	protected int derivateArgCount = 0;
	protected int derivateCrossRefCount = 0;
	protected int parameterAccuracyCount = 0;
	/**
	 * Position of the next argument or cross reference in the parameter; position i matches bit i
	 * of combinationMask.
	 */
	protected int parameterArgIndex = 0;
	/** Bit i set: argument or cross reference i of the parameter is changed in PRECISION mode. */
	protected int combinationMask = 0;
	protected boolean derivate = false;
	protected boolean currentHidden = false;
	protected boolean displayHidden = false;
	protected boolean excludeMode = false;
	protected boolean convertUnit = true;
	protected boolean includeInvalidArgs = false;
	protected boolean limitSensitivity = true;
	protected int headerLevel = 9;

	private boolean showAdvanced = false;
	private boolean showDevelopment = false;
	/**
	 * Direction of the PRECISION step: +1 or -1.
	 */
	private int perturbation = 1;

	@Override
	public abstract Object visit(SimpleNode node, Object data);

	@Override
	public abstract Object visit(TRDescription node, Object data);

	@Override
	public abstract Object visit(TRDataStructure node, Object data);

	@Override
	public abstract Object visit(TRAssignment node, Object data);

	@Override
	public abstract Object visit(TRUnit node, Object data);

	@Override
	public abstract Object visit(TRGeneralExpression node, Object data);

	@Override
	public abstract Object visit(TRTextFormat node, Object data);

	@Override
	public abstract Object visit(TRDevice node, Object data);

	/** Closes the innermost data structure scope. */
	@Override
	public Object visit(TRDataStructureEnd node, Object data) {
		// The scope is a dotted path: closing drops the last segment, so "a.b" becomes "a" and "a"
		// becomes null.
		if (currentScope != null) {
			int inx = currentScope.lastIndexOf('.');
			currentScope = inx >= 0 ? currentScope.substring(0, inx) : null;
		}
		return null;
	}

	/** @return the declared parameter name without the ':' or '#' (hidden) prefix */
	@Override
	public Object visit(TRDeclaration node, Object data) {
		String entry = node.toString();
		if (entry == null)
			return null;
		// The first character is always dropped as prefix; only '#' marks the parameter hidden.
		currentHidden = entry.startsWith("#");
		currentParameter = entry.substring(1);
		return currentParameter;
	}

	/** @return the value of the expression as an Operand, mapped through the list passed as data */
	@Override
	public Object visit(TRExpression node, Object data) {
		// A list passed as data maps the value to its label.
		return calculateValueAndPrecision(node, data, data instanceof TRList ? (TRList) data : null);
	}

	@Override
	public Object visit(TRHyperLink node, Object data) {
		String text = joinChildren(node, data);
		String entry = node.toString();
		if (entry == null)
			return text;
		// Without text the result is the entry alone, else "entry:text".
		return text.length() > 0 ? entry + ":" + text : entry;
	}

	@Override
	public Object visit(TRTextSegment node, Object data) {
		return node.toString();
	}

	/** @return the label of the list entry */
	@Override
	public Object visit(TREquation node, Object data) {
		return node.jjtGetNumChildren() > 0 ? node.jjtGetChild(0).jjtAccept(this, data) : null;
	}

	/** @return the label of the list entry matching the value given as data (an Operand), null if none */
	@Override
	public Object visit(TRList node, Object data) {
		// Compared as doubles, so hex "0A", 10 and 10.0 match the same entry; the first match in
		// list order wins. Non-Operand data gives null.
		if (data instanceof Operand) {
			double value = toDouble(((Operand) data).getRawValue());
			for (Map.Entry<String, Operand> e : getListValues(node).entrySet()) {
				if (toDouble(e.getValue().getRawValue()) == value)
					return e.getKey();
			}
		}
		return null;
	}

	/**
	 * @return the value of the referenced parameter (child 0 a name) or of argument child 1 of
	 * message child 0, NaN if it is not available
	 */
	@Override
	public Object visit(TRCrossReference node, Object data) {
		// Child 0 is a parameter name (String) or a message number; a message number also needs
		// child 1, the argument number.
		if (node.jjtGetNumChildren() < 1)
			return null;
		Object ref = node.jjtGetChild(0).jjtAccept(this, data);
		SNPNode root = sessionCB.getRootParseNode();
		Object result = null;
		long timestamp = 0;
		if (root != null && ref instanceof String) {
			// A new interpreter reads the referenced parameter in the current scope from the root;
			// the accuracy flag is passed on.
			ParaInterpreter inter = new ParaInterpreter();
			inter.init(sessionCB, (String) ref, currentScope);
			inter.setAccuracyCrossReferenceSkip(accuracyCalculation);
			result = root.jjtAccept(inter, null);
			timestamp = inter.argTimestamp;
		} else if (root != null && ref instanceof Operand && ((Operand) ref).getValue() instanceof Integer
				&& node.jjtGetNumChildren() > 1) {
			Object arg = node.jjtGetChild(1).jjtAccept(this, data);
			if (arg instanceof Operand && ((Operand) arg).getValue() instanceof Integer) {
				ArgumentInterpreter inter = new ArgumentInterpreter();
				inter.init(sessionCB, (Integer) ((Operand) ref).getValue(), (Integer) ((Operand) arg).getValue());
				result = root.jjtAccept(inter, null);
				if (result instanceof ArgumentWrapper)
					result = ((ArgumentWrapper) result).value;
				timestamp = inter.argTimestamp;
			}
		}
		// Counting happens only in DEFAULT mode, so PRECISION walks don't count a reference again;
		// accuracy expressions are not counted either.
		if (processMode == ProcessMode.DEFAULT) {
			crossRefTimestamp = Math.max(crossRefTimestamp, timestamp);
			if (!accuracyCalculation) {
				parameterCrossRefCount++;
				if (derivate)
					derivateCrossRefCount++;
			}
		}
		Operand op;
		if (result instanceof Operand) {
			op = (Operand) result;
		} else {
			// An unavailable reference yields NaN and marks the parameter as missing, which also
			// keeps it out of the cache.
			missingArg = true;
			op = new Operand(Double.NaN);
		}
		double step = op.getSensitivity();
		// Integer references step by at least 1, so a reference without sensitivity still takes
		// part in the sensitivity walk.
		if (op.getRawValue() instanceof Long || op.getRawValue() instanceof Integer || op.getRawValue() instanceof BigInteger)
			step = Math.max(step, 1.0);
		// Takes one position of the combination mask, just like an argument.
		return perturb(op, step);
	}

	@Override
	public Object visit(TROR node, Object data) {
		return bitOperation(node, data, Operand.Operators.OR);
	}

	@Override
	public Object visit(TRXOR node, Object data) {
		return bitOperation(node, data, Operand.Operators.XOR);
	}

	@Override
	public Object visit(TRAND node, Object data) {
		return bitOperation(node, data, Operand.Operators.AND);
	}

	@Override
	public Object visit(TRShift node, Object data) {
		return bitOperation(node, data, null);
	}

	@Override
	public Object visit(TRAdd node, Object data) {
		return numOperation(node, data, null);
	}

	@Override
	public Object visit(TRMultiply node, Object data) {
		return numOperation(node, data, null);
	}

	@Override
	public Object visit(TRPower node, Object data) {
		return numOperation(node, data, Operand.Operators.POW);
	}

	/** Marks the arguments and cross references of the operand as derivate ones. */
	@Override
	public Object visit(TRDerivate node, Object data) {
		// The previous flag is restored, so a derivate nested in another stays marked.
		boolean prev = derivate;
		derivate = true;
		Object res = node.jjtGetNumChildren() > 0 ? node.jjtGetChild(0).jjtAccept(this, data) : null;
		derivate = prev;
		return res;
	}

	@Override
	public Object visit(TRFunction node, Object data) {
		if (node.jjtGetNumChildren() < 1)
			return new Operand(Double.NaN);
		Object arg = node.jjtGetChild(0).jjtAccept(this, data);
		// BigDecimal and BigInteger values are reduced to double and long before the function.
		Operand op = arg instanceof Operand ? numericOperand((Operand) arg) : new Operand(Double.NaN);
		try {
			if (node.jjtGetNumChildren() > 1) {
				Object delta = node.jjtGetChild(1).jjtAccept(this, data);
				// The second child is a numeric parameter; 0 when it isn't numeric.
				return FunctionUtil.calculateBiFunction(node.toString(), op,
						delta instanceof Operand ? toDouble(((Operand) delta).getRawValue()) : 0);
			}
			return FunctionUtil.calculateFunction(node.toString(), op);
		} catch (SNException e) {
			return new Operand(Double.NaN);
		}
	}

	/** @return Operand of Integer (Long if large), or of the hex digits (String) for a 0x literal */
	@Override
	public Object visit(TRInteger node, Object data) {
		String s = node.toString().trim();
		// Hex literals stay hex digit strings, e.g. 0x1f gives "1F".
		if (s.startsWith("0x") || s.startsWith("0X"))
			return new Operand(s.substring(2).toUpperCase());
		try {
			// Long.decode also reads '#' hex and leading-zero octal, e.g. "010" gives 8. Malformed
			// text or values beyond long give NaN.
			long value = Long.decode(s);
			// Integer when it fits, e.g. 3000000000 stays a Long.
			if (value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE)
				return new Operand(Integer.valueOf((int) value));
			return new Operand(Long.valueOf(value));
		} catch (NumberFormatException e) {
			return new Operand(Double.NaN);
		}
	}

	@Override
	public Object visit(TRFloat node, Object data) {
		try {
			return new Operand(Double.valueOf(node.toString().trim()));
		} catch (NumberFormatException e) {
			return new Operand(Double.NaN);
		}
	}

	/** @return the accuracy (Double): the constant, or the value of the accuracy expression */
	@Override
	public Object visit(TRPrecision node, Object data) {
		if (node.jjtGetNumChildren() > 0) {
			// Both flags are saved and restored, so arguments inside the accuracy expression count
			// as accuracy arguments, also when nested.
			boolean accuracy = accuracyCalculation, argAccuracy = argAccuracyExpressionCalculation;
			accuracyCalculation = true;
			argAccuracyExpressionCalculation = true;
			Object res = node.jjtGetChild(0).jjtAccept(this, data);
			accuracyCalculation = accuracy;
			argAccuracyExpressionCalculation = argAccuracy;
			// Accuracy is never negative: the absolute value is taken.
			return res instanceof Operand ? Math.abs(toDouble(((Operand) res).getRawValue())) : Double.NaN;
		}
		try {
			// A constant, e.g. "-0.5" gives 0.5; missing or bad text gives NaN.
			return Math.abs(Double.parseDouble(node.toString().trim()));
		} catch (NumberFormatException | NullPointerException e) {
			return Double.NaN;
		}
	}

	@Override
	public Object visit(TRTextEntry node, Object data) {
		return joinChildren(node, data);
	}

	@Override
	public Object visit(TRTextEntryLite node, Object data) {
		return joinChildren(node, data);
	}

	@Override
	public Object visit(TRTextPart node, Object data) {
		return node.toString();
	}

	@Override
	public Object visit(TRDataStructureBegin node, Object data) {
		return node.toString();
	}

	@Override
	public Object visit(TRTextPartLite node, Object data) {
		return node.toString();
	}

	/** Reads the argument, counts it for the current parameter and returns it as an Operand. */
	@Override
	public Object visit(TRArgument node, Object data) {
		// In PRECISION walks the argument is only read again and perhaps stepped; nothing is
		// counted.
		if (processMode != ProcessMode.DEFAULT)
			return fetchArgBasic(node, data);
		String type = node.toString();
		if (accuracyCalculation) {
			parameterAccuracyCount++;
		} else {
			parameterArgCount++;
			if (derivate)
				derivateArgCount++;
			String t = removeRW(type);
			// Hex types end in x or X, e.g. %hX.
			if (t.endsWith("x") || t.endsWith("X"))
				hexArg++;
			if (type.startsWith("%<"))
				readOnlyArgCount++;
			else if (type.startsWith("%>"))
				writeOnlyArgCount++;
			// Length of the last counted argument only.
			argLen = argLength(type);
		}
		// Step 0 changes nothing here, but takes the argument's position so positions match those
		// of the PRECISION walks.
		Operand op = perturb(readArgument(node), 0.0);
		if (node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRPrecision) {
			Object accuracy = node.jjtGetChild(0).jjtAccept(this, data);
			// No accuracy is attached once any argument is missing.
			if (accuracy instanceof Double && !missingArg)
				op.setAccuracy((Double) accuracy);
		}
		return op;
	}

	/** Sets the byte order of the following arguments: the option text holds 8, 16 or 32 (bits). */
	@Override
	public Object visit(TROption node, Object data) {
		String s = node.toString();
		if (s != null) {
			// The mode holds for the following arguments until the next option; text holding none
			// of the numbers leaves it unchanged.
			if (s.contains("16"))
				endianMode = EndianMode.ENDIAN_16;
			else if (s.contains("32"))
				endianMode = EndianMode.ENDIAN_32;
			else if (s.contains("8"))
				endianMode = EndianMode.ENDIAN_8;
		}
		return null;
	}

	/**
	 * Prepares the interpretation of a message.
	 * @param msg the message number
	 * @param loadArgs true to load the argument bytes of the message, else they are cleared
	 * @param resetIndex true to start from the first argument
	 * @param pendingArgs true to use the arguments of pending set requests
	 */
	protected void initArgs(int msg, boolean loadArgs, boolean resetIndex, boolean pendingArgs) {
		currentMsg = msg;
		if (resetIndex)
			argIndex = 0;
		// Without loading or without a session the arguments are null, so every argument read
		// yields NaN.
		arguments = loadArgs && sessionCB != null ? sessionCB.getArguments(msg, pendingArgs, includeInvalidArgs) : null;
	}

	/** @return the decoded argument bytes, null if not available */
	protected Serializable fetchArg(int inx, int len, String type) {
		return decodeArgument(arguments, inx, len, type, endianMode);
	}

	/** Reads the next argument without any bookkeeping; in PRECISION mode the selected argument is changed by one step. */
	protected Object fetchArgBasic(TRArgument node, Object data) {
		Operand op = readArgument(node);
		// The step is the argument's own sensitivity.
		return perturb(op, op.getSensitivity());
	}

	/** @return the newest timestamp of the values the parameter depends on */
	protected long getArgTimestamp(boolean withCrossRefs) {
		return withCrossRefs ? Math.max(argTimestamp, crossRefTimestamp) : argTimestamp;
	}

	/**
	 * Evaluates the expression. A top level value expression also restarts the parameter counters,
	 * calculates the sensitivity, maps the value through the list and stores the value in the cache
	 * (read back by DefaultMessageParser while the parameter's message is unchanged).
	 * @param node the expression
	 * @param data passed to the children
	 * @param list the value list of the parameter or null
	 * @return the value, null if the expression is empty
	 */
	protected Operand calculateValueAndPrecision(TRExpression node, Object data, TRList list) {
		if (node.jjtGetNumChildren() < 1)
			return null;
		// Only a DEFAULT, non-accuracy evaluation is a value calculation; PRECISION walks and
		// accuracy expressions just return the value.
		boolean valueCalculation = processMode == ProcessMode.DEFAULT && !accuracyCalculation;
		if (valueCalculation)
			resetParameterCounters();
		// Start of this parameter's arguments; the sensitivity walks read again from here.
		int startIndex = argIndex;
		parameterArgIndex = 0;
		Operand op = toOperand(node.jjtGetChild(0).jjtAccept(this, data));
		if (!valueCalculation)
			return op;
		int endIndex = argIndex;
		// The walks move argIndex, so it is set back to just after this parameter's arguments.
		op.setSensitivity(calculateSensitivity(node, data, startIndex, parameterArgIndex, op));
		argIndex = endIndex;
		if (list != null) {
			Serializable raw = op.getRawValue();
			double value = toDouble(raw);
			// Kept before the label replaces the operand; a non-numeric raw value is stored as its
			// double, NaN unless it is hex.
			listRawValue = raw instanceof Number ? (Number) raw : Double.valueOf(value);
			Object text = list.jjtAccept(this, op);
			// Without a matching entry the numeric operand is kept.
			if (text instanceof String)
				op = new Operand((String) text);
		}
		// the cache is checked against the parameter's own message only, so values of cross references are not cached
		if (writeCache && !missingArg && parameterCrossRefCount == 0 && sessionCB != null && isParameterValue(node))
			sessionCB.setCachedValue(currentParameter, op, argTimestamp);
		return op;
	}

	/** @return true if the expression is the value of the assignment of {@link #currentParameter} */
	private boolean isParameterValue(TRExpression node) {
		// The expression is a child of the general expression, which is a child of the assignment.
		Node assignment = node.jjtGetParent() != null ? node.jjtGetParent().jjtGetParent() : null;
		if (currentParameter == null || !(assignment instanceof TRAssignment) || assignment.jjtGetNumChildren() < 1)
			return false;
		String name = assignment.jjtGetChild(0).toString();
		// The name loses its one-character prefix; it matches the full parameter or its last part
		// after a scope, e.g. parameter "s.temp" matches ":temp".
		return name != null && name.length() > 1
				&& (currentParameter.equals(name.substring(1)) || currentParameter.endsWith("." + name.substring(1)));
	}

	/** @return the entries of the list (label with modifiers) and their values, in list order */
	protected Map<String, Operand> getListValues(TRList list) {
		Map<String, Operand> values = new LinkedHashMap<>();
		int[] indexes = calculateListIndex(list);
		for (int i = 0; i < list.jjtGetNumChildren(); i++) {
			Node entry = list.jjtGetChild(i);
			Object label = entry.jjtGetNumChildren() > 0 ? entry.jjtGetChild(0).jjtAccept(this, null) : null;
			// Entries without a label are skipped but still use up a value; a repeated label keeps
			// its first position with the later value.
			if (label != null)
				values.put(label.toString(), new Operand(Integer.valueOf(indexes[i])));
		}
		return values;
	}

	/** @return the value of each list entry: its explicit value, else the previous value + 1 (first 0) */
	protected int[] calculateListIndex(TRList list) {
		int[] indexes = new int[list.jjtGetNumChildren()];
		int next = 0;
		for (int i = 0; i < indexes.length; i++) {
			Node entry = list.jjtGetChild(i);
			// Child 1 holds an explicit value, and later entries count on from it: entries A, B=5,
			// C get 0, 5, 6. A non-numeric value is ignored.
			if (entry.jjtGetNumChildren() > 1) {
				Object value = entry.jjtGetChild(1).jjtAccept(this, null);
				Long v = value instanceof Operand ? toLong(((Operand) value).getRawValue()) : null;
				if (v != null)
					next = v.intValue();
			}
			indexes[i] = next++;
		}
		return indexes;
	}

	/** @return the list labels whose value fits in the mask */
	protected String[] filterOutInvalidListValues(Map<String, Operand> values, Operand mask) {
		Long m = mask != null ? toLong(mask.getRawValue()) : null;
		return values.entrySet().stream()
				.filter(e -> {
					Long v = toLong(e.getValue().getRawValue());
					// A value fits when it has no bits outside the mask: mask 0x0C keeps 0, 4, 8
					// and 12 but drops 2. Non-numeric values are kept.
					return m == null || v == null || (v & m) == v;
				})
				.map(Map.Entry::getKey).toArray(String[]::new);
	}

	/** @return true if the value fits in the mask (or either is not numeric) */
	protected boolean matchesMask(Object newValue, Serializable mask) {
		Long m = toLong(mask);
		// A string is read as a decimal here, not hex, rounded half up: "2.5" gives 3. Unreadable
		// text counts as a match.
		Long v = newValue instanceof String ? toLong(parseDecimal((String) newValue)) : toLong(newValue);
		return m == null || v == null || (v & m) == v;
	}

	/** @return the constant operand of the AND mask of the expression, null if there is none */
	protected Operand getStaticMask(Node expr) {
		Node n = expr;
		if (n instanceof TRExpression && n.jjtGetNumChildren() > 0)
			n = n.jjtGetChild(0);
		// Only a top-level AND is looked at; its first integer or float constant is the mask.
		if (n instanceof TRAND) {
			for (int i = 0; i < n.jjtGetNumChildren(); i++) {
				Node c = n.jjtGetChild(i);
				if (c instanceof TRInteger || c instanceof TRFloat) {
					Object o = c.jjtAccept(this, null);
					if (o instanceof Operand)
						return (Operand) o;
				}
			}
		}
		return null;
	}

	/** @return true if the general expression maps an AND masked value through a list */
	protected boolean isMaskListExpression(Node generalExpr) {
		return generalExpr.jjtGetNumChildren() > 1 && generalExpr.jjtGetChild(1) instanceof TRList
				&& generalExpr.jjtGetChild(0) instanceof TRExpression && generalExpr.jjtGetChild(0).jjtGetNumChildren() > 0
				&& generalExpr.jjtGetChild(0).jjtGetChild(0) instanceof TRAND;
	}

	/** @return true if the value matches the list entry; a soft match also accepts a transit (~) entry */
	protected boolean matchesEnumValue(String value, String entry, boolean soft) {
		// A soft match removes the transit marker from the entry before comparing.
		return Variable.equalsEnumValue(value, soft ? Variable.removeTransitMarker(entry) : entry);
	}

	/** @return true if the name is within the root prefix (always for an empty prefix) */
	protected boolean matchesPrefix(String name, String rootPrefix) {
		if (rootPrefix == null || rootPrefix.isEmpty())
			return true;
		if (name == null)
			return false;
		// The prefix must end at the end of the name or at a dot: "a.b" matches "a.b" and
		// "x.a.b.c" but not "a.bc". Only its first occurrence is checked.
		int inx = name.indexOf(rootPrefix);
		int end = inx + rootPrefix.length();
		return inx >= 0 && (end == name.length() || name.charAt(end) == '.');
	}

	/** Reads the display filters: advanced, development, hidden, convertUnit and use_cache. */
	protected void parseParameters(Properties p) {
		// Filters are reset on each call; units are converted unless set to false, while use_cache
		// keeps its previous value when not given.
		excludeMode = false;
		headerLevel = 9;
		showAdvanced = p != null && DeviceAccess.TRUE.equals(p.getProperty(DeviceAccess.ADVANCED_FILTER));
		showDevelopment = p != null && DeviceAccess.TRUE.equals(p.getProperty(DeviceAccess.DEVELOPMENT_FILTER));
		displayHidden = p != null && DeviceAccess.TRUE.equals(p.getProperty(DeviceAccess.HIDDEN_FILTER));
		convertUnit = p == null || !DeviceAccess.FALSE.equalsIgnoreCase(p.getProperty(UnitUtil.CONVERT_UNIT_KEY));
		if (p != null && p.getProperty(DeviceAccess.USE_CACHE) != null)
			useCache = DeviceAccess.TRUE.equalsIgnoreCase(p.getProperty(DeviceAccess.USE_CACHE));
	}

	/** @return false if the header is an advanced or development one that the filter leaves out */
	protected boolean isHeaderIncluded(String token) {
		return !(isAdvancedHeader(token) && !showAdvanced) && !(isDevelopmentHeader(token) && !showDevelopment);
	}

	/** @return true for an advanced header: {@code %T<level>a} */
	protected boolean isAdvancedHeader(String token) {
		return headerMarker(token) == 'a';
	}

	/** @return true for a development header: {@code %T<level>d} */
	protected boolean isDevelopmentHeader(String token) {
		return headerMarker(token) == 'd';
	}

	/** @return the byte length of the argument type, 0 if unknown */
	protected static int argLength(String type) {
		String t = removeRW(type);
		// A type is '%', an optional size prefix, the type letter and optional digits.
		if (t == null || t.length() < 2)
			return 0;
		if (StringUtil.isStringArgument(t))
			return StringUtil.getStringArgumentLength(t);
		String size = sizePrefix(t);
		char c = t.charAt(1 + size.length());
		String digits = t.substring(2 + size.length());
		if (!digits.isEmpty())
			return "iIuU".indexOf(c) >= 0 && size.isEmpty() && digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
		if (c == 'b' || c == 'B')
			return size.isEmpty() ? 1 : 0;
		if (c == 'd')
			return size.isEmpty() ? 4 : 0;
		// %f is 4 bytes, %lf 8; other prefixes give 0.
		if (c == 'f' || c == 'F')
			return size.isEmpty() ? 4 : size.equals("l") ? 8 : 0;
		if ("iIjJuUxXkK".indexOf(c) >= 0)
			return size.isEmpty() ? 2 : size.equals("h") ? 1 : size.equals("l") ? 4 : 8;
		return 0;
	}

	/** @return true for floating point argument types */
	protected static boolean isFloat(String type) {
		String t = removeRW(type);
		return t != null && (t.endsWith("f") || t.endsWith("F"));
	}

	protected static boolean isFloatType(String type) {
		return isFloat(type);
	}

	/** @return true for types with a NaN representation: floats, j/J (signed) and k/K (unsigned) */
	protected static boolean isNaNType(String type) {
		String t = removeRW(type);
		return t != null && (isFloat(t) || t.endsWith("j") || t.endsWith("J") || t.endsWith("k") || t.endsWith("K"));
	}

	/** @return the raw value meaning NaN: NaN for floats, the minimum for j/J, all bits set for k/K; null for other types */
	protected static Number getNaNValue(String type) {
		if (isFloat(type))
			return Double.NaN;
		int len = argLength(type);
		if (!isNaNType(type) || len < 1 || len > 8)
			return null;
		// The modifier, if any, does not affect the last letter.
		boolean signed = type.endsWith("j") || type.endsWith("J");
		if (len == 8)
			return signed ? Long.MIN_VALUE : -1L;
		// Example: %hj gives -128, %hk 255, %k 65535; unsigned 8-byte gives -1L, all bits set.
		return signed ? -(1L << (len * 8 - 1)) : (1L << (len * 8)) - 1;
	}

	/** @return the type without the read only / write only modifier, e.g. "%<hu" gives "%hu" */
	protected static String removeRW(String type) {
		// ',' is dropped like a modifier, but only when a character follows it.
		if (type != null && type.length() > 2 && type.charAt(0) == '%' && "<>,".indexOf(type.charAt(1)) >= 0)
			return "%" + type.substring(2);
		return type;
	}

	/** @return true for integer types whose values may exceed the exact range of a double */
	public static boolean isLongInteger(String argType) {
		return argType != null && !isFloat(argType) && !StringUtil.isStringArgument(removeRW(argType))
				&& argLength(argType) > 6;
	}

	/**
	 * Calculates the value of a linear parameter (coefficient * argument) straight from the argument bytes.
	 * @return the value, null if the arguments are not available
	 */
	public static Operand calculateLinearValue(InterpreterParameterVars vars, byte[] args, double precision, double accuracy) {
		if (args == null)
			return null;
		// Without an argument type the value is the coefficient alone.
		if (vars.arg_type == null)
			return new Operand(vars.coeficient, precision, accuracy);
		Serializable value = decodeArgument(args, vars.arg_index, argLength(vars.arg_type), vars.arg_type, vars.endian);
		if (value == null)
			return null;
		Number c = vars.coeficient;
		boolean integerCoefficient = c instanceof Long || c instanceof Integer;
		if (value instanceof String) {
			// Hex text stays hex when the coefficient is exactly 1; otherwise it is read as a
			// number.
			if (integerCoefficient && c.longValue() == 1)
				return new Operand(value, precision, accuracy);
			value = toLong(value);
		}
		// An integer value times an integer coefficient stays Long or BigInteger; any other
		// numeric pair becomes a double.
		if (value instanceof Long && integerCoefficient)
			value = (Long) value * c.longValue();
		else if (value instanceof BigInteger && integerCoefficient)
			value = ((BigInteger) value).multiply(BigInteger.valueOf(c.longValue()));
		else if (value instanceof Number)
			value = ((Number) value).doubleValue() * c.doubleValue();
		return new Operand(value, precision, accuracy);
	}

	/** Decodes an argument: Long (BigInteger above Long range), Double, hex String or text; NaN for the NaN marker. */
	static Serializable decodeArgument(byte[] args, int inx, int len, String type, EndianMode endian) {
		// Out-of-range or zero-length reads give null, which readArgument treats as a missing
		// argument.
		if (args == null || len <= 0 || inx < 0 || inx + len > args.length)
			return null;
		String t = removeRW(type);
		if (StringUtil.isStringArgument(t))
			return StringUtil.fetchStringArgument(args, inx, len, t, endian);
		char c = t.charAt(1 + sizePrefix(t).length());
		// Upper case reads one big-endian word over the whole length; lower case reads words of
		// the mode's size, each big endian, in little-endian order. Bytes 12 34 56 78 give
		// 0x12345678 for %lU, 0x78563412 for %lu with ENDIAN_8, 0x56781234 with ENDIAN_16.
		int word = Character.isUpperCase(c) ? len
				: Math.min(len, endian == EndianMode.ENDIAN_32 ? 4 : endian == EndianMode.ENDIAN_16 ? 2 : 1);
		long v = 0;
		// At most 8 bytes are read into the long.
		for (int k = 0; k < len && k < 8; k++) {
			int significance = (k / word) * word + (word - 1 - k % word);
			v |= (args[inx + k] & 0xFFL) << (8 * significance);
		}
		if (c == 'f' || c == 'F') {
			// A 4-byte float goes through its decimal text, so 0.1f gives 0.1 rather than
			// 0.10000000149011612.
			if (len == 4)
				return Double.valueOf(Float.toString(Float.intBitsToFloat((int) v)));
			return Double.longBitsToDouble(v);
		}
		boolean signed = "iIjJd".indexOf(c) >= 0;
		// Sign extension from the argument's width: byte 0xFF gives -1 for %hi but 255 for %hu.
		if (signed && len < 8)
			v = (v << (64 - 8 * len)) >> (64 - 8 * len);
		Number nan = getNaNValue(t);
		// Only j/J/k/K types have a marker here, e.g. byte 0xFF for %hk gives NaN.
		if (nan != null && nan.longValue() == v)
			return Double.NaN;
		if (c == 'x' || c == 'X')
			return String.format("%0" + (2 * len) + "X", v);
		// Unsigned 8-byte values above Long.MAX_VALUE become BigInteger: all bytes 0xFF give
		// 18446744073709551615 for %Lu.
		if (!signed && len >= 8 && v < 0)
			return new BigInteger(Long.toUnsignedString(v));
		return v;
	}

	private static String sizePrefix(String t) {
		int i = 1;
		// Collects h, l and L after '%', always leaving one character for the type letter.
		while (i < t.length() - 1 && "hlL".indexOf(t.charAt(i)) >= 0)
			i++;
		return t.substring(1, i);
	}

	private static char headerMarker(String token) {
		// Header tokens look like %T<digit><marker>, e.g. %T2a; the marker's case is ignored.
		if (token != null && token.length() > 3 && token.charAt(1) == 'T' && Character.isDigit(token.charAt(2)))
			return Character.toLowerCase(token.charAt(3));
		return 0;
	}

	private void resetParameterCounters() {
		hexArg = 0;
		parameterArgCount = 0;
		readOnlyArgCount = 0;
		writeOnlyArgCount = 0;
		parameterCrossRefCount = 0;
		derivateArgCount = 0;
		derivateCrossRefCount = 0;
		parameterAccuracyCount = 0;
		crossRefTimestamp = 0;
	}

	/** Reads the next argument and advances the argument index. */
	private Operand readArgument(TRArgument node) {
		String type = node.toString();
		int len = argLength(type);
		Serializable value = fetchArg(argIndex, len, type);
		// The index moves on even when the argument is missing, so later arguments keep their
		// offsets.
		argIndex += len;
		if (value == null) {
			missingArg = true;
			return new Operand(Double.NaN);
		}
		// Text arguments get step 0, so PRECISION walks never change them.
		return new Operand(value, StringUtil.isStringArgument(removeRW(type)) ? 0.0 : step(value));
	}

	/** The smallest change of the value when each argument / cross reference in turn is changed one step up and down. */
	private double calculateSensitivity(TRExpression node, Object data, int startIndex, int count, Operand op) {
		double value = toDouble(op.getRawValue());
		double sensitivity = 0.0;
		// A NaN value gets sensitivity 0 without any walk.
		if (Double.isNaN(value))
			return sensitivity;
		processMode = ProcessMode.PRECISION;
		try {
			// Only positions 0..30 are stepped; later ones keep their value.
			for (int i = 0; i < count && i < 31; i++) {
				// Each position is stepped up and then down, evaluating the whole expression again
				// each time.
				for (int sign = 1; sign >= -1; sign -= 2) {
					combinationMask = 1 << i;
					perturbation = sign;
					argIndex = startIndex;
					parameterArgIndex = 0;
					Operand res = toOperand(node.jjtGetChild(0).jjtAccept(this, data));
					double diff = Math.abs(toDouble(res.getRawValue()) - value);
					// Zero and infinite differences are ignored; the smallest other one wins.
					// Example: 0.5 * %u differs by 0.5 either way, so the sensitivity is 0.5.
					if (diff > 0 && !Double.isInfinite(diff) && (sensitivity == 0.0 || diff < sensitivity))
						sensitivity = diff;
				}
			}
		} finally {
			// Restored even if a walk throws, so later evaluations are not stepped.
			processMode = ProcessMode.DEFAULT;
			combinationMask = 0;
			perturbation = 1;
		}
		return sensitivity;
	}

	/** Counts the argument / cross reference; in PRECISION mode the selected one is changed by the step. */
	private Operand perturb(Operand op, double step) {
		// Every call takes the next position, changed or not, so DEFAULT and PRECISION walks must
		// call it in the same order.
		int inx = parameterArgIndex++;
		if (processMode == ProcessMode.DEFAULT || (combinationMask & (1 << inx)) == 0 || step == 0)
			return op;
		Serializable v = op.getRawValue();
		Serializable res;
		// Integers step by the rounded step and become Long; hex strings stay hex but lose
		// padding, e.g. "0A" + 1 gives "B".
		if (v instanceof Long || v instanceof Integer)
			res = ((Number) v).longValue() + perturbation * Math.round(step);
		else if (v instanceof BigInteger)
			res = ((BigInteger) v).add(BigInteger.valueOf(perturbation * Math.round(step)));
		else if (v instanceof Number)
			res = ((Number) v).doubleValue() + perturbation * step;
		else if (v instanceof String && toLong(v) != null)
			res = Long.toHexString(toLong(v) + perturbation * Math.round(step)).toUpperCase();
		else
			return op;
		return new Operand(res, op.getSensitivity(), op.getAccuracy());
	}

	/** @return the step of a numeric raw argument value: 1 for integers (and hex), the last decimal of a float */
	private static double step(Serializable value) {
		if (value instanceof Double) {
			double d = (Double) value;
			if (Double.isNaN(d) || Double.isInfinite(d))
				return 0.0;
			// One unit of the last decimal: 2.35 gives 0.01, 2.5 gives 0.1, 12.0 gives 1.
			int scale = new BigDecimal(Double.toString(d)).stripTrailingZeros().scale();
			return scale > 0 ? Math.pow(10, -scale) : 1.0;
		}
		return 1.0;
	}

	private Operand numOperation(SNPNode node, Object data, Operand.Operators operator) {
		// Starts from 0.0; with a fixed operator the first child still gets the node's own
		// operator for position 0.
		Operand sum = new Operand(0.0);
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this, data);
			// Children that give no Operand are skipped.
			if (d instanceof Operand)
				sum = Operand.numCalc(i, sum, (Operand) d, operator != null && i > 0 ? operator : Operand.opCalc(i, node.toString()));
		}
		return sum;
	}

	private Operand bitOperation(SNPNode node, Object data, Operand.Operators operator) {
		Operand sum = new Operand(0.0);
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this, data);
			if (d instanceof Operand)
				sum = Operand.bitCalc(i, sum, numericOperand((Operand) d), operator != null ? operator : Operand.opCalc(i, node.toString()));
		}
		return sum;
	}

	private String joinChildren(SNPNode node, Object data) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this, data);
			if (d != null) {
				// Non-null parts, joined by single spaces.
				if (sb.length() > 0)
					sb.append(' ');
				sb.append(d);
			}
		}
		return sb.toString();
	}

	/** @return the operand with BigDecimal / BigInteger values turned into Double / Long */
	private static Operand numericOperand(Operand op) {
		Serializable v = op.getRawValue();
		if (v instanceof BigDecimal)
			return new Operand(((BigDecimal) v).doubleValue(), op.getSensitivity(), op.getAccuracy());
		if (v instanceof BigInteger)
			return new Operand(((BigInteger) v).longValue(), op.getSensitivity(), op.getAccuracy());
		return op;
	}

	private static Operand toOperand(Object o) {
		if (o instanceof Operand)
			return (Operand) o;
		if (o instanceof ArgumentWrapper && ((ArgumentWrapper) o).value instanceof Operand)
			return (Operand) ((ArgumentWrapper) o).value;
		// Any other result, null included, becomes NaN.
		return new Operand(Double.NaN);
	}

	private static double toDouble(Serializable v) {
		if (v instanceof Number)
			return ((Number) v).doubleValue();
		Long l = toLong(v);
		return l != null ? l : Double.NaN;
	}

	/** @return the value as long (Strings are hex digits), null if it is not numeric */
	private static Long toLong(Object v) {
		if (v instanceof Operand)
			v = ((Operand) v).getRawValue();
		// NaN and infinity count as non-numeric.
		if (v instanceof Double && (((Double) v).isNaN() || ((Double) v).isInfinite()))
			return null;
		if (v instanceof BigDecimal)
			return ((BigDecimal) v).setScale(0, java.math.RoundingMode.HALF_UP).longValue();
		if (v instanceof Number)
			return v instanceof Double || v instanceof Float ? Math.round(((Number) v).doubleValue()) : ((Number) v).longValue();
		if (v instanceof String) {
			try {
				// Strings are hex, read unsigned: "FFFFFFFFFFFFFFFF" gives -1.
				return Long.parseUnsignedLong(((String) v).trim(), 16);
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static BigDecimal parseDecimal(String s) {
		try {
			return new BigDecimal(s.trim());
		} catch (NumberFormatException e) {
			return null;
		}
	}
}
