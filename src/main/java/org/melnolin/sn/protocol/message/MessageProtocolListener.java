/*
 * Callback pair notified with the protocol and device when a device is bound or released.
 */
package org.melnolin.sn.protocol.message;

public interface MessageProtocolListener {

    void onBindDevice(SNMessageProtocol protocol, Device device);

    void onReleaseDevice(SNMessageProtocol protocol, Device device);
}
