package org.melnolin.apps.desktop.idm.screen;

import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.udp.UDPConnectionManager;

/**
 * Host/port dialog that opens a UDP client connection; the same dialog as {@link TCPConnectionDialog}.
 */
public class UDPConnectionDialog extends TCPConnectionDialog
{
	public UDPConnectionDialog(SNProtocolManager manager)
	{
		super(manager, "UDP");
	}

	/**
	 * Only this step differs from the TCP dialog: the connection is opened through the UDP
	 * connection manager singleton.
	 */
	@Override
	protected void openConnection(String host, int port, String preset, SNProtocolManager manager)
	{
		UDPConnectionManager.getInstance().openUDPConnection(host, port, preset, manager);
	}
}
