/*
 * Runs the program's protocol manager, device manager and command interpreter against
 * stubs/SNDevice.java, started as a child JVM over TCP or UDP. Each test opens the connection with
 * a $ command, then polls device state, stream handlers or the child's printed lines until the
 * expected condition holds or 20 s pass. A daemon thread copies the child's merged stdout and
 * stderr into output, which the wait helpers match by line prefix and print whole when a wait
 * times out.
 */
package org.melnolin.sn.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.melnolin.sn.io.AliasHandler;
import org.melnolin.sn.io.AliasHandler.AliasEntry;
import org.melnolin.sn.io.CommandInterpreter.CommandAccess;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SNProtocolManager;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.DeviceListener;
import org.melnolin.sn.protocol.message.DeviceManager;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.message.TextAccess;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.protocol.stream.StreamHandler;
import org.melnolin.sn.services.http.DeviceUpgradeManager;
import org.melnolin.sn.services.http.RStatus;
import org.melnolin.utilities.config.ConfigHandler;

/**
 * Connects the program's protocol stack and command interpreter to the device stand-in stubs/SNDevice.java,
 * started as a separate process with the sample description file stubs/sn-device.txt.
 */
class DeviceConnectionTest {

    @TempDir
    static Path dir;

    private SNProtocolManager protocols;
    private DeviceManager devices;
    private GlobalCommandInterpreter interpreter;
    /**
     * Set by startStandIn and destroyed after each test; stays null if a test fails before
     * starting it.
     */
    private Process standIn;
    /**
     * Copy-on-write because the reader thread appends while the test thread streams over the list.
     */
    private final List<String> output = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void config() throws IOException {
        // Done once before any test builds its protocols, with the config file under the class's
        // temporary folder.
        SNProtocol.setDefaultPresetConfig(ConfigHandler.getInstance(dir.resolve("idm.conf").toString(), true));
    }

    @BeforeEach
    void program() {
        // Every test gets new managers, so nothing from one connection carries into the next test.
        protocols = new SNProtocolManager();
        devices = new DeviceManager(protocols);
        // Registered again for each test because the device manager is new each time.
        SNMessageProtocol.registerDeviceManager(devices);
        // The anonymous AliasHandler stores nothing and loads an empty list, so aliases never
        // touch storage.
        interpreter = new GlobalCommandInterpreter(devices, protocols, null, new AliasHandler("$", GlobalCommandInterpreter.COMMANDS) {
            @Override
            public void storeAliases(AliasEntry[] aliasList) {
            }

            @Override
            public AliasEntry[] getAliasesFromStorage() {
                return new AliasEntry[0];
            }
        });
        // Matches the "$" at the start of every command this class sends.
        interpreter.setCommandPrefix("$");
    }

    @AfterEach
    void stop() {
        // Runs after every test, including failed ones, so no connection or child process outlives
        // its test.
        protocols.closeAllConnections();
        if (standIn != null) {
            standIn.destroy();
        }
    }

    @Test
    void deviceOverTcpIsLoadedReadAndSet() throws Exception {
        int port = startStandIn("tcp");
        // The port is the one the child printed, on the loopback address.
        command("$openTCPConnection(127.0.0.1," + port + ")");
        readAndSet(loadedDevice());
    }

    @Test
    void deviceOverUdpIsLoadedReadAndSet() throws Exception {
        int port = startStandIn("udp");
        command("$openUDPConnection(127.0.0.1," + port + ")");
        readAndSet(loadedDevice());
    }

    @Test
    void closedDeviceIsReportedUnderItsNameAndALateLoadingErrorIsIgnored() throws Exception {
        int port = startStandIn("tcp");
        command("$openTCPConnection(127.0.0.1," + port + ")");
        Device device = loadedDevice();
        String name = devices.getDeviceName(device);
        List<String> removed = new CopyOnWriteArrayList<>();
        devices.addDeviceListener(new DeviceListener() {
            public void onAddDevice(String deviceName, boolean loaded) {
            }

            public void onRemoveDevice(String deviceName, boolean loaded) {
                removed.add(deviceName);
            }

            public void onChangeDevice(String deviceName, boolean loaded) {
            }
        });
        // as the device window's close does
        assertTrue(devices.removeAndCloseDevice(devices.getDeviceLabel(device)));
        // The listener must see exactly one removal, under the name read before the device was
        // closed.
        assertEquals(List.of(name), removed);
        // A loading error reported for the already removed device must not throw; the test passes
        // if this call returns.
        devices.onLoadingError(device);
    }

    @Test
    void deviceStreamIsServedOnALocalTcpPort() throws Exception {
        // Checked before any connection exists: an unbound stream protocol reports port -1 and an
        // empty client list.
        SNStreamProtocol unbound = new SNStreamProtocol(2);
        assertTrue(unbound.getStatus(false).contains("Port: -1"), unbound.getStatus(false));
        assertTrue(unbound.getJsonStatus(null).path("clients").isEmpty());
        int port = startStandIn("tcp");
        command("$openTCPConnection(127.0.0.1," + port + ")");
        SNStreamProtocol stream = stream();
        // The bound port must appear in the list of all streams.
        assertTrue(StreamHandler.getFormattedStreamList(null).contains(stream.getStreamPort()));
        try (Socket client = new Socket("127.0.0.1", Integer.parseInt(stream.getStreamPort()))) {
            // Bytes are sent only once the stream has registered the client.
            await(() -> !stream.getClientStatus().isEmpty());
            client.getOutputStream().write("hi".getBytes(StandardCharsets.US_ASCII));
            // "hi" is the bytes 0x68 0x69, which the child prints as hex after receiving them
            // through the stream.
            awaitOutput("stream 1 received: 68 69");
        }
    }

