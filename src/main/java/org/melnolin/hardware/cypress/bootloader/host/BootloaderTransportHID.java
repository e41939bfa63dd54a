/*
 * Adapts a USB HID device to the bootloader packet transport by reading and writing single HID
 * reports. Reads and writes are capped by a fixed packet size, and reads wait up to a configurable
 * timeout. Every read or write failure becomes a BootloaderException naming the device's product
 * and vendor ids.
 */
package org.melnolin.hardware.cypress.bootloader.host;

import java.util.Arrays;

import javax.annotation.Nonnull;

import org.hid4java.HidDevice;
import org.melnolin.hardware.cypress.bootloader.BootloaderException;

/**
 * Bootloader packet transport over HID USB device.
 */
public class BootloaderTransportHID implements BootloaderTransport {
    /**
     * BootloaderHost subtracts 10 from this, so each SEND_DATA chunk carries at most 54 bytes.
     */
    private static final int MAXIMUM_PACKET_SIZE = 64;
    private static final int DEFAULT_IO_TIMEOUT_MS = 1000;

    private final HidDevice hidDevice;
    private final int ioTimeout;

    public BootloaderTransportHID(HidDevice hidDevice) {
        this(hidDevice, DEFAULT_IO_TIMEOUT_MS);
    }

    public BootloaderTransportHID(HidDevice hidDevice, int ioTimeout) {
        this.hidDevice = hidDevice;
        this.ioTimeout = ioTimeout;
    }

    @Override
    public int getMaximumPacketSize() {
        return MAXIMUM_PACKET_SIZE;
    }

    @Override
    @Nonnull
    public byte[] read(int responseLength) {
        byte[] msg = new byte[MAXIMUM_PACKET_SIZE];
        // Reads one report into a full-size buffer; the result is the byte count, 0 on timeout, or
        // negative on error.
        int result = hidDevice.read(msg, ioTimeout);

        if (result > 0) {
            // Trims to the bytes actually received, for example 7 for a SEND_DATA reply.
            return Arrays.copyOfRange(msg, 0, result);
        } else if (result == 0) {
            throw new BootloaderException(String.format(
                    "HID device pid:%04x, vid: %04x read timed out", hidDevice.getProductId(), hidDevice.getVendorId()));
        } else {
            throw new BootloaderException(String.format(
                    "HID device pid:%04x, vid: %04x read error occurred", hidDevice.getProductId(), hidDevice.getVendorId()));
        }
    }

    @Override
    public void write(@Nonnull byte[] data) {
        // Sends the packet with report id 0; a result of zero or less counts as failure.
        int result = hidDevice.write(data, data.length, (byte) 0);

        if (result <= 0) {
            throw new BootloaderException(String.format(
                    "HID device pid:%04x, vid: %04x write error occurred", hidDevice.getProductId(), hidDevice.getVendorId()));
        }
    }
}
