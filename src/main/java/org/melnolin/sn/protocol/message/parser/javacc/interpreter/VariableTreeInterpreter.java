/*
 * Builds a tree of variable nodes from parsed device descriptions. The device visit walks
 * descriptions, structures and options with an empty path. Each structure appends its name to the
 * dotted path, creates a STRUCTURE variable and registers its node by that path. Each assignment
 * evaluates its value expression into a PARAMETER variable carrying unit, timestamp, list values,
 * access and flags. Nodes hang under the structure registered for their parent path, otherwise
 * under a synthetic "var" root, and only paths matching the root prefix are kept; an init method
 * must run first to reset map, root and prefix.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.SimpleNode;
import org.melnolin.sn.protocol.message.parser.javacc.TRArgument;
import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRGeneralExpression;
import org.melnolin.sn.protocol.message.parser.javacc.TRList;
import org.melnolin.sn.protocol.message.parser.javacc.TROption;
import org.melnolin.sn.protocol.message.parser.javacc.TRPrecision;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;
import org.melnolin.utilities.UnitUtil;

/**
 * Interpreter to build a tree of structure and parameter variables from the
 * device message descriptions, optionally limited to a given root prefix.
 *
 */
public class VariableTreeInterpreter extends MessageInterpreter {

	/**
	 * Maps each added structure path, such as "a.b", to its node so that children can find their
	 * parent.
	 */
	private final HashMap<String, SNTreeNode> structures = new HashMap<String, SNTreeNode>();

	/**
	 * Set by a list visit during value evaluation, read by the enclosing assignment, then cleared.
	 */
	private Map<String, Operand> lastListValues = null;

	private SNTreeNode rootNode = null;

	private String rootPrefix = "";

	/**
	 * Set when the parameters ask for arguments; it also turns the cache off.
	 */
	private boolean addArgsList = false;

	/**
	 * Argument values of the current assignment, cleared for each assignment; argValuesInx marks
	 * where the next default-mode value is inserted.
	 */
	private List<String> argValues = new ArrayList<String>();

	private int argValuesInx = 0;
	
	/**
	 * Switched on by a "%#" text segment and off again at the start of each description.
	 */
	boolean streamMode = false;

	public VariableTreeInterpreter() {

	}

	public void init(DeviceCallable session, Variable root, Properties params) {
		// A null root gives an empty prefix, which matches every path.
		String prefix = (root != null) ? root.getName() : "";
		init(session, prefix, params);
	}

	public void init(DeviceCallable session, String parameter, Properties params) {
		sessionCB = session;
		argIndex = 0;
		structures.clear();
		rootNode = null;
		rootPrefix = parameter;
		parseParameters(params);
		if (DeviceAccess.includeArgs(params)) {
			addArgsList = true;
			useCache = false;
		}
	}

	public void init(DeviceCallable session, Variable root) {
		init(session, root, null);
	}
	
	public Object visit(SimpleNode node, Object data) {
    	return null;
    }

