/*
 * Provides a driver that serves a fixed table of messages built from text descriptions and
 * argument lengths, keyed by message number. The constructors fill the table, one of them also
 * registering each message with a device, and getMessage looks messages up afterwards. Every
 * timing and filter query returns a constant, and the notification callbacks do nothing.
 */
package org.melnolin.utilities.drivers;

import java.util.HashMap;

import org.melnolin.sn.protocol.SNException;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.Driver;
import org.melnolin.sn.protocol.message.Message;
import org.melnolin.sn.protocol.message.MessageFlags;
import org.melnolin.utilities.DescriptionParser;

public class VirtualDeviceDriver implements Driver {
    public VirtualDeviceDriver(String[] descriptions, int[] argLengths) throws NullPointerException, SNException {
        this(descriptions, argLengths, false);
    }
    public VirtualDeviceDriver(String[] descriptions, int[] argLengths, boolean mirrorMode)
                    throws NullPointerException, SNException {
        // The arrays must pair up one to one; each index becomes the message number, and a
        // negative argument length is stored as its absolute value, e.g. -3 becomes 3.
        if (descriptions.length != argLengths.length)
            throw new SNException("Input parameters don't match");

        for (int i = 0; i < descriptions.length; i++)
            messages.put(i, new Message(i, descriptions[i].getBytes(), Math.abs(argLengths[i]), MessageFlags.MID_NORMAL));
    }

    public VirtualDeviceDriver(Device device, DescriptionParser.DescriptionWrapper[] descriptions, boolean mirrorMode)
                    throws NullPointerException, SNException {
        // A null description array leaves the table empty rather than failing.
        if (descriptions == null)
            return;

        for (int i = 0; i < descriptions.length; i++) {
            final Message m = new Message(descriptions[i].msgNumber, descriptions[i].description.getBytes(),
                            Math.abs(descriptions[i].argLength), MessageFlags.MID_NORMAL);
            // A repeated message number replaces the earlier table entry.
            messages.put(descriptions[i].msgNumber, m);

            if (device != null)
                device.put(m, null);
        }
    }

    @Override
    public boolean getAutoRefresh() {
        return true;
    }

    @Override
    public int getResponsiveness() {
        return 200;
    }

    @Override
    public int getRoundtripInterval() {
        return 5000;
    }

    @Override
    public int getTimeoutInterval() {
        return 6000;
    }

    @Override
    public MessageFlags getMessageFilter(int msgno) {
        // Every message number gets the same query filter.
        return MessageFlags.MID_QUERY;
    }

    @Override
    public void notifyRelaxStatus(int updateRelax, int queryRelax) {
        // Nothing to do here...
    }

    @Override
    public void messageCallback(int msgno, Device dev) {
        // Nothing to do here...
    }

    @Override
    public void discardCallback(int msgno, Device dev) {
        // Nothing to do here...
    }

    /**
     * Returns null for a number with no table entry.
     */
    public Message getMessage(int number) {
        return messages.get(number);
    }

    /**
     * Field initializers run before constructor bodies, so the table exists when the constructors
     * fill it even though it is declared last.
     */
    private final HashMap<Integer, Message> messages = new HashMap<>();
    private static final float TIMINGS[] = { 1, 5, 30 };
}
