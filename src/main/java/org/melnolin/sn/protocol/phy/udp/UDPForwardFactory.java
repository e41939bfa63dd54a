/*
 * Answers each factory call with a new UDPForwardService instance.
 */
package org.melnolin.sn.protocol.phy.udp;

import org.melnolin.sn.protocol.ForwardService;

public class UDPForwardFactory implements ForwardService.ForwardServiceFactory {

    @Override
    public ForwardService createNewForwardService() {
        return new UDPForwardService();
    }
}
