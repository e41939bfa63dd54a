/*
 * Checks the file-backed message store end to end: each test points user.dir at a temporary
 * folder, loads a configuration there, turns auto recording on with the store and connects a
 * virtual device that records through it. Messages reach the store either through the device or
 * directly through putMessage, and syncData is called before any query so the record files exist.
 * Queries then read raw records, per-variable series and aggregates back. Teardown shuts the
 * device handler down and restores user.dir, because the store singleton and the system property
 * outlive each test.
 */
package org.melnolin.sn.io.record;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;
import org.melnolin.utilities.config.ConfigHandler;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Recording jobs of the file message store, wired as the program wires it (device manager, default store,
 * a virtual device that records), in a temporary working folder.
 */
class FileMessageStoreTest {

	/**
	 * Virtual device with three messages; message 1 starts with the arguments whose first byte
	 * parameterRestoreResendsRecordedValues expects as 0x2A.
	 */
	private static final String DEVICE = "{\"messages\":{"
			+ "\"0\":{\"description\":\"%T0{Stub} V1.0 {#sno}={%<Lx}\",\"args\":\"EFCDAB9078563412\"},"
			+ "\"1\":{\"description\":\"Example {:counter}={%lu}\",\"args\":\"2A000000\"},"
			+ "\"2\":{\"description\":\"%!\"}}}";

	@TempDir
	Path dir;

	private String userDir;
	private FileMessageStore store;
	private DeviceManager manager;
	private String label;

	@BeforeEach
	void wireStore() throws Exception {
		// Saved so restore can put the real working folder back; the store resolves its folder
		// from it, as the records/<label> paths checked below show.
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		store = FileMessageStore.getInstance();
		// Turned on before connectDevice so that the device it creates is given this store.
		MessageStore.setAutoRecording(true, store);
		connectDevice();
	}

	@AfterEach
	void restore() {
		store.shutdownDeviceHandler(label, false, false);
		System.setProperty("user.dir", userDir);
	}

	@Test
	void deviceRecordsItsMessagesInOrderWithCounts() {
		Device device = manager.getDevice(label);
		// Five updates with values 1, 2, 2, 2, 3 come back as four records, 1, 2, 2 and 3, with
		// counts 1, 1, 2 and 1: the repeats after the first 2 are merged into one record that
		// counts them.
		for (int value : new int[] { 1, 2, 2, 2, 3 })
			device.put(new Message(1, null, new byte[] { (byte) value, 0, 0, 0 }, MessageFlags.MID_UPDATE), null);
		// syncData comes before the size check and the query so the records are on disk under
		// records/<label>/msg1.r.
		store.syncData();
		assertTrue(new File(dir.toFile(), "records/" + label + "/msg1.r").length() > 0);

		MessageRecord[] records = store.getLatestRecords(label, 1, 10, false);
		assertArrayEquals(new int[] { 1, 2, 2, 3 }, Arrays.stream(records).mapToInt(r -> r.getArgs()[0]).toArray());
		assertArrayEquals(new int[] { 1, 1, 2, 1 }, Arrays.stream(records).mapToInt(Record::getCount).toArray());
		for (int i = 1; i < records.length; i++)
			assertTrue(records[i - 1].getTimestamp() <= records[i].getTimestamp());
	}

	@Test
	void recordQueriesSliceAndAggregate() {
		long base = 1_000_000_000_000L;
		// Samples 10 to 50 at one-second steps: 10 at base, 20 at base + 1000, up to 50 at base +
		// 4000.
		recordCounter(base, 10, 20, 30, 40, 50);

		// Both ends are inclusive: base + 1000 to base + 3000 gives 20, 30 and 40 even though up
		// to 10 records are allowed.
		assertArrayEquals(new double[] { 20, 30, 40 }, values(store.getVariableRecords(label, "counter", new RecordParameters(base + 1000, base + 3000, 10), new Properties())));
		// As asserted, the bounds (-1, -2) with a limit of 2 yield the first two samples, and (-2,
		// -2) the last two.
		assertArrayEquals(new double[] { 10, 20 }, values(store.getVariableRecords(label, "counter", new RecordParameters(-1, -2, 2), new Properties())));
		assertArrayEquals(new double[] { 40, 50 }, values(store.getVariableRecords(label, "counter", new RecordParameters(-2, -2, 2), new Properties())));
		// With a limit of 2 the raw query stops after two records inside the range.
		MessageRecord[] raw = store.getRecords(label, 1, new RecordParameters(base + 1000, base + 3000, 2));
		assertArrayEquals(new long[] { base + 1000, base + 2000 }, Arrays.stream(raw).mapToLong(Record::getTimestamp).toArray());

		// three points over the range, each the average of the samples within +-1 s
		RecordParameters scale = new RecordParameters(base, base + 4000, 3);
		scale.scale = true;
		scale.average = true;
		scale.average_limit = 2000;
		VariableRecord[] averaged = store.getVariableRecords(label, "counter", scale, new Properties());
		// At base the window holds 10 and 20 (average 15, count 2), at base + 2000 it holds 20, 30
		// and 40 (30, count 3), and at base + 4000 it holds 40 and 50 (45, count 2).
		assertArrayEquals(new double[] { 15, 30, 45 }, values(averaged));
		assertArrayEquals(new int[] { 2, 3, 2 }, Arrays.stream(averaged).mapToInt(Record::getCount).toArray());

		VariableRecord[] all = store.getVariableRecords(label, "counter", new RecordParameters(base, base + 4000, 10), new Properties());
		// Over all five samples SUM is 10 + 20 + 30 + 40 + 50 = 150, AVERAGE is 150 / 5 = 30 and
		// COUNT is 5.
		assertEquals(150.0, value(AggregateCalculation.resolveRFunction(all, AggregateFunction.SUM)));
		assertEquals(30.0, value(AggregateCalculation.resolveRFunction(all, AggregateFunction.AVERAGE)));
		assertEquals(5, value(AggregateCalculation.resolveRFunction(all, AggregateFunction.COUNT)));
	}

