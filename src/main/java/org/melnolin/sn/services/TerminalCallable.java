package org.melnolin.sn.services;

import java.io.File;

/**
 * Actions invoked from a terminal. Every method returns -1 on failure; any other return value is
 * left to the implementation.
 */
public interface TerminalCallable {

    /**
     * Handle pre-configured JSON file containing IPV commands.
     *
     * @param file - File instance
     * @return -1 for failure
     */
    public int loadDescriptions(File file);

    /**
     * Handle settings file changes, such as global/service wifi credentials.
     *
     * @param data - JSON data
     * @param wireless - true if it was wireless data
     * @return -1 for failure
     */
    public int handleEditSettings(String data, boolean wireless);

    /**
     * Handle service preset connection.
     * @param data - JSON data
     * @param wireless - true if it was wireless data
     * @return -1 for failure
     */
    public int connectPreset(String data, boolean wireless);

    /**
     * Handle deletion of generated service data (not pre-loaded descriptors).
     *
     * @param preserve - true to save DeviceManager configuration
     * @return -1 for failure
     */
    public int clearDeviceData(boolean preserve);
}
