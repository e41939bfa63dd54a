/*
 * Stand-in for an embedded device that speaks the SN protocol (not part of IDM; used by its tests and for trying
 * IDM without hardware). Plain Java, no dependencies:
 *
 *   java stubs/SNDevice.java <description file> tcp <port>              listens for $openTCPConnection (port 0: any)
 *   java stubs/SNDevice.java <description file> udp <port>              UDP peer for $openUDPConnection
 *   java stubs/SNDevice.java <description file> udp-client <host> <port> sends to IDM's UDP server (default 33005)
 *   java stubs/SNDevice.java <description file> serial <path>           e.g. one end of a socat pty pair
 *
 * The description file (see stubs/sn-device.txt) gives the messages in order: "desc:" starts a message, "args:"
 * gives the initial values of its arguments, "tick: <argument> <step>" changes an argument every second, and
 * "bootloader: <silicon id> <revision>" is what the bootloader reports. The device sends compact frames
 * (header 0x80|(n-1), payload, CRC-8 poly 0x4D) and answers in the flavour it receives (compact, short, or bare
 * over UDP). It answers heartbeats, description and argument queries, applies argument sets and answers with the
 * new values, sends changed values once the host has loaded it, and runs a Cypress-style bootloader on stream 1
 * (protocol ids 01-0F carry stream data). What it receives and applies is printed on standard output.
 */
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SNDevice {

    private static final Pattern ARGUMENT = Pattern.compile("%([<,>]?)(c\\d+|[iIuU]\\d+|[hlL]?[iIuUxXjJkKfF]|[bBd])");
    private static final int MESSAGE_ID = 0x7F;
    private static final int COMPACT = 0x80, SHORT = 0xC0, BARE = 0;
    private static final HexFormat HEX = HexFormat.ofDelimiter(" ").withUpperCase();

    /** One argument of a message: its place in the argument bytes and how its value is coded. */
    private record Argument(int offset, int size, boolean bigEndian, boolean readOnly, boolean real, boolean text, boolean signed) {
    }

    private static final class Message {
        final String description;
        final List<Argument> arguments = new ArrayList<>();
        byte[] values;
        int tickArgument = -1;
        double tickStep;

        Message(String description) {
            this.description = description;
            Matcher m = ARGUMENT.matcher(description);
            int offset = 0;
            while (m.find()) {
                String type = m.group(2);
                char letter = type.charAt(type.length() - 1);
                int size;
                if (Character.isDigit(letter)) {
                    size = Integer.parseInt(type.substring(1));
                } else if (type.length() == 1) {
                    size = "bB".indexOf(letter) >= 0 ? 1 : (letter == 'd' || "fF".indexOf(letter) >= 0) ? 4 : 2;
                } else {
                    size = type.charAt(0) == 'h' ? 1 : type.charAt(0) == 'l' ? ("fF".indexOf(letter) >= 0 ? 8 : 4) : 8;
                }
                boolean upper = Character.isUpperCase(Character.isDigit(letter) ? type.charAt(0) : letter);
                arguments.add(new Argument(offset, size, upper, m.group(1).equals("<"), "fF".indexOf(letter) >= 0,
                        type.charAt(0) == 'c', "iIdjJ".indexOf(Character.isDigit(letter) ? type.charAt(0) : letter) >= 0));
                offset += size;
            }
            values = new byte[offset];
        }

        void set(int index, String value) {
            Argument a = arguments.get(index);
            if (a.text) {
                byte[] text = value.getBytes(StandardCharsets.ISO_8859_1);
                System.arraycopy(text, 0, values, a.offset, Math.min(text.length, a.size));
                return;
            }
            long bits;
            if (a.real) {
                bits = a.size == 4 ? Float.floatToIntBits(Float.parseFloat(value)) : Double.doubleToLongBits(Double.parseDouble(value));
            } else {
                String v = value.toLowerCase();
                bits = v.startsWith("0x") ? Long.parseUnsignedLong(v.substring(2), 16) : Long.parseLong(v);
            }
            for (int i = 0; i < a.size; i++) {
                values[a.offset + (a.bigEndian ? a.size - 1 - i : i)] = (byte) (i < 8 ? bits >>> (8 * i) : 0);
            }
        }

        String get(int index) {
            Argument a = arguments.get(index);
            if (a.text) {
                return new String(values, a.offset, a.size, StandardCharsets.ISO_8859_1).trim();
            }
            long bits = 0;
            for (int i = Math.min(a.size, 8) - 1; i >= 0; i--) {
                bits = (bits << 8) | (values[a.offset + (a.bigEndian ? a.size - 1 - i : i)] & 0xFF);
            }
            if (a.real) {
                return a.size == 4 ? Float.toString(Float.intBitsToFloat((int) bits)) : Double.toString(Double.longBitsToDouble(bits));
            }
            if (a.signed && a.size < 8) {
                bits = (bits << (64 - 8 * a.size)) >> (64 - 8 * a.size);
            }
            return a.signed ? Long.toString(bits) : Long.toUnsignedString(bits);
        }

        /** Takes the argument bytes of a set, keeping read-only arguments. */
        void apply(byte[] data) {
            for (Argument a : arguments) {
                if (!a.readOnly) {
                    System.arraycopy(data, a.offset, values, a.offset, a.size);
                }
            }
        }

        void tick() {
            Argument a = arguments.get(tickArgument);
            String now = get(tickArgument);
            set(tickArgument, a.real ? Double.toString(Double.parseDouble(now) + tickStep)
                    : Long.toString(Long.parseLong(now) + (long) tickStep));
        }

        String valueList() {
            List<String> list = new ArrayList<>();
            for (int i = 0; i < arguments.size(); i++) {
                list.add(get(i));
            }
            return String.join(", ", list);
        }
    }

    private interface Link {
        void send(byte[] data) throws IOException;
    }

    private final List<Message> table = new ArrayList<>();
    private long siliconId = 0;
    private int siliconRevision = 0;

    /* State of the current peer */
    private Link link;
    private int flavour = COMPACT;
    private boolean contacted = false;
    private boolean bootstrapped = false;
    private long frameTime = 0;
    private boolean loaded = false;
    private final byte[] frame = new byte[67];
    private int framePosition = 0, frameSize = 0;
    private final ByteArrayOutputStream[] streams = new ByteArrayOutputStream[16];
    private final ByteArrayOutputStream rowData = new ByteArrayOutputStream();
    private int rows = 0;

    SNDevice(Path file) throws IOException {
        Message last = null;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            int colon = line.indexOf(':');
            if (line.isBlank() || line.startsWith("#") || colon < 0) {
                continue;
            }
            String key = line.substring(0, colon).trim();
            String value = line.substring(colon + 1).trim();
            String[] words = value.split("\\s+");
            if (key.equals("desc")) {
                last = new Message(value);
                table.add(last);
                if (value.length() > 62) {
                    System.out.println("warning: description of message " + (table.size() - 1) + " is longer than a frame carries");
                }
            } else if (key.equals("args") && last != null) {
                for (int i = 0; i < words.length && i < last.arguments.size(); i++) {
                    last.set(i, words[i]);
                }
            } else if (key.equals("tick") && last != null) {
                last.tickArgument = Integer.parseInt(words[0]);
                last.tickStep = Double.parseDouble(words[1]);
            } else if (key.equals("bootloader")) {
                siliconId = Long.parseLong(words[0], 16);
                siliconRevision = Integer.parseInt(words[1], 16);
            }
        }
        if (table.isEmpty() || !table.get(table.size() - 1).description.endsWith("%!")) {
            throw new IOException("the last description must end with %!");
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: java stubs/SNDevice.java <description file> tcp <port> | udp <port> | udp-client <host> <port> | serial <path>");
            System.exit(1);
        }
        SNDevice device = new SNDevice(Path.of(args[0]));
        Thread ticker = new Thread(device::tickLoop);
        ticker.setDaemon(true);
        ticker.start();
        switch (args[1]) {
            case "tcp" -> device.serveTcp(Integer.parseInt(args[2]));
            case "udp" -> device.serveUdp(new DatagramSocket(Integer.parseInt(args[2]), InetAddress.getLoopbackAddress()), null);
            case "udp-client" -> device.serveUdp(new DatagramSocket(), new InetSocketAddress(args[2], Integer.parseInt(args[3])));
            case "serial" -> device.serveSerial(args[2]);
            default -> throw new IllegalArgumentException("unknown transport " + args[1]);
        }
    }

    /* === Transports === */

    private void serveTcp(int port) throws IOException {
        try (ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on tcp port " + server.getLocalPort());
            while (true) {
                try (Socket socket = server.accept()) {
                    OutputStream out = socket.getOutputStream();
                    System.out.println("connected " + socket.getRemoteSocketAddress());
                    connect(data -> {
                        out.write(data);
                        out.flush();
                    });
                    readAll(socket.getInputStream());
                } catch (IOException e) {
                    System.out.println("connection closed: " + e.getMessage());
                }
                connect(null);
            }
        }
    }

    private void serveUdp(DatagramSocket socket, SocketAddress host) throws IOException {
        System.out.println("listening on udp port " + socket.getLocalPort());
        final SocketAddress[] peer = {host};
        if (host != null) {
            connect(data -> socket.send(new DatagramPacket(data, data.length, peer[0])));
        }
        byte[] buffer = new byte[512];
        while (true) {
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            socket.receive(packet);
            if (!packet.getSocketAddress().equals(peer[0])) {
                peer[0] = packet.getSocketAddress();
                System.out.println("peer " + peer[0]);
                connect(data -> socket.send(new DatagramPacket(data, data.length, peer[0])));
            }
            receive(packet.getData(), packet.getLength(), true);
        }
    }

    private void serveSerial(String path) throws IOException {
        try (InputStream in = new FileInputStream(path); OutputStream out = new FileOutputStream(path)) {
            System.out.println("listening on serial " + path);
            connect(data -> {
                out.write(data);
                out.flush();
            });
            readAll(in);
        }
    }

    private void readAll(InputStream in) throws IOException {
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) >= 0) {
            receive(buffer, n, false);
        }
    }

    private synchronized void connect(Link newLink) {
        link = newLink;
        contacted = false;
        bootstrapped = false;
        loaded = false;
        framePosition = 0;
        flavour = COMPACT;
    }

    /** Every second: announces the device until the host answers, then sends the ticking values once loaded. */
    private synchronized void tickLoop() {
        while (true) {
            try {
                wait(1000);
                if (link != null && !contacted) {
                    bootstrap();
                } else if (link != null && loaded) {
                    for (int i = 0; i < table.size(); i++) {
                        Message m = table.get(i);
                        if (m.tickArgument >= 0) {
                            m.tick();
                            sendMessage(i, false, flavour);
                        }
                    }
                }
            } catch (InterruptedException e) {
                return;
            } catch (IOException e) {
                System.out.println("send failed: " + e.getMessage());
            }
        }
    }

    /** Sends a message on its own (the host learns of the device from it) and opens stream 1. */
    private void bootstrap() throws IOException {
        bootstrapped = true;
        sendMessage(table.size() > 2 ? 1 : 0, false, flavour);
        sendStream(1, rows + " rows programmed\n");
    }

    /* === Frames === */

    private synchronized void receive(byte[] data, int length, boolean datagram) throws IOException {
        if (!contacted) {
            contacted = true;
            if (!bootstrapped) {
                bootstrap();
            }
        }
        if (framePosition > 0 && System.currentTimeMillis() - frameTime > 1000) {
            framePosition = 0;     // a partial frame that was never completed
        }
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xFF;
            if (framePosition > 0) {
                frame[framePosition++] = (byte) b;
                if (framePosition == frameSize) {
                    framePosition = 0;
                    frameComplete();
                }
            } else if (b == 0) {
                send(new byte[] {0});   // heartbeat
            } else if (b >= COMPACT) {
                frame[0] = (byte) b;
                frameTime = System.currentTimeMillis();
                frameSize = (b & 0x3F) + (b >= SHORT ? 2 : 3);
                framePosition = 1;
            } else if (datagram) {
                payload(Arrays.copyOfRange(data, i, length), BARE);
                return;
            }
        }
    }

    private void frameComplete() throws IOException {
        int header = frame[0] & 0xFF;
        if (header < SHORT && crc8(frame, frameSize - 1) != frame[frameSize - 1]) {
            System.out.println("bad CRC: " + HEX.formatHex(frame, 0, frameSize));
            byte[] rest = Arrays.copyOfRange(frame, 1, frameSize);
            receive(rest, rest.length, false);
            return;
        }
        payload(Arrays.copyOfRange(frame, 1, frameSize - (header < SHORT ? 1 : 0)), header & 0xC0);
    }

    private static byte crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            crc ^= data[i] & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0) ? ((crc << 1) ^ 0x4D) & 0xFF : (crc << 1) & 0xFF;
            }
        }
        return (byte) crc;
    }

    private void send(byte[] payload, int kind) throws IOException {
        if (kind == BARE) {
            send(payload);
            return;
        }
        byte[] data = new byte[payload.length + (kind == COMPACT ? 2 : 1)];
        data[0] = (byte) (kind | (payload.length - 1));
        System.arraycopy(payload, 0, data, 1, payload.length);
        if (kind == COMPACT) {
            data[data.length - 1] = crc8(data, data.length - 1);
        }
        send(data);
    }

    private void send(byte[] data) throws IOException {
        if (link != null) {
            link.send(data);
        }
    }

    private void payload(byte[] payload, int kind) throws IOException {
        flavour = kind;
        int id = payload[0] & 0xFF;
        if (id == MESSAGE_ID && payload.length >= 2) {
            message(payload, kind);
        } else if (id >= 1 && id <= 0x0F) {
            stream(id, Arrays.copyOfRange(payload, 1, payload.length), kind);
        } else {
            System.out.println("ignored payload " + HEX.formatHex(payload));
        }
    }

    /* === Messages === */

    private void message(byte[] payload, int kind) throws IOException {
        int number = payload[1] & 0x7F;
        boolean description = (payload[1] & 0x80) != 0;
        byte[] data = Arrays.copyOfRange(payload, 2, payload.length);
        if (number >= table.size()) {
            if (!description && data.length == 0) {
                loaded = true;   // the host asks for the last message once it has loaded all descriptions
            }
            number = table.size() - 1;
        }
        Message m = table.get(number);
        if (!description && data.length > 0) {
            if (data.length != m.values.length) {
                System.out.println("ignored set of message " + number + ": " + HEX.formatHex(data));
                return;
            }
            m.apply(data);
            System.out.println("set message " + number + ": " + m.valueList());
        }
        sendMessage(number, description, kind);
    }

    private void sendMessage(int number, boolean description, int kind) throws IOException {
        Message m = table.get(number);
        byte[] content = description ? m.description.getBytes(StandardCharsets.ISO_8859_1) : m.values;
        byte[] payload = new byte[content.length + 2];
        payload[0] = (byte) MESSAGE_ID;
        payload[1] = (byte) (number | (description ? 0x80 : 0));
        System.arraycopy(content, 0, payload, 2, content.length);
        send(payload, kind);
    }

    /* === Streams and bootloader === */

    private void sendStream(int id, byte[] data) throws IOException {
        for (int i = 0; i < data.length; i += 63) {
            byte[] payload = new byte[Math.min(63, data.length - i) + 1];
            payload[0] = (byte) id;
            System.arraycopy(data, i, payload, 1, payload.length - 1);
            send(payload, flavour);
        }
    }

    private void sendStream(int id, String text) throws IOException {
        sendStream(id, text.getBytes(StandardCharsets.ISO_8859_1));
    }

    /** Collects stream bytes and answers the bootloader packets among them: 01 cmd len(2) data sum(2) 17. */
    private void stream(int id, byte[] data, int kind) throws IOException {
        if (streams[id] == null) {
            streams[id] = new ByteArrayOutputStream();
        }
        streams[id].writeBytes(data);
        byte[] b = streams[id].toByteArray();
        int start = 0;
        while (start < b.length) {
            if (b[start] != 0x01) {
                int end = start;
                while (end < b.length && b[end] != 0x01) {
                    end++;
                }
                System.out.println("stream " + id + " received: " + HEX.formatHex(b, start, end));
                start = end;
                continue;
            }
            if (b.length - start < 4) {
                break;
            }
            int length = (b[start + 2] & 0xFF) | (b[start + 3] & 0xFF) << 8;
            if (length > 512 || (b.length - start >= length + 7 && b[start + length + 6] != 0x17)) {
                System.out.println("stream " + id + " received: " + HEX.formatHex(b, start, start + 1));
                start++;
                continue;
            }
            if (b.length - start < length + 7) {
                break;
            }
            int sum = (b[start + length + 4] & 0xFF) | (b[start + length + 5] & 0xFF) << 8;
            bootloader(id, b[start + 1] & 0xFF, Arrays.copyOfRange(b, start + 4, start + 4 + length),
                    sum == checksum(b, start, length + 4));
            start += length + 7;
        }
        streams[id].reset();
        streams[id].write(b, start, b.length - start);
    }

    private static int checksum(byte[] data, int offset, int length) {
        int sum = 0;
        for (int i = offset; i < offset + length; i++) {
            sum += data[i] & 0xFF;
        }
        return (~sum + 1) & 0xFFFF;
    }

    private void bootloader(int stream, int command, byte[] data, boolean checksumValid) throws IOException {
        int status = 0;
        byte[] content = {};
        if (!checksumValid) {
            status = 0x08;
        } else if (command == 0x38) {          // enter: silicon id, revision, bootloader version
            rows = 0;
            rowData.reset();
            content = new byte[] {(byte) siliconId, (byte) (siliconId >> 8), (byte) (siliconId >> 16), (byte) (siliconId >> 24),
                    (byte) siliconRevision, 1, 0, 0};
            System.out.println("bootloader entered");
        } else if (command == 0x37) {          // send data
            rowData.writeBytes(data);
        } else if (command == 0x39 && data.length == 3) {   // program row: array id, row number
            int row = (data[1] & 0xFF) | (data[2] & 0xFF) << 8;
            byte[] bytes = rowData.toByteArray();
            rowData.reset();
            rows++;
            System.out.println("row " + (data[0] & 0xFF) + "/" + row + ": " + bytes.length + " bytes, checksum "
                    + String.format("%04X", checksum(bytes, 0, bytes.length)));
        } else if (command == 0x3B) {          // exit: no answer
            System.out.println("bootloader exit, " + rows + " rows received");
            sendStream(stream, rows + " rows programmed\n");
            return;
        } else {
            status = 0x05;
        }
        byte[] packet = new byte[content.length + 7];
        packet[0] = 0x01;
        packet[1] = (byte) status;
        packet[2] = (byte) content.length;
        packet[3] = (byte) (content.length >> 8);
        System.arraycopy(content, 0, packet, 4, content.length);
        int sum = checksum(packet, 0, content.length + 4);
        packet[content.length + 4] = (byte) sum;
        packet[content.length + 5] = (byte) (sum >> 8);
        packet[content.length + 6] = 0x17;
        sendStream(stream, packet);
    }
}
