package org.melnolin.sn.services.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.sn.services.ServiceManager;
import org.melnolin.sn.services.proxy.UDPProxyManager;
import org.melnolin.sn.services.tcp.TCPStreamServer;
import org.melnolin.sn.services.udp.UDPServer;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;

import fi.iki.elonen.NanoHTTPD;

/**
 * Owns and starts/stops the network servers: the HTTP web JSON server, the device UDP server with
 * its UDP proxy, and the Service API TCP server (premium only). Their settings are kept in the
 * misc section of the configuration; {@link #init} starts the servers the configuration enables.
 */
public final class ServerManager {

	private static final Logger logger = LogManager.getLogger(ServerManager.class);
	private static final String TAG = "Server Manager";

	private static final String HTTP_ENABLED = "http_server_enabled";
	private static final String HTTP_PORT = "http_server_port";
	private static final String HTTP_HOST = "http_server_host";
	private static final String HTTP_WWW_ROOT = "http_server_www_root";
	private static final String HTTP_SECURITY_MODE = "http_server_security_mode";
	private static final String HTTP_CORS_ENABLED = "http_server_cors_enabled";
	private static final String HTTP_READ_TIMEOUT = "http_server_read_timeout";
	private static final String HTTP_KEYSTORE = "http_server_keystore";
	private static final String HTTP_KEYSTORE_PASSWORD = "http_server_keystore_password";
	private static final String SERVICE_ENABLED = "service_server_enabled";
	private static final String SERVICE_PORT = "service_server_port";
	private static final String SERVICE_PIN_MODE = "service_pin_mode";
	private static final String UDP_ENABLED = "udp_server_enabled";
	private static final String UDP_PORT = "udp_server_port";
	private static final String UDP_MAX_SESSIONS = "udp_server_max_sessions";
	private static final String UDP_BROADCAST_PORTS = "udp_server_broadcast_ports";
	private static final String PROXY_ENABLED = "udp_proxy_enabled";
	private static final String PROXY_PORT_MIN = "udp_proxy_port_min";
	private static final String PROXY_PORT_MAX = "udp_proxy_port_max";

	private static ServerManager instance;

	private final DeviceManager deviceManager;
	private final SNProtocolManager protocolManager;
	private final GlobalCommandInterpreter interpreter;
	private final String[] versionData;
	private final ConfigHandler config;
	private final UDPProxyManager proxyManager;

	private IoTWebServer httpServer;
	private ApiRequestHandler requestHandler;
	private TCPStreamServer tcpServer;
	private UDPServer udpServer;
	private boolean tcpStarted = false;
	private boolean udpStarted = false;

	private ServerManager(DeviceManager dm, SNProtocolManager pm, GlobalCommandInterpreter inter, String[] versionData) {
		this.deviceManager = dm;
		this.protocolManager = pm;
		this.interpreter = inter;
		this.versionData = versionData;
		this.config = ConfigHandler.getInstance();
		this.proxyManager = new UDPProxyManager(pm, dm, getProxyPortMin(), getProxyPortMax());
	}

	/**
	 * Creates the server manager and starts the servers enabled in the configuration.
	 *
	 * @param versionData application name, major version, minor version, release, build and API version,
	 * as reported by /api/v1/me/version
	 */
	public static synchronized void init(DeviceManager dm, SNProtocolManager pm, GlobalCommandInterpreter inter, String... versionData) {
		instance = new ServerManager(dm, pm, inter, versionData);
		instance.startEnabledServers();
	}

	/**
	 * Returns the instance created by {@link #init}, or null before.
	 */
	public static ServerManager getInstance() {
		return instance;
	}

	private void startEnabledServers() {
		if (config.getMiscBooleanValue(SERVICE_PIN_MODE, false))
			ServiceManager.getInstance().setPinMode(true);
		if (config.getMiscBooleanValue(PROXY_ENABLED, false))
			proxyManager.setEnabled(true);
		if (config.getMiscBooleanValue(UDP_ENABLED, false))
			startUDPServer(getUDPPort());
		if (config.getMiscBooleanValue(HTTP_ENABLED, false))
			startHTTPServer(getHTTPPort());
		if (config.getMiscBooleanValue(SERVICE_ENABLED, false) && ApiRequestHandler.isPremium())
			startTCPServer(getTCPPort());
	}

	// ------------------------------------------------------------------
	// HTTP web JSON server
	// ------------------------------------------------------------------

