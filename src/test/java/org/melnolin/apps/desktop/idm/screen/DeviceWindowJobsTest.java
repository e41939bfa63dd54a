/*
 * Drives three device-window jobs on a virtual device loaded from DEVICE: SinglePauseHandler's
 * pause and single toggles, VariableTreeTable's issues mode together with the LogEntryManager
 * activity log, and DescriptionPanel applying an edited description. Each test gets a fresh
 * DeviceManager registered with SNMessageProtocol and FileMessageStore, a temporary user.dir and
 * configuration, and auto-recording off; teardown shuts the device and its store handler down and
 * restores user.dir. settle waits until DefaultScheduledExecutor has nothing running or due and
 * the event thread has drained, and level sends a four-byte update to message 2.
 */
package org.melnolin.apps.desktop.idm.screen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.apps.desktop.idm.ActivityNotification;
import org.melnolin.apps.desktop.idm.protocol.DescriptionPanel;
import org.melnolin.apps.desktop.idm.swingx.VariableTreeTable;
import org.melnolin.sn.io.record.FileMessageStore;
import org.melnolin.sn.io.record.MessageStore;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.virtual.VirtualMessageHandler;
import org.melnolin.sn.services.logging.LogEntry;
import org.melnolin.sn.services.logging.LogEntryManager;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.config.ConfigHandler;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Jobs of the device window that run without a window: pause / single, the issues filter with the
 * activity log, and the description editor, on a virtual device wired as the program wires it.
 * Swing components are driven on the event thread as the program drives them, and each test starts
 * and ends with the device's asynchronous work (listeners, table refreshes) finished.
 */
class DeviceWindowJobsTest {

	/**
	 * Messages 0 to 3 with descriptions and initial argument bytes; the tests use message 1, whose
	 * byte 1 shows as "Hot" and raises a warning, and message 2, a level that starts at 5.
	 */
	private static final String DEVICE = "{\"messages\":{"
			+ "\"0\":{\"description\":\"%T0{Panel} V1 {:sno}={%<Lx}\",\"args\":\"0000000000000007\"},"
			+ "\"1\":{\"description\":\"State {:state}={%hu:`Ok`,`Hot~`,`Fail!`}\",\"args\":\"00\"},"
			+ "\"2\":{\"description\":\"Level {:level}={%lu}\",\"args\":\"05000000\"},"
			+ "\"3\":{\"description\":\"%!\"}}}";

	@TempDir
	Path dir;

	private String userDir;
	private Device device;
	private String label;

	@BeforeEach
	void loadDevice() throws Exception {
		// Saved, then pointed at the temporary folder, so anything resolved against user.dir
		// during the test lands there.
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		ActivityNotification.install();
		MessageStore.setAutoRecording(false, FileMessageStore.getInstance());
		DeviceManager manager = new DeviceManager(new SNProtocolManager());
		// The same manager is registered with both so each knows the virtual device.
		SNMessageProtocol.registerDeviceManager(manager);
		FileMessageStore.setDeviceManager(manager);
		device = VirtualMessageHandler.loadNewVirtualDevice(new ObjectMapper().readTree(DEVICE), null);
		// The label keys the activity log query and the store shutdown.
		label = manager.getDeviceLabel(device);
		settle(); // the load's listener calls are delivered, as before a window opens on the device
	}

	@AfterEach
	void restore() throws Exception {
		// Settling first keeps queued work from touching the device after it is shut down.
		settle();
		device.shutdown();
		FileMessageStore.getInstance().shutdownDeviceHandler(label, true, false);
		System.setProperty("user.dir", userDir);
	}

	@Test
	void pauseHoldsValuesAndSingleTakesOneUpdate() throws Exception {
		JToggleButton pause = new JToggleButton();
		JToggleButton single = new JToggleButton();
		new SinglePauseHandler(pause, single).setDevice(device);

		// Pause is pressed on the event thread; an update to 7 afterwards leaves the level at 5.
		SwingUtilities.invokeAndWait(pause::doClick);
		level(7);
		assertEquals(5, device.get(2, null).getArgs()[0]);
		// Single lets one update through, 8, then pause holds again, so 9 is not applied.
		SwingUtilities.invokeAndWait(single::doClick);
		level(8);
		waitFor(pause::isSelected); // the single shot hands back to pause, maybe from the device's own thread
		level(9);
		assertEquals(8, device.get(2, null).getArgs()[0]);
		// Releasing pause lets updates apply directly again, as 10 shows.
		SwingUtilities.invokeAndWait(pause::doClick);
		level(10);
		assertEquals(10, device.get(2, null).getArgs()[0]);
	}

