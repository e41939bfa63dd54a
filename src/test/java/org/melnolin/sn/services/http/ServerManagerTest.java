package org.melnolin.sn.services.http;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.apps.desktop.idm.IdmMain;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.CommandInterpreter.CommandAccess;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Starts the program headless in this JVM with the HTTP server enabled on 127.0.0.1 and a free port,
 * and drives the REST API, the device UDP server and the $ server commands as a client would.
 */
class ServerManagerTest {

	/**
	 * Static because startProgram uses it before any test instance exists.
	 */
	@TempDir
	static Path dir;

	/**
	 * Saved before the override so that stopServers can put it back.
	 */
	private static String userDir;
	private static Path stubs;
	/**
	 * The HTTP port every helper uses unless a port is given explicitly.
	 */
	private static int port;

	@BeforeAll
	static void startProgram() throws Exception {
		userDir = System.getProperty("user.dir");
		stubs = Path.of("stubs").toAbsolutePath(); // the device stand-in
		// Must come before IdmMain.main, which starts the program with this folder as its working
		// directory.
		System.setProperty("user.dir", dir.toString()); // records and templates go to the temporary folder
		port = freePort();
		// The --config-misc options override single entries of the config file, so the server
		// starts already enabled on the chosen host and port.
		IdmMain.main(new String[] { "--daemon", "--config=" + dir.resolve("idm.conf"),
				"--config-misc.http_server_enabled=true", "--config-misc.http_server_port=" + port,
				"--config-misc.http_server_host=127.0.0.1", "--config-misc.arp_table_enabled=true" });
	}

	@AfterAll
	static void stopServers() {
		// Runs once after all tests and puts user.dir back for anything run later in the JVM.
		ServerManager.getInstance().stopHTTPServer(false);
		ServerManager.getInstance().stopUDPServer(false);
		System.setProperty("user.dir", userDir);
	}

	@Test
	void meResourcesDescribeTheServer() throws Exception {
		assertTrue(ServerManager.getInstance().isHTTPStarted());
		assertEquals(200, get("/me").statusCode());
		String version = get("/me/version").body();
		assertTrue(version.contains("IDM") && version.contains("1.1a6"), version);
		assertTrue(get("/me/version.txt").body().contains("Mode <standard>"));
		long now = System.currentTimeMillis() / 1000;
		double serverTime = Double.parseDouble(get("/me/servertime.txt").body());
		// The server answers in seconds; a difference under 60 s passes, e.g. 1000 locally against
		// 1030 from the server.
		assertTrue(Math.abs(serverTime - now) < 60, "server time " + serverTime);
		assertEquals(200, get("/me/connections").statusCode());
		assertEquals(200, get("/me/custom/streams").statusCode());
		assertTrue(get("/me/storage/records").body().contains("sync_interval"));
		assertTrue(send("POST", "/me/storage/records", "{\"sync\":true}", null).body().contains("OK"));

		// The posted entry must show up in the activity list before the list is deleted.
		assertEquals(200, send("POST", "/me/activity",
				"{\"module\":\"ApiTest\",\"severity\":\"INFO\",\"message\":\"hello from the API\"}", null).statusCode());
		assertTrue(get("/me/activity").body().contains("hello from the API"));
		assertEquals(200, send("DELETE", "/me/activity", null, null).statusCode());
	}

	@Test
	void serviceAccessAndServiceServerStayOffInStandardVersion() throws Exception {
		HttpResponse<String> r = get("/me/services");
		assertEquals(400, r.statusCode());
		assertTrue(r.body().contains("Service access not enabled"), r.body());
		// A negative return means the server was refused, and the started flag stays false.
		assertTrue(ServerManager.getInstance().startTCPServer(freePort()) < 0);
		assertFalse(ServerManager.getInstance().isTCPStarted());
	}