    @Test
    void firmwareIsUpgradedOverTheDeviceStream() throws Exception {
        int port = startStandIn("tcp");
        command("$openTCPConnection(127.0.0.1," + port + ")");
        // silicon id and revision as the sample file's bootloader line; two rows, each with its checksum
        String cyacd = "04C811930000\n"
                + ":00000000041122334452\n"
                + ":00000100030A0B0CDB\n";
        // The upgrade connects as a client to the device's stream port, so stream() first waits
        // for it to be bound.
        int streamPort = Integer.parseInt(stream().getStreamPort());
        RStatus status = DeviceUpgradeManager.getInstance().runTCPUpgrade("localhost", streamPort,
                new ByteArrayInputStream(cyacd.getBytes(StandardCharsets.US_ASCII)), 10000, null).getStatus();
        assertEquals(RStatus.OK, status);
        // The child's own lines confirm that the rows arrived and that the bootloader was left.
        awaitOutput("row 0/1: 3 bytes");
        awaitOutput("bootloader exit, 2 rows received");
    }

    private void readAndSet(Device device) {
        TextAccess access = devices.getTextAccess(devices.getDeviceName(device));
        // Waits until the device's values have loaded before reading the setpoint.
        await(() -> access.getValue("temp", false, new Properties()).contains("21.5"));
        // a value is set on the arguments the device last sent for its message, which arrive one message at a time
        await(() -> access.getValue("setpoint", false, new Properties()).contains("21.5"));
        // The returned text is used only as detail if the following wait times out.
        String result = access.setValue("setpoint", "20");
        // Success is judged by the child's log of the set message, not by the result text.
        await(() -> output.stream().anyMatch(l -> l.startsWith("set message 4: 200")), result);
    }

    private Device loadedDevice() {
        // The wait also needs a label, while the pick below only needs a finished load; each test
        // starts a single child.
        await(() -> devices.getDeviceList().stream().map(devices::getDevice)
                .anyMatch(d -> d != null && d.isFinishedLoading() && d.getLabel() != null));
        return devices.getDeviceList().stream().map(devices::getDevice)
                .filter(d -> d != null && d.isFinishedLoading()).findFirst().get();
    }

    private SNStreamProtocol stream() {
        // Waits for exactly one physical handler carrying exactly one custom handler, which is
        // then cast to SNStreamProtocol.
        await(() -> protocols.getPhysicalHandlers().length == 1
                && protocols.getCustomHandlers(protocols.getPhysicalHandlers()[0]).length == 1);
        SNStreamProtocol stream = (SNStreamProtocol) protocols.getCustomHandlers(protocols.getPhysicalHandlers()[0])[0];
        // "-1" is the port an unbound stream reports, as the check in
        // deviceStreamIsServedOnALocalTcpPort shows.
        await(() -> !stream.getStreamPort().equals("-1"));
        return stream;
    }

    private void command(String command) {
        // Runs the command with terminal access, as typed at the console.
        interpreter.executeCommand(command, true, false, null, CommandAccess.TERMINAL, new Properties());
    }

    /** Starts the stand-in on a free port and returns the port. */
    private int startStandIn(String transport) throws IOException {
        // Runs the source file directly with the JDK's own java launcher, passing the description
        // file, the transport and 0 as the port; the child prints the port it got.
        standIn = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                Path.of("stubs", "SNDevice.java").toAbsolutePath().toString(),
                Path.of("stubs", "sn-device.txt").toAbsolutePath().toString(), transport, "0")
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(standIn.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) {
                    output.add(line);
                }
            } catch (IOException e) {
                // stand-in stopped
            }
        });
        // A daemon thread cannot keep the JVM alive if readLine is still blocked when tests end.
        reader.setDaemon(true);
        reader.start();
        awaitOutput("listening on " + transport + " port ");
        String line = output.stream().filter(l -> l.startsWith("listening on")).findFirst().get();
        // The port is the last space-separated word, e.g. "listening on tcp port 50123" gives
        // 50123.
        return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
    }

    private void awaitOutput(String start) {
        // Any line collected so far counts, including lines from earlier in the test.
        await(() -> output.stream().anyMatch(l -> l.startsWith(start)), "");
    }

    private void await(BooleanSupplier condition) {
        await(condition, "");
    }

    private void await(BooleanSupplier condition, String detail) {
        // Polls every 50 ms; past the 20 s deadline the assertion fails with the detail and all of
        // the child's output.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "condition not reached in time; " + detail + " stand-in output: " + output);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set instead of dropping it.
                Thread.currentThread().interrupt();
            }
        }
    }
}
