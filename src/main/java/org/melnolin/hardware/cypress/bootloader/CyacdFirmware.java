/*
 * Parses a text firmware image into header values and a list of flash rows. load(String) opens the
 * file and hands it to load(InputStream), which reads the first line as the header and each later
 * line as one ':'-prefixed hex row. Each row's length field and checksum are checked before its
 * data bytes are stored as a FlashArray. Any format problem ends the load with a
 * FirmwareException, and the result is then read-only through its getters.
 */
package org.melnolin.hardware.cypress.bootloader;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CyacdFirmware {

    private static final Logger logger = LogManager.getLogger(CyacdFirmware.class);

    private final List<FlashArray> contents = new ArrayList<>();
    private long siliconId;
    private int siliconRevision;
    private int checksumType;

    public static CyacdFirmware load(String fileName) {
        logger.debug("loading firmware file {}", fileName);
        try {
            try (InputStream is = new FileInputStream(fileName)) {
                return load(is);
            }
        } catch (FirmwareException e) {
            throw e;
        } catch (FileNotFoundException e) {
            throw new FirmwareException("firmware file " + fileName + " not found");
        } catch (Exception e) {
            throw new FirmwareException("unknown exception", e);
        }
    }

    public static CyacdFirmware load(InputStream stream) {
        try {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(stream, StandardCharsets.US_ASCII))) {
                CyacdFirmware firmware = new CyacdFirmware();
                parseHeader(firmware, br.readLine());
                String s;
                while ((s = br.readLine()) != null) {
                    if (s.charAt(0) != ':') {
                        throw new FirmwareException("invalid flash row format [" + s + "]");
                    }
                    // Row layout after the colon: byte 0 is the array id, bytes 1-2 the row number
                    // (big-endian), bytes 3-4 the data length (big-endian), then the data, then
                    // one checksum byte.
                    byte[] bytes = parseHexString(s.substring(1));
                    int arrayId = bytes[0] & 0xFF;
                    int rowNumber = ((bytes[1] & 0xFF) << 8 | (bytes[2] & 0xFF));
                    int dataLen = ((bytes[3] & 0xFF) << 8 | (bytes[4] & 0xFF));
                    // A row has six non-data bytes (1 array id, 2 row number, 2 length, 1
                    // checksum), so a 14-byte row must declare a length of 8.
                    if (dataLen != (bytes.length - 6)) {
                        throw new FirmwareException("invalid data length for row [" + s + "]");
                    }
                    int checksum = bytes[bytes.length - 1] & 0xFF;
                    // The checksum covers every byte before it, the header fields included.
                    if (checksum != checksum(bytes, 0, bytes.length - 1)) {
                        throw new FirmwareException("invalid checksum for row [" + s + "]");
                    }
                    // Data starts at offset 5, just after the length field, and leaves out the
                    // trailing checksum.
                    firmware.contents.add(new FlashArray(arrayId, rowNumber, bytes, 5, bytes.length - 6));
                }
                return firmware;
            }
        } catch (IOException e) {
            throw new FirmwareException("unknown exception", e);
        }
    }

    public long getSiliconId() {
        return siliconId;
    }

    public int getSiliconRevision() {
        return siliconRevision;
    }

    public int getChecksumType() {
        return checksumType;
    }

    /**
     * Read-only view over the internal list, in file order.
     */
    public List<FlashArray> getContents() {
        return Collections.unmodifiableList(contents);
    }

    @Override
    public String toString() {
        return "CyacdFirmware{" +
                "siliconId=" + Long.toHexString(siliconId) +
                ", siliconRevision=" + Long.toHexString(siliconRevision) +
                ",\nchecksumType=" + Long.toHexString(checksumType) +
                '}';
    }

    /**
     * Turns two hex characters into one byte, high nibble first: "1F" gives 0x10 + 0x0F = 31. An
     * odd trailing character is ignored because the array size is len / 2.
     */
    private static byte[] parseHexString(String s) {
        int len = s.length();
        byte[] data = new byte[len / 2];
        int stringIndex = 0;
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) ((Character.digit(s.charAt(stringIndex++), 16) << 4) + Character.digit(s.charAt(stringIndex++), 16));
        }
        return data;
    }

    private static int checksum(byte[] bytes, int offset, int length) {
        int checksum = 0;
        for (int i = offset; i < offset + length; i++) {
            checksum += bytes[i] & 0xFF;
        }
        // Two's complement of the byte sum, kept to the low 8 bits: a sum of 0x1A3 gives 0x5D,
        // since 0x1A3 + 0x5D = 0x200, which is 0 mod 256.
        return (~checksum + 1) & 0xFF;
    }

    /**
     * The header is fixed-width hex: characters 0-7 hold the silicon id, 8-9 the silicon revision
     * and 10-11 the checksum type. Anything after that is not read.
     */
    private static void parseHeader(CyacdFirmware firmware, String s) {
        firmware.siliconId = Long.parseLong(s.substring(0, 8), 16);
        firmware.siliconRevision = Integer.parseInt(s.substring(8, 10), 16);
        firmware.checksumType = Integer.parseInt(s.substring(10, 12), 16);
    }


    public static class FlashArray {
        public final int arrayId;
        public final int rowNumber;
        public final byte[] data;

        FlashArray(int arrayId, int rowNumber, byte[] data, int offset, int length) {
            this.arrayId = arrayId;
            this.rowNumber = rowNumber;
            // Copies only the data range, so the row does not share the parsed line's array.
            this.data = Arrays.copyOfRange(data, offset, offset + length);
        }
    }

    /**
     * Private; instances come only from load.
     */
    private CyacdFirmware() {
    }

}
