/*
 * Collects parameter variables, plus header texts when separating, into a buffer and cuts that
 * buffer into consecutive arrays, which the device visit returns as a list. The buffer is flushed
 * into a new array at each header, at each line-break or tab segment and at the end of the device.
 * Once a "%#" segment has switched on stream mode, it is also flushed around every variable. A
 * header that isHeaderIncluded rejects turns on exclude mode, which keeps all variables out until
 * an included header of the same or a lower level number appears.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.DeviceCallable;
import org.melnolin.sn.protocol.message.parser.javacc.TRDataStructure;
import org.melnolin.sn.protocol.message.parser.javacc.TRDescription;
import org.melnolin.sn.protocol.message.parser.javacc.TRDevice;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextFormat;
import org.melnolin.sn.protocol.message.parser.javacc.TRTextSegment;

/**
 * Interpreter to split a singular long variable list to individual arrays.
 * Individual lists are split by headers or by breaks in the communication
 * stream, e.g. marked by line break or tab characters.
 *
 */
public class VariableListInterpreter extends VariableTreeInterpreter {

	private final List<Variable> tempVariables = new ArrayList<Variable>();

	private final List<Variable[]> variables = new ArrayList<Variable[]>();

	private boolean separate = true;

	public VariableListInterpreter() {

	}

	/**
	 * separate is stored after the base init; every flush point except the final device flush
	 * depends on it.
	 */
	public void init(DeviceCallable session, Variable root, Properties params, boolean separate) {
		super.init(session, root, params);
		this.separate = separate;
		parseParameters(params);
	}

	public Object visit(TRDevice node, Object data) {
		for (int i = 0; i < node.jjtGetNumChildren(); i++) {
			if (node.jjtGetChild(i) instanceof TRDescription || node.jjtGetChild(i) instanceof TRDataStructure) {
				node.jjtGetChild(i).jjtAccept(this, "");
			}
		}

		processVariableArray();

		return variables;
	}

	public Object visit(TRTextFormat node, Object data) {
		final String s = node.toString();
		final boolean included = isHeaderIncluded(s);
		if (s.length() > 1 && s.charAt(1) == 'T') {
			if (separate)
				processVariableArray();

			if (Character.isDigit(s.charAt(2))) {
				int digit = Character.digit(s.charAt(2), 10);
				// Example: an excluded level-2 header sets headerLevel to 2. A later included
				// level-3 header leaves exclusion on, while an included level-1 header ends it and
				// resets the level to 9.
				if (excludeMode && digit <= headerLevel && included) {
					excludeMode = false;
					headerLevel = 9;
				}
				if (!included && (!excludeMode || digit <= headerLevel)) {
					excludeMode = true;
					headerLevel = digit;
				}
			}

			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < node.jjtGetNumChildren(); i++) {
				Object d = node.jjtGetChild(i).jjtAccept(this, data);
				sb.append(d);
			}

			SNTreeNode newNode = new SNTreeNode(new Variable(s, sb.toString(), null, Variable.Type.TEXT));
			addNode(newNode, null);
			// The header text becomes an array of its own, so the variables that follow start a
			// new group.
			if (!excludeMode && separate)
				processVariableArray();
		}

		return s;
	}

	@Override
	public synchronized Object visit(TRTextSegment node, Object data) {
		String s = node.toString();
		if (s.equals("%#")) {
			streamMode = true;
		}
		if (separate) {
			if (s.equals("\n") || s.equals("\\n") || s.equals("\r") || s.equals("\\r") || s.equals("\t")
					|| s.equals("\\t")) {
				processVariableArray();
			}
		}
		return super.visit(node, data);
	}

	protected void addNode(SNTreeNode node, String prefix) {
		if (excludeMode) {
			return;
		}

		if (node != null && node.getUserObject() != null) {
			Variable var = (Variable) node.getUserObject();
			// Structure variables are never collected, and header texts are collected only when
			// separating.
			if (var.getType() == Variable.Type.PARAMETER || (var.getType() == Variable.Type.TEXT && separate)) {
				if (streamMode && separate) {
					processVariableArray();
				}
				tempVariables.add(var);
				if (streamMode && separate) {
					processVariableArray();
				}
			}
		}
	}

	private void processVariableArray() {
		if (!tempVariables.isEmpty()) {
			Variable[] vars = new Variable[tempVariables.size()];
			tempVariables.toArray(vars);
			variables.add(vars);
		}
		tempVariables.clear();
	}

}
