/*
 * Checks that plain text typed into a TerminalViewPanel goes out through the physical adapter with
 * a newline added, while "$"-prefixed commands go to the GlobalCommandInterpreter and act on the
 * adapter, the configuration or the owning window. An inline SNPhysicalProtocol records each
 * sendData payload as a string, and an AliasHandler with no storage keeps aliases in memory only.
 * Owner and the panel refer to each other: Owner forwards output and edit settings to the panel
 * and records what clearDeviceData was asked. Each effect is polled for with waitFor instead of
 * being checked at once.
 */
package org.melnolin.apps.desktop.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.AliasHandler.AliasEntry;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.services.GlobalCommandInterpreter;
import org.melnolin.sn.services.TerminalCallable;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.config.ConfigHandler;

class TerminalViewPanelTest {

	@TempDir
	Path dir;

	/** The protocol view's part: owner of the terminal that receives $setEditOptions. */
	private static class Owner implements OutputCallable, TerminalCallable {
		/**
		 * Assigned only after the panel has been built with this owner, so the forwarding methods
		 * must not run before the test sets it.
		 */
		TerminalViewPanel terminal;
		/**
		 * Null until clearDeviceData runs, which lets the test tell "not called" apart from false;
		 * volatile so the polling test sees a write made on any thread.
		 */
		volatile Boolean cleared;

		@Override
		public void postUpdate(String source, OutputType type, String msg, String details) {
			terminal.postUpdate(source, type, msg, details);
		}

		@Override
		public int handleEditSettings(String setting, boolean enable) {
			return terminal.handleEditSettings(setting, enable);
		}

		@Override
		public int loadDescriptions(File file) {
			return -1;
		}

		@Override
		public int connectPreset(String preset, boolean consoleMode) {
			return -1;
		}

		@Override
		public int clearDeviceData(boolean clearDescriptions) {
			cleared = clearDescriptions;
			return 0;
		}
	}

	@Test
	void typedTextGoesToTheAdapterAndCommandsToTheInterpreter() throws Exception {
		// The configuration file lives in the JUnit temporary folder.
		ConfigHandler config = ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), false);
		// Thread-safe list, because sendData may run on another thread while the test reads the
		// list.
		List<String> sent = new CopyOnWriteArrayList<>();
		SNPhysicalProtocol phy = new SNPhysicalProtocol() {
			@Override
			public int sendData(byte[] data, int offset, int length, SNProtocol sender) {
				// Only the slice from offset to offset + length is the payload; for example offset
				// 0 and length 6 give "hello\n".
				sent.add(new String(Arrays.copyOfRange(data, offset, offset + length)));
				return 0;
			}

			@Override
			public int disconnect() {
				return 0;
			}

			@Override
			public int disconnectOnError() {
				return 0;
			}

			@Override
			protected void write(byte[] buffer, int length) {
			}

			@Override
			public int receiveData(byte[] buffer, int index, int length, SNProtocol reference) {
				return 0;
			}

			@Override
			public int getRetryTimeout() {
				return 0;
			}

			@Override
			protected int getOverheadSize() {
				return 0;
			}
		};
		phy.setIdentifiers("ttyT", null);
		// Aliases are never persisted: storeAliases does nothing and storage always yields an
		// empty list.
		AliasHandler aliases = new AliasHandler("$", GlobalCommandInterpreter.COMMANDS) {
			@Override
			public void storeAliases(AliasEntry[] aliasList) {
			}

			@Override
			public AliasEntry[] getAliasesFromStorage() {
				return new AliasEntry[0];
			}
		};
		GlobalCommandInterpreter inter = new GlobalCommandInterpreter(null, null, null, aliases);
		// The prefix matches the one given to the alias handler, so "$setEditOptions(...)" is read
		// as a command and "hello" as plain text.
		inter.setCommandPrefix("$");
		Owner owner = new Owner();
		TerminalViewPanel terminal = new TerminalViewPanel(owner, inter, config, phy);
		// Closes the owner–panel loop before any input, so forwarded calls find the panel.
		owner.terminal = terminal;

		terminal.processInput("hello");
		waitFor(() -> sent.size() == 1);
		// Plain text is sent in one call with a trailing newline appended.
		assertEquals("hello\n", sent.get(0));

		terminal.processInput("$setEditOptions(dump, 1)");
		waitFor(phy::isDumpEnabled);
		// A command sends no bytes: the list still holds only the "hello" payload.
		assertEquals(1, sent.size());

		// without a preset the echo is kept where the terminal reads it
		terminal.processInput("$setEditOptions(echo, 1)");
		waitFor(() -> config.getEchoMode(null));
		// Turns echo off again through the panel's own handler rather than through a command.
		terminal.handleEditSettings("echo", false);
		// the clear commands reach the window's device, not the global terminal
		terminal.processInput("$clearData()");
		// Boolean.FALSE.equals is false for null, so the wait lasts until clearDeviceData has been
		// called and then requires that it was asked not to clear descriptions.
		waitFor(() -> Boolean.FALSE.equals(owner.cleared));

		terminal.closeTerminal();
		// Removes the owner from ActivityNotification's static output callables so it stops
		// receiving output after the test.
		ActivityNotification.removeOutputCallable(owner);
	}

	/**
	 * Polls up to 500 times at 20 ms, about 10 s, then asserts once more so a timeout fails on the
	 * condition's final value.
	 */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
