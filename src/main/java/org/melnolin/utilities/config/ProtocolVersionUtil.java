/*
 * Keeps one shared record of the protocol version this code speaks, fixed at 2, and a settable
 * minimum, plus a helper that renders versions as zero-padded upper-case hex.
 */
package org.melnolin.utilities.config;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class ProtocolVersionUtil {
    public static final String MINIMUM_ISN_PROTOCOL_VERSION = "minimum_isn_protocol_version";
    private static final Logger logger = LogManager.getLogger(ProtocolVersionUtil.class);

    private static ProtocolVersionUtil instance = null;
    
    private static final int PROTOCOL_VERSION = 2;
    
    private int minVersion = 0;

    /**
     * Created on the first call and reused on every later one.
     */
    public static ProtocolVersionUtil getInstance() {
        if (instance == null) {
            instance = new ProtocolVersionUtil();
        }
        return instance;
    }
    
    public int getProtocolVersion() {
        return PROTOCOL_VERSION;
    }

    public void setMinimumVersion(int version) {
        // Values above the supported version are clamped, e.g. 5 is stored as 2; lower values pass
        // through unchanged.
        minVersion = version > PROTOCOL_VERSION ? PROTOCOL_VERSION : version;
    }

    public int getMinimumVersion() {
        return minVersion;
    }

    /**
     * Pads with leading zeros up to length and never truncates: version 10 with length 4 gives a,
     * then 000A.
     */
    public static String formatVersionToHex(int version, int length) {
        StringBuilder sb = new StringBuilder(Integer.toString(version, 16));
        while(sb.length() < length) {
            sb.insert(0, '0');
        }
        return sb.toString().toUpperCase();
    }
    
}
