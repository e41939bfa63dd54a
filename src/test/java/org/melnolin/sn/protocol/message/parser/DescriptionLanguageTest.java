/*
 * Checks the description language through a DefaultDevice: descriptions are loaded as a virtual
 * device, argument bytes are delivered as update messages, and the variable tree, text output,
 * value setting and derived values are compared with values worked out by hand. The helpers build
 * devices, walk the tree by name and capture what the device sends through a proxy driver, so no
 * connection is needed. Description strings are indexed by message number and the args arrays line
 * up with them, a null entry meaning no update for that message.
 */
package org.melnolin.sn.protocol.message.parser;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.DefaultDevice;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceAccess;
import org.melnolin.sn.protocol.message.DeviceRefreshManager;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageCallable;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.sn.protocol.message.Variable;
import org.melnolin.sn.protocol.message.parser.javacc.ParseException;
import org.melnolin.utilities.DescriptionParser;

/** The description-language jobs, through a DefaultDevice and its DefaultMessageParser. */
class DescriptionLanguageTest {

	/**
	 * Message 0 names the device; message 1 holds five parameters whose bytes follow one another
	 * in ARGS.
	 */
	private static final String[] DESCRIPTIONS = { "Device A\\n",
			"{:temp}={%hi*0.1}[oC] {:mode}={%hu:`Off`,`On`,`Error!`=255} {:level}={%f}[V] {:count}={%lu} {:be}={%I}" };

	// temp -25 (0xE7), mode 1, level 2.5f LE, count 100000 LE, be 0x0102 big endian
	private static final byte[] ARGS = { (byte) 0xE7, 1, 0, 0, 0x20, 0x40, (byte) 0xA0, (byte) 0x86, 1, 0, 1, 2 };

	/** Loads the descriptions as a device receives them, then the argument updates. */
	private static Device device(String[] descriptions, byte[]... args) throws Exception {
		Device dev = new DefaultDevice(false);
		// Each message's expected argument length comes from its args entry, 0 where it is null or
		// missing; lengths has one slot per description, so args must not be longer than
		// descriptions.
		int[] lengths = new int[descriptions.length];
		for (int i = 0; i < args.length; i++)
			lengths[i] = args[i] != null ? args[i].length : 0;
		DescriptionParser.loadVirtualDevice(dev, descriptions, lengths, false);
		putArgs(dev, args);
		return dev;
	}

	private static void putArgs(Device dev, byte[]... args) {
		// MID_UPDATE delivers the bytes as if the device had reported them; null entries send
		// nothing.
		for (int i = 0; i < args.length; i++)
			if (args[i] != null)
				dev.put(new Message(i, null, args[i], MessageFlags.MID_UPDATE), null);
	}

