/*
 * Upgrades firmware over TCP. start runs the whole upgrade on the caller's thread: it opens a
 * TCPBootloaderTransport, optionally writes the optionalInput bytes and pauses one second, then
 * loads the firmware through BootloaderHost. Status ends at 1 on success or -1 when connecting,
 * writing or loading throws, and the connection is closed afterwards. sendBootloaderCommand and
 * stop do nothing for this transport.
 */
package org.melnolin.sn.services.bootloader;

import java.io.InputStream;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.melnolin.hardware.cypress.bootloader.host.BootloaderHost;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class TCPApiBootloader extends ApiBootloader {

    private static final Logger logger = LogManager.getLogger(TCPApiBootloader.class);

    private String hostname;
    private int port;
    private byte[] optionalInput;

    private TCPBootloaderTransport transport = null;

    public TCPApiBootloader(String hostname, int port, @Nonnull InputStream fileStream, byte[] optionalInput) {
        super(fileStream);
        this.hostname = hostname;
        this.port = port;
        this.optionalInput = optionalInput;
    }

    @Override
    public void sendBootloaderCommand(boolean mode) {
    }

    @Override
    public void start() {
        performDeviceUpgrade();
    }

    @Override
    public void stop() {
    }

    private void performDeviceUpgrade() {
        if (inProgress) return;

        if (!inProgress) {
            inProgress = true;
            try {
                logger.debug(new StringFormattedMessage("TCP device upgrade procedure start: %s:%d", hostname, port));
                transport = new TCPBootloaderTransport(hostname, port);
                // The 1000 ms pause happens only when optional bytes were actually written.
                sendOptionalDataAndWait(optionalInput, 1000);
                host = new BootloaderHost(transport);
                host.load(firmware);
                status = 1;
            } catch (Exception e) {
                logger.error(e);
                Notification.report(getModule(), Severity.WARNING,
                        String.format("TCP connection error: %s:%d, error: %s", hostname, port, e.getMessage()));
                status = -1; // Failure
            } finally {
                // Closes the socket whether the load succeeded or threw, before inProgress is
                // cleared.
                if (transport != null) transport.disconnect();
                inProgress = false;
            }
        }
    }

    private void sendOptionalDataAndWait(byte[] data, int waitInterval) throws InterruptedException {
        // A null or empty array skips both the write and the sleep, so the upgrade starts at once.
        if (data != null && data.length > 0) {
            transport.write(data);
            Thread.sleep(waitInterval);
        }
    }

}
