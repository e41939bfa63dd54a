/*
 * Frames messages in a compact format for a message layer and moves them between a lower protocol
 * and a single bound device. A packet is a protocol ID byte, a message ID byte whose top bit marks
 * description versus arguments, and then the payload. Outgoing messages wait in pendingMessages
 * under stateLock; one at a time becomes messageInProgress, and scheduleSend encodes it and hands
 * it to the first lower binding on the shared executor. Incoming packets pass through receiveData,
 * which decodes them and creates or claims a device if none is bound. It then matches each packet
 * against the in-progress message to acknowledge, reject or resend it. Finally it delivers the
 * packet to the device directly, or through a bounded fifo while the device's query relax status
 * is nonzero.
 */
package org.melnolin.sn.protocol.message;

import java.util.Arrays;
import java.util.Objects;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.ByteUtil;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Compact message mode
 * 
 *         The packet structure is
 * 
 *         1 byte unsigned protocol ID.
 * 
 *         1 byte unsigned message ID and most significant bit hold the bit that signals if the packet
 *         contains arguments for a message or description. If set to “1” this packet holds description,
 *         if set to “0” the packet holds arguments.
 * 
 *         “n” bytes argument/description array.
 */
public class CompactMessageHandler extends SNMessageProtocol
{
    /**
     * Expected value of the first packet byte; packets with any other protocol ID are rejected by
     * decodeMessage.
     */
    public static final int ID = 0x7F;

    /**
     * Masks the low seven bits of the message ID byte to get the message number, so numbers run 0
     * to 127. Number 127 also acts as a match-any reply in receiveData and
     * isMessageNeedToBeResent.
     */
    private static final int MAXIMUM_MESSAGE_ID_ALLOWED      = 0x7F;
    /**
     * Protocol ID plus message ID byte; a packet of exactly two bytes carries an empty payload.
     */
    private static final int MINIMUM_ALLOWED_PACKET_LENGTH   = 2;

    private static final int PACKET_MESSAGE_ID_OFFSET        = 1;
    private static final int PACKET_DATA_OFFSET              = 2;
    /**
     * Top bit of the message ID byte; set means the payload is a description.
     */
    private static final int PACKET_DESCRIPTION_MASK         = 0x80;

    private final Logger logger = LogManager.getLogger(CompactMessageHandler.class);

    /**
     * Buffers up to 64 received messages while the device's query relax status is nonzero; its
     * capacity is what getMaximumPendingMessageCount reports.
     */
    private final MessageFifo fifo = new MessageFifo(64);
    /**
     * Static, so device claiming and creation are serialized across every handler instance, and
     * two handlers cannot both claim the same unbound device.
     */
    private final static Object deviceCreationSync = new Object();

    /**
     * At most one device per handler; null until the first valid packet triggers createDevice.
     */
    protected Device device;

    @Override
    protected String getTag()
    {
        // Falls back to a fixed tag both when no device is bound and when the device has no label.
        String label = device != null ? device.getLabel() : "MessageProtocol";

        return (label != null) ? label : "MessageProtocol";
    }

    @Override
    public boolean isValidProtocolID(int protocolID)
    {
        return protocolID == ID;
    }

    @Override
    public int getOverheadSize()
    {
        // Matches the two header bytes written by encodeMessage.
        return 2;
    }

    public Message decodeMessage(byte[] buffer, int startInx, int length)
    {
        // Invalid packet? Return null
        if (buffer == null || buffer.length < startInx + length || length < MINIMUM_ALLOWED_PACKET_LENGTH)
            return null;

        // Read protocol ID. Discard incoming packet if this is not the message handler.
        int protocolId = 0x00FF & buffer[startInx];
        // Still holds the description bit; it is stripped when the Message is built.
        int messageId = 0x00FF & buffer[startInx + PACKET_MESSAGE_ID_OFFSET];

        if (protocolId != ID)
            return null;

        // Is this a description packet?
        boolean isDescriptionPacket = (buffer[startInx + PACKET_MESSAGE_ID_OFFSET] & PACKET_DESCRIPTION_MASK) == PACKET_DESCRIPTION_MASK;

        // Either way we need to read the data
        byte[] data = Arrays.copyOfRange(buffer, startInx + PACKET_DATA_OFFSET, startInx + length);

        // Example: bytes 7F 85 01 02 give number 0x85 & 0x7F = 5 with description {01,02}, while
        // 7F 05 01 02 give number 5 with arguments {01,02}.
        return new Message(messageId & MAXIMUM_MESSAGE_ID_ALLOWED, isDescriptionPacket ? data : null, isDescriptionPacket ? null : data, MessageFlags.MID_NORMAL);
    }

