/*
 * Unchecked exception for firmware file problems, thrown when CyacdFirmware cannot open or parse
 * an image.
 */
package org.melnolin.hardware.cypress.bootloader;

public class FirmwareException extends RuntimeException {

    public FirmwareException() {
    }

    public FirmwareException(String message) {
        super(message);
    }

    public FirmwareException(String message, Throwable cause) {
        super(message, cause);
    }

    public FirmwareException(Throwable cause) {
        super(cause);
    }
}
