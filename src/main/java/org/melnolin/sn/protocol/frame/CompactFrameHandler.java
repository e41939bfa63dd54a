package org.melnolin.sn.protocol.frame;

/**
 * Compact frame: header <code>0x80 | (n-1)</code>, n = 1..64 payload bytes, then a CRC-8
 * (polynomial 0x4D, initial value 0) over header and payload.
 */
public class CompactFrameHandler extends SNFrameProtocol {

    public static final int HEADER_BASE = 0x80;

    private static final int CRC_POLYNOMIAL = 0x4D;
    private static final byte[] CRC_TABLE = new byte[256];

    static {
        // Precomputes the CRC of each byte value: eight MSB-first shifts, xoring the polynomial
        // whenever the top bit is shifted out.
        for (int i = 0; i < 256; i++) {
            int crc = i;
            for (int bit = 0; bit < 8; bit++) {
                crc = ((crc & 0x80) != 0) ? (crc << 1) ^ CRC_POLYNOMIAL : crc << 1;
            }
            // Only the low 8 bits are kept; bits shifted above them never feed back into the 0x80
            // test.
            CRC_TABLE[i] = (byte) crc;
        }
    }

    public CompactFrameHandler() {
        super();
    }

    /**
     * Calculates the CRC-8 of the data.
     */
    public static byte crc8(byte[] buffer, int index, int length) {
        int crc = 0;
        for (int i = index; i < index + length; i++) {
            // One table lookup per byte: the running CRC xored with the byte selects the entry,
            // starting from 0.
            crc = CRC_TABLE[(crc ^ buffer[i]) & 0xFF];
        }
        return (byte) crc;
    }

    @Override
    protected int getHeaderBase() {
        return HEADER_BASE;
    }

    @Override
    protected byte getTrailer(byte[] buffer, int index, int length) {
        return crc8(buffer, index, length);
    }

    @Override
    protected String getFrameName() {
        return "CompactFrame";
    }

    /**
     * Header and CRC.
     */
    @Override
    protected int getOverheadSize() {
        // Example: a 10-byte payload gives a 12-byte frame.
        return 2;
    }
}
