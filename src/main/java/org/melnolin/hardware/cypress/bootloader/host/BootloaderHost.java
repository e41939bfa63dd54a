package org.melnolin.hardware.cypress.bootloader.host;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.message.StringFormattedMessage;
import org.melnolin.hardware.cypress.bootloader.BootloaderDeviceRevisionMismatchException;
import org.melnolin.hardware.cypress.bootloader.BootloaderException;
import org.melnolin.hardware.cypress.bootloader.BootloaderSiliconIdMismatchException;
import org.melnolin.hardware.cypress.bootloader.CyacdFirmware;

/**
 * Communication with bootloader and writing data.
 *
 * @see CyacdFirmware
 */
public final class BootloaderHost {
    private static final Logger logger = LogManager.getLogger(BootloaderHost.class);
    private static final int MAXIMUM_COMMAND_SIZE = 512;

    private BootloaderTransport transport;
    private State state;
    private long jtagId;
    private int deviceRevision;
    private int maximumFlashDataSize;
    private int contentSize = 0;
    private int contentCount = 0;

    /**
     * Constructor
     *
     * @param transport bootloader communication
     */
    public BootloaderHost(@Nonnull BootloaderTransport transport) {
        this.transport = transport;
        this.state = State.IDLE;
        // room left for packet framing and command overhead
        this.maximumFlashDataSize = (transport.getMaximumPacketSize() - 7 - 3);
    }

    /**
     * Percent of {@link #load(CyacdFirmware) output} data that already written.
     * <p>
     * Could be used to display firmware loading progress.
     *
     * @return the percent of data written (0-100).
     */
    public int getPercentComplete() {
        // Progress counts flash rows, not bytes. For example, 3 of 4 rows gives 75. A row counts
        // as done once its write has started.
        return (int) (contentSize > 0 ? (double) contentCount / (double) contentSize * 100 : 0);
    }

