package org.melnolin.sn.protocol.message;

/**
 * A listener that listens to changes in registration and user interaction
 */
public interface DeviceListener {

    void onAddDevice(String deviceName, boolean loaded);

    void onRemoveDevice(String deviceName, boolean loaded);

    void onChangeDevice(String deviceName, boolean loaded);

}
