package org.melnolin.hardware.cypress.bootloader.host;

import javax.annotation.Nonnull;

/**
 * Bootloader packet transport.
 */
public interface BootloaderTransport {

    /**
     * Maximum bootloader packet size.
     *
     * @return the maximum packet size
     */
    int getMaximumPacketSize();

    /**
     * Loads response from transport.
     *
     * @param responseLength expected response length
     * @return read response
     */
    @Nonnull
    byte[] read(int responseLength);

    /**
     * Writes command to transport.
     *
     * @param data command to be sent
     */
    void write(@Nonnull byte[] data);
}
