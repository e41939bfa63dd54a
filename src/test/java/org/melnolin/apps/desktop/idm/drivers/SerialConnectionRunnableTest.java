/*
 * Runs a serial connection against one end of a socat pseudo-terminal pair while the test reads
 * and writes the other end as a plain file, once with data events and once with forced polling.
 * The preset "pty" holds the port and the polling flag; initiateSerialConnection opens the port
 * through an SNProtocolManager, and the handler it registers is looked up by port name. The test
 * checks that received bytes are counted, that sent bytes arrive, and that disconnect removes the
 * handler; socat is stopped after each run.
 */
package org.melnolin.apps.desktop.idm.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Serial connection over a socat pseudo-terminal pair, with data events and with forced polling
 * (skipped where socat is not installed).
 */
class SerialConnectionRunnableTest {

	@TempDir
	Path dir;

	/**
	 * Kept in a field so stopSocat can end the process even when an assertion fails part way.
	 */
	private Process socat;

	@AfterEach
	void stopSocat() {
		if (socat != null)
			socat.destroy();
	}

	@ParameterizedTest(name = "forced polling {0}")
	@ValueSource(booleans = { false, true })
	void pseudoTerminalPortCarriesDataBothWays(boolean polling) throws Exception {
		// An assumption, not an assertion: without socat in either folder the test is skipped
		// rather than failed.
		Assumptions.assumeTrue(new File("/usr/bin/socat").canExecute() || new File("/bin/socat").canExecute(), "socat not installed");
		ConfigHandler config = ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		Path linkA = dir.resolve("ttyA"), linkB = dir.resolve("ttyB");
		// raw,echo=0 makes each pty pass bytes unchanged and not echo them back, so each side
		// reads exactly what the other wrote.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + linkA, "pty,raw,echo=0,link=" + linkB).start();
		// socat creates the links on its own schedule; waiting avoids resolving them before they
		// exist.
		waitFor(() -> Files.exists(linkA) && Files.exists(linkB));
		String port = linkA.toRealPath().toString(); // e.g. /dev/pts/3
		File device = linkB.toRealPath().toFile();
		// The real device path is used as the port name, since the handler is looked up under this
		// same string.
		config.addPreset("pty", port);
		config.setBoolean("pty", PhysicalHandler.FORCE_POLLING_MODE, polling);

		SNProtocolManager manager = new SNProtocolManager();
		SerialConnectionRunnable.initiateSerialConnection(manager, new SerialDriverSettings(port, "pty"), null, true);
		// Waits for a handler that is both registered under the port name and connected.
		waitFor(() -> manager.getPhysicalHandler(port) != null && manager.getPhysicalHandler(port).isConnected());
		SNPhysicalProtocol phy = manager.getPhysicalHandler(port);

		try (FileOutputStream out = new FileOutputStream(device); FileInputStream in = new FileInputStream(device)) {
			out.write("hello".getBytes(StandardCharsets.US_ASCII));
			out.flush();
			// "hello" is five bytes, so a receive count of 5 means the whole write arrived.
			waitFor(() -> phy.getRxCount() == 5);

			byte[] sent = "ping".getBytes(StandardCharsets.US_ASCII);
			phy.sendData(sent, 0, sent.length, null);
			// Waits until all four bytes of "ping" are readable, so the single read below gets
			// them all.
			waitFor(() -> available(in) >= sent.length);
			byte[] received = new byte[sent.length];
			assertEquals(sent.length, in.read(received));
			assertEquals("ping", new String(received, StandardCharsets.US_ASCII));
		}

		assertEquals(0, phy.disconnect());
		// After a successful disconnect the manager drops the handler, which this wait confirms.
		waitFor(() -> manager.getPhysicalHandler(port) == null);
	}

	/**
	 * Wrapped for use in a BooleanSupplier; -1 on IOException keeps the wait going until it times
	 * out.
	 */
	private static int available(FileInputStream in) {
		try {
			return in.available();
		} catch (IOException e) {
			return -1;
		}
	}

	/**
	 * Deadline of 10 s, checked every 50 ms; the assertion fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
