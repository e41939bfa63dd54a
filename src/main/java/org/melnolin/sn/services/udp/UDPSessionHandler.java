/*
 * Represents one remote UDP peer as a PhysicalHandler driven by the server. connect sets its
 * identifiers from the address and preset and marks it CONNECTED. receiveData feeds each datagram
 * to processInput, and write sends frames back through the server callback to the stored address.
 * Both close paths set a final state and ask the server to drop the session.
 */
package org.melnolin.sn.services.udp;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class UDPSessionHandler extends PhysicalHandler {
    private final SessionCallable server;
    private InetSocketAddress address = null;
    private long lastSendTimestamp;
    private long lastReceiveTimestamp;
    private static final int MAX_PACKET_SIZE = 64;

    UDPSessionHandler(SessionCallable server) {
        this.server = server;
        // Starting the receive timestamp at construction gives a new session a full idle period
        // before the server's sweep can remove it.
        lastReceiveTimestamp = System.currentTimeMillis();
    }

    //pass the address we created earlier in UDPServer as well as corresponding preset
    public void connect(InetSocketAddress addr, String preset) {
        setIdentifiers(addr.toString(), preset);
        this.address = addr;
        setDumpData(preferencesHandler.getDumpDataMode(preset));
        setState(SNPhysicalProtocol.State.CONNECTED);
        Notification.report(getID(), Severity.INFO, "Connected UDP client to " + getID());
    }

    public InetSocketAddress getAddress() {
        return this.address;
    }

    public long getLastReceiveTimestamp() {
        return lastReceiveTimestamp;
    }

    public long getLastSendTimestamp() {
        return lastSendTimestamp;
    }

    @Override
    public int getMaxTxSize() {
        return MAX_PACKET_SIZE;
    }

    void receiveData(byte[] data, int inx, int length) {
        InputStream in = new ByteArrayInputStream(data, inx, length);
        processInput(in);
        lastReceiveTimestamp = System.currentTimeMillis();
    }

    @Override
    public int disconnectOnError() {
        return super.disconnect();
    }

    @Override
    protected int close() {
        setState(SNPhysicalProtocol.State.INACTIVE);
        // Once removed from the server map, the next datagram from this address creates a new
        // session.
        server.notifyClose(this);
        return 0;
    }

    @Override
    protected int closeOnError() {
        setState(SNPhysicalProtocol.State.ERROR);
        server.notifyClose(this);
        return 0;
    }

    @Override
    protected void write(byte[] data, int length) {
        lastSendTimestamp = System.currentTimeMillis();
        txCount+=length;
        // Always sends from index 0 for length bytes; send errors are handled by the server and do
        // not reach this method's caller.
        server.sendData(data, 0, length, this);
    }

    @Override
    public AdapterType getAdapterType() {
        return AdapterType.UDP_SESSION;
    }

    @Override
    protected List<SNProtocol.Layer> getUpperLayerFilter() {
        return Arrays.asList(new SNProtocol.Layer[]{SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM, SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE});
    }

    @Override
    public int getRetryTimeout() {
        return 1000;
    }
}
