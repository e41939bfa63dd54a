/*
 * Finds attached HID devices through hid4java and formats their names. listDevices starts the HID
 * services, scans once and keeps every device that any of three optional filters matches. It stops
 * the services in a finally block even if the scan fails. Filter strings are hex ids parsed by
 * parseShortID, and malformed entries are skipped rather than reported.
 */
package org.melnolin.hardware.cypress;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;

public class HidUtils {

    public static List<HidDevice> listDevices(@Nullable String[] idFilter, @Nullable String[] vendorFilter, @Nullable String[] productFilter) {
        List<HidDevice> result = new ArrayList<>();
        try {
            HidServices hidServices = HidManager.getHidServices();
            hidServices.start();
            hidServices.scan();
            for (final HidDevice d : hidServices.getAttachedHidDevices()) {
                // A device is kept if any one filter matches, and a null filter matches nothing,
                // so with all three null the result is empty. Both sides are narrowed to short so
                // ids above 0x7FFF still compare equal: vendor 0xFFFF and filter "ffff" both
                // become -1.
                if (matchIdFilter((short) d.getVendorId(), (short) d.getProductId(), idFilter)
                        || matchSimpleFilter((short) d.getVendorId(), vendorFilter)
                        || matchSimpleFilter((short) d.getProductId(), productFilter)
                ) {
                    result.add(d);
                }
            }
        } finally {
            HidServices hidServices = HidManager.getHidServices();
            hidServices.stop();
        }
        return result;
    }

    public static String getDescription(HidDevice device) {
        final String vendor = device.getManufacturer();
        final String product = device.getProduct();
        // If either string is missing the fixed placeholder is returned; otherwise a product
        // "Widget" from maker "Maker" yields "Widget (Maker)".
        if (product == null || vendor == null) {
            return "<Unknown>";
        }
        return product + " (" + vendor + ")";
    }


    /**
     * Each entry must be "vid:pid" in hex, e.g. "5726:1500". Entries that do not split into
     * exactly two parts, or that hold bad hex, are skipped.
     */
    private static boolean matchIdFilter(short vid, short pid, @Nullable String[] idFilter) {
        if (idFilter == null) {
            return false;
        }
        for (final String f : idFilter) {
            final String[] values = f.split(":");
            try {
                if (values.length == 2 && (vid == parseShortID(values[0]) && pid == parseShortID(values[1]))) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private static boolean matchSimpleFilter(short value, @Nullable String[] filter) {
        if (filter == null) {
            return false;
        }
        for (final String f : filter) {
            try {
                if (value == parseShortID(f)) {
                    return true;
                }
            } catch (NumberFormatException ignored) {
            }
        }
        return false;
    }

    private HidUtils() {}

    /**
     * Accepts at most four hex digits so the value fits in 16 bits: "1500" gives 0x1500 and "8000"
     * gives the short -32768. Longer input throws NumberFormatException, which the filter methods
     * catch.
     */
    public static short parseShortID(String input) {
        if (input.length() > 4) {
            throw new NumberFormatException("Invalid input size: " + input.length() + " : " + input);
        }
        // May throw exception for invalid input
        final Integer i = Integer.parseInt(input, 16);
        return i.shortValue();
    }
}