    /**
     * Enters bootloader mode.
     * <p>
     * Initialize and executes bootloader mode command.
     * <p>
     * {@link #exit()} should be called after programming completed/aborted.
     *
     * @throws BootloaderException if enter commands return status is other then {@link Status#SUCCESS}
     * @see Command#ENTER_BOOTLOADER
     */
    public void enter() {
        // A second call is a no-op, so the JTAG id and revision read by the first enter() are
        // kept.
        if (state != State.IDLE) { return; }

        logger.debug("sending enter bootloader command");

        Response enterResponse = sendCommand(Command.ENTER_BOOTLOADER);

        logger.debug("received response {}", enterResponse);

        if (enterResponse.status != Status.SUCCESS) {
            throw new BootloaderException("bootloader enter command error " + enterResponse.status);
        }

        // The reply holds a 4-byte little-endian JTAG id, 1 revision byte and 3 bootloader
        // revision bytes. ENTER_BOOTLOADER reads 15 bytes, which is these 8 plus 7 framing bytes.
        ByteBuffer buffer = ByteBuffer.wrap(enterResponse.contents).order(ByteOrder.LITTLE_ENDIAN);
        // The mask keeps the 32-bit id unsigned in a long so it compares equal to the firmware's
        // silicon id.
        this.jtagId = buffer.getInt() & 0xFFFFFFFFL;
        this.deviceRevision = buffer.get() & 0xff;

        int bootloaderRevision = ((buffer.get() & 0xf)) | ((buffer.get() & 0xf) << 8) | ((buffer.get() & 0xf) << 16);

        // The guard skips building the formatted message when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug(new StringFormattedMessage(
                    "bootloader jtag id: %08x, device revision: %04x, bootloader revision %08x",
                    jtagId, deviceRevision, bootloaderRevision
            ));
        }

        state = State.ENTERED;
    }

    /**
     * Exits bootloader mode if was entered.
     */
    public void exit() {
        // The state is reset in finally, so a failed exit write still leaves the host IDLE and the
        // next enter() sends the command again.
        if (state == State.ENTERED) {
            try {
                logger.debug("sending exit bootloader command");
                sendCommand(Command.EXIT_BOOTLOADER);
            } finally {
                state = State.IDLE;
            }
        }
    }

    /**
     * Prepares device and loads firmware {@link CyacdFirmware} to it.
     * <p>
     * Throws exception is firmware is not suitable for device.
     *
     * @param firmware contents for device loading
     * @throws BootloaderSiliconIdMismatchException       if device JTAG id is not equal to the one declared in firmware {@link CyacdFirmware#getSiliconId()}
     * @throws BootloaderDeviceRevisionMismatchException  if device revision is not the same that device revision declared in firmware {@link CyacdFirmware#getSiliconRevision()}
     */
    public void load(@Nonnull CyacdFirmware firmware) {
        enter();

        // These checks throw outside the try, so the device stays in bootloader mode and the
        // caller must call exit().
        if (this.jtagId != firmware.getSiliconId()) {
            throw new BootloaderSiliconIdMismatchException(this.jtagId, firmware.getSiliconId());
        }

        if (this.deviceRevision != firmware.getSiliconRevision()) {
            throw new BootloaderDeviceRevisionMismatchException(this.deviceRevision, firmware.getSiliconRevision());
        }

        try {
            // Every row of the firmware goes through writeArray. The finally block exits
            // bootloader mode even if a row fails partway.
            this.contentSize = firmware.getContents().size();
            firmware.getContents().forEach(this::writeArray);
        } finally {
            exit();
        }
    }


    private void writeArray(CyacdFirmware.FlashArray array) {
        logger.debug("writing array id: {}, row: {}, size: {}", array.arrayId, array.rowNumber, array.data.length);

        int offset = 0;
        ByteBuffer buffer = ByteBuffer.allocate(maximumFlashDataSize).order(ByteOrder.LITTLE_ENDIAN);
        contentCount++;

        // A row with no data sends no SEND_DATA, only PROGRAM_ROW. A 128-byte row goes as 54 + 54
        // + 20 bytes, and PROGRAM_ROW then commits what the device buffered.
        while (offset < array.data.length) {
            int toSend = Math.min(maximumFlashDataSize, array.data.length - offset);

            logger.debug("sending {} bytes of data", toSend);

            buffer.clear();
            buffer.put(array.data, offset, toSend);
            offset += toSend;
            buffer.flip();

            Response r = sendCommand(Command.SEND_DATA, buffer);
            logger.debug("sent, status: {}", r.status);

            if (r.status != Status.SUCCESS) {
                throw new BootloaderException("send data failed " + r.status);
            }
        }

        logger.debug("sending program row command");

        // The buffer is reused for PROGRAM_ROW. Its 3-byte payload is the array id, then the row
        // number as little-endian 16 bits.
        buffer.clear();
        buffer.put((byte) (array.arrayId & 0xff));
        buffer.putShort((short) (array.rowNumber & 0xffff));
        buffer.flip();

        Response r = sendCommand(Command.PROGRAM_ROW, buffer);

        logger.debug("program row command sent, status: {}", r.status);
        if (r.status != Status.SUCCESS) {
            throw new BootloaderException("program row failed " + r.status);
        }
    }

    private static String bytesToHex(byte[] in) {
        StringBuilder builder = new StringBuilder();
        for (byte b : in) {
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }

    private Response sendCommand(Command command, @Nullable ByteBuffer data) {
        byte[] packet = makePacket(command, data);

        // An oversized packet is rejected before anything is written to the transport.
        if (packet.length > transport.getMaximumPacketSize()) {
            throw new BootloaderException(String.format("packet size %d > maximum allowed %d", packet.length, transport.getMaximumPacketSize()));
        }

        if (logger.isTraceEnabled()) {
            logger.debug("sending packet [{}]", bytesToHex(packet));
        }

        transport.write(packet);

        // EXIT_BOOTLOADER reads no reply and gets a synthetic SUCCESS response.
        if (command != Command.EXIT_BOOTLOADER) {
            byte[] response = transport.read(command.getResponseLength());

            if (logger.isTraceEnabled()) {
                logger.debug("received packet [{}]", bytesToHex(response));
            }

            return new Response(response);
        } else {
            return new Response();
        }
    }

    private Response sendCommand(Command command) {
        return this.sendCommand(command, null);
    }


    private byte[] makePacket(Command command, @Nullable ByteBuffer data) {
        ByteBuffer buffer = ByteBuffer.allocate(MAXIMUM_COMMAND_SIZE).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(Command.PACKET_START.getId());
        buffer.put(command.getId());

        if (data != null) {
            // The data length is written as 16 bits little-endian. put(data) consumes the caller's
            // buffer up to its limit.
            buffer.putShort((short) data.remaining());
            buffer.put(data);
        } else {
            buffer.putShort((short) 0);
        }

        // The checksum covers start, command, length and data. For ENTER_BOOTLOADER the bytes 01
        // 38 00 00 sum to 0x39, giving 0xFFC7. The packet is then 01 38 00 00 C7 FF 17.
        buffer.putShort((short) checksum(buffer.array(), buffer.arrayOffset(), buffer.position()));
        buffer.put(Command.PACKET_END.getId());

        buffer.flip();

        // Only the bytes written are returned, not the whole 512-byte work buffer.
        return Arrays.copyOfRange(buffer.array(), buffer.arrayOffset(), buffer.arrayOffset() + buffer.remaining());
    }

    private static int checksum(byte[] bytes, int offset, int length) {
        int checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum += (bytes[i] & 0xff);
        }
        // This is the negated sum in 16 bits, so the byte sum plus the checksum is 0 modulo 65536.
        return (~checksum + 1) & 0xFFFF;
    }

    private enum State {
        IDLE, ENTERED
    }

    /**
     * Bootloader commands.
     */
    public enum Command {
        /**
         * Marks start of data packet.
         */
        PACKET_START((byte) 0x01),
        /**
         * Marks end of data packet.
         */
        PACKET_END((byte) 0x17),
        /**
         * Update checksum with data provided.
         */
        VERIFY_CHECKSUM((byte) 0x31),
        /**
         * Get number of rows for a given device or array program rows for a given device or array.
         */
        GET_FLASH_SIZE((byte) 0x32),
        GET_APP_STATUS((byte) 0x33),
        /**
         * Erase given device flash row.
         */
        ERASE_ROW((byte) 0x34),
        SYNC((byte) 0x35),
        SET_ACTIVE_APP((byte) 0x36),
        /**
         * Send subsequent row programming data.
         */
        SEND_DATA((byte) 0x37),
        /**
         * Enter bootloader mode.
         */
        ENTER_BOOTLOADER((byte) 0x38),
        /**
         * Write row data to flash.
         */
        PROGRAM_ROW((byte) 0x39),
        /**
         * Verify flash row.
         */
        VERIFY_ROW((byte) 0x3A),
        /**
         * Exit bootloader mode.
         */
        EXIT_BOOTLOADER((byte) 0x3B);

        private final byte id;

        public byte getId() {
            return id;
        }

        /**
         * Each length includes 7 framing bytes. For example, SEND_DATA's 7 means the reply has no
         * content.
         */
        public int getResponseLength() {
            switch (this) {
                case VERIFY_CHECKSUM:
                    return 8;
                case GET_FLASH_SIZE:
                    return 11;
                case GET_APP_STATUS:
                    return 9;
                case ERASE_ROW:
                    return 7;
                case SYNC:
                    return 7;
                case SET_ACTIVE_APP:
                    return 7;
                case SEND_DATA:
                    return 7;
                case ENTER_BOOTLOADER:
                    return 15;
                case EXIT_BOOTLOADER:
                    return 8;
                case VERIFY_ROW:
                    return 8;
                case PROGRAM_ROW:
                    return 7;
                default: return 15;
            }
        }

        Command(byte id) {
            this.id = id;
        }
    }

    /**
     * Bootloader operation statuses.
     */
    public enum Status {
        /**
         * Command completed successfully.
         */
        SUCCESS(0x00),
        /**
         * Data length is not valid.
         */
        LENGTH_ERROR(0x03),
        /**
         * "Data received in the command is not valid".
         */
        DATA_ERROR(0x04),
        /**
         * Command is not recognized.
         */
        COMMAND_ERROR(0x05),
        /**
         * Checksum does not match the expected value.
         */
        CHECKSUM_ERROR(0x08),
        /**
         * Flash array ID is not valid.
         */
        ARRAY_ERROR(0x09),
        /**
         * Flash row number is not valid.
         */
        ROW_ERROR(0x0A),
        /**
         * Application is not valid and cannot be set as active.
         */
        APPLICATION_ERROR(0x0C),
        /**
         * Application is currently marked as active.
         */
        ACTIVE_ERROR(0x0D),
        /**
         * Callback is not valid. User configurable errors are provided in the range from 0x80 to 0xFF.
         */
        CALLBACK_ERROR(0x0E),
        /**
         * Unknown status.
         */
        UNKNOWN(0x0F);

        private final int id;

        public int getId() {
            return id;
        }

        /**
         * Any code not listed maps to UNKNOWN, including the user range 0x80-0xFF. Those values
         * arrive sign-extended from a byte and never match.
         */
        static Status getById(int id) {
            for (Status s : values()) {
                if (s.id == id) {
                    return s;
                }
            }
            return UNKNOWN;
        }

        Status(int id) {
            this.id = id;
        }
    }

    private static class Response {
        private final Status status;
        private final byte[] contents;

        Response(byte[] data) {
            ByteBuffer buffer = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);

            // The layout is start byte, status, 16-bit little-endian content length, contents,
            // 16-bit checksum, end byte.
            if (buffer.get() != Command.PACKET_START.id) {
                throw new BootloaderException("response in not started with PACKET_START");
            }

            status = Status.getById(buffer.get());

            // If fewer bytes arrived than the length declares, get throws
            // BufferUnderflowException.
            contents = new byte[buffer.getShort()];
            buffer.get(contents);

            // The checksum is computed over the first 4 + contents bytes of the array. It reads by
            // index, so the position already advanced past the checksum does not matter.
            if ((buffer.getShort() & 0xFFFF) != checksum(buffer.array(), buffer.arrayOffset(), 4 + contents.length)) {
                throw new BootloaderException("response checksum is not valid");
            }

            if (buffer.get() != Command.PACKET_END.id) {
                throw new BootloaderException("response in not ended with PACKET_END");
            }
        }

        /**
         * Stands in for the reply EXIT_BOOTLOADER never reads.
         */
        Response() {
            status = Status.SUCCESS;
            contents = new byte[]{};
        }

        @Override
        public String toString() {
            return "Response{" +
                    "status=" + status +
                    ", contents=" + bytesToHex(contents) +
                    '}';
        }
    }
}
