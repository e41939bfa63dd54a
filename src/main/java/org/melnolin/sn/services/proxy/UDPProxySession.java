/*
 * Records one client address with the times, in milliseconds, of its last datagram received and
 * sent; UDPProxy expires sessions by receive time and throttles heartbeat echoes by send time.
 */
package org.melnolin.sn.services.proxy;

import java.net.InetSocketAddress;

/**
 * UDP Proxy Session tracks the connection of the clients to the opened UDP port
 */
public class UDPProxySession {

    private InetSocketAddress address = null;
    private long lastSendTimestamp;
    private long lastReceiveTimestamp;
    private UDPProxy server;

    UDPProxySession(UDPProxy server, InetSocketAddress addr) {
        this.address = addr;
        this.server = server;
        // Receive time starts at creation so a new session is not expired at once; send time
        // starts at zero, so the first heartbeat is echoed.
        lastReceiveTimestamp = System.currentTimeMillis();
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    public void notifyReceive() {
        lastReceiveTimestamp = System.currentTimeMillis();
    }

    public long getLastReceiveTimestamp() {
        return lastReceiveTimestamp;
    }

    public long getLastSendTimestamp() {
        return lastSendTimestamp;
    }

    public void notifySend() {
        lastSendTimestamp = System.currentTimeMillis();
    }

}
