/*
 * Groups mutable interpreter state as public fields with defaults: counters at zero, boolean
 * flags, an empty parent structure name, EndianMode.ENDIAN_8, and null for the root assignment,
 * the unit, the list values and the argument type.
 */
package org.melnolin.sn.protocol.message.parser.javacc.interpreter;

import java.util.Map;

import org.melnolin.sn.protocol.message.parser.javacc.TRAssignment;

public class InterpreterParameterVars {
	public int msgno = 0;
	public int arg_index = 0;
	public int arg_length = 0;
	public int maxValueLength = 0;
	public int accuracy_arg_length = 0;
	public int parameter_arg_count = 0;
	public int derivateArgCount = 0;
	public int parameter_crossref_count = 0;
	public int derivateCrossrefCount = 0;
	public int parameter_accuracy_count = 0;
	public int read_only_arg_count = 0;
	public int write_only_arg_count = 0;
	public boolean nanArgument = false;
	public boolean floatArgument = false;
	public int hex_arg = 0;
	public boolean hidden = false;
	
	public String parent_structure = "";
	public EndianMode endian = EndianMode.ENDIAN_8;
	public TRAssignment root = null;
	public String unit = null;
	/**
	 * Stays null until a caller assigns a map from names to operands.
	 */
	public Map<String, Operand> list_values = null;
	public boolean listModifier = false;
	public boolean linear_expression = true;
	public boolean linear_calculation = false;
	
	public boolean mask_enabled = false;
	
	public String arg_type = null;
	/**
	 * Starts as an Integer zero through autoboxing.
	 */
	public Number coeficient = 0;
}
