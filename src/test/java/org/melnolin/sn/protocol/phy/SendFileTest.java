/*
 * Opens a real TCP connection from the program's TCP manager to a loopback server socket and waits
 * until the first physical handler reports connected. It then calls sendFile on that handler and
 * reads the peer's side byte by byte until the received text ends with the file content. Only the
 * ending is compared, so bytes that arrive before the content do not fail the test.
 */
package org.melnolin.sn.protocol.phy;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;

/**
 * File → Send File of the device window on a connected adapter: the file's bytes reach the peer as they are.
 */
class SendFileTest {

	@TempDir
	Path dir;

	@Test
	void fileIsSentThroughTheSelectedAdapter() throws Exception {
		String content = "firmware line 1\nfirmware line 2\n";
		Path file = Files.writeString(dir.resolve("data.txt"), content);
		SNProtocolManager protocols = new SNProtocolManager();
		// Port 0 picks a free port, and a backlog of 1 covers the single connection; the 10 s
		// accept timeout makes accept throw rather than hang.
		try (ServerSocket peer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			peer.setSoTimeout(10000);
			TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", peer.getLocalPort(), null, protocols);
			try (Socket socket = peer.accept()) {
				long end = System.currentTimeMillis() + 10000;
				// The handler may appear, or finish connecting, after accept returns, so this
				// polls every 20 ms for up to 10 s.
				while (protocols.getPhysicalHandlers().length == 0 || !protocols.getPhysicalHandlers()[0].isConnected()) {
					assertTrue(System.currentTimeMillis() < end, "not connected");
					Thread.sleep(20);
				}

				protocols.getPhysicalHandlers()[0].sendFile(file.toFile());
				socket.setSoTimeout(10000);
				InputStream in = socket.getInputStream();
				ByteArrayOutputStream received = new ByteArrayOutputStream();
				while (!received.toString(StandardCharsets.US_ASCII).endsWith(content)) {
					// Each read blocks for at most 10 s; -1 means the peer closed before the whole
					// content arrived.
					int b = in.read();
					assertTrue(b >= 0, "connection closed after " + received);
					received.write(b);
				}
			}
		} finally {
			// This runs even when accept or an assertion fails, so no connection outlives the
			// test.
			protocols.closeAllConnections();
		}
	}
}
