/*
 * Implements the serial physical layer over jSerialComm. open configures and opens the port, then
 * delivers received bytes in one of two ways: a data-available listener, or a dedicated polling
 * thread when the preset's FORCE_POLLING_MODE preference is set. Both paths read into the one
 * shared buffer and hand a copy to processInput through receive. A disconnect event or a negative
 * read runs onPortLost, which marks the error, closes the port and disconnects. close and
 * closeOnError both go through the synchronized stop, so only a caller that finds the port still
 * open changes the final state.
 */
package org.melnolin.apps.desktop.idm.drivers;

import java.io.ByteArrayInputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.SerialDriverSettings;
import org.melnolin.sn.protocol.phy.UARTSerialHandler;

import com.fazecast.jSerialComm.SerialPort;
import com.fazecast.jSerialComm.SerialPortDataListener;
import com.fazecast.jSerialComm.SerialPortEvent;

/**
 * Serial port physical layer on jSerialComm. The port is opened by name or by path (e.g. a pseudo terminal).
 * Received bytes are passed to the protocol stack on data events, or by a reader thread in forced polling mode.
 */
public class SerialPortHandler extends UARTSerialHandler {

    private static final Logger logger = LogManager.getLogger(SerialPortHandler.class);

    /**
     * Value reported by getRetryTimeout for every connection, whatever baud rate was configured.
     */
    private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
    /**
     * Read timeout in milliseconds for semi-blocking reads in polling mode, so poll regains
     * control at least this often to recheck isConnected and can end after a close.
     */
    private static final int POLLING_READ_TIMEOUT = 100;

    /**
     * Shared read buffer for both reader paths; receive copies each chunk out before processing,
     * and any single read is capped at its 1024 bytes.
     */
    private final byte[] buffer = new byte[1024];

    private SerialPort port;
    private Thread pollingThread;