	@Test
	void virtualDeviceParameterIsReadSetRenderedAndDeleted() throws Exception {
		// Message 0 gives the device its name, VirtualTest; message 1 holds the parameter temp
		// with its format and initial args.
		String desc = "{\"owner\":\"t\",\"messages\":{\"0\":{\"description\":\"VirtualTest\"},"
				+ "\"1\":{\"description\":\"{:temp}={%hu}\",\"args\":\"0A00\"}}}";
		assertTrue(send("POST", "/me/virtual", desc, null).body().contains("OK"));
		assertTrue(get("/me/virtual").body().contains("VirtualTest"));

		assertEquals(200, get("/devices/VirtualTest/temp").statusCode());
		// Kept to show later that the args of message 1 changed after the send.
		String args = get("/devices/VirtualTest/1").body();
		assertEquals(200, send("POST", "/devices/VirtualTest/temp?mode=send", "{\"temp\":{\"value\":42}}", null).statusCode());
		// mode=send hands the value to the device in the background (Device.sendValue)
		await(() -> get("/devices/VirtualTest/temp").body().contains("42") ? "" : null);
		assertTrue(get("/devices/VirtualTest/temp.txt").body().contains("42"));
		assertTrue(get("/devices/VirtualTest.html").body().contains("42"));
		// The send changed the raw args of message 1, not only the parsed value.
		assertNotEquals(args, get("/devices/VirtualTest/1").body());
		assertEquals(200, get("/devices/VirtualTest/device_status").statusCode());

		assertEquals(200, send("DELETE", "/devices/VirtualTest", null, null).statusCode());
		// Deleting the device also removes it from the virtual list.
		assertFalse(get("/me/virtual").body().contains("VirtualTest"));
	}

	@Test
	void virtualDeviceSetWaitsForNoReplyAndAnswersWithTheNewValue() throws Exception {
		String desc = "{\"owner\":\"t\",\"messages\":{\"0\":{\"description\":\"SetTest\"},"
				+ "\"1\":{\"description\":\"{:temp}={%hu}\",\"args\":\"0A00\"}}}";
		assertTrue(send("POST", "/me/virtual", desc, null).body().contains("OK"));
		try {
			long start = System.currentTimeMillis();
			HttpResponse<String> set = send("POST", "/devices/SetTest/temp", "{\"temp\":{\"value\":43}}", null);
			// A set without mode=send must answer within 5 s; "imeout" matches both "Timeout" and
			// "timeout" in the body.
			assertTrue(System.currentTimeMillis() - start < 5000, "answered after " + (System.currentTimeMillis() - start) + " ms");
			assertEquals(200, set.statusCode(), set.body());
			assertTrue(set.body().contains("43") && !set.body().contains("imeout"), set.body());
			// by name, as the device window's Set value dialog does
			String res = FileMessageStore.getDeviceManager().getDevice("SetTest").getTextAccess().setAndForceValue("temp", "44", false, null);
			assertTrue(res.contains("44") && !res.contains("imeout"), res);
		} finally {
			// The device is deleted even when an assertion fails, so later tests on the shared
			// program do not see it.
			send("DELETE", "/devices/SetTest", null, null);
		}
	}

	@Test
	void clearCommandsFromTheConsoleClearTheValuesThenTheDescriptions() throws Exception {
		String desc = "{\"owner\":\"t\",\"messages\":{\"0\":{\"description\":\"ClearTest\"},"
				+ "\"1\":{\"description\":\"{:level}={%hu}\",\"args\":\"0700\"}}}";
		assertTrue(send("POST", "/me/virtual", desc, null).body().contains("OK"));
		Device device = FileMessageStore.getDeviceManager().getDevice("ClearTest");
		GlobalCommandInterpreter inter = GlobalCommandInterpreter.getInstance();
		try {
			inter.executeCommand("$clearData()", true, false, null, CommandAccess.TERMINAL, null);
			// $clearData empties the args of message 1 but keeps the message itself.
			assertNull(device.get(1, null).getArgs());
			inter.executeCommand("$clearDescription()", true, false, null, CommandAccess.TERMINAL, null);
			// $clearDescription then removes all messages, so the device has no entries left.
			assertEquals(0, device.size());
		} finally {
			send("DELETE", "/devices/ClearTest", null, null);
		}
	}

	@Test
	void startHandsTheUsbBootloaderIdToTheUpgradeManager() {
		// The running program's upgrade manager must match this id string.
		assertTrue(DeviceUpgradeManager.getInstance().isMatchingBootloaderFilter("5726:1500"));
	}

