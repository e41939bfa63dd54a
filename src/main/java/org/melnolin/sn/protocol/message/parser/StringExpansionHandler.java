/*
 * Rewrites a device description so that compact vector notations become one braced assignment per
 * element. processDescription runs fixed passes in order: an in-place byte substitution, then
 * pseudo-vector lists split on '@', then index-range expansions whose expressions may refer to
 * other vectors. Each pass re-scans until its pattern no longer matches. The reference helpers
 * serve only the range pass, turning name[...] references into per-element names. A malformed size
 * or range raises ParseException.
 */
package org.melnolin.sn.protocol.message.parser;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StringExpansionHandler {
	private static final String CHAR = "[a-zA-Z._#~@]";
	private static final String CHAR_FULL = "[a-zA-Z0-9_\\./'\\#~@\\[\\]]";
	private static final String CHAR_DIG = "[a-zA-Z0-9_\\./'\\#~@]";
	private static final String EXPRESSION_FULL = "[^\\|\\}]";
	private static final String UNIT_FULL = "[^\\|\\}\\[\\]]";
	private static final String UNIT = "(\\[(" + UNIT_FULL + ")+\\])?";
	private static final String DELIMITER = "@";
	/**
	 * Matches "{:name}={a@b@c}" or the '#' form, with an optional "[n]" size on the name and an
	 * optional trailing "[unit]".
	 */
	private static final Pattern vectorPattern = Pattern.compile(
			"\\{" + "(:|#)" + "(" + CHAR + ")(" + CHAR_FULL + ")*" + "\\}=\\{((" + EXPRESSION_FULL + ")+" + DELIMITER + ")+("
					+ EXPRESSION_FULL + ")+" + "\\}" + UNIT);
	/**
	 * Matches a declaration that carries "[n]" or "[s:e]" on the name and has a single expression
	 * as its value.
	 */
	private static final Pattern expandVectorPattern = Pattern.compile(
			"\\{" + "(:|#)" + "(" + CHAR + ")(" + CHAR_DIG + ")*" + "\\[[0-9]+(:[0-9]+)?\\]\\}=\\{(" + EXPRESSION_FULL + ")+" + "\\}" + UNIT);
	/**
	 * Matches references such as "x[]", "x[2]" or "x[2:]" inside an expression.
	 */
	private static final Pattern vectorReferencePattern = Pattern.compile(
			"(" + CHAR + ")(" + CHAR_DIG + ")*" + "\\[((:)?[0-9]+((:([0-9])?)+)?)?\\]");

	/**
	 * The pseudo-vector pass runs first, so an assignment whose value contains '@' is split as a
	 * list even when its name carries a range. The result is encoded with the platform default
	 * charset, not US-ASCII.
	 */
	public byte[] processDescription(byte[] description) throws ParseException {
		replaceCharacters(description);
		String desc = new String(description, StandardCharsets.US_ASCII);
		desc = handlePseudoVectors(desc);
		desc = handleVectorExpansion(desc);

		return desc.getBytes();
	}

	/**
	 * Changes the caller's array in place, so the caller sees the substituted bytes after the
	 * call.
	 */
	private void replaceCharacters(byte[] description) {
		for (int i = 0; i < description.length; ++i) {
			if (description[i] == 17) {
				description[i] = '#';
			}
		}
	}

	private String handlePseudoVectors(String description) throws ParseException {
		String newDescription = description;
		boolean match = false;
		do {
			// Each round matches again from the start of the updated text, and String.replace
			// swaps every identical occurrence at once.
			Matcher m = vectorPattern.matcher(newDescription);
			if (m.find()) {
				match = true;
				String data = m.group();
				String dataProcess = data;
				int assignInx = data.indexOf('=');
				String unit = null;
				// The unit is the last bracketed suffix; UNIT_FULL excludes brackets, so a unit
				// cannot contain '['.
				if (data.endsWith("]")) {
					int unitInx = data.lastIndexOf('[');
					unit = data.substring(unitInx);
					dataProcess = data.substring(0, unitInx);
				}
				// The declaration keeps its ':' or '#' prefix and drops '{' and the '}' before
				// '='; the vector text drops "={" and the closing brace.
				String declaration = dataProcess.substring(1, assignInx - 1);
				String vector = dataProcess.substring(assignInx + 2, dataProcess.length() - 1);
				String[] parts = vector.split(DELIMITER);
				// Example: "{:v[3]}={1@ 2@3}[m]" declares 3 and has 3 parts, giving
				// "{:v0}={1}[m]{:v1}={2}[m]{:v2}={3}[m]" with each part trimmed. Without a size
				// suffix, the part count is not checked.
				if (declaration.contains("[") && declaration.endsWith("]")) {
					int braceInx = declaration.indexOf('[');
					String vecLen = declaration.substring(braceInx + 1, declaration.length() - 1);
					int len = 0;
					try {
						len = Integer.parseInt(vecLen);
					} catch (NumberFormatException e) {
						throw new ParseException("Unable to calculate vector size in " + data, braceInx + 1);
					}
					if (len != parts.length) {
						throw new ParseException("Vector size does not match declared size " + data, braceInx + 1);
					}
					declaration = declaration.substring(0, braceInx);
				}
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < parts.length; ++i) {
					sb.append("{").append(declaration).append(i).append("}=").append("{").append(parts[i].trim()).append("}")
							.append(unit != null ? unit : "");
				}
				newDescription = newDescription.replace(data, sb.toString());
			} else {
				match = false;
			}
		} while (match);

		return newDescription;
	}

	private String handleVectorExpansion(String description) throws ParseException {
		String newDescription = description;
		boolean match = false;
		do {
			Matcher m = expandVectorPattern.matcher(newDescription);
			if (m.find()) {
				match = true;
				String data = m.group();
				String dataProcess = data;
				int assignInx = data.indexOf('=');
				String unit = null;
				if (data.endsWith("]")) {
					int unitInx = data.lastIndexOf('[');
					unit = data.substring(unitInx);
					dataProcess = data.substring(0, unitInx);
				}
				String declaration = dataProcess.substring(1, assignInx - 1);
				String expression = dataProcess.substring(assignInx + 2, dataProcess.length() - 1);
				// "[3]" gives start 0 and end 2, and "[2:4]" gives 2 to 4 inclusive; "[0]" gives
				// end -1, which fails the range check.
				int braceInx = declaration.indexOf('[');
				String vecLen = declaration.substring(braceInx + 1, declaration.length() - 1);
				int colon = vecLen.indexOf(':');
				int start = 0;
				int end = 0;
				if (colon > 0) {
					String startNum = vecLen.substring(0, colon);
					String endNum = vecLen.substring(colon + 1, vecLen.length());
					try {
						start = Integer.parseInt(startNum);
						end = Integer.parseInt(endNum);
					} catch (NumberFormatException e) {
						throw new ParseException("Unable to calculate vector size in " + data, braceInx + 1);
					}
				} else {
					String startNum = vecLen.substring(0, vecLen.length());
					try {
						end = Integer.parseInt(startNum) - 1;
					} catch (NumberFormatException e) {
						throw new ParseException("Unable to calculate vector size in " + data, braceInx + 1);
					}
				}
				if (start > end) {
					throw new ParseException("Invalid vector range " + data + " " + start + ":" + end, braceInx + 1);
				}
				declaration = declaration.substring(0, braceInx);
				// A name ending in a digit gets "_", so "v2[2]" yields v2_0 and v2_1 rather than
				// v20 and v21.
				String appendage = Character.isDigit(declaration.charAt(declaration.length() - 1)) ? "_" : "";
				StringBuilder sb = new StringBuilder();
				// References are parsed once per declaration. In the loop, i is the element number
				// and count is the 0-based position within the range.
				List<VectorReference> vectorReferences = parseVectorReferences(expression);
				int count = 0;
				for (int i = start; i <= end; ++i) {
					String expressionEntry;
					expressionEntry = processExpressionReferences(expression.trim(), vectorReferences, i, count);
					sb.append("{").append(declaration).append(appendage).append(i).append("}=").append("{")
							.append(expressionEntry).append("}").append(unit != null ? unit : "");
					++count;
				}
				newDescription = newDescription.replace(data, sb.toString());
			} else {
				match = false;
			}
		} while (match);

		return newDescription;
	}

	/**
	 * A bound of -1 marks an index that was not given.
	 */
	private final class VectorReference {
		public final String rawEntry;
		public final String parameter;
		public final int startInx;
		public final int endInx;

		VectorReference(String rawEntry, String parameter, int startInx, int endInx) {
			this.rawEntry = rawEntry;
			this.parameter = parameter;
			this.startInx = startInx;
			this.endInx = endInx;
		}
	}

	/**
	 * Example: for the range 2..4 and the expression "x[] + z[1:] + w[0]", the element with i=3
	 * and count=1 becomes "x3 + z2 + w0". Replacement is textual on rawEntry, so identical
	 * references change together.
	 */
	private String processExpressionReferences(String expressionEntry, List<VectorReference> vectorReferences, int index,
			int count) {
		if (vectorReferences.isEmpty()) {
			return expressionEntry;
		}
		String expression = expressionEntry;
		for (VectorReference ref : vectorReferences) {
			int referenceIndex;
			if (ref.startInx == ref.endInx) {
				referenceIndex = (ref.startInx >= 0 ? ref.startInx : index);
			} else if (ref.endInx < 0) {
				referenceIndex = ref.startInx + count;
			} else {
				referenceIndex = count;
			}
			String modifiedEntry = ref.parameter + referenceIndex;
			expression = expression.replace(ref.rawEntry, modifiedEntry);
		}
		return expression;
	}

	private List<VectorReference> parseVectorReferences(String expression) throws ParseException {
		List<VectorReference> references = new ArrayList<VectorReference>();
		Matcher m = vectorReferencePattern.matcher(expression);
		while (m.find()) {
			String match = m.group();
			VectorReference ref = parseVectorReference(match);
			references.add(ref);
		}

		return references;
	}

	/**
	 * Accepts only "[]" (start and end -1), "[n]" (start and end n) and "[n:]" (start n, end -1);
	 * "[:n]" and "[n:m]" raise ParseException. A name ending in a digit gets "_", matching how
	 * declarations are renamed.
	 */
	private VectorReference parseVectorReference(String entry) throws ParseException {
		int start = -1;
		int end = -1;
		int braceInx = entry.indexOf('[');
		String parameter = entry.substring(0, braceInx);
		if (Character.isDigit(parameter.charAt(parameter.length() - 1))) {
			parameter += "_";
		}
		String vecLen = entry.substring(braceInx + 1, entry.length() - 1);
		if (!vecLen.isEmpty()) {
			int colon = vecLen.indexOf(':');
			if (colon < 0) {
				String startNum = vecLen.substring(0, vecLen.length());
				try {
					start = Integer.parseInt(startNum);
					end = start;
				} catch (NumberFormatException e) {
					throw new ParseException("Unable to calculate vector size in " + entry, braceInx + 1);
				}
			} else {
				String startNum = vecLen.substring(0, colon);
				String endNum = vecLen.substring(colon + 1, vecLen.length());
				if (startNum.isEmpty() || !endNum.isEmpty()) {
					throw new ParseException("Invalid vector range " + entry + " " + start + ":" + end, braceInx + 1);
				}
				try {
					start = Integer.parseInt(startNum);
					end = -1;
				} catch (NumberFormatException e) {
					throw new ParseException("Unable to calculate vector size in " + entry, braceInx + 1);
				}
			}
		}
		return new VectorReference(entry, parameter, start, end);
	}
}
