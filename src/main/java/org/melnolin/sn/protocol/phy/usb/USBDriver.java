/*
 * Contract for a USB link: start hands received data to a packet processor, packets are queued for
 * sending with a timeout in milliseconds, and stop ends the transfer.
 */
package org.melnolin.sn.protocol.phy.usb;

import javax.annotation.Nonnull;

public interface USBDriver extends AutoCloseable {
    void start(@Nonnull final USBDriverPacketProcessor usbDriverPacketProcessor);
    void stop();

    public void sendPacket(@Nonnull final byte[] packet, int offset, int length, final long timeout) throws InterruptedException;
    /**
     * Sends the whole array.
     */
    default void sendPacket(@Nonnull final byte[] packet, final long timeout) throws InterruptedException {
        sendPacket(packet, 0, packet.length, timeout);
    }
    public boolean sendStreamingOutPacket(@Nonnull final byte[] packet, final long timeout) throws InterruptedException;

    String getSerialNumber();
    int getMaximumPacketSize();
}