	@Test
	void terminalRunsCommandsAliasesAndServesTheConfiguration() throws Exception {
		String out = send("POST", "/terminal/commands", "{\"command\":\"help\"}", null).body();
		assertTrue(out.contains("IDM Version"), out);
		// The alias is added straight to the default handler and then run through the REST
		// endpoint.
		AliasHandler.getDefaultInstance().addAlias("showhelp", "$help", null);
		assertTrue(send("POST", "/terminal/aliases", "{\"alias\":\"showhelp\"}", null).body().contains("IDM Version"));

		String config = get("/terminal/config").body();
		// Accepts both spaced and compact JSON output for the port entry.
		assertTrue(config.contains("\"http_server_port\" : " + port) || config.contains("\"http_server_port\":" + port), config);
		// Inserts "api_test_key":"set" as the first entry of the misc object; posting the result
		// must write that value into ConfigHandler.
		String changed = config.replaceFirst("\"misc\"\\s*:\\s*\\{", "\"misc\":{\"api_test_key\":\"set\",");
		assertEquals(200, send("POST", "/terminal/config", changed, null).statusCode());
		assertEquals("set", ConfigHandler.getInstance().getMiscStringValue("api_test_key", null));
	}

	@Test
	void httpAuthModeRefusesAnonymousCommandsAndAcceptsAddedAndRegisteredUsers() throws Exception {
		ServerManager sm = ServerManager.getInstance();
		ConfigHandler.getInstance().setMiscIntegerValue("http_server_security_mode", 1);
		try {
			// The new mode takes effect only when the server is restarted on the same port, which
			// returns 0 on success.
			assertEquals(0, sm.startHTTPServer(port));
			// while fewer than two password users exist, anonymous callers are admins and may add the first one
			String alice = "{\"username\":\"alice\",\"password\":\"s3cret\",\"groups\":[{\"name\":\"admin\"}]}";
			assertEquals(200, send("POST", "/credentials/users", alice, null).statusCode());

			String help = "{\"command\":\"help\"}";
			HttpResponse<String> anonymous = send("POST", "/terminal/commands", help, null);
			// Anonymous callers now get 401 with a Basic challenge; a wrong password gets 401 too.
			assertEquals(401, anonymous.statusCode());
			assertEquals("Basic", anonymous.headers().firstValue("WWW-Authenticate").orElse(""));
			assertEquals(401, send("POST", "/terminal/commands", help, "alice:wrong").statusCode());
			HttpResponse<String> user = send("POST", "/terminal/commands", help, "alice:s3cret");
			assertEquals(200, user.statusCode());
			assertTrue(user.body().contains("IDM Version"));
			assertTrue(send("GET", "/credentials/users", null, "alice:s3cret").body().contains("\"username\":\"alice\""));
			assertTrue(send("GET", "/credentials/groups", null, "alice:s3cret").body().contains("\"name\":\"admin\""));

			// a pending registration hands its groups to the caller who registers with its PIN
			String pending = send("POST", "/credentials/users/pin", "{\"description\":\"carol\",\"groups\":[{\"name\":\"admin\"}]}",
					"alice:s3cret").body();
			// Pulls the digits after "pin": out of the response, e.g. {"pin":123456,...} gives
			// 123456.
			String pin = pending.replaceAll(".*\"pin\":(\\d+).*", "$1");
			// carol is unknown before registering, so the same call that succeeds below fails
			// here.
			assertEquals(401, send("POST", "/terminal/commands", help, "carol:pw").statusCode());
			assertEquals(200, send("POST", "/credentials/users/register", "{\"pin\":" + pin + "}", "carol:pw").statusCode());
			assertEquals(200, send("POST", "/terminal/commands", help, "carol:pw").statusCode());
		} finally {
			// Restores mode 0 and restarts the server even if an assertion above failed.
			ConfigHandler.getInstance().setMiscIntegerValue("http_server_security_mode", 0);
			assertEquals(0, sm.startHTTPServer(port));
		}
	}

