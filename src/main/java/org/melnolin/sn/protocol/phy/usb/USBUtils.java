/*
 * Finds attached USB devices by walking the hub tree from the root hub, and builds identifier,
 * description and location data for a device. listDevices recurses through hubs and matches
 * devices either by exact VID and PID or by three OR-combined string filters. getUsbPath walks the
 * other way, from a device up through parent ports toward the root hub, adding one JSON object per
 * level. Hubs get small integer ids in the static hubs map, filled depth-first from the root on
 * the first getUsbPath call and extended for hubs seen later; these ids appear as "bus" in the
 * path.
 */
package org.melnolin.sn.protocol.phy.usb;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbPort;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.NumUtil;

public class USBUtils {

  /**
   * Returned in place of a serial or description the device could not provide.
   */
  public static final String USB_UNKNOWN_PROPERTY = "<Unknown>";

  public static final String USB_FILTER_ID_LIST_KEY = "usb_filter_id_list";
  public static final String USB_FILTER_VENDOR_LIST_KEY = "usb_filter_vendor_list";
  public static final String USB_FILTER_PRODUCT_LIST_KEY = "usb_filter_product_list";

  private static final Logger logger = LogManager.getLogger(USBUtils.class);
  /**
   * Hub-to-id map shared by all callers; ids come from currentHubId, and this class never removes
   * or reassigns them.
   */
  private static final Map<UsbHub, Integer> hubs = new ConcurrentHashMap<>();
  private static int currentHubId = 0;
  /**
   * Set after the first root scan even if that scan failed, so it is tried only once; later hubs
   * are numbered on demand in processUsbInfo.
   */
  private static boolean hubInit = false;

  public static List<UsbDevice> listDevices(final String[] idFilter, final String[] vendorFilter,
      final String[] productFilter) throws UsbException {
    return listDevices(UsbHostManager.getUsbServices().getRootUsbHub(), idFilter, vendorFilter,
        productFilter);
  }

  public static List<UsbDevice> listDevices(final short usbVid, final short usbPid)
      throws UsbException {
    return listDevices(UsbHostManager.getUsbServices().getRootUsbHub(), usbVid, usbPid);
  }

  /**
   * Levels are ordered from the device outward: for a device on port 2 of a hub on port 1 of the
   * root hub, the array holds the device with usbPort 2, then the hub with usbPort 1, portCount
   * and bus, then the root hub, where the walk stops.
   */
  public static ArrayNode getUsbPath(final UsbDevice device) {
    if (!hubInit) {
      initHubInfo();
    }
    final ObjectMapper mapper = new ObjectMapper();
    final ArrayNode array = mapper.createArrayNode();
    processUsbInfo(device, array);

    return array;
  }

  private static void initHubInfo() {
    try {
      // Numbering is depth-first pre-order, so on a first scan the root hub gets 0 and hubs below
      // it follow in the order they are listed.
      initHub(UsbHostManager.getUsbServices().getRootUsbHub());
    } catch (UsbException e) {
      logger.warn(e);
    }
    hubInit = true;
  }

  private static void processUsbInfo(final UsbDevice device, final ArrayNode array) {
    final ObjectNode node = array.addObject();
    getUsbInfo(device, node);
    if (device.isUsbHub()) {
      final UsbHub hub = (UsbHub) device;
      node.put("portCount", (short) hub.getNumberOfPorts());

      // A hub attached after the first scan is numbered here, together with any hubs below it.
      if (!hubs.containsKey(hub)) {
        initHub(hub);
      }

      node.put("bus", hubs.get(hub));
      // The root hub ends the walk, so it is always the last entry when reached.
      if (hub.isRootUsbHub()) {
        return;
      }
    }

    final UsbPort port = device.getParentUsbPort();
    // A device with no parent port also ends the walk, leaving only the levels added so far.
    if (port != null) {
      final UsbHub hub = port.getUsbHub();
      processUsbInfo(hub, array);
    }
  }

  private static void getUsbInfo(final UsbDevice device, final ObjectNode node) {
    final UsbPort port = device.getParentUsbPort();

    if (port != null) {
      node.put("usbPort", (short) port.getPortNumber());
    }

    // Fields are added in order up to the first failure; if the manufacturer string throws, no
    // vendor, product, serial or descriptor fields are added, while usbPort is already set.
    try {
      final String vendor = device.getManufacturerString();
      node.put("vendor", vendor);
      final String product = device.getProductString();
      node.put("product", product);
      final String serial = getSerial(device);
      node.put("serial", serial);
      final UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
      node.put("bcdDevice", desc.bcdDevice());
      node.put("bcdUSB", desc.bcdUSB());
      node.put("deviceClass", (short) desc.bDeviceClass());
      node.put("deviceProtocol", (short) desc.bDeviceProtocol());
    } catch (Exception e) {
      logger.trace(e.getMessage());
    }
  }

  public static String getSerial(final UsbDevice usbDevice) {
    String serialNumber;
    try {
      serialNumber = usbDevice.getSerialNumberString();
    } catch (final UsbException | UnsupportedEncodingException e) {
      serialNumber = USB_UNKNOWN_PROPERTY;
    }

    return serialNumber;
  }

