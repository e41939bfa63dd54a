/*
 * Base for the lowest protocol layer, turning raw bytes from an input stream into packets for
 * bound upper protocols and writing their outgoing bytes to the device. When input arrives,
 * processInput either hands it to one custom protocol handler or reads it into recvBuffer and
 * routes it by an identifier byte, remembering lastBinder so that a packet split across reads
 * keeps going to the same layer. Outgoing data passes through sendData or sendStreamingData, which
 * normalize the slice, resolve the bind from its first byte and write it. Receive and send
 * counters and timestamps are exposed as "phy" attributes, and one file transfer at a time can run
 * on the shared scheduler.
 */
package org.melnolin.sn.protocol.phy;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.SendFileRunnable;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

public abstract class PhysicalHandler extends SNPhysicalProtocol
{

    public final static String RX_ATTRIBUTE = "phy.rx";
    public final static String TX_ATTRIBUTE = "phy.tx";
    public final static String RX_TS_ATTRIBUTE = "phy.rx.time";
    public final static String TX_TS_ATTRIBUTE = "phy.tx.time";
    public final static String ROOT_ATTRIBUTE = "phy";
    protected boolean serialError = false;
    /**
     * Holds one burst of binary input, starting with a marker byte when stream attach is enabled;
     * a burst longer than this is discarded.
     */
    protected byte[] recvBuffer = new byte[8192];
    /**
     * Staging area for dumped input, of which only the first 64 bytes are used before each flush.
     */
    protected byte[] textBuffer = new byte[8192];
    private int recvsize = 0;
    protected byte[] byteLineBreak = lineBreak.getBytes();
    private ScheduledFuture<?> sendFileFuture;

    public static final String FORCE_POLLING_MODE = "force_polling_mode";


    private static final Logger logger = LogManager.getLogger(PhysicalHandler.class);
    protected long lastSendTimeStampNano;
    private long lastReceiveTimeStampNano;
    /**
     * The upper layer that received the last routed packet; processInput keeps feeding it while it
     * reports a packet in progress or, for unbound bytes, until the retry timeout has passed.
     */
    private SNProtocol lastBinder = null;

    /**
     * Registers the four phy attribute names so they can be queried through getAttributeValues.
     */
    public PhysicalHandler()
    {
        super();
        attributes.add(RX_ATTRIBUTE);
        attributes.add(TX_ATTRIBUTE);
        attributes.add(RX_TS_ATTRIBUTE);
        attributes.add(TX_TS_ATTRIBUTE);
    }

    protected abstract int close();

    protected abstract int closeOnError();

    @Override
    public Map<String, String> getAttributeValues(String attribute, int condition)
    {
        Map<String, String> map = new HashMap<>();
        if ((attribute != null) && (attribute.startsWith(ROOT_ATTRIBUTE)))
        {
            if (attribute.equals(ROOT_ATTRIBUTE) || attribute.equals(RX_ATTRIBUTE))
            {
                map.put(RX_ATTRIBUTE, Long.toString(getRxCount()));
            }
            if (attribute.equals(ROOT_ATTRIBUTE) || attribute.equals(TX_ATTRIBUTE))
            {
                map.put(TX_ATTRIBUTE, Long.toString(getTxCount()));
            }
            if (attribute.equals(ROOT_ATTRIBUTE) || attribute.equals(RX_TS_ATTRIBUTE))
            {
                map.put(RX_TS_ATTRIBUTE, Long.toString(getLastReceiveTimeStampNano()));
            }
            if (attribute.equals(ROOT_ATTRIBUTE) || attribute.equals(TX_TS_ATTRIBUTE))
            {
                map.put(TX_TS_ATTRIBUTE, Long.toString(getLastSendTimeStampNano()));
            }
            return map;
        }
        else
        {
            return null;
        }
    }

    @Override
    public void onRelease(SNProtocol instance)
    {

    }

    @Override
    public int disconnect()
    {
        // Closing happens only when connected or in the ERROR state and then returns 0; otherwise
        // the result is -1, but the release of upper binds and the disconnect notification run in
        // both cases.
        int res = -1;
        if (isConnected() || (getState() == State.ERROR))
        {
            stopSendFileThread();
            close();
            res = 0;
        }
        SNProtocol.releaseAll(this);
        notifyDisconnect(this);
        return res;
    }

    @Override
    public int disconnectOnError()
    {
        // Unlike disconnect, upper binds are not released and no disconnect notification is sent.
        int res = -1;
        if (isConnected() || (getState() == State.ERROR))
        {
            stopSendFileThread();
            closeOnError();
            res = 0;
        }
        return res;
    }

