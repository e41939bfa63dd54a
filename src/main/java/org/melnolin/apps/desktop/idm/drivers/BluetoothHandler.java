/*
 * Opens a Bluetooth stream connection to a device and runs it as a physical adapter. connect()
 * opens the streams, sets the state to CONNECTED, then starts a reader thread that feeds each
 * received chunk to processInput. Writes go out on the caller's thread. Both close paths share
 * stop(), which closes the streams once and uses a null connection to mark the handler closed. The
 * final state shows how the connection ended: ERROR on a failed connect or a lost link, INACTIVE
 * on an orderly close.
 */
package org.melnolin.apps.desktop.idm.drivers;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.apps.desktop.idm.screen.BluetoothConnectionUtil;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * Bluetooth serial port profile (SPP) physical layer on javax.bluetooth.
 */
public class BluetoothHandler extends PhysicalHandler {

    private static final Logger logger = LogManager.getLogger(BluetoothHandler.class);

    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;

    /**
     * Reused by the single reader thread. Each chunk is copied before it is passed on, so the next
     * read cannot overwrite data still being processed.
     */
    private final byte[] buffer = new byte[1024];
    private final BluetoothConnectionUtil util;

    /**
     * Null whenever no connection is open. stop() relies on this as its already-closed flag.
     */
    private StreamConnection connection;
    private InputStream inputStream;
    private OutputStream outputStream;

    public BluetoothHandler(BluetoothConnectionUtil util) {
        this.util = util;
    }

    /**
     * Connects to the serial port service of a device.
     *
     * @param address device address without colons
     * @param preset preset name or null
     * @param anyService if true, a device whose serial port service is not found is tried on channel 1
     * @return 1 when connected, negative on failure
     */
    public int connect(String address, String preset, boolean anyService) {
        setIdentifiers(address, preset);
        setDumpData(preferencesHandler.getDumpDataMode(preset));
        try {
            ServiceRecord record = util.getServiceRecord(address, true);
            // The URL asks for no authentication and no encryption, and does not require the local
            // side to be master.
            String url = record != null ? record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false) : null;
            if (url == null) {
                if (!anyService) {
                    throw new IOException("serial port service not found");
                }
                // Fallback used only when anyService is true: the device is tried on RFCOMM
                // channel 1, whatever its services.
                url = "btspp://" + address + ":1";
            }
            connection = (StreamConnection) Connector.open(url);
            inputStream = connection.openInputStream();
            outputStream = connection.openOutputStream();
        } catch (Exception | LinkageError e) {
            Notification.report(getID(), Severity.WARNING, "Unable to connect Bluetooth adapter " + address + ": " + e.getMessage());
            setState(SNPhysicalProtocol.State.ERROR);
            return -1;
        }

        // Set before the reader thread starts, because the read loop runs only while isConnected()
        // holds.
        setState(SNPhysicalProtocol.State.CONNECTED);
        new Thread(this::read, "Bluetooth " + address).start();
        notifyConnect(this);
        Notification.report(getID(), Severity.INFO, "Successfully established connection to " + getID());
        return 1;
    }

    @Override
    public int getRetryTimeout() {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.BLUETOOTH;
    }

    @Override
    protected int close() {
        // stop() returns false when nothing is open, so a repeated close leaves the state
        // unchanged. The result is 0 either way.
        if (stop()) {
            setState(SNPhysicalProtocol.State.INACTIVE);
        }
        return 0;
    }

    @Override
    protected int closeOnError() {
        if (stop()) {
            setState(SNPhysicalProtocol.State.ERROR);
        }
        return 0;
    }

    @Override
    protected synchronized void write(byte[] data, int length) {
        if (isConnected()) {
            try {
                outputStream.write(data, 0, length);
                outputStream.flush();
                txCount += length;
            } catch (IOException e) {
                txErrorCount++;
                logger.warn("exception while sending data: " + e.getMessage());
            }
        }
    }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter() {
        return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM);
    }

    private void read() {
        try {
            int size;
            // read returns -1 at end of stream, which ends the loop. Zero-length reads are
            // skipped.
            while (isConnected() && (size = inputStream.read(buffer)) >= 0) {
                if (size > 0) {
                    processInput(new ByteArrayInputStream(Arrays.copyOf(buffer, size)));
                }
            }
        } catch (IOException e) {
            logger.debug("Bluetooth connection closed: " + e.getMessage());
        }
        // Reached when the peer closed or a read failed while the handler still counted as
        // connected. The connection is then closed with ERROR and disconnect() is called.
        if (isConnected()) {
            closeOnError();
            disconnect();
        }
    }

    private synchronized boolean stop() {
        if (connection == null) {
            return false;
        }
        try {
            // If one close throws, the remaining closes are skipped, but connection is still
            // cleared below, so the handler counts as closed.
            inputStream.close();
            outputStream.close();
            connection.close();
        } catch (IOException e) {
            logger.warn("error closing BluetoothHandler", e);
        }
        connection = null;
        return true;
    }
}