	@Test
	void httpsServesWithTheConfiguredKeystoreAndRefusesWhatItCannotServe() throws Exception {
		ServerManager sm = ServerManager.getInstance();
		ConfigHandler config = ConfigHandler.getInstance();
		Path keystore = dir.resolve("idm.p12");
		Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
				"-genkeypair", "-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "secret1",
				"-alias", "idm", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1").redirectErrorStream(true).start();
		// keytool must have exited with 0 before the keystore is used.
		assertEquals(0, keytool.waitFor());
		try {
			config.setMiscIntegerValue("http_server_security_mode", 2);
			config.setMiscStringValue("http_server_keystore", dir.resolve("missing.p12").toString());
			// A keystore path that does not exist makes the start return a negative value and
			// leaves the server stopped.
			assertTrue(sm.startHTTPServer(port) < 0);
			assertFalse(sm.isHTTPStarted());

			config.setMiscStringValue("http_server_keystore", keystore.toString());
			config.setMiscStringValue("http_server_keystore_password", "secret1");
			assertEquals(0, sm.startHTTPServer(port));
			// The certificate is self-signed, so the client trusts the same keystore the server
			// serves from.
			KeyStore trusted = KeyStore.getInstance("PKCS12");
			try (InputStream in = Files.newInputStream(keystore)) {
				trusted.load(in, "secret1".toCharArray());
			}
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(trusted);
			SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(null, tmf.getTrustManagers(), null);
			// Built on its own client with the custom SSL context; send cannot speak HTTPS.
			HttpResponse<String> r = HttpClient.newBuilder().sslContext(ssl).build().send(
					HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + port + "/api/v1/me/servertime")).build(),
					HttpResponse.BodyHandlers.ofString());
			assertEquals(200, r.statusCode());

