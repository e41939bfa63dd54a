package org.melnolin.sn.protocol.message.parser;

import org.junit.jupiter.api.Test;
import org.melnolin.sn.protocol.SNTreeNode;
import org.melnolin.sn.protocol.message.*;
import org.melnolin.utilities.DescriptionParser;

class ScratchInterpTest {
	static void dump(SNTreeNode n, String ind) {
		Variable v = (Variable) n.getUserObject();
		System.out.println(ind + v.getName() + " = " + v.getRawValue() + " (" + (v.getRawValue() == null ? "" : v.getRawValue().getClass().getSimpleName()) + ") prec=" + v.getPrecision() + " acc=" + v.getAccuracy() + " unit=" + v.getUnit() + " list=" + java.util.Arrays.toString(v.getListValues()) + " access=" + v.getAccess());
		for (int i = 0; i < n.getChildCount(); i++) dump((SNTreeNode) n.getChildAt(i), ind + "  ");
	}
	@Test
	void explore() throws Exception {
		String[] d = { "%T1{Status}\\n{:state}={%u&0x0F:`Idle`,`Run`}\\t{:flags}={(%u>>4)&3} {:a}={%hu} {:a}={%hu} {:r}={sqrt(%hu**2)} %l{http://example.com/doc:Manual} {:p}={%hu**2} {:d}={%hu'} {:md}={0:`ABC`}" };
		byte[][] a = { { 0x31, 0, 0x20, 0, 5, 6, 3, 4, 2 } };
		Device dev = new DefaultDevice(false);
		DescriptionParser.loadVirtualDevice(dev, d, new int[] { a[0].length }, false);
		dev.put(new Message(0, null, a[0], MessageFlags.MID_UPDATE), null);
		System.out.println(dev.getMessageParser().getParseExceptions());
		dump(dev.getVariableTree(null, DeviceAccess.getFullFilters()), "");
		System.out.println(dev.outputDevice(null, DeviceAccess.getFullFilters(), 0, 256));
		System.out.println(dev.outputHTML(null, DeviceAccess.getFullFilters(), false));
		java.util.List<Message> sent = new java.util.ArrayList<>();
		dev.addMessageDriver((MessageCallable) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { MessageCallable.class }, (p, m, x) -> {
			if (m.getName().equals("sendMessage")) sent.add((Message) x[0]);
			Class<?> t = m.getReturnType(); return t == boolean.class ? Boolean.FALSE : t == int.class ? Integer.valueOf(0) : t == String.class ? "c" : null; }));
		for (String[] sv : new String[][] { { "state", "Idle" }, { "flags", "2" }, { "a_1", "9" }, { "r", "7" }, { "p", "16" }, { "state", "Run" } }) {
			sent.clear();
			String r = dev.getTextAccess().setValue(sv[0], sv[1]);
			System.out.println(sv[0] + "=" + sv[1] + " -> " + r.trim() + " " + (sent.isEmpty() ? "-" : sent.get(0).getNumber() + ":" + java.util.Arrays.toString(sent.get(0).getArgs())));
		}
	}
}