	public Object visit(TRDevice node, Object data) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure
					|| node.jjtGetChild(i) instanceof TROption) {
				node.jjtGetChild(i).jjtAccept(this, "");
			}
		}

		// check root is matching AND remove root
		if (rootNode != null && rootNode.getUserObject() != null) {
			Variable rootvar = (Variable) rootNode.getUserObject();
			// The synthetic root is dropped here. A single child becomes the root whatever its
			// name, while with several children only one named exactly like the prefix replaces
			// it; otherwise the "var" root itself is returned.
			if (rootvar.getName().equals("var") && rootPrefix != null) {
				if (rootNode.getChildCount() == 1) {
					rootNode = (SNTreeNode) rootNode.getChildAt(0);
				} else if (rootNode.getChildCount() > 1) {
					for (int i = 0; i < rootNode.getChildCount(); i++) {
						SNTreeNode c = (SNTreeNode) rootNode.getChildAt(i);
						Variable ch = (Variable) c.getUserObject();
						if (ch.getName().equals(rootPrefix)) {
							rootNode = c;
							break;
						}
					}
				}
			}
		}

		return rootNode;
	}

	public Object visit(TRDescription node, Object data) {
		initArgs(node.getID(), true, true, false);
		// Resetting streamMode here keeps a "%#" marker from reaching the parameters of later
		// descriptions.
		argTimestamp = sessionCB.getLastUpdated(currentMsg);
		streamMode = false;
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (node.jjtGetChild(i) instanceof TRAssignment || node.jjtGetChild(i) instanceof TRDataStructure
					|| node.jjtGetChild(i) instanceof TROption) {
				node.jjtGetChild(i).jjtAccept(this, data);
			} else {
				node.jjtGetChild(i).jjtAccept(this, data);
			}
		}
		return null;
	}

	public Object visit(TRDataStructure node, Object data) {
		if (node.jjtGetNumChildren() > 0) {
			String prefix = (String) node.jjtGetChild(0).jjtAccept(this, data);
			// currentScope grows by one dotted segment for each nested structure.
			if (currentScope == null)
				currentScope = prefix;
			else
				currentScope += "." + prefix;

			String param = "";
			if (data instanceof String)
				param = (String) data;
			String structure = param + ((param.length() > 0) ? "." : "") + prefix;

			int inx = structure.indexOf(rootPrefix);
			int prefixLen = rootPrefix.length();
			// The prefix may occur anywhere in the path but must end at a segment boundary.
			// Example: prefix "a.b" matches "a.b" and "a.b.c" but not "a.bc".
			if (inx >= 0
					&& (prefixLen == 0 || (inx + prefixLen == structure.length() || structure.charAt(inx + prefixLen) == '.'))) {
				Variable v = new Variable(structure, "", null, argTimestamp, Variable.Type.STRUCTURE);
				// Vector structures take read-write or read-only access from the session; all
				// other structures are read-only.
				if (sessionCB.isVector(structure)) {
					v.setVector(true);
					v.setAccess(sessionCB.isSettable(structure) ? Variable.Access.READ_WRITE : Variable.Access.READ_ONLY);
				} else {
					v.setAccess(Variable.Access.READ_ONLY);
				}

				SNTreeNode newNode = new SNTreeNode(v);
				if (!excludeMode) {
					addNode(newNode, param);
					structures.put(structure, newNode);
				}
			}

			// Children are visited with this structure's path even when the structure itself was
			// filtered out, so deeper matching paths are still found.
			for (int i = 1; i < node.jjtGetNumChildren(); i++) {
				if (node.jjtGetChild(i) instanceof TRAssignment || node.jjtGetChild(i) instanceof TRDescription
						|| node.jjtGetChild(i) instanceof TRDataStructure || node.jjtGetChild(i) instanceof TROption) {
					node.jjtGetChild(i).jjtAccept(this, structure);
				} else {
					node.jjtGetChild(i).jjtAccept(this, structure);
				}
			}
		}
		return null;
	}

	public Object visit(TRAssignment node, Object data) {
		currentParameter = null;
		lastArgValue = null;
		if (addArgsList) {
			argValues.clear();
			argValuesInx = 0;
		}
		if (node.jjtGetNumChildren() > 0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if (d instanceof String) {
				if (node.jjtGetNumChildren() > 1) {
					String parameterName = (String) d;
					if (data instanceof String) {
						String param = (String) data;
						final String structure = param + ((param.length() > 0) ? "." : "") + parameterName;
						currentParameter = structure;

						InterpreterParameterVars vars = sessionCB.getInterpreterVars(currentParameter, currentScope,
								false);
						// Without interpreter variables for this parameter, the value expression
						// is not evaluated at all.
						if (vars != null) {
							argIndex = vars.arg_index;
						} else {
							return null;
						}

						// Any path containing the prefix gets its value evaluated and a variable
						// built. The stricter segment-boundary check comes only before the node is
						// added.
						if (structure.indexOf(rootPrefix) >= 0) {
							Object value = node.jjtGetChild(1).jjtAccept(this, data);
							String unit = null;
							if (node.jjtGetNumChildren() > 2) {
								Object u = node.jjtGetChild(2).jjtAccept(this, data);
								if (u instanceof String) {
									unit = (String) u;
								}
							}
							long ts = getArgTimestamp(parameterCrossRefCount > 0);

							lastListValues = vars.list_values;

							Variable var;
							if (value instanceof Operand) {
								var = new Variable(structure, ((Operand) value).getRawValue(), unit, ts,
										Variable.Type.PARAMETER);
								var.setPrecision(((Operand) value).getSensitivity());
								var.setAccuracy(((Operand) value).getAccuracy());
							} else {
								var = new Variable(structure, (value instanceof Serializable) ? (Serializable) value
										: null, unit, ts, Variable.Type.PARAMETER);
							}

							if (lastListValues != null && lastListValues.size() > 0) {
								boolean calcVals = false;
								String[] vals;
								// Synced list values come from the session cache. Otherwise, with
								// masking enabled, the allowed values are filtered by a mask taken
								// from the expression or, failing that, from the last read
								// argument.
								if (sessionCB.isListValuesSynced(currentParameter)) {
									vals = sessionCB.getCachedListValues(currentParameter);
									if (vals != null) {
										if (vars.mask_enabled && vals.length == 1) {
											var.setMasked(true);
										}
									}
								} else {
									if (vars.mask_enabled) {
										Operand statMask = getStaticMask(node.jjtGetChild(1).jjtGetChild(0));
										if (statMask == null)
											statMask = lastArgValue;
										if (statMask != null)
											calcVals = true;
										if (statMask != null)
											vals = filterOutInvalidListValues(lastListValues, statMask);
										else
											vals = lastListValues.keySet().toArray(new String[lastListValues.size()]);
										// A mask that leaves a single allowed value marks the
										// variable as masked.
										if (vals.length == 1) {
											var.setMasked(true);
										}
									} else {
										vals = lastListValues.keySet().toArray(new String[lastListValues.size()]);
									}
								}
								var.setListValues(vals);
								// Only mask-filtered lists are cached, and only while caching is
								// on.
								if (useCache && calcVals) {
									sessionCB.setCachedListValues(currentParameter, vals);
								}
								var.setListRawInx(listRawValue);
							}
							lastListValues = null;
							var.setStatus(sessionCB.getStatus(structure));

							// Access becomes read-only when every argument is read-only and
							// write-only when every argument is write-only; mixed arguments leave
							// the access unchanged.
							if (readOnlyArgCount == parameterArgCount) {
								var.setAccess(Variable.Access.READ_ONLY);
							} else if (writeOnlyArgCount == parameterArgCount) {
								var.setAccess(Variable.Access.WRITE_ONLY);
							}
							if (hexArg > 0) {
								// Hex mode applies only to parameters with a single argument.
								if (parameterArgCount == 1) {
									var.setHexMode(argLen);
								}
							}
							if (currentHidden) {
								var.setHidden(true);
							}
							if (addArgsList) {
								var.setArgValues(argValues.toArray(new String[argValues.size()]));
							}
							
							var.setNaNPossible(vars.nanArgument);
							if (streamMode) {
								var.setStreamSection(true);
							}

							if (convertUnit)
								UnitUtil.processVariable(var);

							SNTreeNode newNode = new SNTreeNode(var);

							int inx = structure.indexOf(rootPrefix);
							int prefixLen = rootPrefix.length();
							// The node is added only outside exclude mode, only when hidden
							// parameters are displayed or this one is visible, and only when the
							// path matches the prefix at a segment boundary.
							if (!excludeMode
									&& (displayHidden || !currentHidden)
									&& inx >= 0
									&& (prefixLen == 0 || (inx + prefixLen == structure.length() || structure
											.charAt(inx + prefixLen) == '.'))) {
								addNode(newNode, (String) data);
							}

							currentParameter = null;

							return value;
						}
					} else {
						// not relevant
						node.jjtGetChild(1).jjtAccept(this, data);
					}
				}
			}
		}
		// Assignments without a name string or a value child, without a path, or whose path lacks
		// the prefix yield null.
		return null;
	}

	/**
	 * Returns the bare unit text, or an empty string when none is found.
	 */
	public Object visit(TRUnit node, Object data) {
		String s = "";
		if (node.jjtGetNumChildren() > 0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if (d instanceof String) {
				s = (String) d;
			}
		}
		return s;
	}
	
	@Override
	public synchronized Object visit(TRTextSegment node, Object data) {
		String s = node.toString();
		if (s.equals("%#")) {
			streamMode = true;
		}
		return super.visit(node, data);
	}

	public Object visit(TRGeneralExpression node, Object data) {
		missingArg = false;
		lastListValues = null;
		listRawValue = null;
		// When the second child is a list, the list node itself is passed as data to the
		// expression instead of the path.
		if (node.jjtGetNumChildren() > 0 && node.jjtGetChild(0) instanceof TRExpression) {
			Object ap = data;
			if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRList) {
				ap = node.jjtGetChild(1);
			}
			Object d = node.jjtGetChild(0).jjtAccept(this, ap);

			double accuracy = Double.NaN;
			// A precision child gives the accuracy, which is cached for the current parameter and
			// applied to the operand only if no argument was missing.
			if (node.jjtGetNumChildren() > 1 && node.jjtGetChild(1) instanceof TRPrecision) {
				accuracy = (Double) node.jjtGetChild(1).jjtAccept(this, data);
				sessionCB.setCachedAccuracy(currentParameter, accuracy);
			}

			if (d instanceof Operand) {
				Operand op = (Operand) d;
				if (!Double.isNaN(accuracy) && !missingArg) {
					op.setAccuracy(accuracy);
				}
				return (Operand) op;
			} else {
				return d;
			}
		}
		return null;
	}

	public Object visit(TRTextFormat node, Object data) {
		String s = node.toString();
		boolean included = isHeaderIncluded(s);
		// Header levels come from the digit after the 'T'. A rejected header excludes everything
		// until an included header with an equal or lower level number appears.
		if (s.length() > 1 && s.charAt(1) == 'T') {
			if (Character.isDigit(s.charAt(2))) {
				int digit = Character.digit(s.charAt(2), 10);
				if (excludeMode && digit <= headerLevel && included) {
					excludeMode = false;
					headerLevel = 9;
				}
				if (!included && (!excludeMode || digit <= headerLevel)) {
					excludeMode = true;
					headerLevel = digit;
				}
			}
		}

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			Object d = node.jjtGetChild(i).jjtAccept(this, data);
			sb.append(d);
		}

		return s;
	}

	public Object visit(TRList node, Object data) {
		// Records the list's values before the base evaluation so that the enclosing assignment
		// can attach them.
		lastListValues = getListValues(node);
		return super.visit(node, data);
	}

	private void checkArgList(Operand op) {
		// Values are recorded only in default processing mode. Accuracy-expression values are
		// appended; other values are inserted at argValuesInx, which then moves to the end.
		// Example: inserting x into [] gives [x] with index 1, appending y gives [x, y], and
		// inserting z gives [x, z, y] with index 3.
		if (addArgsList && processMode == ProcessMode.DEFAULT) {
			if (argAccuracyExpressionCalculation) {
				argValues.add(op.getValue().toString());
			} else {
				argValues.add(argValuesInx, op.getValue().toString());
				argValuesInx = argValues.size();
			}
		}
	}

	/**
	 * Override the call to process the arguments for read arguments and limits.
	 */
	public Object visit(TRArgument node, Object data) {
		Operand op = (Operand) super.visit(node, data);

		// always return read argument for limit check!
		if (processMode == ProcessMode.DEFAULT && node.toString().startsWith("%<")) {
			// A copy of each read argument, marked by a "%<" prefix, becomes the fallback mask for
			// list filtering.
			lastArgValue = new Operand(op.getRawValue(), op.getSensitivity(), op.getAccuracy());
		}

		checkArgList(op);

		return op;
	}

	protected Object fetchArgBasic(TRArgument node, Object data) {
		// Basic fetches feed the argument list as well.
		Operand op = (Operand) super.fetchArgBasic(node, data);
		checkArgList(op);
		return op;
	}

	protected void addNode(SNTreeNode node, String prefix) {
		// A node whose parent path is not registered, including a top-level node with an empty
		// path, goes under the "var" root, which is created on first use.
		if (structures.containsKey(prefix)) {
			SNTreeNode parent = structures.get(prefix);
			parent.add(node);
		} else {
			if (rootNode == null) {
				rootNode = new SNTreeNode(new Variable("var", null, null, Variable.Type.STRUCTURE));
				rootNode.add(node);
			} else {
				rootNode.add(node);
			}
		}
	}

}
