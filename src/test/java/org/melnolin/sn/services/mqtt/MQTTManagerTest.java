/*
 * Runs the program's MQTT side against a real mosquitto broker started on a free loopback port
 * from a config in the temp folder. A second Paho client, the peer, subscribes to every topic and
 * keeps the latest payload per topic in `received`. The tests use this to check what MQTTManager
 * publishes and to send it sets. `start` must wire the config, the DeviceManager and the virtual
 * device before any test runs. Test methods without `@Order` get JUnit's default order, so the
 * broker-restart test, ordered at `Integer.MAX_VALUE`, runs after them.
 */
package org.melnolin.sn.services.mqtt;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * The MQTT jobs through MQTTManager as the start-up wires it, against Debian's mosquitto started on a free port,
 * with a virtual device made as POST /me/virtual makes it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MQTTManagerTest {

	private static final String MOSQUITTO = "/usr/sbin/mosquitto";

	@TempDir
	static Path dir;
	private static Process broker;
	private static MqttClient peer;
	private static DeviceManager dm;
	private static String userDir;
	private static int port;
	private static String url;
	/**
	 * Written by the peer's callback thread and read by the test thread, hence the concurrent map;
	 * a newer payload on the same topic replaces the older one.
	 */
	private static final Map<String, String> received = new ConcurrentHashMap<>();

	@BeforeAll
	static void start() throws Exception {
		// When the binary is missing, every test is skipped and `stop` finds `broker` still null.
		assumeTrue(new File(MOSQUITTO).canExecute(), "mosquitto is not installed");
		// Port 0 asks the OS for a free port; the socket is closed again so mosquitto can bind
		// that port.
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = s.getLocalPort();
		}
		// The listener binds only to loopback and takes anonymous clients, so neither the peer nor
		// MQTTManager needs credentials.
		Files.writeString(dir.resolve("mosquitto.conf"), "listener " + port + " 127.0.0.1\nallow_anonymous true\n");
		startBroker();
		url = "tcp://127.0.0.1:" + port;
		peer = new MqttClient(url, "peer", new MemoryPersistence());
		peer.connect();
		peer.subscribe("#", (topic, msg) -> received.put(topic, new String(msg.getPayload(), StandardCharsets.UTF_8)));

		// the program's settings as idm.conf holds them; Paho's file persistence and the records go to the temp folder
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		ConfigHandler config = ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), true);
		// The mapping ties parameter `level` of device `Sensor` to `sensor/level.txt` for its
		// value and `sensor/level/set` for sets, as the second test checks.
		config.setMiscNode("mqtt", "{\"enabled\":true,\"broker\":\"" + url + "\",\"client_id\":\"idmtest\",\"auto_publish_enabled\":true,"
				+ "\"mapping\":{\"Sensor\":{\"level\":\"sensor/level.txt,sensor/level/set\"}}}");
		// The same DeviceManager is registered with the protocol and the record store before
		// `parseSettings`, so the virtual device created next is the one MQTTManager publishes.
		dm = new DeviceManager(new SNProtocolManager());
		SNMessageProtocol.registerDeviceManager(dm);
		FileMessageStore.setDeviceManager(dm);
		MQTTManager.getInstance().parseSettings(config, true, dm);

		VirtualMessageHandler.createNewVirtualDevice("{\"owner\":\"me\",\"messages\":{\"0\":{\"description\":\"Sensor\"},"
				+ "\"1\":{\"description\":\"{:temp}={%u} {:level}={%u}\",\"args\":\"0A000300\"}}}", "me");
	}

	private static void startBroker() throws Exception {
		broker = new ProcessBuilder(MOSQUITTO, "-c", dir.resolve("mosquitto.conf").toString()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("mosquitto.log").toFile()).start();
		// Polls about every 100 ms, up to roughly 5 s. The first successful connect means the
		// listener is up, and a dead process fails at once.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket(InetAddress.getLoopbackAddress(), port)) {
				break;
			} catch (Exception e) {
				assertTrue(i < 50 && broker.isAlive(), "mosquitto did not start");
				Thread.sleep(100);
			}
		}
	}

	@AfterAll
	static void stop() throws Exception {
		if (broker == null)
			return;
		// The program's client is stopped before the peer and the broker go away.
		MQTTManager.getInstance().setEnabled(false, false);
		if (peer.isConnected())
			peer.disconnect();
		peer.close();
		broker.destroy();
		System.setProperty("user.dir", userDir);
	}

	/**
	 * Waits up to about 10 s for a payload containing `part`. On timeout it returns whatever is
	 * stored, possibly null, so the caller's assertion shows it.
	 */
	private static String await(String topic, String part) throws InterruptedException {
		for (int i = 0; i < 100; i++) {
			String payload = received.get(topic);
			if (payload != null && payload.contains(part))
				return payload;
			Thread.sleep(100);
		}
		return received.get(topic);
	}

	@Test
	void devicesValuesArePublishedToClientTopic() throws Exception {
		assertTrue(MQTTManager.getInstance().isPublishing("Sensor"));
		// The JSON goes to idm/<client_id>/<device>, here with client_id idmtest.
		String json = await("idm/idmtest/Sensor", "level");
		assertNotNull(json, received.keySet().toString());
		assertTrue(json.contains("\"temp\"") && json.contains("10") && json.contains("\"level\""), json);
	}

	@Test
	void mappedTopicSetsParameterAndPublishesItsValue() throws Exception {
		// QoS 1, not retained.
		peer.publish("sensor/level/set", "12".getBytes(StandardCharsets.UTF_8), 1, false);

		assertEquals("12", await("sensor/level.txt", "12"));
		// The set arrives as text but is stored on the variable as a Long.
		assertEquals(12L, dm.getDevice("Sensor").getVariable("level", null).getValue());
	}

	/** The client reconnects on its own and subscribes again to the mapped topics (the broker keeps nothing). */
	@Test
	@Order(Integer.MAX_VALUE)
	void mappedTopicSetsParameterAfterBrokerRestart() throws Exception {
		broker.destroy();
		// Waiting for the old process to exit frees the port before the new broker binds the same
		// one.
		broker.waitFor();
		startBroker();
		MqttClient again = new MqttClient(url, "peer2", new MemoryPersistence());
		again.connect();
		// Retained, so the new broker keeps the set and delivers it whenever the reconnecting
		// client subscribes again.
		again.publish("sensor/level/set", "7".getBytes(StandardCharsets.UTF_8), 1, true);
		again.disconnect();
		again.close();

		// Polls for up to about 15 s, the time allowed for the reconnect.
		for (int i = 0; i < 150 && !Long.valueOf(7).equals(dm.getDevice("Sensor").getVariable("level", null).getValue()); i++)
			Thread.sleep(100);
		assertEquals(7L, dm.getDevice("Sensor").getVariable("level", null).getValue());
	}
}