    public byte[] encodeMessage(Message msg)
    {
        // Get the message arguments
        byte[] args = (msg.isInvalidArgs() && !msg.isWholeMessageMasked()) ? null : msg.getArgs();

        // Check for a desc query
        int flag = 0;
        // Only a description query sets the top bit; every other flag is sent as a plain argument
        // packet.
        if (msg.getFlags() != null && msg.getFlags().equals(MessageFlags.MID_QUERY_DESC))
        {
            flag = PACKET_DESCRIPTION_MASK;
        }

        // Create a new packet (create empty packet if there no args)
        byte[] data;
        final int argumentsLength = args == null ? 0 : args.length;

        // With no arguments the packet is just the header, e.g. a description query for message 5
        // encodes as {0x7F, 0x85}.
        data = new byte[argumentsLength + 2];

        // Set protocol ID
        data[0] = (byte) ID;
        // Set message ID and flags
        data[1] = (byte) (0x00FF & (msg.getNumber() | flag));

        // Set the data if there are any arguments
        if (args != null)
            System.arraycopy(args, 0, data, 2, argumentsLength);

        return data;
    }

    @Override
    public void notifyRelaxStatus(int updateRelax, int queryRelax)
    {
        // Delivers at most one buffered message per call once queries are no longer relaxed; the
        // rest wait for later calls or for receiveData.
        if (device != null && queryRelax == 0 && fifo.size() > 0)
        {
            putMessage(fifo.remove());
        }
    }

