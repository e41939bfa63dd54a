package org.melnolin.apps.desktop.idm.drivers;

import java.util.List;

import org.melnolin.sn.services.OSValidator;

import com.fazecast.jSerialComm.SerialPort;

/**
 * Lists the serial ports of the machine.
 */
public final class PortIdentifier {

    /**
     * Replaces the contents of the list with the names of the available serial ports
     * (e.g. "COM3" on Windows, "/dev/ttyUSB0" elsewhere).
     *
     * @param ports list to fill
     */
    public static void getAvailablePorts(List<String> ports) {
        // The list is cleared first; with no ports it stays empty.
        ports.clear();
        for (SerialPort port : SerialPort.getCommPorts()) {
            // Windows lists short names, other systems device paths.
            ports.add(OSValidator.isWindows() ? port.getSystemPortName() : port.getSystemPortPath());
        }
    }

    private PortIdentifier() {
    }
}
