/*
 * Waits for a HID device with a given vendor and product id and flashes a firmware image onto it
 * when it appears. The constructor loads the image, and start registers this object as a listener
 * on hid4java's HID services. Each matching attach event opens the device, hands it to a
 * BootloaderHost over a HID transport and loads the firmware. Failures are logged, the device is
 * closed in a finally block, and other attach, detach and failure events are only logged.
 */
package org.melnolin.hardware.cypress.bootloader;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesListener;
import org.hid4java.event.HidServicesEvent;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderTransportHID;

public final class HidBootloader implements HidServicesListener {

    private static final Logger logger = LogManager.getLogger(HidBootloader.class);

    private final short vid;
    private final short pid;

    private CyacdFirmware firmware;


    public HidBootloader(short vid, short pid, @Nonnull String firmwareFileName) {
        this.vid = vid;
        this.pid = pid;
        // Loaded at once, so a missing or malformed file makes construction fail with a
        // FirmwareException.
        this.firmware = CyacdFirmware.load(firmwareFileName);
    }

    void start() {
        HidServices hidServices = HidManager.getHidServices();
        hidServices.start();
        hidServices.addHidServicesListener(this);
    }

    void stop() {
        HidServices hidServices = HidManager.getHidServices();
        hidServices.stop();
        hidServices.removeHidServicesListener(this);
    }

    /**
     * Replaces the image used for devices attached after this call.
     */
    public void setFirmware(CyacdFirmware firmware) {
        this.firmware = firmware;
    }

    @Override
    public void hidDeviceAttached(HidServicesEvent event) {
        logger.debug(new StringFormattedMessage("HID device attached vid: %04x, pid: %04x, serial: %s",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId(),
                event.getHidDevice().getSerialNumber()));
        // The short ids are widened as unsigned so ids at or above 0x8000 still match the int
        // values hid4java reports: (short) 0x8001 becomes 32769 rather than -32767.
        if (Short.toUnsignedInt(vid) != event.getHidDevice().getVendorId() || Short.toUnsignedInt(pid) != event.getHidDevice().getProductId()) {
            return;
        }
        final HidDevice hidDevice = event.getHidDevice();

        try {
            hidDevice.open();
            BootloaderHost host = new BootloaderHost(new BootloaderTransportHID(hidDevice));
            host.load(firmware);
        } catch (Exception e) {
            logger.error(e);
        } finally {
            hidDevice.close();
        }
    }

    @Override
    public void hidDeviceDetached(HidServicesEvent event) {
        logger.debug(new StringFormattedMessage("HID device detached vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()));
    }

    @Override
    public void hidFailure(HidServicesEvent event) {
        logger.error(new StringFormattedMessage("HID device error vid: %04x, pid: %04x",
                event.getHidDevice().getVendorId(),
                event.getHidDevice().getProductId()));
    }

    /**
     * Runs the listener for one fixed vid/pid pair and one image path.
     */
    public static void main(String[] args) throws Throwable {
        HidBootloader hidBootloader = new HidBootloader(
                (short) 0x5726, (short) 0x1500,
                "C:\\Work\\Vendor\\PSOC\\git\\sample-project\\psoc5\\instrument.cydsn\\CortexM3\\ARM_GCC_493\\Release\\instrument.cyacd");
        hidBootloader.start();
        // Keeps the process alive so the listener can go on receiving attach events.
        Thread.sleep(100_000_000);
    }
}
