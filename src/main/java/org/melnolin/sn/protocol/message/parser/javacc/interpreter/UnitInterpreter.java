/*
 * Extracts the unit string of one parameter. An assignment yields the result of its third child
 * only when the name from its first child equals the parameter name passed as data. A unit node
 * wraps its child text in brackets, giving "[V]" for "V", or "[]" when no text is found.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;
import org.melnolin.sn.protocol.message.parser.javacc.TRUnit;

public class UnitInterpreter extends ParaInterpreter {

	public UnitInterpreter() {

	}

	public Object visit(TRAssignment node, Object data) {
		if (node.jjtGetNumChildren() > 0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if (d instanceof String) {
				if (node.jjtGetNumChildren() > 2) {
					Object value = node.jjtGetChild(2).jjtAccept(this, data);
					if (data instanceof String && d.equals((String) data)) {
						if (value instanceof String) {
							return value;
						}
					}
				}
			}
		}
		return null;
	}

	public Object visit(TRUnit node, Object data) {
		String s = "[]";
		if (node.jjtGetNumChildren() > 0) {
			Object d = node.jjtGetChild(0).jjtAccept(this, data);
			if (d instanceof String) {
				s = "[" + (String) d + "]";
			}
		}
		return s;
	}

}
