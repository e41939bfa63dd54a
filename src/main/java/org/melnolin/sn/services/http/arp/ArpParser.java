package org.melnolin.sn.services.http.arp;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the ARP cache of the system into an IP to MAC address map: the procfs file net/arp on Linux,
 * the output of "arp -a" elsewhere. MAC addresses are kept as lower case, colon separated pairs.
 */
public class ArpParser {

	private static final File PROC_ARP = new File("/proc/net/arp");
	private static final Pattern IP = Pattern.compile("\\b(\\d{1,3}(?:\\.\\d{1,3}){3})\\b");
	private static final Pattern MAC = Pattern.compile("\\b([0-9A-Fa-f]{1,2}(?:[:-][0-9A-Fa-f]{1,2}){5})\\b");
	private static final String NO_MAC = "00:00:00:00:00:00";

	private final Map<String, String> table = new ConcurrentHashMap<>();

	/**
	 * Reloads the table from the system's ARP cache.
	 */
	public void updateArpTable() throws IOException {
		Map<String, String> entries = new HashMap<>();
		if (PROC_ARP.canRead()) {
			try (Reader r = Files.newBufferedReader(PROC_ARP.toPath(), StandardCharsets.US_ASCII)) {
				parse(r, entries);
			}
		} else {
			Process p = new ProcessBuilder("arp", "-a").redirectErrorStream(true).start();
			try (Reader r = new InputStreamReader(p.getInputStream(), StandardCharsets.US_ASCII)) {
				parse(r, entries);
			}
		}
		table.keySet().retainAll(entries.keySet());
		table.putAll(entries);
	}

	/**
	 * Returns the MAC address of the IP address, or null if it is not in the table.
	 */
	public String getMacAddress(String ip) {
		return ip == null ? null : table.get(ip);
	}

	/**
	 * Returns the MAC addresses in the table.
	 */
	public List<String> getMacAddressList() {
		return new ArrayList<>(table.values());
	}

	private static void parse(Reader input, Map<String, String> entries) throws IOException {
		BufferedReader reader = new BufferedReader(input);
		String line;
		while ((line = reader.readLine()) != null) {
			Matcher ip = IP.matcher(line);
			Matcher mac = MAC.matcher(line);
			if (ip.find() && mac.find()) {
				String address = normalize(mac.group(1));
				if (!address.equals(NO_MAC))
					entries.put(ip.group(1), address);
			}
		}
	}

	private static String normalize(String mac) {
		StringBuilder sb = new StringBuilder(17);
		for (String part : mac.split("[:-]")) {
			if (sb.length() > 0)
				sb.append(':');
			sb.append(part.length() == 1 ? "0" + part : part);
		}
		return sb.toString().toLowerCase();
	}
}
