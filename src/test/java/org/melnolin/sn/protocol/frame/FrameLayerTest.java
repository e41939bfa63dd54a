/*
 * Drives the frame layer over a real loopback TCP connection: the test opens a server socket, has
 * the TCP connection manager connect to it, then writes raw frame bytes as the device and reads
 * what the host sends back. SNProtocolManager creates the frame, message and transport handlers on
 * demand, so lookups poll until they exist and counters are checked through await rather than at
 * once. Configuration is loaded once into a static temporary folder; each test gets its own
 * manager, device manager registration and socket pair, all closed afterwards.
 */
package org.melnolin.sn.protocol.frame;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HexFormat;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.phy.tcp.TCPConnectionManager;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * The frame layer in the stack that SNProtocolManager builds over a TCP client connection; the test plays the device.
 */
class FrameLayerTest {

    @TempDir
    static Path dir;

    private static final HexFormat HEX = HexFormat.ofDelimiter(" ");
    /** args of message 1, as a device sends it unsolicited (compact frame, valid CRC) */
    private static final String MSG1 = "85 7F 01 2A 00 00 00 8E";

    private SNProtocolManager manager;
    private ServerSocket server;
    private Socket device;
    private String id;

    @BeforeAll
    static void config() throws IOException {
        SNProtocol.setDefaultPresetConfig(ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), true));
    }

    @BeforeEach
    void connect() throws IOException {
        manager = new SNProtocolManager();
        SNMessageProtocol.registerDeviceManager(new DeviceManager(manager));
        // Port 0 takes a free port on loopback, with a backlog of one connection; id matches the
        // key under which the manager registers the physical handler.
        server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        id = "127.0.0.1:" + server.getLocalPort();
        TCPConnectionManager.getInstance().openTCPConnection("127.0.0.1", server.getLocalPort(), null, manager);
        device = server.accept();
        // With this timeout readFrame fails after 5 s instead of blocking forever when no reply
        // comes.
        device.setSoTimeout(5000);
        // Tests write only once the physical handler exists and reports a connection.
        await(() -> phy() != null && phy().isConnected());
    }

    @AfterEach
    void close() throws IOException {
        manager.closeAllConnections();
        device.close();
        server.close();
    }

    @Test
    void messageInCompactFrameReachesMessageLayerAndReplyCarriesCrc() throws Exception {
        send(MSG1);
        // the new device asks for the description of message 0
        assertArrayEquals(hex("81 7F 80 3F"), readFrame());
        // One message handler is created for the device once a valid frame arrives.
        assertEquals(1, manager.getMessageHandlers(phy()).length);
    }

    @Test
    void wrongCrcIsDroppedWhileCheckedAndAcceptedWhenNot() throws Exception {
        send("85 7F 01 2A 00 00 00 00");
        SNFrameProtocol frame = frame();
        // The bad CRC is counted as an error, not as a received frame, and no message handler is
        // created.
        await(() -> frame.getRxErrorCount() == 1);
        assertEquals(0, frame.getRxCount());
        assertEquals(0, manager.getMessageHandlers(phy()).length);

        // With checking off the same bytes are received, while the error count stays at 1 from the
        // first frame.
        frame.setCheckCRC(false);
        send("85 7F 01 2A 00 00 00 00");
        await(() -> frame.getRxCount() == 1);
        assertEquals(1, frame.getRxErrorCount());
    }

    @Test
    void splitFrameAndTwoFramesInOneReadArriveWhole() throws Exception {
        // Three bytes, a pause, then the rest must form one frame; the two frames in one write
        // follow, for three received frames and no errors.
        send("85 7F 01");
        Thread.sleep(200);
        send("2A 00 00 00 8E");
        send(MSG1 + " " + MSG1);
        SNFrameProtocol frame = frame();
        await(() -> frame.getRxCount() == 3);
        assertEquals(0, frame.getRxErrorCount());
    }

    @Test
    void resynchronisesOnTheNextHeaderAfterABadFrame() throws Exception {
        // 0x83 announces 4 payload bytes and swallows the start of the good frame that follows
        send("83 11 22 " + MSG1);
        SNFrameProtocol frame = frame();
        await(() -> frame.getRxCount() == 1);
        assertEquals(1, frame.getRxErrorCount());
    }

    @Test
    void partialFrameIsDiscardedAfterTheFrameTimeout() throws Exception {
        send("85 7F 01");
        SNFrameProtocol frame = frame();
        // Waits past the default frame timeout so the three stale bytes are discarded before MSG1
        // arrives.
        Thread.sleep(SNFrameProtocol.DEFAULT_FRAME_TIMEOUT + 200);
        send(MSG1);
        await(() -> frame.getRxCount() == 1);
        // dropped, not mistaken for the start of a frame with a bad CRC
        assertEquals(0, frame.getRxErrorCount());
        // The discard shows in the summed error count while the CRC error count stays zero.
        assertEquals(1, frame.getErrorCountSum());
    }

    @Test
    void shortFrameRoundTrip() throws Exception {
        send("C5 7F 01 2A 00 00 00");
        assertArrayEquals(hex("C1 7F 80"), readFrame());
        // The reply is three bytes against the compact reply's four, and the frame handler created
        // for this header is a ShortFrameHandler.
        assertTrue(frame() instanceof ShortFrameHandler);
    }

    @Test
    void longTransportPacketsAcrossTheSequenceWrapArriveWithoutDrops() throws Exception {
        send("C9 7D 00 FF 3F 7F 01 2A 00 00 00"); // sequence 16383, the last before the wrap
        Thread.sleep(300);
        send("C9 7D 00 00 00 7F 01 2B 00 00 00"); // sequence 0
        // The transport handler is created on demand too, so it is fetched only after it appears.
        await(() -> manager.getTransportHandlers(phy()).length == 1);
        SNProtocol transport = manager.getTransportHandlers(phy())[0];
        await(() -> transport.getRxCount() == 2);
        // A further pause before checking that the error sum is still zero; the status text
        // becomes the failure message if it is not.
        Thread.sleep(300);
        assertEquals(0, transport.getErrorCountSum(), transport.getStatus(true));
    }

    @Test
    void protocolDumpShowsFrameCounters() throws Exception {
        send(MSG1);
        readFrame();
        send("85 7F 01 2A 00 00 00 00");
        SNFrameProtocol frame = frame();
        await(() -> frame.getRxErrorCount() == 1);
        // The dump is JSON keyed by physical handler ID, then by layer; rx counts only the valid
        // MSG1, tx at least the reply read above, and crc_error the second frame.
        JsonNode status = new ObjectMapper().readTree(manager.getProtocolInfo().getProtocolDump(id))
                .get(phy().getID()).get("CompactFrame").get("status");
        assertEquals("FRAME", status.get("layer").asText());
        assertEquals(1, status.get("rx").asInt());
        assertTrue(status.get("tx").asInt() >= 1);
        assertEquals(1, status.get("crc_error").asInt());
    }

    private SNPhysicalProtocol phy() {
        // Looked up by id on each call because the handler appears only after the connection is
        // established.
        return manager.getPhysicalHandler(id);
    }

    private SNFrameProtocol frame() {
        // Polls until exactly one frame handler exists, then returns it.
        await(() -> manager.getFrameHandlers(phy()).length == 1);
        return manager.getFrameHandlers(phy())[0];
    }

    private void send(String frames) throws IOException {
        device.getOutputStream().write(hex(frames));
        device.getOutputStream().flush();
    }

    /** Reads the next frame the host sends, skipping its heartbeats. */
    private byte[] readFrame() throws IOException {
        InputStream in = device.getInputStream();
        int header;
        // Zero bytes are heartbeats and are skipped.
        while ((header = in.read()) == 0) {
            // heartbeat
        }
        // Length is the header's low six bits plus 3 below ShortFrameHandler.HEADER_BASE, else
        // plus 2; as the expected replies show, 0x81 gives 1 + 3 = 4 bytes and 0xC1 gives 1 + 2 =
        // 3.
        byte[] frame = new byte[(header & 0x3F) + (header < ShortFrameHandler.HEADER_BASE ? 3 : 2)];
        frame[0] = (byte) header;
        // readNBytes blocks until the rest arrives or the stream ends; a short count fails the
        // test.
        assertEquals(frame.length - 1, in.readNBytes(frame, 1, frame.length - 1));
        return frame;
    }

    private static byte[] hex(String text) {
        return HEX.parseHex(text);
    }

    /**
     * Polls every 20 ms and fails after 5 s; an interrupt is not thrown out but leaves the
     * thread's interrupt flag set.
     */
    private static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