	/**
	 * Starts the HTTP server on the port, restarting it if it runs, in the security mode of the configuration.
	 *
	 * @return 0 on success, a negative value on failure
	 */
	public synchronized int startHTTPServer(int port) {
		if (httpServer != null)
			stopHTTPServer(false);

		int mode = getSSLMode();
		if (mode < 0 || mode >= IoTWebServer.ServerMode.values().length
				|| (mode == IoTWebServer.ServerMode.HTTPS_2WAY_AUTH.ordinal() && !ApiRequestHandler.isPremium())) {
			Notification.report(TAG, Severity.ERROR, "HTTP server security mode " + mode + " is not available");
			return -1;
		}

		String host = config.getMiscStringValue(HTTP_HOST, "");
		File root = new File(config.getMiscStringValue(HTTP_WWW_ROOT, new File(System.getProperty("user.dir"), "www").getPath()));
		String cors = config.getMiscBooleanValue(HTTP_CORS_ENABLED, true) ? "--cors" : null;
		IoTWebServer server = new IoTWebServer(host.isEmpty() ? null : host, port, Collections.singletonList(root), true, cors);

		if (requestHandler == null) {
			requestHandler = new ApiRequestHandler(interpreter, deviceManager, protocolManager, proxyManager);
			requestHandler.setVersionData(versionData[0], versionData[1], versionData[2], versionData[3], versionData[4], versionData[5]);
		}
		server.getAPiManager().setRequestHandler(requestHandler);
		server.setServerMode(IoTWebServer.ServerMode.values()[mode]);

		try {
			if (mode >= IoTWebServer.ServerMode.HTTPS_1WAY_ADMIN.ordinal()) {
				KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
				char[] password = config.getMiscStringValue(HTTP_KEYSTORE_PASSWORD, "").toCharArray();
				try (InputStream in = new FileInputStream(config.getMiscStringValue(HTTP_KEYSTORE, "idm.keystore"))) {
					keyStore.load(in, password);
				}
				KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				kmf.init(keyStore, password);
				if (mode == IoTWebServer.ServerMode.HTTPS_2WAY_AUTH.ordinal())
					server.make2WaySecure(server.make2WaySSLSocketFactory(keyStore, kmf), null);
				else
					server.makeSecure(NanoHTTPD.makeSSLSocketFactory(keyStore, kmf), null);
			}
			server.start(config.getMiscIntegerValue(HTTP_READ_TIMEOUT, 10000), true);
		} catch (Exception e) {
			Notification.report(TAG, Severity.ERROR, "Unable to start HTTP server on port " + port + ": " + e.getMessage());
			return -1;
		}

		httpServer = server;
		config.setMiscIntegerValue(HTTP_PORT, port);
		config.setMiscBooleanValue(HTTP_ENABLED, true);
		Notification.report(TAG, Severity.INFO, "HTTP server started on port " + port + " in mode " + server.getServerMode());
		return 0;
	}

	/**
	 * Stops the HTTP server.
	 *
	 * @param save true to keep the server disabled in the configuration
	 */
	public synchronized void stopHTTPServer(boolean save) {
		if (httpServer != null) {
			httpServer.stop();
			httpServer = null;
			Notification.report(TAG, Severity.INFO, "HTTP server stopped");
		}
		if (save)
			config.setMiscBooleanValue(HTTP_ENABLED, false);
	}

	public boolean isHTTPStarted() {
		return httpServer != null;
	}

	public int getHTTPPort() {
		return config.getMiscIntegerValue(HTTP_PORT, 8080);
	}

	public void setHTTPPort(int port) {
		config.setMiscIntegerValue(HTTP_PORT, port);
	}

	/**
	 * Returns the security mode: 0 HTTP, 1 HTTP AUTH, 2 HTTPS 1-way, 3 HTTPS 1-way AUTH, 4 HTTPS 2-way SSL.
	 */
	public int getSSLMode() {
		return config.getMiscIntegerValue(HTTP_SECURITY_MODE, 0);
	}

	// ------------------------------------------------------------------
	// Service API TCP server (premium only)
	// ------------------------------------------------------------------

	/**
	 * Starts the Service API TCP server; refused unless premium mode is enabled.
	 *
	 * @return 0 on success, a negative value on failure
	 */
	public synchronized int startTCPServer(int port) {
		if (!ApiRequestHandler.isPremium()) {
			Notification.report(TAG, Severity.WARNING, "Service TCP server not available in standard version");
			return -1;
		}
		if (tcpStarted)
			return 0;
		ServiceManager.getInstance();
		if (tcpServer == null)
			tcpServer = new TCPStreamServer();
		if (tcpServer.start(port) < 0)
			return -1;
		tcpStarted = true;
		config.setMiscIntegerValue(SERVICE_PORT, port);
		config.setMiscBooleanValue(SERVICE_ENABLED, true);
		return 0;
	}

	/**
	 * Stops the Service API TCP server.
	 *
	 * @param save true to keep the server disabled in the configuration
	 */
	public synchronized void stopTCPServer(boolean save) {
		if (tcpStarted) {
			tcpServer.stop();
			tcpStarted = false;
		}
		if (save)
			config.setMiscBooleanValue(SERVICE_ENABLED, false);
	}

	public boolean isTCPStarted() {
		return tcpStarted;
	}

