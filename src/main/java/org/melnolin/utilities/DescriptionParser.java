package org.melnolin.utilities;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.utilities.drivers.VirtualDeviceDriver;

/**
 * Parses message descriptions out of a C source file, loads them into virtual devices and handles
 * the MD5 and version suffix of descriptions.
 */
public class DescriptionParser {

	private static final Logger logger = LogManager.getLogger(DescriptionParser.class);
	/**
	 * Any of these tokens on a line marks the end of one description.
	 */
	private static final String TERMINATORS[] = {"SGMSG_DESC_TERMINATOR", "STRING_TERMINATOR", "STRING_END", "CSTRING_END"};
	/**
	 * Matches a printf-like argument placeholder with an optional '<', ',' or '>' flag, such as
	 * "%d" or "%<lx".
	 */
	private static String pattern_string = "%([<,>])?(hi|i|li|Li|I|lI|LI|d|hu|u|lu|Lu|U|lU|LU|hx|x|lx|Lx|X|lX|LX|hf|f|lf|Lf|hF|F|lF|LF|b|c|s|w|hj|j|lj|Lj|J|lJ|LJ|hk|k|lk|Lk|K|lK|LK|Lx|LX)";
	private static Pattern pattern;
	private static boolean initialized = false;

	public static class DescriptionWrapper {
		public String description;
		public int msgNumber;
		public int argLength;

		public DescriptionWrapper(String desc, int msg, int len) {
			description = desc;
			msgNumber = msg;
			argLength = len;
		}
	};

	/*******************************************************************************
	 * Method: parseFile
	 * @param filename The ANSI C file to parse
	 * @return An array of the parsed descriptions
	 *
	 * Parses an ANSI-C file to create a list of descriptions
	 *
	 ******************************************************************************/
	public static DescriptionWrapper[] parseFile(String filename) throws IndexOutOfBoundsException {

		ArrayList<String> descs = new ArrayList<String>();
		ArrayList<DescriptionWrapper> descriptions = new ArrayList<DescriptionWrapper>();

		try {
			// Read the Description File into a string
			StringBuffer sb = new StringBuffer();
			FileInputStream fstream = new FileInputStream(filename);
			// Get the object of DataInputStream
			DataInputStream in = new DataInputStream(fstream);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(in))) {
				String strLine;
				boolean term = false;
				int counter = 0;
				int msg_num = 0;
				int arg_len = 0;
				boolean begin = false;
				String current_desc = null;
				boolean comment_mode = false;

				// Parse the file into individual strings
				while ((strLine = br.readLine()) != null)   {

					strLine = strLine.replaceAll("\\r|\\n", "");    // remove newlines and carriage returns
					strLine = strLine.trim();                       // remove leading and trailing white space

					// Lines are skipped up to and including the one naming
					// snp_message_description; a line starting with "};" ends parsing.
					if (!begin) {
						if (strLine.contains("snp_message_description")) {
							begin = true;
						}
						continue;
					}

					if (begin && strLine.startsWith("};")) {
						break;
					}

					// Skip comments
					if (strLine.startsWith("//")) {
						continue;
					}

					// Comments can start with /* and end later on - we will be crude to save time
					// we are assuming that there are no messages after a comment
					if (strLine.startsWith("/*")) {
						if (!strLine.contains("*/")) {
							comment_mode=true;
						}
						continue;
					} else if (comment_mode) {
						if (strLine.contains("*/")) {
							comment_mode=false;
						}
						continue;
					}

					// Look for the terminators to find the end of one string
					for(String value : TERMINATORS) {
						int inx = strLine.indexOf(value);
						if (inx < 0) {
							continue;
						} else {
							// Found one
							// Now we look for the terminating string which might
							// contain the number of the message
							// For example "\\x0\\x1\\x7"
							int inx1 = strLine.indexOf(34); // first double quote on the line
							if (inx1 < 0) 
								break;
							int inx2 = strLine.indexOf('\"', inx1+1);
							if (inx2 < 0) 
								break;

							String t = strLine.substring(inx1+1, inx2);
							t = t.replaceAll("[x, X]", "");
							String[] data = t.split("\\\\");

							// With fewer than four parts, or on a number error, the message number
							// and length from the previous description are reused.
							if (data.length > 3) {
								try {
									msg_num = Integer.parseInt(data[2], 16);
									arg_len = Integer.parseInt(data[3], 16);
								} catch (NumberFormatException ex) {
									Notification.report("DescriptionParser", Severity.ERROR, 
											"Number format exception detected during parsing, check termination specifiers. \nExample of termination specifier format: \"\\x0\\x1\\x7\"");
								}
							}

							counter ++;
							term = true;
							break;
						}
					}

					// If we found a terminator, we were able to save the 
					// string in the StringBuffer.  Otherwise, we just continue
					// saving the line
					if (term) {
						int index = 0;
						StringBuffer desc = new StringBuffer();
						while (true) {
							int inx1 = sb.indexOf("\"", index);
							if (inx1 < 0) break;
							int inx2 = sb.indexOf("\"", inx1+1);
							if (inx2 < 0) break;
							index = inx2 + 1;
							desc.append(sb.substring(inx1+1, inx2));
							// index is always positive here, so the loop runs until the quotes run
							// out.
							if (index > 0) continue;
							else break;
						}

						current_desc = desc.toString();
						descriptions.add(new DescriptionWrapper(current_desc, msg_num, arg_len));

						// Reset the buffer...new string coming..
						sb.delete(0, sb.length());
						term = false;
					} else {

						sb.append(strLine);

					}
				}
			}

