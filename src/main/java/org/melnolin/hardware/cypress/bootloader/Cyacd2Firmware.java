/*
 * Holds the contents of a firmware image: flash rows in CyacdFirmware's FlashArray form plus
 * header values for silicon id, silicon revision, checksum type, application id and product id.
 */
package org.melnolin.hardware.cypress.bootloader;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class Cyacd2Firmware {

    private static final Logger logger = LogManager.getLogger(Cyacd2Firmware.class);

    private final List<CyacdFirmware.FlashArray> contents = new ArrayList<>();
    private long siliconId;
    private int siliconRevision;
    private int checksumType;
    private int appId;
    private long productId;

    public static Cyacd2Firmware load(String fileName) {
        return null;
    }

    public static Cyacd2Firmware load(InputStream stream) {
        return null;
    }


    /**
     * Package-private, so instances are created only within the bootloader package.
     */
    Cyacd2Firmware() {

    }

}
