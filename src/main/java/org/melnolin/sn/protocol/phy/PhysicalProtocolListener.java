/*
 * Callbacks for when a physical protocol connects, begins disconnecting and has disconnected.
 */
package org.melnolin.sn.protocol.phy;

public interface PhysicalProtocolListener
{
    void onConnect(SNPhysicalProtocol protocol);
    void onStartDisconnect(SNPhysicalProtocol protocol);
    void onDisconnect(SNPhysicalProtocol protocol);
}
