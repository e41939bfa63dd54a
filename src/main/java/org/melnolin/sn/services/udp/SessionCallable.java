/*
 * Callbacks a UDPSessionHandler uses to send datagrams and report closing.
 */
package org.melnolin.sn.services.udp;

interface SessionCallable {
    void sendData(byte[] data, int inx, int length, UDPSessionHandler reference);

    void notifyClose(UDPSessionHandler reference);
}
