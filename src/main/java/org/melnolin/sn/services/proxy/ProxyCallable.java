package org.melnolin.sn.services.proxy;

import org.melnolin.sn.protocol.SNProtocol;

/**
 * Contract for pushing proxy-received data into the stack; implementations report bytes consumed
 * or -1 to drop.
 */
public interface ProxyCallable {

    /**
     * Send data down the SN stack
     *
     * @param data      data to send
     * @param off       offset
     * @param len       length
     * @param reference SNProtocol that executed the receiveData call
     * @return number of bytes consumed or -1 if this datagram should be discarded
     */
    public int sendData(byte[] data, int off, int len, SNProtocol reference);
}
