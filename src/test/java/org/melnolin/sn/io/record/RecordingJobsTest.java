/*
 * Checks how the shared FileMessageStore is attached to devices: through the global auto-recording
 * switch, through a device's own "recording" setting sent as JSON to the device info, and through
 * the lookup of description templates under user.dir. Because the store is a singleton, each test
 * starts with auto recording off and recording stopped, and user.dir is restored afterwards.
 */
package org.melnolin.sn.io.record;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceManager;

/**
 * Recording switches (the start's / Recordings panel's global setting, a device's own switch as the device API
 * sets it) and description templates, as a device asks the default store for them.
 */
class RecordingJobsTest {

	@TempDir
	Path dir;

	private String userDir;
	private final FileMessageStore store = FileMessageStore.getInstance();
	private DeviceManager manager;

	@BeforeEach
	void freshProgram() {
		userDir = System.getProperty("user.dir");
		System.setProperty("user.dir", dir.toString());
		// Reset on every test because the singleton keeps its recording state between tests.
		MessageStore.setAutoRecording(false, store);
		store.stopRecording();
		manager = new DeviceManager(new SNProtocolManager());
	}

	@AfterEach
	void restore() {
		MessageStore.setAutoRecording(false, store);
		System.setProperty("user.dir", userDir);
	}

	@Test
	void globalRecordingMakesNewDevicesRecord() {
		MessageStore.setAutoRecording(true, store);
		Device device = manager.addDevice(true);
		assertSame(store, device.getMessageStore());
		assertTrue(device.getMessageStore().isRecording());
	}

	@Test
	void deviceRecordingIsSwitchedOnAndOffThroughTheDeviceSettings() throws Exception {
		Device device = manager.addDevice(true);
		String name = manager.getDeviceName(device);
		// Without global recording a new device has no store until its "recording" setting is
		// switched on.
		assertNull(device.getMessageStore());

		assertNotNull(manager.getDeviceInfo().handleSettingRequest(name, "{\"recording\":true}"));
		assertSame(store, device.getMessageStore());
		assertTrue(store.isRecording());
		assertNotNull(manager.getDeviceInfo().handleSettingRequest(name, "{\"recording\":false}"));
		assertNull(device.getMessageStore());
	}

	@Test
	void descriptionTemplatesComeFromTheUserLanguageBeforeTheDefaultFolder() throws Exception {
		String desc0 = "%T0{Board} X1";
		// Only the default folder holds a template at first; its three messages give three
		// descriptions, and message 1's comes back as ASCII bytes.
		template("default", "Board.json", desc0, "{:a}={%hu}");
		assertTrue(store.descriptionsExist("Board X1", desc0));
		Map<Integer, byte[]> descriptions = store.getDescriptions("Board X1", desc0);
		assertEquals(3, descriptions.size());
		assertEquals("{:a}={%hu}", new String(descriptions.get(1), StandardCharsets.US_ASCII));

		// A template in the folder named after the default locale's language then takes precedence
		// over the default folder's, although its file name differs.
		template(Locale.getDefault().getLanguage(), "Board X.json", desc0, "{:b}={%u}");
		assertEquals("{:b}={%u}", new String(store.getDescriptions("Board X1", desc0).get(1), StandardCharsets.US_ASCII));

		// No template matches this description, so none exists for it.
		assertFalse(store.descriptionsExist("Other", "%T0{Other}"));
	}

	/**
	 * Writes a template JSON under templates/<folder> with the given descriptions for messages 0
	 * and 1 and a third message described as %!.
	 */
	private void template(String folder, String file, String desc0, String desc1) throws Exception {
		Path path = dir.resolve("templates").resolve(folder);
		Files.createDirectories(path);
		Files.writeString(path.resolve(file), "{\"messages\":{\"0\":{\"description\":\"" + desc0 + "\"},\"1\":{\"description\":\""
				+ desc1 + "\"},\"2\":{\"description\":\"%!\"}}}");
	}
}
