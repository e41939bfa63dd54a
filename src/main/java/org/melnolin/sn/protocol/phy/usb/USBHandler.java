/*
 * Connects one USB device to the SN protocol stack as a physical adapter: open builds a
 * USBDriverImpl, registers this handler as its packet processor and sends a one-byte ping. After
 * that, inbound packets arrive through process and go to processInput, while frames leave through
 * write and stream data through writeStreamData. A send failure either disconnects at once when
 * the device is unplugged, or goes through reportException, which schedules disconnectOnError on
 * the shared executor; disconnectOnError closes through closeCommon, releases SN protocol users of
 * this handler and notifies listeners.
 */
package org.melnolin.sn.protocol.phy.usb;

import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.usb.UsbDevice;
import javax.usb.UsbDisconnectedException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.phy.AdapterType;
import org.melnolin.sn.protocol.phy.PhysicalHandler;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public class USBHandler extends PhysicalHandler implements USBDriverPacketProcessor {

  private static final String MODULE_NAME = "USBHandler";
  private static final Logger logger = LogManager.getLogger(USBHandler.class);

  private static final int DEFAULT_ROUNDTRIP_TIMEOUT = 1000;
  private static final int MAX_PACKET_SIZE = 64;

  private static final int RETURN_VALUE_SUCCESS = 0;
  private static final int RETURN_VALUE_ERROR = -1;

  // Single byte sent right after the connection is established
  private final static byte[] DEWELAB_PING_PACKET = {0};

  private static final int DEWELAB_OUTPUT_STREAM_TIMEOUT_MS = 3000;

  private USBDriver usbDriver;
  /**
   * Set while closeCommon runs, so a second close arriving during driver shutdown gets the error
   * code instead of closing twice.
   */
  private boolean closing = false;

  /**
   * Device-to-root chain built by USBUtils.getUsbPath; stays null until open reaches that step, so
   * the status has no path before then.
   */
  private ArrayNode usbpath = null;

  @Override
  protected ObjectNode formatStatusNode(final ObjectNode status) {
    status.put("usbpath", usbpath);
    return status;
  }

  /**
   * Steps run in order: the driver is started before identifiers and CONNECTED are set, and the
   * ping goes out only once CONNECTED. An exception in any step sets ERROR, reports it and returns
   * false without notifying connect listeners.
   */
  public boolean open(final UsbDevice usbDevice, final String preset) {
    setState(SNPhysicalProtocol.State.CONNECTING);
    try {
      usbpath = USBUtils.getUsbPath(usbDevice);
      usbDriver = new USBDriverImpl(usbDevice);
      usbDriver.start(this);
      setIdentifiers(USBUtils.getFormattedIDString(usbDevice), preset);
      setState(SNPhysicalProtocol.State.CONNECTED);
      sendPingPacket();
      Notification.report(MODULE_NAME, Severity.INFO, "USB connection established: " + getID());
      notifyConnect(this);
      return true;
    } catch (final Exception e) {
      Notification.report(
          MODULE_NAME, Severity.ERROR, "Exception while trying to open USB: " + e.getMessage());
      setState(SNPhysicalProtocol.State.ERROR);
      return false;
    }
  }

  @Override
  public int disconnectOnError() {
    // Returns 0 only when there was something to close (connected or in ERROR); releasing protocol
    // users and the disconnect notice happen either way.
    int res = RETURN_VALUE_ERROR;
    logger.debug("USB disconnect on error");
    if (isConnected() || getState() == SNPhysicalProtocol.State.ERROR) {
      closeOnError();
      res = RETURN_VALUE_SUCCESS;
    }
    SNProtocol.releaseAll(this);
    notifyDisconnect(this);
    return res;
  }

  @Override
  protected int close() {
    return closeCommon(SNPhysicalProtocol.State.INACTIVE);
  }

  @Override
  protected int closeOnError() {
    return closeCommon(SNPhysicalProtocol.State.ERROR);
  }

  @Override
  protected void write(final byte[] buffer, final int length) {
    try {
      if (isConnected()) {
        // Counters are updated before the send, so txCount counts bytes attempted, not bytes
        // confirmed.
        txCount += length;
        lastSendTimeStampNano = System.nanoTime();
        usbDriver.sendPacket(buffer, 0, length, DEFAULT_ROUNDTRIP_TIMEOUT);
      }
    } catch (final UsbDisconnectedException e) {
      txErrorCount++;
      logger.warn(e);
      disconnectOnError();
    } catch (final Exception e) {
      txErrorCount++;
      reportException(e, true);
    }
  }

  @Override
  public int getMaxTxSize() {
    return MAX_PACKET_SIZE;
  }

  @Override
  public AdapterType getAdapterType() {
    return AdapterType.USB;
  }

  @Override
  protected List<SNProtocol.Layer> getUpperLayerFilter() {
    return Arrays.asList(SNProtocol.Layer.FRAME, SNProtocol.Layer.CUSTOM,
        SNProtocol.Layer.TRANSPORT, SNProtocol.Layer.MESSAGE);
  }

  @Override
  public void writeStreamData(final byte[] buffer, final int length) {
    try {
      if (isConnected()) {
        txCount += length;
        lastSendTimeStampNano = System.nanoTime();
        writeStreamData(buffer, 0, length);
      }
    } catch (final UsbDisconnectedException e) {
      logger.debug("UsbDisconnectedException while writing stream data");
      txErrorCount++;
      disconnectOnError();
    } catch (final Exception e) {
      reportException(e, true);
    }
  }

  @Override
  public int getRetryTimeout() {
    return DEFAULT_ROUNDTRIP_TIMEOUT;
  }

  @Override
  public synchronized void process(@Nonnull final byte[] buffer, final int offset, final int length) {
    final InputStream in = new ByteArrayInputStream(buffer, offset, length);
    processInput(in);
  }

  @Override
  public void reportException(@Nonnull final Exception e, final boolean disconnect) {
    // Exact class match, so subclasses of UsbDisconnectedException get the generic warning.
    if (e.getClass().equals(UsbDisconnectedException.class)) {
      logger.warn(String.format("USB device %s has been disconnected from the system", getID()));
    } else {
      logger.warn(e);
    }
    if (disconnect) {
      // Handed to the executor so the caller is not held up while the driver closes.
      DefaultScheduledExecutor.getExecutor().execute(this::disconnectOnError);
    }
  }

  private boolean writeStreamData(final byte[] data, final int offset, final int length) {
    try {
      final byte[] offer;
      // The whole array is passed as is; a slice is copied, e.g. offset 4 and length 60 from a
      // 100-byte buffer gives a new 60-byte array of bytes 4 to 63.
      if (offset == 0 && length == data.length) {
        offer = data;
      } else {
        offer = new byte[length];
        System.arraycopy(data, offset, offer, 0, length);
      }
      return usbDriver.sendStreamingOutPacket(offer, DEWELAB_OUTPUT_STREAM_TIMEOUT_MS);
    } catch (final InterruptedException e) {
      txErrorCount++;
      logger.error(e);
      // Restores the interrupt flag so callers further up still see the interruption.
      Thread.currentThread().interrupt();
      return false;
    }
  }

  private int closeCommon(final SNPhysicalProtocol.State newState) {
    // Closes only from connected or ERROR, and not while another close is running; otherwise
    // returns -1.
    if (!(isConnected() || getState() == SNPhysicalProtocol.State.ERROR) || closing) {
      return RETURN_VALUE_ERROR;
    }
    closing = true;
    setState(SNPhysicalProtocol.State.DISCONNECTING);
    try {
      usbDriver.close();
    } catch (final Exception e) {
      // Passes false so a failing driver close does not schedule yet another disconnect.
      reportException(e, false);
    }
    closing = false;
    usbDriver = null;
    setState(newState);
    return RETURN_VALUE_SUCCESS;
  }

  private void sendPingPacket() throws InterruptedException {
    usbDriver.sendPacket(DEWELAB_PING_PACKET, DEFAULT_ROUNDTRIP_TIMEOUT);
  }
}