	@Test
	void groupCalculationTakesEachDeviceTreeOnce() {
		List<SNTreeNode> trees = new ArrayList<>();
		for (long v : new long[] { 10, 20 }) {
			SNTreeNode tree = new SNTreeNode(new Variable("sensors", null, null, 0, Variable.Type.STRUCTURE));
			tree.add(new SNTreeNode(new Variable("counter", v, null, 0, Variable.Type.PARAMETER)));
			trees.add(tree);
		}
		// Both trees have the same shape, so the result keeps it and its counter child holds 10 +
		// 20 = 30.
		SNTreeNode sum = AggregateCalculation.resolveFunction(trees, AggregateFunction.SUM, false);
		assertEquals(30.0, ((Number) sum.getChildAt(0).getUserObject().getValue()).doubleValue());
	}

	@Test
	void medianIsTheMiddleValueOrTheAverageOfTheTwoMiddleValues() {
		long base = 1_000_000_000_000L;
		recordCounter(base, 10, 90, 20, 40);

		// Up to base + 2000 the samples are 10, 90 and 20; sorted 10, 20, 90, the middle is 20.
		// With base + 3000 the four sorted values 10, 20, 40, 90 give (20 + 40) / 2 = 30.
		VariableRecord[] three = store.getVariableRecords(label, "counter", new RecordParameters(base, base + 2000, 10), new Properties());
		assertEquals(20.0, value(AggregateCalculation.resolveRFunction(three, AggregateFunction.MEDIAN)));
		VariableRecord[] four = store.getVariableRecords(label, "counter", new RecordParameters(base, base + 3000, 10), new Properties());
		assertEquals(30.0, value(AggregateCalculation.resolveRFunction(four, AggregateFunction.MEDIAN)));
	}

	@Test
	void disconnectedDeviceIsListedFromRecordsWithLastValues() {
		recordCounter(1_000_000_000_000L, 5, 6);
		// Closing the device and shutting down its handler keeps the record folder, so the store
		// still lists the label and builds a device from the records whose counter is the last
		// recorded value, 6.
		manager.removeAndCloseDevice(label);
		store.shutdownDeviceHandler(label, true, true);

		assertTrue(Arrays.asList(store.getDeviceList()).contains(label));
		assertNull(manager.getDevice(label));
		Device recorded = store.getRecordDevice(label, new Properties());
		assertEquals(6.0, ((Number) recorded.getVariableTree(new Variable("counter", 0, null, Variable.Type.STRUCTURE), new Properties()).getUserObject().getValue()).doubleValue());
	}

	@Test
	void destroyingDeviceDeletesItsRecordFolder() {
		recordCounter(1_000_000_000_000L, 5);
		File folder = new File(dir.toFile(), "records/" + label);
		assertTrue(folder.isDirectory());

		// Unlike removeAndCloseDevice, destroying deletes the record folder and drops the label
		// from the store's device list.
		manager.removeAndDestroyDevice(label);
		assertFalse(folder.exists());
		assertFalse(Arrays.asList(store.getDeviceList()).contains(label));
	}

	@Test
	void parameterRestoreResendsRecordedValues() throws Exception {
		Device device = manager.getDevice(label);
		device.put(new Message(1, null, new byte[] { 7, 0, 0, 0 }, MessageFlags.MID_UPDATE), null);
		store.syncData();
		manager.removeAndCloseDevice(label);
		store.shutdownDeviceHandler(label, true, true);
		Thread.sleep(5);

		Device reconnected = connectDevice();
		// A freshly loaded device starts with the args from DEVICE; the restore then resends the
		// recorded 7, which is polled for because it arrives later.
		assertEquals(0x2A, reconnected.get(1, null).getArgs()[0]);
		assertTrue(reconnected.scheduleParameterRestore(false));
		waitFor(() -> reconnected.get(1, null).getArgs()[0] == 7);
	}

	/** Loads a virtual device (as POST /me/virtual does); it records through the default store. */
	private Device connectDevice() throws Exception {
		SNProtocolManager protocols = new SNProtocolManager();
		manager = new DeviceManager(protocols);
		// The manager is registered with the message protocol and with the store before loading,
		// and label is kept for the queries and for teardown.
		SNMessageProtocol.registerDeviceManager(manager);
		FileMessageStore.setDeviceManager(manager);
		Device device = VirtualMessageHandler.loadNewVirtualDevice(new ObjectMapper().readTree(DEVICE), null);
		label = manager.getDeviceLabel(device);
		return device;
	}

	private void recordCounter(long start, int... values) {
		for (int i = 0; i < values.length; i++) {
			Message message = new Message(1, null, new byte[] { (byte) values[i], 0, 0, 0 }, MessageFlags.MID_UPDATE);
			// Timestamps are set one second apart so the range queries in the tests can use exact
			// bounds.
			message.setLastUpdated(start + 1000L * i);
			store.putMessage(label, message);
		}
		store.syncData();
	}

	private static double[] values(VariableRecord[] records) {
		return Arrays.stream(records).mapToDouble(FileMessageStoreTest::value).toArray();
	}

	private static double value(VariableRecord record) {
		return ((Number) record.getValue().getUserObject().getValue()).doubleValue();
	}

	/**
	 * Polls every 50 ms and fails with "timed out" after 10 s.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(50);
		}
	}
}
