/*
 * Receives incoming USB data slices and errors from driver threads; the driver passes fatal as
 * true when the reporting thread stops.
 */
package org.melnolin.sn.protocol.phy.usb;

import javax.annotation.Nonnull;

public interface USBDriverPacketProcessor {
    public void process(@Nonnull final byte[] packetBuffer, final int offset, final int length);
    public void reportException(@Nonnull final Exception e, final boolean fatal);
}
