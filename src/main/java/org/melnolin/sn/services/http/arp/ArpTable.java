/*
 * Tracks which clients reach the HTTP service, keyed by user together with MAC address or IP, and
 * rates each as active, present or inactive. notifyAccess resolves the caller's MAC through the
 * ARP parser and then either refreshes a matching record or adds a new one. When the config flag
 * is on, a single-threaded scheduler periodically refreshes the ARP data and downgrades records
 * idle past the timeout. getFormattedArpTable sorts the records by last access and renders them as
 * a JSON array, and every use of the record list locks on the list itself.
 */
package org.melnolin.sn.services.http.arp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.services.http.Credentials;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.NumUtil;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

public class ArpTable {

	private static ArpTable instance;
	private final ArpParser arpParser;
	private boolean enabled;
	private final static Logger logger = LogManager.getLogger(ArpParser.class);
	/**
	 * Milliseconds between scheduled ARP refreshes, kept at 10000 unless the config supplies
	 * another value.
	 */
	private int refreshInterval = 10000;
	/**
	 * Idle limit in seconds, converted to milliseconds in checkClientStatus; it starts at 0 and is
	 * used as the config default.
	 */
	private int inactiveTimeout;
	private final List<ArpClient> clients = new CopyOnWriteArrayList<>();
	private ScheduledExecutorService executor = null;

	private static final String ARP_TABLE_ENABLED = "arp_table_enabled";
	private static final String ARP_TABLE_REFRESH_INTERVAL = "arp_table_refresh_interval";
	private static final String ARP_TABLE_INACTIVE_TIMEOUT = "arp_table_inactive_timeout";

	/**
	 * Builds the instance lazily, and the synchronized modifier stops concurrent first calls from
	 * creating two.
	 */
	public static synchronized ArpTable getInstance() {
		if (instance == null) {
			instance = new ArpTable();
		}
		return instance;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public String getFormattedArpTable(Map<String, String> params) {
		final ObjectMapper mapper = new ObjectMapper();
		final ArrayNode root = mapper.createArrayNode();
		synchronized (clients) {
			// Sorts the shared list in place by ascending timestamp, oldest access first, so this
			// must stay inside the lock.
			Collections.sort(clients);
			for (ArpClient ar : clients) {
				final ObjectNode node = mapper.createObjectNode();
				node.put("ip", ar.ip);
				node.put("mac", ar.mac);
				node.put("username", ar.user);
				node.put("status", ar.status.toString());
				// Converts the millisecond timestamp to seconds before formatting, so 1500 ms
				// becomes 1.5.
				node.put("time", NumUtil.formatNumber((double) ar.timestamp / 1000, 3, false));
				root.add(node);
			}
		}
		return root.toString();
	}

	public void notifyAccess(String clientIP, Credentials cred) {
		if (enabled) {
			final String mac = arpParser.getMacAddress(clientIP);
			final String user = cred.getUserID();
			synchronized (clients) {
				for (ArpClient ar : clients) {
					// matches accepts a null MAC, so this works even when the parser found no MAC
					// for the IP.
					if (ar.matches(clientIP, mac, user)) {
						ar.timestamp = System.currentTimeMillis();
						ar.ip = clientIP;
						ar.status = UserStatus.ACTIVE;
						// Stops at the first match, so repeated access updates one record instead
						// of adding duplicates.
						return;
					}
				}
				final ArpClient c = new ArpClient(clientIP, mac, user, UserStatus.ACTIVE);
				clients.add(c);
			}
		}
	}
	
	

	private ArpTable() {
	    arpParser = new ArpParser();
	    final ConfigHandler config = ConfigHandler.getInstance();
	    enabled = config.getMiscBooleanValue(ARP_TABLE_ENABLED, false);
	    refreshInterval = config.getMiscIntegerValue(ARP_TABLE_REFRESH_INTERVAL, refreshInterval);
	    inactiveTimeout = config.getMiscIntegerValue(ARP_TABLE_INACTIVE_TIMEOUT, inactiveTimeout);
	    logger.info("ARP Table access is {}", enabled ? "enabled" : "disabled");
	    if (enabled) {
	    	executor = Executors.newSingleThreadScheduledExecutor();
	        // Create a task which will be executed periodically to update ArpTable.
	        final Runnable r = () -> {
				try {
					logger.trace("Performing ARP refresh");
					arpParser.updateArpTable();
					checkClientStatus();
				} catch (Exception e) {
					Notification.report("ARP Table", Severity.WARNING, "ARP refresh failed: " + e.getMessage());
				}
	        };
	        // An initial delay of 0 runs the first refresh at once.
	        executor.scheduleAtFixedRate(r, 0, refreshInterval, TimeUnit.MILLISECONDS);
		}
        // Save the settings.
        config.setMiscBooleanValue(ARP_TABLE_ENABLED, enabled);
        config.setMiscIntegerValue(ARP_TABLE_REFRESH_INTERVAL, refreshInterval);
        config.setMiscIntegerValue(ARP_TABLE_INACTIVE_TIMEOUT, inactiveTimeout);
	}
	
	private void checkClientStatus() {
		synchronized (clients) {
			// For example, an inactiveTimeout of 300 gives 300000 ms.
			final int timeout = this.inactiveTimeout * 1000;
			final List<String> macaddr = arpParser.getMacAddressList();
			for (ArpClient ar : clients) {
				final long time = System.currentTimeMillis() - ar.timestamp;
				// Only records idle past the timeout change: a MAC still in the ARP list gives
				// PRESENT, anything else INACTIVE; only notifyAccess restores ACTIVE.
				if (time > timeout) {
					if (ar.mac != null && macaddr.contains(ar.mac)) {
						ar.status = UserStatus.PRESENT;
					} else {
						ar.status = UserStatus.INACTIVE;
					}
				}
			}
		}
	}
	
	private enum UserStatus {

		INACTIVE("inactive"), PRESENT("present"), ACTIVE("active");
		private final String name;

		private UserStatus(String name) {
			this.name = name;
		}

		@Override
		public String toString() {
			return name;
		}
	}
	
	private class ArpClient implements Comparable<ArpClient>{
		
		public ArpClient(String ip, String mac, String user, UserStatus status) {
			this.ip = ip;
			this.mac = mac;
			this.user = user;
			timestamp = System.currentTimeMillis();
		}

		/**
		 * The user must match. If neither side has a MAC, the IPs must match; if a MAC is stored,
		 * the MACs must match and the IP may differ, which notifyAccess then updates.
		 */
		public boolean matches(String ip, String mac, String user) {
			if (Objects.equals(this.user, user)) {
				if (this.mac == null && mac == null && Objects.equals(this.ip, ip)) {
					return true;
				}
				if (this.mac != null && Objects.equals(this.mac, mac)) {
					return true;
				}
			}
			return false;
		}

		public String ip; 
		public String mac;
		public String user = null;
		public UserStatus status = UserStatus.ACTIVE;
		public long timestamp = 0;

		@Override
		public int compareTo(ArpClient rec) {
			return Long.compare(this.timestamp, rec.timestamp);
		}
	}

}
