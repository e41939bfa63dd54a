package org.melnolin.sn.protocol;

import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;

/**
 * Notified by SNProtocolManager when instances enter or leave its registry, with code always 0. It
 * also receives the device bind and release events that the manager passes on from message layers.
 */
public interface SNProtocolManagerListener {
    /**
     * Called when a new protocol layer is added
     *
     * @param instance The instance that was added to the manager
     * @param code additional code
     */
    void onAddProtocolInstance(SNProtocol instance, int code);

    /**
     * Called when a protocol layer is removed
     *
     * @param instance The instance that was removed from the manager
     * @param code additional code
     */
    void onRemoveProtocolInstance(SNProtocol instance, int code);

    /**
     * Called when a device is mapped to a communication handler
     *
     * @param messageProtocol    {@link SNMessageProtocol} instance that the device is bound to
     * @param device             {@link Device} instance which was bound
     */
    void onBindDevice(SNMessageProtocol messageProtocol, Device device);

    /**
     * Called when a device is removed from a communication handler
     *
     * @param messageProtocol    {@link SNMessageProtocol} instance that the device was removed from
     * @param device             {@link Device} instance which was removed
     */
    void onReleaseDevice(SNMessageProtocol messageProtocol, Device device);
}