    @Override
    public int receiveData(byte[] buffer, int index, int length, SNProtocol reference)
    {
        //Will be never called in physical layer
        throw new RuntimeException("Not implemented for basic physical layer");
    }

    @Override
    public int getOverheadSize()
    {
        return 0;
    }

    @Override
    public int sendData(byte[] data, int startInx, int length, SNProtocol reference)
    {
        assert (data != null) && (startInx < data.length) && (data.length <= startInx + length);
        if (isConnected() && (getState() != State.DISCONNECTING))
        {
            // With stream attach on and a caller reference, the first byte of a non-empty slice is
            // dropped before writing. Example: data {0x01,0x41,0x42} with start 0 and length 3
            // becomes {0x41,0x42} with length 2.
            boolean stream = isAttachStreamProtocolEnabled() && (reference != null) && (length > 0);
            int startOffset = 0;
            // Any slice that is not the whole array is copied into a new array, so the code below
            // can rely on index 0 and data.length.
            if ((startInx != 0) || (data.length != length) || stream)
            {
                if (stream)
                {
                    length--;
                    startOffset = 1;
                }
                byte[] temp = new byte[length];
                System.arraycopy(data, startInx + startOffset, temp, 0, length);
                data = temp;
                startInx = 0;
            }
            if (data.length > 0)
            {
                // The first byte selects the upper bind; the 0xFF mask below turns negative byte
                // values into 128 to 255.
                int id = data[startInx];
                logger.trace(String.format("PHY TX: %s - %s", getID(), ByteUtil.bytesToHex(data, startInx, length)));
                if (dumpData)
                {
                    sendOutput(OutputCallable.OutputType.INFO,
                            "Tx(" + length + ") : " + ByteUtil.bytesToHex(data, length));
                }

                //Create the first upper bind for cases where the association is not done till first use
                if (!isCustomProtocolEnabled() && (getFirstUpperBind() == null))
                {
                    //First incoming packet defines bind to a ID, this is only usable for Json like tests .
                    this.getUpperProtocolBind(recvBuffer[0], true);
                }

                SNProtocol binder = this.getUpperProtocolBind(id & 0xFF, true);
                lastTxTime = System.currentTimeMillis();
                // Bound data outside custom mode is written in full, or as hex text without spaces
                // when parseHex is set, which returns before sendStatus; only the other branch
                // records lastSendTimeStampNano.
                if (!isCustomProtocolEnabled() && (binder != null))
                {
                    if (parseHex)
                    {
                        byte[] hexdata = ByteUtil.bytesToByteHexNoSpaces(data);
                        write(hexdata, hexdata.length);
                        return 0;
                    }
                    write(data, data.length);
                }
                else
                {
                    lastSendTimeStampNano = System.nanoTime();
                    write(data, length);
                }
            }
            sendStatus();
        }
        return 0;//For now do not return bytes sent correctly
    }

    @Override
    public boolean sendStreamingData(byte[] data, int startInx, int length, SNProtocol reference) {
        assert (data != null) && (startInx < data.length) && (data.length <= startInx + length);
        if (isConnected() && (getState() != State.DISCONNECTING)) {
            boolean stream = (length > 0);
            int startOffset = 0;
            if ((startInx != 0) || (data.length != length) || stream) {
                byte[] temp = new byte[length];
                System.arraycopy(data, startInx + startOffset, temp, 0, length);
                data = temp;
                startInx = 0;
            }
            if (data.length > 0) {
                int id = data[startInx];
                logger.trace(String.format("PHY TX: %s - %s", getID(), ByteUtil.bytesToHex(data, startInx, length)));
                if (dumpData) {
                    sendOutput(OutputCallable.OutputType.INFO,
                            "Tx(" + length + ") : " + ByteUtil.bytesToHex(data, length));
                }

                //Create the first upper bind for cases where the association is not done till first use
                if (!isCustomProtocolEnabled() && (getFirstUpperBind() == null)) {
                    //First incoming packet defines bind to a ID, this is only usable for Json like tests .
                    this.getUpperProtocolBind(recvBuffer[0], true);
                }

                SNProtocol binder = this.getUpperProtocolBind(id & 0xFF, true);
                lastTxTime = System.currentTimeMillis();
                if (!isCustomProtocolEnabled() && (binder != null)) {
                    lastSendTimeStampNano = System.nanoTime();
                    writeStreamData(data, data.length);
                } else {
                    lastSendTimeStampNano = System.nanoTime();
                    writeStreamData(data, length);
                }
            }
            sendStatus();
        }
        return false;//For now do not return bytes sent correctly
    }