	@Test
	void issuesFilterShowsTheParametersWithIssuesAndTheActivityLogNamesTheDevice() throws Exception {
		// The table is built on the event thread through onEdt.
		VariableTreeTable table = onEdt(() -> new VariableTreeTable(device, new Properties(), false));
		// Byte 1 for message 1 puts the state at "Hot", which counts as one warning.
		device.put(new Message(1, null, new byte[] { 1 }, MessageFlags.MID_UPDATE), null);
		waitFor(() -> device.getNotificationManager().get().getIssueCount(Severity.WARNING) == 1);

		SwingUtilities.invokeAndWait(() -> table.setIssuesMode(true));
		// Issues mode narrows the table to the two rows listed.
		waitFor(() -> rows(table).equals(List.of("var", "state")));
		// The newest ten log entries for this device must include the warning text.
		LogEntry[] logs = LogEntryManager.getInstance().getNewestLogs(10, label);
		assertTrue(Arrays.stream(logs).anyMatch(l -> l.severity == Severity.WARNING && l.message.equals("State state=Hot")),
				"activity of " + label);

		// Byte 0 clears the warning, so the device ends the test with no open issue.
		device.put(new Message(1, null, new byte[] { 0 }, MessageFlags.MID_UPDATE), null);
		waitFor(() -> device.getNotificationManager().get().getIssueCount(Severity.WARNING) == 0);
	}

	@Test
	void descriptionEditorReparsesTheDeviceAndKeepsItOnErrors() throws Exception {
		DescriptionPanel editor = onEdt(DescriptionPanel::new);
		SwingUtilities.invokeAndWait(() -> editor.setDevice(device));
		JTable descriptions = find(editor, JTable.class);

		SwingUtilities.invokeAndWait(() -> {
			// Row 2, column 1 is message 2's description; apply runs in the same event-thread task
			// as the edit.
			descriptions.setValueAt("Lvl {:level}={%lu}[mm]", 2, 1);
			editor.processApply();
		});
		// Apply reparsed the device: the new text is stored and its "[mm]" unit appears in message
		// 2's output.
		assertEquals("Lvl {:level}={%lu}[mm]", new String(device.getDescriptions().get(2)));
		assertTrue(device.outputDevice(null, new Properties(), 2, 2).contains("mm"));
		settle(); // the editor has shown the reparsed device, as before the next edit

		SwingUtilities.invokeAndWait(() -> {
			// A description missing its closing brace is rejected and the previous text stays.
			descriptions.setValueAt("Lvl {:level}={%lu", 2, 1);
			editor.processApply();
		});
		assertEquals("Lvl {:level}={%lu}[mm]", new String(device.getDescriptions().get(2)));
	}

	/**
	 * Low byte first: level(7) sends {7, 0, 0, 0}; only the low eight bits of value are sent.
	 */
	private void level(int value) {
		device.put(new Message(2, null, new byte[] { (byte) value, 0, 0, 0 }, MessageFlags.MID_UPDATE), null);
	}

	/** The rows the Parameters tab shows, read on the event thread as the window reads them. */
	private static List<String> rows(VariableTreeTable table) {
		List<String> rows = new ArrayList<>();
		try {
			// Runs on the event thread; each row's name is the last component of its tree path.
			SwingUtilities.invokeAndWait(() -> IntStream.range(0, table.getRowCount())
					.forEach(i -> rows.add(table.getPathForRow(i).getLastPathComponent().toString())));
		} catch (Exception e) {
			rows.clear(); // the table was rebuilt meanwhile
		}
		return rows;
	}

	/**
	 * Creates a Swing object on the event thread and returns it; invokeAndWait finishes the set
	 * before get runs.
	 */
	private static <T> T onEdt(Supplier<T> create) throws Exception {
		AtomicReference<T> made = new AtomicReference<>();
		SwingUtilities.invokeAndWait(() -> made.set(create.get()));
		return made.get();
	}

	/** Waits until the program's executor has nothing running or due, then until the event thread is done. */
	private static void settle() throws Exception {
		ScheduledThreadPoolExecutor executor = DefaultScheduledExecutor.getExecutor();
		// Idle means no active task and every queued task due only later, so a periodic task
		// waiting for its next run counts as idle.
		BooleanSupplier idle = () -> executor.getActiveCount() == 0 && executor.getQueue().stream()
				.allMatch(t -> ((Delayed) t).getDelay(TimeUnit.MILLISECONDS) > 0);
		// Checked twice 20 ms apart so work submitted in between is not missed.
		waitFor(() -> idle.getAsBoolean() && sleep(20) && idle.getAsBoolean());
		// An empty task returns only after the events queued before it have run.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/**
	 * Returns a boolean so it fits the condition chain; on interrupt it restores the flag and
	 * returns false, which keeps the wait polling.
	 */
	private static boolean sleep(long millis) {
		try {
			Thread.sleep(millis);
			return true;
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return false;
		}
	}

	/**
	 * Depth-first search returning the first component of the given type, or null.
	 */
	private static <T> T find(Container container, Class<T> type) {
		for (Component c : container.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/**
	 * Deadline of 10 s, checked every 20 ms; the assertion fails the test on timeout.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, "timed out");
			Thread.sleep(20);
		}
	}
}