  public static String getDescription(final UsbDevice usbDevice) {
    try {
      final String vendor = usbDevice.getManufacturerString();
      final String product = usbDevice.getProductString();

      // Gives "Product (Vendor)" only when both strings are present; either one null gives
      // <Unknown>.
      if (product == null || vendor == null) {
        return USB_UNKNOWN_PROPERTY;
      } else {
        return product + " (" + vendor + ')';
      }
    } catch (final UsbException | UnsupportedEncodingException e) {
      return USB_UNKNOWN_PROPERTY;
    }
  }

  public static String getFormattedIDString(final UsbDevice usbDevice) {
    // %04X on a short prints the unsigned 16-bit value, e.g. vendor (short) 0x8086, product 0x0001
    // and serial "A1" give "8086:0001:A1"; an unreadable serial becomes "<Unknown>".
    return String.format("%04X:%04X:%s", usbDevice.getUsbDeviceDescriptor().idVendor(),
        usbDevice.getUsbDeviceDescriptor().idProduct(), getSerial(usbDevice));
  }

  public static String getFormattedIDString(final short vid, final short pid, final String serial) {
    return String.format("%04X:%04X:%s", vid, pid,
        serial != null ? serial : USB_UNKNOWN_PROPERTY);
  }

  private static List<UsbDevice> listDevices(final UsbHub hub, final short vendorId,
      final short productId) {
    final List<UsbDevice> devices = new ArrayList<>();

    // Matches hubs as well as other devices, then descends into each attached hub.
    for (final UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
      final UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();

      if (desc.idVendor() == vendorId && desc.idProduct() == productId) {
        devices.add(device);
      }
      if (device.isUsbHub()) {
        devices.addAll(listDevices((UsbHub) device, vendorId, productId));
      }
    }

    return devices;
  }

  private static void initHub(final UsbHub hub) {
    if (!hubs.containsKey(hub)) {
      // Only new hubs get an id, but children are still scanned, so a repeat call numbers hubs
      // added below a known one.
      hubs.put(hub, currentHubId);
      currentHubId++;
    }
    for (final UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
      if (device.isUsbHub()) {
        initHub((UsbHub) device);
      }
    }
  }

  private static List<UsbDevice> listDevices(final UsbHub hub, final String[] idFilter,
      final String[] vendorFilter, final String[] productFilter) {
    final List<UsbDevice> devices = new ArrayList<>();

    for (final Object device : hub.getAttachedUsbDevices()) {
      // Unlike the VID/PID overload, hubs are only searched here, never returned themselves.
      if (((UsbDevice) device).isUsbHub()) {
        devices.addAll(listDevices((UsbHub) device, idFilter, vendorFilter, productFilter));
      } else {
        if (matchesFilters(((UsbDevice) device), idFilter, vendorFilter, productFilter)) {
          devices.add((UsbDevice) device);
        }
      }
    }

    return devices;
  }

  private static boolean matchesFilters(@Nonnull final UsbDevice device,
      @Nullable final String[] idFilter, @Nullable final String[] vendorFilter,
      @Nullable final String[] productFilter) {

    // Filters are OR-combined and a null filter matches nothing, so with all three null no device
    // is listed.
    return matchesID(device, idFilter) || matchesVendor(device, vendorFilter)
        || matchesProduct(device, productFilter);
  }

  private static boolean matchesID(final UsbDevice device, final String[] filter) {
    if (filter == null) {
      return false;
    }
    final UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();
    final short vid = desc.idVendor();
    final short pid = desc.idProduct();

    // An entry without ':' compares only the vendor ID; "vid:pid" splits at the first colon and
    // both parts must match. An entry that fails to parse is logged and skipped, and later entries
    // are still checked.
    for (final String entry : filter) {
      try {
        final int inx = entry.indexOf(':');
        if (inx < 0) {
          if (NumUtil.parseShortID(entry) == vid) {
            return true;
          }
        } else {
          if (NumUtil.parseShortID(entry.substring(0, inx).toLowerCase()) == vid
              && NumUtil.parseShortID(entry.substring(inx + 1, entry.length()).toLowerCase()) == pid) {
            return true;
          }
        }
      } catch (final NumberFormatException e) {
        logger.warn("Unable to parse USB VID:PID filter: " + e.getMessage());
      }
    }
    return false;
  }

  private static boolean matchesVendor(final UsbDevice device, final String[] filter) {
    if (filter == null) {
      return false;
    }
    try {
      // Case-insensitive exact match on the manufacturer string; a null string or any exception
      // counts as no match.
      final String vendor = device.getManufacturerString();
      if (vendor != null) {
        for (final String entry : filter) {
          if (entry.equalsIgnoreCase(vendor)) {
            return true;
          }
        }
        return false;
      } else {
        return false;
      }
    } catch (final Exception e) {
      logger.trace("Vendor check exception: " + e.getMessage());
      return false;
    }
  }

  private static boolean matchesProduct(final UsbDevice device, final String[] filter) {
    if (filter == null) {
      return false;
    }
    try {
      // Same rule as matchesVendor, applied to the product string.
      final String product = device.getProductString();
      if (product != null) {
        for (final String entry : filter) {
          if (entry.equalsIgnoreCase(product)) {
            return true;
          }
        }
        return false;
      } else {
        return false;
      }
    } catch (final Exception e) {
      logger.trace("Product check exception: " + e.getMessage());
      return false;
    }
  }


  private USBUtils() {}

}
