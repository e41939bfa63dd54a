/*
 * Unchecked bootloader error that holds the JTAG id and the silicon id that differed. Both are
 * kept as long and printed in the message as at least eight hex digits.
 */
package org.melnolin.hardware.cypress.bootloader;

public class BootloaderSiliconIdMismatchException extends BootloaderException {

    private final long jtagId;
    private final long siliconId;

    public BootloaderSiliconIdMismatchException(long jtagId, long siliconId) {
        super(String.format("jtag id [%08x] != silicon id [%08x]", jtagId, siliconId));
        this.jtagId = jtagId;
        this.siliconId = siliconId;
    }

    public long getJtagId() {
        return jtagId;
    }

    public long getSiliconId() {
        return siliconId;
    }
}
