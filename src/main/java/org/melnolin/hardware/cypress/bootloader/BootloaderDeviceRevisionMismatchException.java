/*
 * Unchecked bootloader error that carries the two revision values that were compared. The message
 * shows both as eight hex digits: 1 and 0x20 give "device revision [00000001] != silicon revision
 * [00000020]".
 */
package org.melnolin.hardware.cypress.bootloader;

public class BootloaderDeviceRevisionMismatchException extends BootloaderException {

    private final int deviceRevision;
    private final int siliconRevision;

    public BootloaderDeviceRevisionMismatchException(int deviceRevision, int siliconRevision) {
        super(String.format("device revision [%08x] != silicon revision [%08x]", deviceRevision, siliconRevision));
        this.deviceRevision = deviceRevision;
        this.siliconRevision = siliconRevision;
    }

    public int getDeviceRevision() {
        return deviceRevision;
    }

    public int getSiliconRevision() {
        return siliconRevision;
    }
}
