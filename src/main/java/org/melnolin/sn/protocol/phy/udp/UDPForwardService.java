/*
 * Creates one UDP forwarding session per connect call. The session is added to the inherited
 * sessions list only when its own connect succeeds. Otherwise a warning is reported under the
 * reference layer's ID.
 */
package org.melnolin.sn.protocol.phy.udp;

import org.melnolin.sn.protocol.ForwardService;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

public class UDPForwardService extends ForwardService {

    @Override
    public boolean connect(String host, int port, SNProtocol reference) {
        UDPForwardSession session = new UDPForwardSession(this);

        if(session.connect(host, port, reference)) {
            sessions.add(session);
            return true;
        }

        Notification.report(reference.getID(), Severity.WARNING, "Unable to connect UDP forwarding client to: "+host+":"+port);
        return false;
    }

    UDPForwardService() {}
}
