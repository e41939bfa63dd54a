/*
 * Receives device event messages and upgrade start and finish notices for a vid/pid/serial.
 */
package org.melnolin.sn.services.bootloader;

public interface DeviceUpgradeListener {

    void onDeviceEvent(String message);
    void onUpgradeStart(short vid, short pid, String serial);
    void onUpgradeFinish(short vid, short pid, String serial, boolean result);

}
