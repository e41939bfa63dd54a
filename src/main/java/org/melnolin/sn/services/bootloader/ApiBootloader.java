/*
 * Shared base for firmware upgrade drivers: subclasses parse a firmware image with CyacdFirmware,
 * create a BootloaderHost to send it, and record the outcome in status, which callers read through
 * getStatus and getProgressReport.
 */
package org.melnolin.sn.services.bootloader;

import java.io.InputStream;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.hardware.cypress.bootloader.CyacdFirmware;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;

public abstract class ApiBootloader {

    private static final Logger logger = LogManager.getLogger(ApiBootloader.class);

    protected CyacdFirmware firmware;
    /**
     * Starts at 0; the subclasses in this document set it to 1 on success and to -1 on failure.
     */
    protected int status = 0;
    protected boolean inProgress = false;
    protected BootloaderHost host = null;

    public ApiBootloader(@Nonnull InputStream fileStream) {
        firmware = CyacdFirmware.load(fileStream);
    }

    public ApiBootloader() {
    }

    public abstract void sendBootloaderCommand(boolean mode);
    public abstract void start();
    public abstract void stop();

    public int getStatus() {
        return status;
    }

    public String getProgressReport() {
        // Despite the name, bytes holds the host's percentage; before any host exists the report
        // is "0 %".
        int bytes = host != null ? host.getPercentComplete() : 0;
        return bytes + " %";
    }

    protected String getModule() {
        return "DeviceUpgradeManager";
    }

}