	/**
	 * Depth-first search comparing getName with the name; returns the first match, or null when
	 * none is found.
	 */
	private static Variable find(SNTreeNode node, String name) {
		Variable v = node.getUserObject();
		if (name.equals(v.getName()))
			return v;
		for (int i = 0; i < node.getChildCount(); i++) {
			Variable found = find(node.getChildAt(i), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Captures the messages the device sends. */
	private static List<Message> captureSent(Device dev) {
		List<Message> sent = new ArrayList<>();
		// Every MessageCallable method goes through this handler, and only sendMessage calls are
		// recorded.
		dev.addMessageDriver((MessageCallable) Proxy.newProxyInstance(DescriptionLanguageTest.class.getClassLoader(),
				new Class<?>[] { MessageCallable.class }, (proxy, method, a) -> {
					if (method.getName().equals("sendMessage"))
						sent.add((Message) a[0]);
					Class<?> type = method.getReturnType();
					// A proxy throws NullPointerException when its handler returns null for a
					// primitive result, so boolean and int methods get false and 0; String methods
					// get a fixed name and the rest null.
					return type == boolean.class ? Boolean.FALSE : type == int.class ? Integer.valueOf(0) : type == String.class ? "capture" : null;
				}));
		return sent;
	}

	@Test
	void variableTreeListsParametersReadFromArguments() throws Exception {
		Device dev = device(DESCRIPTIONS, null, ARGS);
		SNTreeNode tree = dev.getVariableTree(null, DeviceAccess.getFullFilters());

		Variable temp = find(tree, "temp");
		// The byte -25 times 0.1 gives -2.5; the precision is that factor and the unit written oC
		// is reported as °C.
		assertEquals(-2.5, (Double) temp.getValue(), 1e-9);
		assertEquals(0.1, temp.getPrecision(), 1e-9);
		assertEquals("°C", temp.getUnit());
		Variable mode = find(tree, "mode");
		// The mode byte 1 picks the second list entry.
		assertEquals("On", mode.getValue());
		assertArrayEquals(new String[] { "Off", "On", "Error!" }, mode.getListValues());
		assertEquals(2.5, (Double) find(tree, "level").getValue(), 1e-9);
		assertEquals(100000L, find(tree, "count").getValue());
		assertEquals(0x0102L, find(tree, "be").getValue());
	}

	@Test
	void deviceIsPrintedAsHtmlAndPlainText() throws Exception {
		Device dev = device(DESCRIPTIONS, null, ARGS);

		String html = dev.outputLinkHTML(null, DeviceAccess.getFullFilters(), false);
		assertTrue(html.contains(">temp</a>") && html.contains(">-2.5</a>") && html.contains("°C") && html.contains(">On</a>"), html);
		String text = dev.outputDevice(null, DeviceAccess.getFullFilters(), 0, 256);
		assertTrue(text.contains("temp=-2.5 [°C]") && text.contains("mode=On") && text.contains("level=2.5 [V]"), text);
		assertTrue(dev.getTextAccess().getValue("count", true, null).contains("100000"));
	}

	@Test
	void setValueEncodesArgumentsAndRefusesInvalidValues() throws Exception {
		Device dev = device(DESCRIPTIONS, null, ARGS);
		List<Message> sent = captureSent(dev);

		dev.getTextAccess().setValue("temp", "-3.1");
		assertEquals(1, sent.size());
		// -3.1 divided by the 0.1 factor gives -31 in byte 0; the mode byte for Error! is the 255
		// given with it in the list.
		assertEquals(-31, sent.get(0).getArgs()[0]);
		dev.getTextAccess().setValue("mode", "Error!");
		assertEquals((byte) 255, sent.get(1).getArgs()[1]);
		dev.getTextAccess().setValue("count", "123456");
		// count sits at bytes 6 to 9, after temp, mode and the four bytes of level; 123456 is
		// 0x0001E240, written low byte first as 40 E2 01 00.
		assertArrayEquals(new byte[] { 0x40, (byte) 0xE2, 1, 0 }, java.util.Arrays.copyOfRange(sent.get(2).getArgs(), 6, 10));

		assertTrue(dev.getTextAccess().setValue("mode", "Bogus").contains("Error"));
		assertTrue(dev.getTextAccess().setValue("temp", "abc").contains("Error"));
		// The two refused values send nothing, so three messages remain.
		assertEquals(3, sent.size());
	}

	@Test
	void replyToASetOfTwoParametersInOneMessageMustCarryBoth() {
		Message set = new Message(1, null, new byte[] { 1, 2 }, MessageFlags.MID_NORMAL);
		set.addFeedbackRequest(0, 1);
		set.addFeedbackRequest(1, 1);
		// Both requested bytes must match: a reply that repeats only the first byte fails.
		assertFalse(set.compareFeedbackArgs(new byte[] { 1, 9 }, false));
		assertTrue(set.compareFeedbackArgs(new byte[] { 1, 2 }, false));
	}

	@Test
	void argumentTypesAndModifiers() throws Exception {
		Device dev = device(new String[] { "{:hex}={%x} {:nan}={%j} {:big}={%Lu} {:name}={%c4} {:ro}={%<u} {#secret}={%hu}" },
				new byte[] { 0x2A, 0, 0, (byte) 0x80, -1, -1, -1, -1, -1, -1, -1, -1, 'a', 'b', 0, 0, 5, 0, 9 });
		SNTreeNode tree = dev.getVariableTree(null, DeviceAccess.getFullFilters());

		assertTrue(dev.getTextAccess().getValue("hex", false, null).contains("0x002A"));
		assertTrue(dev.getTextAccess().getValue("nan", false, null).endsWith("---"));
		// Eight 0xFF bytes read unsigned give 2^64 - 1, which only a BigInteger holds.
		assertEquals(new java.math.BigInteger("18446744073709551615"), find(tree, "big").getValue());
		assertEquals("ab", find(tree, "name").getValue());
		assertEquals(Variable.Access.READ_ONLY, find(tree, "ro").getAccess());
		assertTrue(dev.getTextAccess().setValue("ro", "6").contains("Error"));
		assertEquals(9L, find(tree, "secret").getValue());
		// secret appears in the tree built with the full filters but not with empty ones.
		assertEquals(null, find(dev.getVariableTree(null, new Properties()), "secret"));
	}

	@Test
	void cachedLinearValueFollowsNewArguments() throws Exception {
		Device dev = device(DESCRIPTIONS, null, ARGS);
		assertEquals(-2.5, (Double) dev.getVariable("temp", null).getValue(), 1e-9);

		byte[] args = ARGS.clone();
		args[0] = 40;
		putArgs(dev, null, args);
		// Byte 0 set to 40 must give 4.0, not the -2.5 read before.
		assertEquals(4.0, (Double) dev.getVariable("temp", null).getValue(), 1e-9);
	}

	@Test
	void syntaxErrorIsReportedAsParseError() throws Exception {
		Device dev = device(new String[] { "{:ok}={%u}", "{:broken}={%u" }, new byte[] { 7, 0 }, new byte[] { 1, 0 });

		// The unclosed brace in message 1 is stored as a ParseException under its message number,
		// while message 0 still parses and gives ok = 7.
		assertTrue(dev.getMessageParser().getParseExceptions().get(1) instanceof ParseException);
		assertEquals(7L, dev.getVariable("ok", null).getValue());
	}

	@Test
	void structureOverMessagesAndCrossReference() throws Exception {
		Device dev = device(new String[] { "%sensors{ {:t0}={%i*0.5}[oC]", "{:t1}={%I*0.5+-%hu}[oC] }", "{:sum}={sensors.t0 + t2} {:t2}={%u}" },
				new byte[] { 4, 0 }, new byte[] { 0, 6, 3 }, new byte[] { 10, 0 });
		SNTreeNode tree = dev.getVariableTree(null, DeviceAccess.getFullFilters());

		// t1 reads bytes 0 and 6 in big-endian order as 6, times 0.5 is 3, and the next byte, 3,
		// is its accuracy; t0 is 4 × 0.5 = 2 and t2 is 10, so sum is 12.
		Variable t1 = find(tree, "sensors.t1");
		assertEquals(3.0, (Double) t1.getValue(), 1e-9);
		assertEquals(3.0, t1.getAccuracy(), 1e-9);
		assertEquals(Variable.Type.STRUCTURE, find(tree, "sensors").getType());
		assertEquals(12.0, ((Number) find(tree, "sum").getValue()).doubleValue(), 1e-9);
		assertEquals(Variable.Access.READ_ONLY, find(tree, "sum").getAccess());
		// sum depends on message 2 for t2 and message 0 for sensors.t0.
		assertArrayEquals(new int[] { 2, 0 }, dev.getMessageDependencyList("sum", true, false));

		assertEquals(12.0, ((Number) dev.getVariable("sum", null).getValue()).doubleValue(), 1e-9);
		// New t0 bytes 8, 0 give 4, so sum becomes 4 + 10 = 14.
		putArgs(dev, new byte[] { 8, 0 });
		assertEquals(14.0, ((Number) dev.getVariable("sum", null).getValue()).doubleValue(), 1e-9);
	}

	@Test
	void referencesHexFactorsRoundingAndListMarksGiveTheirValues() throws Exception {
		Device dev = device(new String[] { "{:a}={%r(1,1)} {:b}={%r(1,2)}", "{:x}={%u} {:y}={%u}",
				"{:v}={%u*0x10} {:w}={%u/0x10} {:r}={round(%u*0.01, 0.5)} {:alarm}={%hu:`Off`,`Hot~#`,`#Beep`}" },
				null, new byte[] { 3, 0, 4, 0 }, new byte[] { 3, 0, 32, 0, (byte) 237, 0, 1 });
		SNTreeNode tree = dev.getVariableTree(null, DeviceAccess.getFullFilters());

		// two references into the same message
		assertEquals(4L, ((Number) find(tree, "b").getValue()).longValue());
		// Message 1 holds x = 3 and y = 4, and b refers to the second; v = 3 × 0x10 = 48, w = 32 /
		// 0x10 = 2, and r rounds 237 × 0.01 = 2.37 to the step 0.5, giving 2.5.
		assertEquals(48L, ((Number) find(tree, "v").getValue()).longValue());
		assertEquals(2L, ((Number) find(tree, "w").getValue()).longValue());
		assertEquals(2.5, ((Number) dev.getVariable("r", null).getValue()).doubleValue(), 1e-9);
		// The ~# suffix and the leading # in the raw list entries become the formatted texts
		// shown.
		assertArrayEquals(new String[] { "Off", "Hot (Warning)", "Beep" }, find(tree, "alarm").getFormattedListValues());
	}

	@Test
	void autoRefreshQueriesMessagesClearedWhileItRuns() throws Exception {
		Device dev = device(DESCRIPTIONS, null, ARGS);
		List<Message> sent = captureSent(dev);
		DeviceRefreshManager refresh = dev.getDeviceRefreshManager();
		// The on/off callback does nothing here.
		refresh.startAutoRefresh(refresh.calculateVariableFilter(DeviceAccess.getFullFilters()), (on, interval) -> {});
		try {
			dev.clearMessages();
			// Gives the refresh job time to query message 1 after its content was cleared.
			Thread.sleep(300);
			assertTrue(sent.stream().anyMatch(m -> m.getNumber() == 1 && m.getFlags() == MessageFlags.MID_QUERY_ARG), sent.toString());
		} finally {
			// Stopped in finally so the refresh job does not outlive the test.
			refresh.stopAutoRefresh();
		}
	}

	@Test
	void descriptionFileBecomesVirtualDevice(@TempDir Path dir) throws Exception {
		File file = dir.resolve("desc.c").toFile();
		Files.write(file.toPath(), ("const char snp_message_description[] = {\n"
				+ "\"Sensor board\\\\n\"\n"
				+ "SGMSG_DESC_TERMINATOR \"\\x0\\x0\\x0\"\n"
				+ "\"{:volt}={%u*0.01}[V]\"\n"
				+ "SGMSG_DESC_TERMINATOR \"\\x0\\x1\\x2\"\n"
				+ "};\n").getBytes(StandardCharsets.US_ASCII));

		// as GlobalTerminal.loadDescriptions does for $loadDescription(file)
		DescriptionParser.DescriptionWrapper[] descriptions = DescriptionParser.parseFile(file.getPath());
		Device dev = new DefaultDevice(false);
		dev.setAutoLoad(false);
		dev.disableDescriptionParsing(4000);
		DescriptionParser.loadVirtualDevice(dev, descriptions, true);
		dev.enableDescriptionParsing();
		dev.setLoaded(true);
		// Bytes F4 01, low byte first, read as 500; times 0.01 that is 5.0 V.
		putArgs(dev, null, new byte[] { (byte) 0xF4, 1 });

		Variable volt = dev.getVariable("volt", new Properties());
		assertNotNull(volt);
		assertEquals(5.0, ((Number) volt.getValue()).doubleValue(), 1e-9);
		assertEquals("V", volt.getUnit());
	}
}
