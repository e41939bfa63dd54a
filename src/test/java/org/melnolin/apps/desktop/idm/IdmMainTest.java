package org.melnolin.apps.desktop.idm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Starts the program headless in a child JVM, types commands on its standard input and checks
 * its console output, exit code and configuration file.
 */
class IdmMainTest {

	@TempDir
	static Path dir;

	private static Run first;

	private static final class Run {
		int exitCode;
		String output;
	}

	@BeforeAll
	static void startHeadless() throws Exception {
		first = run(dir, "$help",
				"$wait(100)",
				"$nosuch()",
				"$addAlias(old, $help)",
				"$clearAliasList()",
				"$addAlias(greet, $undefinedByAlias())",
				"$greet",
				"$addAlias(self, $self)",
				"$self",
				"$setAutoConnect(usb, 1234:5678, on)",
				"$exit(0)");
	}

	@Test
	void headlessConsoleRunsTypedCommandsAndExits() {
		assertEquals(0, first.exitCode, first.output);
		assertTrue(first.output.contains("IDM Version 1.1a6"), first.output);
		assertTrue(first.output.contains("Command not found: nosuch()"), first.output);
		assertFalse(first.output.contains("Exception while executing Command"), first.output);
	}

	@Test
	void aliasesAreKeptInTheConfigurationAndRunTheirCommand() throws IOException {
		JsonNode aliases = config(dir).path("presets").path("default_preset").path("aliases");
		assertTrue(aliases.has("greet"), aliases.toString());
		assertFalse(aliases.has("old"), aliases.toString());
		assertTrue(first.output.contains("Command not found: undefinedByAlias()"), first.output);
		// an alias that names itself runs as typed
		assertTrue(first.output.contains("Command not found: self"), first.output);
	}

	@Test
	void autoConnectSettingIsStoredInTheConfiguration() throws IOException {
		assertTrue(config(dir).path("misc").toString().contains("1234:5678"), config(dir).toString());
	}

	@Test
	void configurationIsCreatedWithDefaultsAndRecoveredFromBackup(@TempDir Path other) throws Exception {
		assertTrue(config(dir).path("presets").has("default_preset"), config(dir).toString());
		Files.copy(dir.resolve("idm.conf.bak"), other.resolve("idm.conf.bak"));
		Files.writeString(other.resolve("idm.conf"), "{ corrupt");
		Run second = run(other, "$exit(0)");
		assertEquals(0, second.exitCode, second.output);
		assertTrue(second.output.contains("Recovered configuration from backup file"), second.output);
		assertTrue(config(other).path("presets").has("default_preset"), config(other).toString());
	}

	private static JsonNode config(Path folder) throws IOException {
		return new ObjectMapper().readTree(folder.resolve("idm.conf").toFile());
	}

	private static Run run(Path folder, String... lines) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.awt.headless=true", "-cp", classPath(), IdmMain.class.getName(),
				"--daemon", "--config=" + folder.resolve("idm.conf")));
		File out = folder.resolve("out.txt").toFile();
		Process p = new ProcessBuilder(cmd).directory(folder.toFile()).redirectErrorStream(true).redirectOutput(out).start();
		try (OutputStream in = p.getOutputStream()) {
			in.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		}
		Run run = new Run();
		if (!p.waitFor(60, TimeUnit.SECONDS)) {
			p.destroyForcibly();
			run.exitCode = -1;
		} else {
			run.exitCode = p.exitValue();
		}
		run.output = Files.readString(out.toPath());
		return run;
	}

	/** The classpath of this test run, also when the runner loads the tests through its own class loader. */
	private static String classPath() {
		StringBuilder sb = new StringBuilder(System.getProperty("java.class.path"));
		ClassLoader loader = IdmMainTest.class.getClassLoader();
		if (loader instanceof URLClassLoader) {
			for (URL url : ((URLClassLoader) loader).getURLs()) {
				sb.append(File.pathSeparator).append(url.getPath());
			}
		}
		return sb.toString();
	}
}