			// 2-way SSL belongs to the premium version
			config.setMiscIntegerValue("http_server_security_mode", 4);
			// Mode 4 must be refused with a negative return.
			assertTrue(sm.startHTTPServer(port) < 0);
		} finally {
			config.setMiscIntegerValue("http_server_security_mode", 0);
			assertEquals(0, sm.startHTTPServer(port));
		}
	}

	@Test
	void arpTableListsTheClientsSeen() throws Exception {
		get("/me/servertime");
		String table = get("/arptable").body();
		assertTrue(table.contains("\"ip\":\"127.0.0.1\""), table);
	}

	@Test
	void startAndStopCommandsControlTheHttpServer() throws Exception {
		GlobalCommandInterpreter inter = GlobalCommandInterpreter.getInstance();
		int other = freePort();
		try {
			inter.executeCommand("$stopHTTPServer()", true, false, null, CommandAccess.TERMINAL, null);
			assertFalse(ServerManager.getInstance().isHTTPStarted());
			// With the server stopped, the connection itself fails with an IOException rather than
			// an HTTP status.
			assertThrows(IOException.class, () -> get("/me/servertime"));

			inter.executeCommand("$startHTTPServer(" + other + ")", true, false, null, CommandAccess.TERMINAL, null);
			// The command starts the server on the other port, which getHTTPPort reports.
			assertEquals(other, ServerManager.getInstance().getHTTPPort());
			assertEquals(200, send("GET", other, "/me/servertime", null, null).statusCode());
		} finally {
			// Restarts on the original port that all other tests use.
			assertEquals(0, ServerManager.getInstance().startHTTPServer(port));
		}
	}

	@Test
	void udpServerFindsTheDeviceSendingToItThroughWhichProxyAndRetryCountWork() throws Exception {
		ServerManager sm = ServerManager.getInstance();
		int udpPort = freePort();
		int proxyPort = freePort();
		// The UDP server must be running before the child starts sending to it.
		assertEquals(0, sm.startUDPServer(udpPort));
		// In "udp-client" mode the child sends to the given address and port instead of waiting
		// for a connection.
		Process device = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				stubs.resolve("SNDevice.java").toString(), stubs.resolve("sn-device.txt").toString(),
				"udp-client", "127.0.0.1", String.valueOf(udpPort)).redirectErrorStream(true).start();
		List<String> output = new CopyOnWriteArrayList<>();
		Thread reader = new Thread(() -> new BufferedReader(new InputStreamReader(device.getInputStream(), StandardCharsets.UTF_8))
				.lines().forEach(output::add));
		reader.setDaemon(true);
		reader.start();
		try (DatagramSocket client = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
			String id = "127.0.0.1:" + await(() -> output.stream().filter(l -> l.startsWith("listening on udp port ")).findFirst()
					.map(l -> l.substring(l.lastIndexOf(' ') + 1)).orElse(null));
			// Waits until /me lists that id as an active connection and returns the body for the
			// name check.
			String me = await(() -> {
				String body = get("/me").body();
				return body.contains("\"status\":\"active\",\"port\":\"" + id + "\"") ? body : null;
			});
			assertTrue(me.contains("SNDevice"), me);

			SNProtocolManager pm = FileMessageStore.getDeviceManager().getProtocolManager();
			SNMessageProtocol msg = pm.getMessageHandlers(pm.getPhysicalHandler(id))[0];
			int timeout = msg.getTimeoutInterval();
			int retries = msg.getMaxRetryCount() + 3;
			// The two values must differ, or a retry count wrongly written into the timeout would
			// pass the checks below.
			assertNotEquals(retries, timeout);
			assertTrue(send("POST", "/me/connections/" + id + "/msg", "{\"retry_count\":" + retries + "}", null).body().contains("OK"));
			assertEquals(retries, msg.getMaxRetryCount());
			// Posting only retry_count must leave the timeout unchanged.
			assertEquals(timeout, msg.getTimeoutInterval());

			// The proxy gets the range proxyPort to proxyPort + 10; the wait below confirms it
			// chose proxyPort.
			sm.setProxyPortRange(proxyPort, proxyPort + 10);
			sm.setProxyEnabled(true, false);
			await(() -> get("/me").body().contains("\"proxyPort\":" + proxyPort) ? "" : null);
			// receive fails with a SocketTimeoutException if no datagram arrives within 5 s.
			client.setSoTimeout(5000);
			// The child logs the trailing bytes 0x68 0x69 once they reach it through the proxy, as
			// the wait below checks.
			client.send(new DatagramPacket(new byte[] { 0x01, 0x68, 0x69 }, 3, InetAddress.getLoopbackAddress(), proxyPort));
			DatagramPacket fromDevice = new DatagramPacket(new byte[512], 512);
			client.receive(fromDevice); // the device's counter, sent every second
			// Masking with 0xFF turns the signed byte into 0 to 255 before comparing it with 0x7F.
			assertEquals(0x7F, fromDevice.getData()[0] & 0xFF);
			await(() -> output.contains("stream 1 received: 68 69") ? "" : null);
		} finally {
			// Proxy off, child stopped and UDP server stopped, even when an assertion failed.
			sm.setProxyEnabled(false, false);
			device.destroy();
			sm.stopUDPServer(false);
		}
		assertFalse(sm.isUDPStarted());
	}

	/** Polls until the supplier gives a value, at most 20 s. */
	private static <T> T await(Callable<T> value) throws Exception {
		// Polls every 100 ms and fails the assertion after 20 s; a non-null result ends the wait
		// and is returned.
		long end = System.currentTimeMillis() + 20000;
		T result;
		while ((result = value.call()) == null) {
			assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
			Thread.sleep(100);
		}
		return result;
	}

	private static HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return send("GET", path, null, null);
	}

	private static HttpResponse<String> send(String method, String path, String body, String user) throws IOException, InterruptedException {
		return send(method, port, path, body, user);
	}

	/** Each request on a new client, so that no kept-alive connection outlives a server restart. */
	private static HttpResponse<String> send(String method, int port, String path, String body, String user) throws IOException, InterruptedException {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + "/api/v1" + path))
				.timeout(Duration.ofSeconds(20))
				.method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
		// The JSON content type is set only when a body is sent.
		if (body != null)
			b.header("Content-Type", "application/json");
		if (user != null)
			b.header("Authorization", "Basic " + Base64.getEncoder().encodeToString(user.getBytes(StandardCharsets.UTF_8)));
		return HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static int freePort() throws IOException {
		// Port 0 makes the system pick a free port; the socket closes on return so the caller can
		// bind it.
		try (ServerSocket s = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}
}
