package org.melnolin.utilities;

/**
 * Converts the control characters of a message description to and from their backslash forms
 * (\n, \r, \t), which the description grammar accepts alike, so that a description can be edited on one line.
 */
public final class RegexUtil {

	private RegexUtil() {
	}

	/**
	 * @param text a description with control characters
	 * @return the description with newline, carriage return and tab written as \n, \r and \t
	 */
	public static String escapeString(String text) {
		return text.replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t");
	}

	/**
	 * @param text a description with \n, \r and \t sequences
	 * @return the description with those sequences turned into the control characters
	 */
	public static String unEscapeString(String text) {
		return text.replace("\\n", "\n").replace("\\r", "\r").replace("\\t", "\t");
	}
}
