/*
 * Unchecked base exception for bootloader failures, so callers need no throws clauses; each
 * constructor passes its message and cause straight to RuntimeException.
 */
package org.melnolin.hardware.cypress.bootloader;

public class BootloaderException extends RuntimeException {

    public BootloaderException() {
    }

    public BootloaderException(String message) {
        super(message);
    }

    public BootloaderException(String message, Throwable cause) {
        super(message, cause);
    }

    public BootloaderException(Throwable cause) {
        super(cause);
    }
}