	public int getTCPPort() {
		return config.getMiscIntegerValue(SERVICE_PORT, 9003);
	}

	public void setTCPPort(int port) {
		config.setMiscIntegerValue(SERVICE_PORT, port);
	}

	public boolean isServicePinModeEnabled() {
		return ServiceManager.getInstance().isPinModeEnabled();
	}

	public void setServicePinMode(boolean mode) {
		ServiceManager.getInstance().setPinMode(mode);
		config.setMiscBooleanValue(SERVICE_PIN_MODE, mode);
	}

	// ------------------------------------------------------------------
	// Device UDP server
	// ------------------------------------------------------------------

	/**
	 * Starts the device UDP server on the port.
	 *
	 * @return 0 on success, a negative value on failure
	 */
	public synchronized int startUDPServer(int port) {
		if (udpStarted)
			return 0;
		if (udpServer == null)
			udpServer = new UDPServer(protocolManager);
		udpServer.setMaxSessions(getUDPMaxSessionNumber());
		udpServer.setBroadcastPorts(getUDPBroadcastPorts());
		if (udpServer.start(port, false) < 0)
			return -1;
		udpStarted = true;
		config.setMiscIntegerValue(UDP_PORT, port);
		config.setMiscBooleanValue(UDP_ENABLED, true);
		return 0;
	}

	/**
	 * Stops the device UDP server.
	 *
	 * @param save true to keep the server disabled in the configuration
	 */
	public synchronized void stopUDPServer(boolean save) {
		if (udpStarted) {
			udpServer.stop();
			udpStarted = false;
		}
		if (save)
			config.setMiscBooleanValue(UDP_ENABLED, false);
	}

	public boolean isUDPStarted() {
		return udpStarted;
	}

	/**
	 * Returns the UDP server, null if it was never started.
	 */
	public UDPServer getUDPServer() {
		return udpServer;
	}

	public int getUDPPort() {
		return config.getMiscIntegerValue(UDP_PORT, 33005);
	}

	public void setUDPPort(int port) {
		config.setMiscIntegerValue(UDP_PORT, port);
	}

	public int getUDPMaxSessionNumber() {
		return config.getMiscIntegerValue(UDP_MAX_SESSIONS, 100);
	}

	public void setUDPMaxSessionNumber(int sessions) {
		config.setMiscIntegerValue(UDP_MAX_SESSIONS, sessions);
		if (udpServer != null)
			udpServer.setMaxSessions(sessions);
	}

	public void setUDPBroadcastPorts(List<Integer> ports) {
		config.setMiscStringValue(UDP_BROADCAST_PORTS, formatPorts(ports));
		if (udpServer != null)
			udpServer.setBroadcastPorts(ports);
	}

	public String getFormattedUDPBroadcastPorts() {
		return formatPorts(getUDPBroadcastPorts());
	}

	private List<Integer> getUDPBroadcastPorts() {
		try {
			return parsePortArray(config.getMiscStringValue(UDP_BROADCAST_PORTS, ""));
		} catch (NumberFormatException e) {
			logger.warn("Invalid UDP broadcast ports in configuration: {}", e.getMessage());
			return new ArrayList<>();
		}
	}

	/**
	 * Parses a list of ports separated by commas or spaces.
	 *
	 * @throws NumberFormatException if an entry is not a number
	 */
	public static List<Integer> parsePortArray(String text) {
		List<Integer> ports = new ArrayList<>();
		for (String p : text.trim().split("[,;\\s]+")) {
			if (!p.isEmpty())
				ports.add(Integer.parseInt(p));
		}
		return ports;
	}

	private static String formatPorts(List<Integer> ports) {
		StringBuilder sb = new StringBuilder();
		for (Integer p : ports) {
			if (sb.length() > 0)
				sb.append(", ");
			sb.append(p);
		}
		return sb.toString();
	}

	// ------------------------------------------------------------------
	// UDP proxy
	// ------------------------------------------------------------------

	public boolean isProxyEnabled() {
		return proxyManager.isEnabled();
	}

	/**
	 * Enables or disables the UDP proxy.
	 *
	 * @param save true to keep the setting in the configuration
	 */
	public void setProxyEnabled(boolean enabled, boolean save) {
		proxyManager.setEnabled(enabled);
		if (save)
			config.setMiscBooleanValue(PROXY_ENABLED, enabled);
	}

	public int getProxyPortMin() {
		return config.getMiscIntegerValue(PROXY_PORT_MIN, 33200);
	}

	public int getProxyPortMax() {
		return config.getMiscIntegerValue(PROXY_PORT_MAX, 33299);
	}

	public void setProxyPortRange(int min, int max) {
		proxyManager.setPortRange(min, max);
		config.setMiscIntegerValue(PROXY_PORT_MIN, min);
		config.setMiscIntegerValue(PROXY_PORT_MAX, max);
	}
}
