package org.melnolin.utilities.config;

/**
 * The protocol stack settings
 */
public class ProtocolStackSettings {
    /** Preset name */
    public final String preset;
    /** Parse the frames as HEX values */
    public boolean parseHex = false;
    /** Verify the CRC */
    public boolean crcCheck = true;
    /** Dump the frames */
    public boolean dumpFrame = false;
    /** Dump physical I/O */
    public boolean dumpPhy = false;
    /** Auto-ping Heartbeat */
    public boolean autoPing = false;
    /** Protocol frame timeout */
    public int frameTimeout = 0;
    /**
     * Create the protocol stack settings with a given preset name
     * @param preset configuration preset name
     */
    public ProtocolStackSettings(String preset) {
        // Only the preset name is fixed here. The flags keep their defaults (CRC check on,
        // everything else off, frame timeout 0) until a caller changes them.
        this.preset = preset;
    }
}
