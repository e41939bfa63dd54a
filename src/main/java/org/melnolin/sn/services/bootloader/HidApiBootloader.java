/*
 * Upgrades a USB HID device's firmware through hid4java. start either schedules an upgrade of a
 * matching device that is already attached, or registers this object for attach events so
 * hidDeviceAttached runs the upgrade when one appears. Matching compares vid and pid as unsigned
 * values and, when serial is non-null, the serial number. The result is left in status: 1 after a
 * finished load or when a matching device detaches, and -1 on an open failure, an exception or any
 * HID failure event. sendBootloaderCommand only drives the enter/exit handshake.
 */
package org.melnolin.sn.services.bootloader;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;
import org.melnolin.hardware.cypress.bootloader.CyacdFirmware;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderTransportHID;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class HidApiBootloader extends ApiBootloader implements HidServicesListener {

    private static final Logger logger = LogManager.getLogger(ApiBootloader.class);

    private final short vid;
    private final short pid;
    private final String serial;

    public HidApiBootloader(short vid, short pid, String serial, @Nonnull InputStream fileStream) {
       this.vid = vid;
       this.pid = pid;
       this.serial = serial;
       firmware = CyacdFirmware.load(fileStream);
    }

    /**
     * Leaves firmware unset, which suits sendBootloaderCommand, since that method never uses
     * firmware.
     */
    public HidApiBootloader(short vid, short pid, String serial) {
        this.vid = vid;
        this.pid = pid;
        this.serial = serial;
    }

    @Override
    public void sendBootloaderCommand(boolean mode) {
        HidServices hidServices = HidManager.getHidServices();
        hidServices.start();
        // Short.toUnsignedInt restores ids above 0x7FFF: a vid of 0xF055 is held as the short
        // -4011 and becomes 61525, the value hid4java reports.
        HidDevice dev = hidServices.getHidDevice(Short.toUnsignedInt(vid), Short.toUnsignedInt(pid), serial);
        // If no device matches, nothing is sent and host keeps its previous value.
        if (dev != null) {
            Notification.report(getModule(), Severity.INFO,
                    String.format("HID bootloader %s command sent, vid: %04x, pid: %04x serial: %s",
                            mode ? "enter" : "exit", vid, pid, serial != null ? serial : "unspecified"));
            host = new BootloaderHost(new BootloaderTransportHID(dev));
            // With mode true the device is left in the bootloader; with false it is entered and
            // then exited straight away.
            host.enter();
            if (!mode) {
                host.exit();
            }
        }
    }

    @Override
    public void start() {

        HidServices hidServices = HidManager.getHidServices();
        hidServices.start();

        Notification.report(getModule(), Severity.INFO,
                String.format("HID bootloader started, filter vid: %04x, pid: %04x serial: %s", vid, pid, serial != null ? serial : "unspecified"));
        logger.debug(new StringFormattedMessage("HID bootloader started, filter vid: %04x, pid: %04x serial: %s", vid, pid, serial != null ? serial : "unspecified"));

        HidDevice dev = hidServices.getHidDevice(Short.toUnsignedInt(vid), Short.toUnsignedInt(pid), serial);
        if (dev != null) {
            // The 1 ms delay moves the upgrade onto the shared executor, so start returns without
            // waiting for the load.
            DefaultScheduledExecutor.getExecutor().schedule(()-> performDeviceUpgrade(dev), 1, TimeUnit.MILLISECONDS);
        }
        else {
            // The listener is registered only when no device is present yet; performDeviceUpgrade
            // then rejects attached devices that do not match.
            hidServices.addHidServicesListener(this);
        }
    }

    @Override
    public void stop() {
        HidServices hidServices = HidManager.getHidServices();
        hidServices.stop();
        hidServices.removeHidServicesListener(this);
    }

    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        HidDevice dev = event.getHidDevice();
        Notification.report(getModule(), Severity.INFO,
                String.format("HID device attached vid: %04x, pid: %04x, serial: %s", dev.getVendorId(), dev.getProductId(), dev.getSerialNumber()));
        logger.debug(new StringFormattedMessage("HID device attached vid: %04x, pid: %04x, serial: %s", dev.getVendorId(), dev.getProductId(), dev.getSerialNumber()));
        // Every attach calls this, and the vid/pid/serial filter inside performDeviceUpgrade
        // decides whether an upgrade happens.
        performDeviceUpgrade(dev);
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        Notification.report(getModule(), Severity.INFO,
                String.format("HID device detached vid: %04x, pid: %04x",
                        event.getHidDevice().getVendorId(),
                        event.getHidDevice().getProductId()
                ));
        logger.debug(new StringFormattedMessage("HID device detached vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()
        ));
        // Only vid and pid are compared here; serial is ignored.
        if (Short.toUnsignedInt(vid) == event.getHidDevice().getVendorId()
                && Short.toUnsignedInt(pid) == event.getHidDevice().getProductId()) {
            status = 1; // Detach is treated as success
        }
    }

    @Override
    public void hidFailure(HidServicesEvent event) {
        Notification.report(getModule(), Severity.INFO,
                String.format("HID device error vid: %04x, pid: %04x",
                        event.getHidDevice().getVendorId(),
                        event.getHidDevice().getProductId()
                ));
        logger.error(new StringFormattedMessage("HID device error vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()
        ));
        // No device filter is applied, so a failure reported for any device sets status to -1.
        status = -1; // Failure
    }

    private void performDeviceUpgrade(HidDevice hidDevice) {
        // Keeps a second trigger, such as an attach event arriving while the scheduled upgrade
        // runs, from starting a parallel load.
        if (inProgress) return;

        // For example, with serial null, any device whose vid and pid match is accepted whatever
        // its serial number.
        if (!(Short.toUnsignedInt(vid) == hidDevice.getVendorId()) || !(Short.toUnsignedInt(pid) == hidDevice.getProductId())
                || (serial != null && !serial.equals(hidDevice.getSerialNumber()))) return;

        inProgress = true;
        try {
            logger.debug(new StringFormattedMessage("HID device uprade procedure start: %04x, pid: %04x", vid, pid));
            if (!hidDevice.open()) {
                logger.error(new StringFormattedMessage("Unable to open HID device: %04x, pid: %04x", vid, pid));
                status = -1; // Failure
                // Returning here still runs the finally block, which closes the device and clears
                // inProgress.
                return;
            }
            // Host is assigned before load, so getProgressReport can show live progress while the
            // load runs.
            host = new BootloaderHost(new BootloaderTransportHID(hidDevice));
            host.load(firmware);
            status = 1;
        } catch (Exception e) {
            logger.error(e);
            Notification.report(getModule(), Severity.WARNING,
                    String.format("HID device error vid: %04x, pid: %04x, error: %s", vid, pid, e.getMessage()));
            status = -1; // Failure
        } finally {
            // Runs on every path, including after a failed open or an exception from load.
            hidDevice.close();
            inProgress = false;
        }
    }
}