    @Override
    public void messageCallback(int msgno, Device device)
    {
        // Runs on the shared executor. It fetches message msgno from the device and sends it;
        // acknowledgeCallback runs even when get or send throws, since the exception is caught
        // first.
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            if (device != null)
            {
                try
                {
                    Message msg = device.get(msgno, this);

                    if (msg != null)
                        sendMessage(msg, this);
                }
                catch (Exception ex)
                {
                    logger.error(ex);
                    logger.error(ex.getStackTrace());
                }

                device.acknowledgeCallback(this);
            }
        });
    }

    /**
     * Replaces a pending message with the same number if the pending one has no arguments,
     * otherwise the update is discarded.
     * 
     * @param msg
     */
    private void insertIntoQueue(Message msg)
    {
        // Called from sendMessage only when an equal message is already pending and the new one
        // has arguments; a pending message that already has arguments keeps them.
        int msgId = msg.getNumber();
        if (containsPendingMessage(msgId, false))
        {
            Message pending = getPendingMessage(msgId, false);

            if (pending.getArgs() == null)
            {
                removePendingMessage(msgId);
                pendingMessages.add(msg);
                if (logger.isTraceEnabled())
                {
                    logger.trace("QUEUE UPDATE replace message " + msg.getNumber() + " args: " + (msg.getArgs() != null ? ByteUtil.bytesToHexNoSpaces(msg.getArgs()) : ""));
                }
            }
            else
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("DISCARD UPDATE message " + msg.getNumber() + " args: " + (msg.getArgs() != null ? ByteUtil.bytesToHexNoSpaces(msg.getArgs()) : ""));
                }
            }
        }
    }

    @Override
    public void sendMessage(Message msg, Object reference)
    {
        if (msg == null)
            return;

        // stateLock guards pendingMessages, processing, messageInProgress and retrying, which
        // receiveData and the scheduleSend task also change.
        stateLock.lock();
        try
        {
            msg.setMaxRetryCount(getMaxRetryCount());

            // Membership uses Message equality. A message that is already pending is not added
            // again, but if it carries arguments it may replace the queued copy.
            if (!pendingMessages.contains(msg))
            {
                if (logger.isTraceEnabled())
                {
                    logger.trace("QUEUE pending message " + msg.getNumber() + " args: " + (msg.getArgs() != null ? ByteUtil.bytesToHexNoSpaces(msg.getArgs()) : "null") + " size: " + getPendingOutboundMessageCount());
                }

                pendingMessages.add(msg);
            }
            else if (msg.getArgs() != null)
            {
                insertIntoQueue(msg);
            }

            // Without a lower binding the message stays queued and only the error counter moves.
            if (getFirstLowerBind() == null)
            {
                txErrorCount++;
                return;
            }

            // The message remains pending until the session manager allows the device to load.
            if (!isAllowedSend())
            {
                return;
            }

            msg.setStatus(MessageStatus.WAITING_FEEDBACK);

            // Only one message is in flight. A new send starts transmission only when idle, or
            // when it is the in-progress message being resent after receiveData set retrying.
            if (!processing || (retrying && messageInProgress != null && messageInProgress.equals(msg)))
            {
                processing = true;
                messageInProgress = msg;

                // A description query on a device with no messages checks in the background
                // whether another unbound device has finished loading. If one has, this handler
                // releases its own device.
                if (msg.getFlags() != null && msg.getFlags().equals(MessageFlags.MID_QUERY_DESC) && device != null && device.size() == 0)
                {
                    DefaultScheduledExecutor.getExecutor().execute(() -> {
                        Device dev = getUnboundDevice();
                        if (dev != null && dev.isFinishedLoading())
                        {
                            // An unbound device has finished loading - release this device
                            releaseDevice(device);
                        }
                    });
                }

                scheduleSend(msg);
            }
        }
        finally
        {
            stateLock.unlock();
        }
    }

    /**
     * Returns the first device in the manager's list that no handler has bound, or null.
     */
    private Device getUnboundDevice()
    {
        final DeviceManager manager = getDeviceManager();

        return (Device) manager.getDeviceList().stream()
                .filter(dev -> (!manager.isDeviceBound(dev)))
                .map(dev -> manager.getDevice(dev)).filter(Objects::nonNull).findFirst().orElse(null);
    }

    @Override
    public Device[] getDevices()
    {
        if (device == null)
            return new Device[0];
        else
            return new Device[] { device };
    }

    @Override
    public boolean containsDevice(Device device)
    {
        return device != null && this.device != null && this.device.equals(device);
    }

    @Override
    public int releaseDevice(Device device)
    {
        // Clears the field before the manager removes and closes the device, then notifies
        // listeners; the result is 0 in every case.
        if (containsDevice(device))
        {
            this.device = null;
            final DeviceManager manager = getDeviceManager();;
            manager.removeAndCloseDevice(device, false);
            notifyReleaseDevice(this, device);
        }

        return 0;
    }

    @Override
    public boolean bindDevice(Device dev)
    {
        // Replaces the device only when one is already bound; with no device bound nothing happens
        // and false is returned.
        if (device != null)
        {
            releaseDevice(device);
            device = dev;
            dev.addMessageDriver(this);
            return true;
        }

        return false;
    }

    @Override
    public Device unbindDevice(Device device)
    {
        // Detaches the handler from the device without closing it, returning the device, or null
        // if it belongs to another handler.
        if (containsDevice(device))
        {
            this.device = null;
            device.clearDriver(this);
            device.clearMessageDriver();

            return device;
        }

        return null;
    }

    /**
     * Clears the fifo and resets the protocol parameters.
     * 
     * @param resetCounters
     *            true = reset all counters.
     */
    @Override
    public void resetParameters(boolean resetCounters)
    {
        // Buffered received messages are dropped before the inherited reset runs.
        fifo.clear();
        super.resetParameters(resetCounters);
    }

    @Override
    public int getPendingMessageCount()
    {
        // Counts received messages still buffered plus outbound messages still pending.
        return fifo.size() + pendingMessages.size();
    }

    @Override
    public int getMaximumPendingMessageCount()
    {
        return fifo.getMaximumSize();
    }

    @Override
    protected void notifyDiscard(Message msg)
    {
        if (device != null)
        {
            device.notifyDiscardMessage(msg, this);
        }
    }

    public void putMessage(Message msg)
    {
        // putInProgress is true only for the duration of the device put.
        putInProgress = true;
        device.put(msg, this);
        putInProgress = false;
    }

    @Override
    public int receiveData(byte[] buffer, int startInx, int length, SNProtocol reference)
    {
        // Every path returns 0; failures show only in rxDiscardCount.
        Message msg = decodeMessage(buffer, startInx, length);

        if (msg == null)
        {
            this.rxDiscardCount++;
            return 0;
        }
        else if (device == null)
        {
            // The first valid packet claims an unbound device or creates a new one.
            createDevice();
        }

        stateLock.lock();
        try
        {
            boolean resend = false;
            // A packet counts as the reply when its number matches the in-progress message, or
            // when message 127 is in progress, which accepts any number.
            if (processing && (messageInProgress.getNumber() == msg.getNumber() || messageInProgress.getNumber() == MAXIMUM_MESSAGE_ID_ALLOWED))
            {
                resend = isMessageNeedToBeResent(msg);
            }

            // When the device accepts, the oldest buffered message goes first and the new one is
            // buffered, keeping arrival order. Example: the fifo holds A and B arrives, so A is
            // delivered and B queued.
            if (device.getRelaxStatus(MessageFlags.MID_QUERY) == 0)
            {
                if (fifo.size() > 0)
                {
                    putMessage(fifo.remove());
                    fifo.put(msg);
                }
                else
                {
                    putMessage(msg);
                }

                rxCount++;
            }
            else
            {
                if (fifo.isFull())
                {
                    // A full fifo drops the new message rather than an older one.
                    rxDiscardCount++;
                }
                else
                {
                    fifo.put(msg);
                }
            }

            // A resend repeats the in-progress message; otherwise the next pending message is
            // considered.
            if (resend)
            {
                sendMessage(messageInProgress, this);
            }
            else
            {
                checkPendingMessages();
            }
        }
        finally
        {
            stateLock.unlock();
        }

        return 0;
    }

    @Override
    public void onLowerBind(SNProtocol instance)
    {
        if (instance != null)
        {
            // Timeout and retry count come from the lower protocol's preset, with the current
            // values as defaults.
            setIdentifiers("Message", instance.getPreset());

            setTimeout(preferencesHandler.getInteger(instance.getPreset(), "message_layer_timeout", getTimeout()));
            setMaxRetryCount(preferencesHandler.getInteger(instance.getPreset(), "message_layer_retry_count", getMaxRetryCount()));
        }

        logger.debug("MSG handler bind " + instance);
    }

    @Override
    public void onRelease(SNProtocol instance)
    {
        // Teardown happens only once no lower binding remains.
        if (getFirstLowerBind() == null)
        {
            resetParameters(false);

            if (device != null)
            {
                releaseDevice(device);
            }

            finalizeExecutor();
        }
    }

    private boolean isAllowedSend()
    {
        /*
         * While the bound device has not finished loading, sending depends on whether the session
         * manager allows it to load
         */
        if (deviceManager != null && device != null && !device.isFinishedLoading())
        {
            return deviceManager.getSessionManager().isAllowedLoading(device);
        }

        return true;
    }

    /**
     * Inside forEach only the first unbound device is claimed, because device is no longer null
     * afterwards; a new device is added only if none was free.
     */
    protected void createDevice()
    {
        synchronized (deviceCreationSync)
        {
            final DeviceManager manager = getDeviceManager();

            // Find if there are other devices not bound to any handlers
            manager.getDeviceList().forEach(dev -> {
                if (logger.isTraceEnabled())
                {
                    logger.trace("CREATE dev: {} bound: {}", dev, manager.isDeviceBound(dev));
                }

                if (device == null && !manager.isDeviceBound(dev))
                {
                    // Take ownership
                    device = manager.getDevice(dev);
                    manager.setBound(dev);
                }
            });

            // Create the device if no unbound one was taken over
            if (device == null)
            {
                device = manager.addDevice(true);
            }

            // Loading from records defaults to true when the preset does not set it.
            device.setLoadFromRecords(preferencesHandler.getBoolean(getPreset(), "device_layer_load_from_records", true));

            device.addMessageDriver(this);

            logger.debug("Device Added to msg handler: " + this.device);

            notifyBindDevice(this, device);

            manager.calculateLabel(device);
        }
    }

    /**
     * Returns true only when the in-progress message had invalid arguments and has just adopted
     * the received ones. Otherwise it acknowledges, records a rejection, or discards after too
     * many rejections.
     */
    private boolean isMessageNeedToBeResent(Message msg)
    {
        boolean resend = false;
        boolean description = msg.getDescription() != null;

        if (logger.isTraceEnabled())
        {
            logger.trace(System.currentTimeMillis() + " Received update for query; " + msg.getNumber() + (msg.getArgs() != null ? " args: " + ByteUtil.bytesToHexNoSpaces(msg.getArgs()) : ""));
        }

        final Message currentMessage = this.messageInProgress;

        if (currentMessage == null)
        {
            return resend;
        }

        if (currentMessage.isInvalidArgs())
        {
            // The reply's arguments become the in-progress message's own. Setting retrying lets
            // sendMessage pass its single-flight check for this resend.
            currentMessage.setArgsWithoutMask(msg.getArgs(), System.currentTimeMillis());
            currentMessage.setInvalidArgs(false);
            resend = true;
            retrying = true;
        }
        else if (currentMessage.compareFeedbackArgs(msg.getArgs(), description) || (description && currentMessage.getNumber() == MAXIMUM_MESSAGE_ID_ALLOWED))
        {
            // An ack comes from matching feedback arguments, or from any description when message
            // 127 is in progress; either frees the slot for the next message.
            msg.setStatus(MessageStatus.ACK);

            pendingMessages.remove(currentMessage);
            processing = false;
            messageInProgress = null;
        }
        else
        {
            currentMessage.setStatus(MessageStatus.NACK);
            msg.setStatus(MessageStatus.NACK);

            // Below the retry limit the rejected message stays in progress and false is returned.
            // At the limit it is removed, counted as discarded, reported and passed to the
            // device's discard handling.
            if (currentMessage.getNackCount() >= currentMessage.getMaxRetryCount())
            {
                pendingMessages.remove(currentMessage);
                processing = false;
                final Message pm = currentMessage;
                messageInProgress = null;
                retrying = false;
                txDiscardCount++;

                pm.setStatus(MessageStatus.TIMEOUT_NACK);
                msg.setStatus(MessageStatus.TIMEOUT_NACK);

                Notification.report(getTag(), Severity.WARNING, "Discarding pending message: " + pm.getNumber() + " status: " + pm.getStatus());
                notifyDiscard(pm);

                if (logger.isTraceEnabled())
                {
                    logger.trace(System.currentTimeMillis() + " " + msg.getStatus() + " discard: " + msg.getNumber() + (msg.getArgs() != null ? " args: " + ByteUtil.bytesToHexNoSpaces(msg.getArgs()) : ""));
                }
            }
        }
        return resend;
    }

    private void scheduleSend(Message msg)
    {
        // Runs on the executor and takes stateLock itself, so it serializes with receiveData and
        // sendMessage.
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            stateLock.lock();
            try
            {
                try
                {
                    // Captured before the flags change below, so the trace line reflects what
                    // encodeMessage omits.
                    final byte[] args = (msg.isInvalidArgs() && !msg.isWholeMessageMasked()) ? null : msg.getArgs();

                    // A fully masked message has its invalid flag cleared; otherwise its retry
                    // limit is raised by one for this attempt, which goes out without arguments.
                    if (msg.isInvalidArgs())
                    {
                        if (msg.isWholeMessageMasked())
                        {
                            msg.setInvalidArgs(false);
                        }
                        else
                        {
                            msg.setMaxRetryCount(msg.getMaxRetryCount() + 1);
                        }
                    }

                    final byte[] data = encodeMessage(msg);

                    // The processing start time is recorded only on the first attempt.
                    if (!msg.isProcessing())
                    {
                        msg.setProcessing(true, System.currentTimeMillis());
                    }

                    final SNProtocol binder = getFirstLowerBind();

                    // Counters move only when the lower layer accepts the data with a nonnegative
                    // result; a retry count above one counts as a retransmission.
                    if ((binder != null) && (binder.sendData(data, 0, data.length, this) >= 0))
                    {
                        msg.increaseRetryCount(System.currentTimeMillis());
                        txCount++;
                        if (msg.getRetryCount() > 1)
                        {
                            txRetryCount++;
                        }

                        logger.trace("MessageProtocol " + System.currentTimeMillis() + " Sending message " + msg.getNumber() + " try num: " + msg.getRetryCount() + (args != null ? (" args: " + ByteUtil.bytesToHexNoSpaces(args) + " req: " + msg.getArgumentMasks().length) : " " + Message.isQueryDesc(msg.getFlags())));

                        // Write-only messages expect no reply, so they are removed and the
                        // in-flight slot is freed right after sending.
                        if (msg.getStatus() == MessageStatus.WRITE_ONLY)
                        {
                            pendingMessages.remove(msg);
                            processing = false;
                            messageInProgress = null;
                            notifyDiscard(msg);
                        }
                    }
                }
                catch (Exception e)
                {
                    logger.error(e);
                }
                // retrying is cleared after every attempt, including ones that threw or were not
                // accepted.
                retrying = false;
            }
            finally
            {
                stateLock.unlock();
            }
        });
    }
}
