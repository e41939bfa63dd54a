package org.melnolin.sn.services;

import java.util.Locale;

/**
 * Tells the operating system the program runs on.
 */
public final class OSValidator {

	/**
	 * A missing property yields an empty name, so both checks return false.
	 */
	private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

	private OSValidator() {
	}

	public static boolean isWindows() {
		return OS.contains("win");
	}

	public static boolean isLinux() {
		return OS.contains("linux");
	}
}