			in.close();

		} catch (Exception ex) {
			Notification.report("DescriptionParser", Severity.ERROR,
					"Encountered an exception while parsing descriptions. Check your description file: " + ex.getMessage());
		}

		// descs stays empty, so toArray allocates a correctly sized array itself.
		DescriptionWrapper[] list = descriptions.toArray(new DescriptionWrapper[descs.size()]);
		return list;
	}


	public static boolean loadVirtualDevice (Device device, String [] descs, int [] lengths, boolean nullArgs) throws NullPointerException, ArrayIndexOutOfBoundsException, SNException {

		// Cycle through all the descriptions during parsing to prepare the device's message
		// dictionary - this is how we parse a static file - kind of a cheat
		int [] arg_lengths = lengths;

		// Extra lengths beyond the description count are dropped; a shorter array is passed on as
		// is.
		if (lengths.length > descs.length) {
			arg_lengths = new int [descs.length];
			System.arraycopy(lengths, 0, arg_lengths, 0, descs.length);
		}

		// Auto-loading and description parsing are switched off while the messages are put and
		// restored after the loop.
		device.setAutoLoad(false);
		device.disableDescriptionParsing(100);
		VirtualDeviceDriver driver = new VirtualDeviceDriver(descs, arg_lengths, nullArgs);

		int i = 0;
		Message msg = null;
		// Messages are fetched by index until the driver first returns null.
		do {
			msg = driver.getMessage(i);
			if (msg != null) {
				device.put(msg, null);
			}
			i++;
		} while (msg != null);

		device.enableDescriptionParsing();
		device.setLoaded(true);
		device.setAutoLoad(true);


		return true;
	}

	/**
	 * Returns false only when building the driver throws SNException.
	 */
	public static boolean loadVirtualDevice (Device device, DescriptionWrapper[] descriptions, boolean nullArgs) throws NullPointerException {

		try {

			// Cycle through all the descriptions during parsing to prepare the device's message
			// dictionary - this is how we parse a static file - kind of a cheat

			new VirtualDeviceDriver(device, descriptions, nullArgs);
		} catch (SNException e) {
			return false;
		}

		return true;
	}

	/**
	 * Detects whether a description contains argument substitutions.
	 * @param description The description to search.
	 * @return <tt>true</tt> if <tt>description</tt> contains argument
	 * substitutions.
	 */
	public static boolean containsArguments(String description) {
		// A null description counts as having no arguments.
		if (!(description == null)) {
			if (!initialized) {
				pattern = Pattern.compile(pattern_string);
			}

			Matcher m = pattern.matcher(description);

			// Any placeholder anywhere counts, so "Temp %d C" returns true.
			if (m.find()) {
				return true;
			} else {

				return false;
			}

		} else {
			return false;
		}
	}

	/**
	 * Hashes all descriptions in order into an uppercase hex MD5. The hash part of the last
	 * description's suffix is stripped first, so embedding the hash does not change it. The
	 * version is added after a "%!" unless the last description already ends with one. Returns
	 * empty if MD5 is unavailable.
	 */
	public static Optional<String> calculateMD5Sum(Message [] data, String addVersion) {

		MessageDigest md = null;

		try {

			boolean eom = false;
			md = MessageDigest.getInstance("MD5");

			for(int i = 0; i < data.length; i++) {
				byte[] desc = data[i].getDescription();
				if (i == data.length - 1) {
					// Checked before the suffix is removed, because a suffixed description always
					// ends with "%!".
					eom = endsWithEOM(desc);
					desc = removeMD5Sum(desc, false);
				}

				md.update(desc);
			}

			if (addVersion != null) {
				if (!eom) {
					md.update("%!".getBytes());
				}
				md.update(addVersion.getBytes());
			}

			final byte[] digest = md.digest();

			final String myHash = ByteUtil.bytesToHexNoSpaces(digest).toUpperCase();
			return Optional.of(myHash);
		} catch (final NoSuchAlgorithmException e) {
			logger.warn(e);
		}

		return Optional.empty();
	}

	/**
	 * True for a trailing "%!" end marker; arrays shorter than 2 give false.
	 */
	public static boolean endsWithEOM(byte[] description) {
		final int len = description.length;
		return len >= 2 && description[len-1] == '!' && description[len-2] == '%';
	}

	public static byte[] modifyWithMD5SumParameter(byte[] description, String hash) {
		String desc = new String(description);
		desc = removeMD5Sum(desc, true);
		final String param = "{#md5sum}={0:`" + hash + "`}";
		// The last two characters, expected to be the closing "%!", are replaced by the md5sum
		// parameter and a new "%!".
		desc = desc.substring(0, desc.length() - 2) + param + "%!";
		return desc.getBytes();
	}

	/**
	 * Suffix layout, 40 characters: "%!", 4 hex version digits, 32 hash characters, "%!". Only the
	 * two markers are checked.
	 */
	public static boolean endsIWithMD5Sum(byte[] description) {
		final int len = description.length;
		//if the description is ending with hash, (at least 40 bytes size with "%!" at the end)
		return description.length >= 40 && description[len-1] == '!' && description[len-2] == '%' && description[len-39] == '!' && description[len-40] == '%';
	}

	public static boolean endsIWithMD5Sum(String description) {
		final int len = description.length();
		//if the description is ending with hash, (at least 40 bytes size with "%!" at the end)

		return description.length() >= 40 && description.charAt(len-1) == '!' && description.charAt(len-2) == '%' && description.charAt(len-39) == '!' && description.charAt(len-40) == '%';
	}

	public static Optional<String> getMD5Sum(byte[] description) {
		if(endsIWithMD5Sum(description)) {
			return getMD5Sum(new String(description));
		}
		return Optional.<String>empty();
	}

	public static Optional<Integer> getMinimumVersion(byte[] description) {
		return getMinimumVersion(new String(description));
	}

	public static Optional<Integer> getMinimumVersion(String description) {
		if(endsIWithMD5Sum(description)) {
			final int len = description.length();

			// The four version digits are read as hex, so "0102" gives 258.
			final String input = description.substring(len-38, len-34);
			try {
				final int version = Integer.parseInt(input, 16);
				return Optional.of(version);
			} catch(final NumberFormatException e) {
				logger.warn("Invalid version format: " + input);
			}
		}
		return Optional.empty();
	}

	public static Optional<String> getMD5Sum(String description) {
		final int len = description.length();
		if(endsIWithMD5Sum(description)) {
			// The 32 characters between the version digits and the final "%!".
			return Optional.of(description.substring(len-34, len-2));
		}
		return Optional.empty();
	}

	public static byte[] removeMD5Sum(byte[] description, boolean removeVersion) {
		if(endsIWithMD5Sum(description)) {
			//find the length of the first section without the checksum
			final int len = description.length;
			// Cutting 34 keeps the first "%!" and the version digits; cutting 38 keeps only the
			// "%!".
			final byte data[] = new byte[len-(removeVersion?38:34)];
			System.arraycopy(description, 0, data, 0, data.length);
			return data;
		}
		return description;
	}

	public static String removeMD5Sum(String description, boolean removeVersion) {
		if(endsIWithMD5Sum(description)) {
			return description.substring(0, description.length()-(removeVersion?38:34));
		}
		return description;
	}
}
