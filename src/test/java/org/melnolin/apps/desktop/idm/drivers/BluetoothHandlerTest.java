/*
 * Checks that $openBluetoothConnection, issued through a GlobalCommandInterpreter with Bluetooth
 * enabled in CacheValueHelper, returns "OK" at once and later reports the failed connection as a
 * WARNING through ActivityNotification, leaving the SNProtocolManager with no physical handlers.
 * The Bluetooth flag is shared state, so its previous value is saved first and restored in
 * finally, together with removal of the warning listener.
 */
package org.melnolin.apps.desktop.idm.drivers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.apps.desktop.idm.ActivityNotification;
import org.melnolin.apps.desktop.idm.CacheValueHelper;
import org.melnolin.apps.desktop.idm.screen.BluetoothConnectionUtil;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.AliasHandler.AliasEntry;
import org.melnolin.sn.io.CommandInterpreter.CommandAccess;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Bluetooth connection command on a machine without a Bluetooth stack.
 */
class BluetoothHandlerTest {

	@TempDir
	Path dir;

	@Test
	void openBluetoothConnectionWithoutStackReportsFailure() throws Exception {
		ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		// Saved because CacheValueHelper is a single instance shared by every test in the JVM.
		boolean bluetooth = CacheValueHelper.getInstance().isBluetoothEnabled();
		CacheValueHelper.getInstance().setBluetoothEnabled(true);
		// Thread-safe list: the listener may add from another thread while the test streams over
		// it.
		List<String> warnings = new CopyOnWriteArrayList<>();
		OutputCallable output = (source, type, msg, details) -> {
			// Only WARNING messages are collected; other output types are ignored.
			if (type == OutputCallable.OutputType.WARNING)
				warnings.add(msg);
		};
		ActivityNotification.install();
		ActivityNotification.addOutputCallable(output);
		try {
			SNProtocolManager pm = new SNProtocolManager();
			AliasHandler aliases = new AliasHandler("$", GlobalCommandInterpreter.COMMANDS) {
				@Override
				public void storeAliases(AliasEntry[] aliasList) {
				}

				@Override
				public AliasEntry[] getAliasesFromStorage() {
					return new AliasEntry[0];
				}
			};
			// The same protocol manager backs the device manager and the interpreter, so a handler
			// opened by the command would show up in pm.
			GlobalCommandInterpreter inter = new GlobalCommandInterpreter(new DeviceManager(pm), pm, null, aliases);
			inter.setCommandPrefix("$");
			inter.setBluetoothCallable(BluetoothConnectionUtil.getInstance(pm));

			// "OK" only means the command was accepted; the connection failure arrives later as a
			// warning, hence the polling loop.
			assertEquals("OK", inter.executeCommand("$openBluetoothConnection(001122334455)", true, false, null, CommandAccess.TERMINAL, new Properties()));
			// Allows up to 20 s, checked every 50 ms; the assertion message lists the warnings
			// seen so far.
			long end = System.currentTimeMillis() + 20000;
			while (warnings.stream().noneMatch(w -> w.startsWith("Unable to connect Bluetooth adapter 001122334455"))) {
				assertTrue(System.currentTimeMillis() < end, "no failure reported: " + warnings);
				Thread.sleep(50);
			}
			// A failed attempt must leave no physical handler registered.
			assertEquals(0, pm.getPhysicalHandlers().length);
		} finally {
			ActivityNotification.removeOutputCallable(output);
			CacheValueHelper.getInstance().setBluetoothEnabled(bluetooth);
		}
	}
}