    @Override
    public void sendFile(File file)
    {
        // The inherited sendingFile flag allows one transfer at a time; the runnable starts at
        // once on the shared scheduled executor, and its future is kept so a disconnect can cancel
        // it.
        if (!sendingFile)
        {

            sendFileFuture = DefaultScheduledExecutor.getExecutor().
                    schedule(new SendFileRunnable(file, this), 0, TimeUnit.MILLISECONDS);
        }
        else
        {
            logger.error("Unable to send file, another send file operation already in progress.");
        }
    }

    private long getLastSendTimeStampNano()
    {
        return lastSendTimeStampNano;
    }

    private long getLastReceiveTimeStampNano()
    {
        return lastReceiveTimeStampNano;
    }

    private void stopSendFileThread()
    {
        if (sendFileFuture != null)
        {
            // cancel(true) also interrupts a transfer that is already running.
            sendFileFuture.cancel(true);
            sendFileFuture = null;
        }
    }

    /**
     * Reads whatever is available, up to 1024 bytes, and hands it to a single custom handler. With
     * stream attach on, a marker byte 1 goes in front and bind 1 is used; otherwise the custom
     * protocol ID selects the bind. Example: 10 bytes read with stream attach on give an 11-byte
     * buffer and add 11 to rxCount.
     */
    protected void processCustomInput(InputStream in) throws IOException
    {
        int len = in.available();
        if (len > 0)
        {
            int maxsize = 1024;
            byte[] data = new byte[maxsize];
            int size = 0;
            // read may return fewer bytes than requested, so the loop accumulates until nothing
            // more is available or 1024 bytes are held.
            while (in.available() > 0 && (size < maxsize))
            {
                size += in.read(data, size, maxsize - size);
            }
            if (size > 0)
            {
                int offset = isAttachStreamProtocolEnabled() ? 1 : 0;
                byte[] buffer = new byte[size + offset];
                System.arraycopy(data, 0, buffer, offset, size);
                if (offset > 0)
                {
                    buffer[0] = 1;
                }
                len = size + offset;
                rxCount += len;
                lastRxTime = System.currentTimeMillis();

                int skip = 0;
                SNProtocol customHandler = getUpperProtocolBind(offset > 0 ? 1 : getCustomProtocolID(), true);
                if (customHandler != null)
                {
                    logger.trace(String.format("PHY RX: %s - %s", getID(), ByteUtil.bytesToHex(buffer, skip, len - skip)));
                    processReceivers(customHandler, buffer, skip, len - skip);
                }
                if (dumpData)
                {
                    sendOutput(OutputCallable.OutputType.INFO, "Rx(" + len + ") : " + ByteUtil.bytesToHex(buffer, len));
                }
            }
            sendStatus();
        }
    }

    /**
     * Reads single bytes until the stream ends or the handler starts disconnecting, and returns
     * the count held in recvBuffer, including any marker byte. A read error flag or a full
     * recvBuffer returns 0, dropping the bytes read so far.
     */
    private int processBinaryInput(InputStream in) throws IOException
    {
        int len = 0;
        if (isAttachStreamProtocolEnabled())
        {
            recvBuffer[0] = 1; //Device communication
            len = 1;
        }
        int data;
        int tcount = 0;
        while (isConnected() && (getState() != State.DISCONNECTING) && ((data = in.read()) > -1))
        {
            if (serialError)
            { //Exit loop if reading error is detected
                return 0;
            }
            // Dumped input is flushed in 64-byte lines, and the remainder is flushed after the
            // loop.
            if (dumpData)
            {
                textBuffer[tcount] = (byte) (data & 0xFF);
                if (++tcount >= 64)
                {
                    sendOutput(OutputCallable.OutputType.INFO,
                            "Rx(" + tcount + ") : " + ByteUtil.bytesToHex(textBuffer, tcount));
                    tcount = 0;
                }
            }
            rxCount++;
            if (len >= recvBuffer.length)
            {
                logger.error("Buffer overflow, discarding data");
                recvsize = 0;
                return 0;
            }
            recvBuffer[len] = (byte) (data & 0xFF);
            len++;
        }
        lastRxTime = System.currentTimeMillis();
        if (dumpData && tcount > 0)
        {
            sendOutput(OutputCallable.OutputType.INFO,
                    "Rx(" + tcount + ") : " + ByteUtil.bytesToHex(textBuffer, tcount));
        }
        return len;
    }