    @Override
    protected int open(SerialDriverSettings settings) {
        try {
            // getCommPort accepts a system port name or a path and may throw a runtime exception
            // for one it cannot resolve; the catch below turns that into the same -1 as a failed
            // openPort.
            port = SerialPort.getCommPort(settings.port);
            port.setComPortParameters(settings.baudRate.getValue(), settings.dataBits.getValue(), getStopBits(settings.stopBits), getParity(settings.parity));
            port.setFlowControl(getFlowControl(settings.flowControl));
            if (!port.openPort()) {
                logger.warn("unable to open serial port {}, error code {}", settings.port, port.getLastErrorCode());
                setState(SNPhysicalProtocol.State.ERROR);
                return -1;
            }
        } catch (RuntimeException e) {
            logger.warn("unable to open serial port {}: {}", settings.port, e.getMessage());
            setState(SNPhysicalProtocol.State.ERROR);
            return -1;
        }
        setState(SNPhysicalProtocol.State.CONNECTED);

        // Polling mode is a per-preset preference, off by default; when on, a reader thread
        // replaces the event listener.
        if (preferencesHandler.getBoolean(getPreset(), FORCE_POLLING_MODE, false)) {
            // Semi-blocking: readBytes returns as soon as some bytes arrive, or after
            // POLLING_READ_TIMEOUT with 0, which receive ignores.
            port.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, POLLING_READ_TIMEOUT, 0);
            pollingThread = new Thread(this::poll, "Serial polling " + settings.port);
            pollingThread.start();
        } else {
            port.addDataListener(new SerialPortDataListener() {
                @Override
                public int getListeningEvents() {
                    return SerialPort.LISTENING_EVENT_DATA_AVAILABLE | SerialPort.LISTENING_EVENT_PORT_DISCONNECTED;
                }

                @Override
                public void serialEvent(SerialPortEvent event) {
                    if (event.getEventType() == SerialPort.LISTENING_EVENT_PORT_DISCONNECTED) {
                        onPortLost();
                    } else {
                        int available;
                        // Drains everything available, reading at most buffer.length bytes per
                        // pass; for example 2500 available bytes are handed on as chunks of 1024,
                        // 1024 and 452.
                        while ((available = port.bytesAvailable()) > 0) {
                            receive(port.readBytes(buffer, Math.min(buffer.length, available)));
                        }
                    }
                }
            });
        }
        // 1 reports an open, configured port; both failure paths above return -1 after setting the
        // ERROR state.
        return 1;
    }

    @Override
    protected int close() {
        // Only a call that actually closed an open port changes the state, so a close after an
        // error-close leaves the ERROR state in place.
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
    protected void write(byte[] data, int length) {
        // Writes made while not connected are dropped without touching either counter.
        if (isConnected()) {
            int written = port.writeBytes(data, length);
            // writeBytes returns -1 on failure; otherwise only the bytes actually written are
            // added to txCount.
            if (written < 0) {
                txErrorCount++;
            } else {
                txCount += written;
            }
        }
    }

    @Override
    public int getRetryTimeout() {
        return DEFAULT_ROUNDTRIP_TIMEOUT;
    }

    /**
     * Runs on pollingThread and ends once the layer is no longer connected, at the latest about
     * one read timeout after the port is closed.
     */
    private void poll() {
        while (isConnected()) {
            receive(port.readBytes(buffer, buffer.length));
        }
    }

    /**
     * size is the count from readBytes: negative means the port failed, 0 a timeout or empty read,
     * anything else the number of valid bytes at the start of buffer. The copy keeps the stream
     * given to processInput independent of the next read into buffer.
     */
    private void receive(int size) {
        if (size < 0) {
            onPortLost();
        } else if (size > 0) {
            byte[] recv = new byte[size];
            System.arraycopy(buffer, 0, recv, 0, size);
            processInput(new ByteArrayInputStream(recv));
        }
    }

    /**
     * The isConnected check makes later loss reports, e.g. a disconnect event after a failed read,
     * do nothing once the layer is down.
     */
    private void onPortLost() {
        if (isConnected()) {
            serialError = true;
            closeOnError();
            disconnect();
        }
    }

    /**
     * Synchronized so a close from the protocol side and a loss found on the reader thread cannot
     * both close the port; returns true only to the caller that closed it.
     */
    private synchronized boolean stop() {
        if (port != null && port.isOpen()) {
            port.removeDataListener();
            port.closePort();
            return true;
        }
        return false;
    }

    /**
     * Maps the settings enums to jSerialComm constants; any value not listed in a switch, such as
     * one stop bit, no parity or no flow control, falls to its default branch.
     */
    private static int getStopBits(SerialDriverSettings.StopBits bits) {
        switch (bits) {
            case STOP_15: return SerialPort.ONE_POINT_FIVE_STOP_BITS;
            case STOP_2: return SerialPort.TWO_STOP_BITS;
            default: return SerialPort.ONE_STOP_BIT;
        }
    }

    private static int getParity(SerialDriverSettings.Parity parity) {
        switch (parity) {
            case PARITY_EVEN: return SerialPort.EVEN_PARITY;
            case PARITY_ODD: return SerialPort.ODD_PARITY;
            case PARITY_MARK: return SerialPort.MARK_PARITY;
            case PARITY_SPACE: return SerialPort.SPACE_PARITY;
            default: return SerialPort.NO_PARITY;
        }
    }

    private static int getFlowControl(SerialDriverSettings.FlowControl flow) {
        switch (flow) {
            // RTS/CTS and XON/XOFF are each enabled in both directions together.
            case FLOW_RTSCTS_IN_OUT: return SerialPort.FLOW_CONTROL_RTS_ENABLED | SerialPort.FLOW_CONTROL_CTS_ENABLED;
            case FLOW_XONXOFF_IN_OUT: return SerialPort.FLOW_CONTROL_XONXOFF_IN_ENABLED | SerialPort.FLOW_CONTROL_XONXOFF_OUT_ENABLED;
            default: return SerialPort.FLOW_CONTROL_DISABLED;
        }
    }
}