    /**
     * Except while disconnecting, each call resets heartbeatCount and stamps the receive time,
     * even when no bytes are read.
     */
    protected void processInput(InputStream in)
    {
        if (getState() == State.DISCONNECTING)
        {
            return;
        }

        lastReceiveTimeStampNano = System.nanoTime();
        heartbeatCount = 0;

        try
        {
            int len = 0;
            // Captured before the read updates lastRxTime, so the retry-timeout check below
            // measures the gap since the previous input rather than this one.
            long previousRxTime = lastRxTime;
            if (isCustomProtocolEnabled())
            {
                // Custom input returns here, and processCustomInput sends its own status only when
                // bytes were read.
                processCustomInput(in);
                return;
            }
            else
            {
                len = processBinaryInput(in);
            }

            if (len > 0)
            {
                logger.trace(String.format("PHY RX: %s - %s", getID(), ByteUtil.bytesToHex(recvBuffer, 0, len)));
                // A layer still assembling a packet gets the whole read from index 0, without its
                // first byte being checked.
                if ((lastBinder != null) && (lastBinder.isPacketInProgress()))
                {
                    processReceivers(lastBinder, recvBuffer, 0, len);
                }
                else
                {

                    // Bytes before the identifier, as counted by getSkipByteCount, are passed
                    // over, and the byte after them selects the bind.
                    int skip = getSkipByteCount(recvBuffer, 0, len);
                    int id = recvBuffer[skip] & 0xff;
                    if (skip < len)
                    {
                        SNProtocol binder = this.getUpperProtocolBind(id, true);
                        if (binder != null)
                        {
                            processReceivers(binder, recvBuffer, skip, len - skip);
                            // Remembering the binder lets the next read continue a packet that
                            // spans reads.
                            lastBinder = binder;
                        }
                        else
                        {
                            if (lastBinder != null)
                            {
                                //Have a binder of the previous packet being processed, if the timeout has not expired send to that layer
                                if ((System.currentTimeMillis() - previousRxTime) <= getRetryTimeout())
                                {
                                    processReceivers(lastBinder, recvBuffer, skip, len - skip);
                                }
                                else
                                {
                                    lastBinder = null;
                                }
                            }
                            else
                            {
                                //Incomming packet for undefined binder, check to see if utilize the message table to fine a layer or above that has
                                //registed with the message table. Check if tp registered user is expecting our binder packet format
                                binder = processUpperProtocolBind(recvBuffer, skip, len - skip);
                                if (binder != null)
                                {
                                    lastBinder = binder;
                                }
                                else
                                {
                                    // When nothing is bound at all, the raw bytes go to output as
                                    // text; in every case checkUpperBindEndpoints runs next.
                                    if (getUpperBindCount() == 0)
                                    {
                                        sendOutput(OutputCallable.OutputType.OUTPUT,
                                                ByteUtil.formatArrayWithInvalidCharacters(recvBuffer, 0, len));
                                    }
                                    checkUpperBindEndpoints();
                                }
                            }
                        }
                    }
                }
            }
            sendStatus();
        }
        catch (IOException e)
        {
            logger.error(e);
        }
    }

    /**
     * Only tried when there is no previous binder and the upper filter is exactly FRAME: scans
     * from the second byte for the first byte that has a bind, shows the bytes before it as output
     * and routes the rest. Example: if the byte at i=3 has a bind, bytes 0 to 2 are shown, and
     * length-3 bytes from startInx+3 go to that binder, which becomes lastBinder.
     */
    SNProtocol processUpperProtocolBind(byte[] buffer, int startInx, int length)
    {

        List<Layer> layers = getUpperLayerFilter();
        if ((lastBinder == null) && (layers.size() == 1) && layers.contains(Layer.FRAME))
        {
            //assume we are working with json messages
            for (int i = 1; i < length; i++)
            {
                int id = buffer[startInx + i] & 0xff;
                SNProtocol binder = getUpperProtocolBind(id, true);
                if (binder != null)
                {
                    sendOutput(OutputCallable.OutputType.OUTPUT,
                            ByteUtil.formatArrayWithInvalidCharacters(buffer, startInx, i));
                    processReceivers(binder, buffer, startInx + i, length - i);
                    lastBinder = binder;
                    return binder;
                }
            }
        }
        return null;
    }

    /**
     * Reports the running byte counters at trace level after each send or receive.
     */
    protected void sendStatus()
    {
        sendOutput(OutputCallable.OutputType.TRACE, "Rx: " + rxCount + " B, Tx: " + txCount + " B");
    }


}
