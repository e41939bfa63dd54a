package org.melnolin.sn.protocol.message;

import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

import javax.annotation.Nonnull;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.OutputCallable;
import org.melnolin.utilities.Severity;
import org.melnolin.utilities.threads.DefaultScheduledExecutor;

/**
 * Message-layer base protocol. Outbound messages wait in pendingMessages and are sent one at a
 * time from a shared scheduled task. At most one message is tracked as messageInProgress; it is
 * retried up to its retry limit and then discarded.
 */
abstract public class SNMessageProtocol extends SNProtocol implements MessageCallable
{
    public static final String MESSAGE_LAYER_TIMEOUT = "message_layer_timeout";
    public static final String MESSAGE_LAYER_RETRY_COUNT = "message_layer_retry_count";

    /**
     * The maximum number of pending messages of the protocol
     */
    public static final int MAXIMUM_PENDING_MESSAGE_COUNT = 1;

    protected static final String TAG = "MessageProtocol";

    /**
     * Static, so every protocol instance shares these listeners; nothing in this class removes
     * them.
     */
    private static final ArrayList<MessageProtocolListener> listeners = new ArrayList<>();
    
    private static final int DEFAULT_TIMEOUT = 1000;
    private static final int DEFAULT_RETRY_COUNT = 10;
    
    protected static DeviceManager deviceManager;

    protected final List<Message> pendingMessages = Collections.synchronizedList(new ArrayList<>());
    protected final List<Message> errorMessages = Collections.synchronizedList(new ArrayList<>());

    /**
     * NullLock does nothing on lock or unlock, so stateLock calls mark the critical sections but
     * do not exclude other threads.
     */
    protected final Lock stateLock = new NullLock();
    private final Logger logger = LogManager.getLogger(SNMessageProtocol.class);
    protected int rxDiscardCount;
    protected int txDiscardCount;
    protected int txRetryCount;

    protected boolean processing;
    protected boolean retrying;
    protected Message messageInProgress = null;

    protected volatile boolean putInProgress = false;

    private int timeout = DEFAULT_TIMEOUT;
    private int maxRetryCount = DEFAULT_RETRY_COUNT;

    /**
     * Runs every 100 ms on the shared executor, after a 100 ms initial delay, until
     * finalizeExecutor cancels it.
     */
    private ScheduledFuture<?> scheduledFuture = DefaultScheduledExecutor.getExecutor().scheduleAtFixedRate(()->
    {
        boolean sent = false;
        stateLock.lock();
        try
        {
            if (processing)
            {
                Message msg = messageInProgress;
                int roundtripTimeout = getRetryTimeout();

                // Only a message that has been sent at least once is retried: its retry count is
                // above zero and its last-sent time is not negative. No put may be in progress,
                // and more than the round-trip timeout must have passed since the last send. With
                // a 1000 ms timeout and a last send at t, the first tick after t + 1000 qualifies.
                if (msg != null && msg.getRetryCount() > 0 && msg.getLastSent() >= 0 &&
                        !putInProgress && System.currentTimeMillis() - msg.getLastSent() > roundtripTimeout)
                {
                    Notification.report(getTag(), Severity.FLOW, System.currentTimeMillis() + " try msg " + msg.getNumber() + " try: " + msg.getRetryCount() + " roundtripTimeout: " + roundtripTimeout);

                    // Below the limit the message is resent, but only if no retry is already
                    // flagged; at or above the limit it is discarded.
                    if (msg.getRetryCount() < msg.getMaxRetryCount())
                    {
                        if (!retrying)
                        {
                            retrying = true;
                            sent = true;
                            sendMessage(msg, this);
                        }
                    }
                    else discardMessage(msg);
                }
            }

            // A tick that sent a retry does not also start the next pending message.
            if (!sent) checkPendingMessages();
        } catch (Exception e) {
            sendOutput(OutputCallable.OutputType.WARNING, "Exception In periodic message layer check " + e.getMessage());
        } finally
        {
            stateLock.unlock();
        }
    }, 100, 100, TimeUnit.MILLISECONDS);

    public static void addMessageProtocolListener(MessageProtocolListener listener)
    {
        // Null and duplicate listeners are ignored.
        if (listener != null && !listeners.contains(listener)) listeners.add(listener);
    }

    public static void registerDeviceManager(DeviceManager manager)
    {
        // A null manager leaves the previously registered one in place.
        if (manager != null) deviceManager = manager;
    }

    @Nonnull
    public static DeviceManager getDeviceManager()
    {
        return deviceManager;
    }

    public static int getDefaultTimeout()
    {
        return DEFAULT_TIMEOUT;
    }

    public static int getDefaultMaxRetryCount()
    {
        return DEFAULT_RETRY_COUNT;
    }

    /**
     * Returns whether a device is accepted by a protocol
     * @param device The device to check
     * @return True if the device is accepted
     */
    public abstract boolean containsDevice(Device device);

    public abstract int releaseDevice(Device device);

    /**
     * Tries to bind a device with a message protocol
     * @param device Device to be bound
     * @return True if bound successfully
     */
    public abstract boolean bindDevice(Device device);

    /**
     * Tries to unbind a device from a protocol
     * @param device Device to be unbound
     * @return The unbound device
     */
    public abstract Device unbindDevice(Device device);

    public void resetParameters(boolean resetCounters)
    {
        stateLock.lock();
        try
        {
            pendingMessages.clear();
            errorMessages.clear();
            processing = false;
            messageInProgress = null;
            retrying = false;
            if (resetCounters)
            {
                rxDiscardCount = 0;
                txDiscardCount = 0;
            }
            super.resetParameters(resetCounters);
        } finally { stateLock.unlock(); }
    }

    /**
     * Returns the current number of discarded inbound messages
     *
     * @return The number of discarded inbound messages
     */
    public int getRxDiscardedMessageCount() { return rxDiscardCount; }

    /**
     * Returns the current number of discarded outbound messages
     *
     * @return The number of discarded outbound messages
     */
    public int getTxDiscardedMessageCount() { return txDiscardCount; }

    /**
     * Returns the current number of outbound message retries
     *
     * @return The number of outbound message retries
     */
    public int getTxRetryMessageCount() { return txRetryCount; }

    /**
     * Returns the current size of the pending message queue
     *
     * @return The size of the pending message queue
     */
    public int getPendingMessageCount() { return pendingMessages.size(); }

    /**
     * Returns the size of the list of messages pending to be transmitted outbound
     *
     * @return The size of the list of messages pending to be transmitted outbound
     */
    public int getPendingOutboundMessageCount() { return pendingMessages.size(); }

    /**
     * Returns the maximum size of the pending (asynchronous) message queue
     *
     * @return The maximum size of the pending (asynchronous) message queue
     */
    public int getMaximumPendingMessageCount() { return MAXIMUM_PENDING_MESSAGE_COUNT; }

    public String getDataUnit()
    {
        return "msg";
    }

    public String getStatus(boolean brief)
    {
        return "Rx Messages: " + rxCount + ", Rx Discard: " + rxDiscardCount +
                ", Tx Messages: " + txCount + ", Tx Discard: " + txDiscardCount +
                " Tx Retry: " + txRetryCount + " Tx Error: " + txErrorCount;
    }

    @Override
    protected ObjectNode formatStatusNode(ObjectNode status)
    {
        // deviceManager must be registered before a status is formatted; each device is keyed by
        // its label.
        status.put("rx_discard", rxDiscardCount);
        status.put("tx_discard", txDiscardCount);
        status.put("tx_retry", txRetryCount);

        ObjectNode devs = status.putObject("devices");
        Device[] devices = getDevices();
        for (Device dev : devices)
        {
            devs.set(deviceManager.getDeviceLabel(dev), deviceManager.getDeviceInfo().getStatus(dev));
        }

        return status;
    }

    @Override
    public long getErrorCountSum()
    {
        // Discarded messages in both directions count as errors, on top of the lower-layer sum.
        return super.getErrorCountSum() + rxDiscardCount + txDiscardCount;
    }

    public Layer getLayer()
    {
        return Layer.MESSAGE;
    }

    public int sendData(byte[] buffer, int index, int length, SNProtocol reference)
    {
        // Always throws; this layer does not accept raw data.
        throw new RuntimeException("Functionality not implemented in highest message layer");
    }

    public int getRetryTimeout()
    {
        // The first lower bound protocol decides the retry timeout; the local timeout applies only
        // when nothing is bound below.
        SNProtocol p = getFirstLowerBind();
        if (p != null) return p.getRetryTimeout();
        else return getTimeoutInterval();
    }

    public abstract Device[] getDevices();

    public int getResponsiveness()
    {
        return 0;
    }

    public int getRoundtripInterval()
    {
        return DEFAULT_TIMEOUT;
    }

    public int getTimeoutInterval()
    {
        return timeout;
    }

    /**
     * Indicates if this protocol sends automatic refresh requests
     *
     * @return {@code true} if the protocol automatically requests element values
     */
    @Override
    public boolean getAutoRefresh()
    {
        return false;
    }

    public MessageFlags getMessageFilter(int msgno)
    {
        return MessageFlags.MID_QUERY;
    }

    public void discardCallback(int msgno, Device device)
    {
    }

    /**
     * Returns the pending message
     *
     * @param msgId The message number of the message
     * @param error if an error message queue is to be used
     * @return The pending message, or {@code null} if there is no pending message with the given message number
     */
    public Message getPendingMessage(int msgId, boolean error)
    {
        return getMessage(msgId, error);
    }

    private Message getMessage(int msgId, boolean error)
    {
        List<Message> list = error ? errorMessages : pendingMessages;
        // Iterating a synchronized list requires holding its monitor; otherwise a concurrent
        // change can throw during the loop.
        synchronized (list)
        {
            for (Message m : list)
            {
                if (m.getNumber() == msgId) return m;
            }
        }
        return null;
    }

    /**
     * Tests if a message number is in use on a queue
     *
     * @param msgID The message number of the message
     * @param error {@code true} if the message should be tested on the error queue, or {@code false} if it should be tested on the regular queue
     * @return {@code true} if there is a pending message with the given message number
     */
    public boolean containsPendingMessage(int msgID, boolean error)
    {
        return containsQuery(error ? errorMessages : pendingMessages, msgID) >= 0;
    }

    /**
     * Removes a message from the pending message queue
     *
     * @param msgId The message number of the message to remove
     * @return always 0
     */
    public int removePendingMessage(int msgId)
    {
        stateLock.lock();
        try
        {
            // The message leaves the queue. If it was also in progress, it counts as a discarded
            // outbound message and listeners are told. Processing is cleared so the next pending
            // message can start.
            int inx = containsQuery(pendingMessages, msgId);
            if (inx >= 0) pendingMessages.remove(inx);
            if (messageInProgress != null && messageInProgress.getNumber() == msgId)
            {
                processing = false;
                Message msg = messageInProgress;
                messageInProgress = null;
                txDiscardCount++;
                logger.trace("Discarding msg " + msg.getNumber() + " state: " + msg.getStatus() + " try: " +
                        msg.getRetryCount() + " max try: " + msg.getMaxRetryCount());
                notifyDiscard(msg);
            }
        } finally { stateLock.unlock(); }
        return 0;
    }

    public int getPendingRequestCount()
    {
        return pendingMessages.size();
    }

    public void clearPendingRequests()
    {
        pendingMessages.clear();
    }

    public int getMaxRetryCount()
    {
        return maxRetryCount;
    }

    public void setMaxRetryCount(int count)
    {
        this.maxRetryCount = count;
        preferencesHandler.setInteger(getPreset(), MESSAGE_LAYER_RETRY_COUNT, count);
    }

    public int getTimeout()
    {
        // Returns the effective retry timeout, which differs from the value stored by setTimeout
        // when a lower protocol is bound.
        return getRetryTimeout();
    }

    public void setTimeout(int timeout)
    {
        // The value is also persisted under the current preset.
        this.timeout = timeout;
        preferencesHandler.setInteger(getPreset(), MESSAGE_LAYER_TIMEOUT, timeout);
    }

    public String toString()
    {
        return getIdentifier() + ".msg";
    }

    abstract protected void notifyDiscard(Message msg);

    protected void notifyBindDevice(SNMessageProtocol protocol, Device device)
    {
        // Listeners are called asynchronously on the shared executor; an exception from one
        // listener skips the listeners after it.
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            try
            {
                for (MessageProtocolListener d : listeners)
                {
                    d.onBindDevice(protocol, device);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        });
    }

    protected void notifyReleaseDevice(SNMessageProtocol msg, Device device)
    {
        DefaultScheduledExecutor.getExecutor().execute(() -> {
            try
            {
                for (MessageProtocolListener d : listeners)
                {
                    d.onReleaseDevice(msg, device);
                }
            }
            catch (Exception e)
            {
                logger.error(e);
            }
        });
    }

    protected int containsQuery(List<Message> list, int msgID)
    {
        // Returns the index of the first message with the given number, or -1; null entries are
        // skipped.
        for (int i = 0; i < list.size(); i++)
        {
            Message m = list.get(i);
            if (m != null && m.getNumber() == msgID) return i;
        }
        return -1;
    }

    /**
     * Sends the first pending message if no message is being processed.
     * Called every 100 ms by the periodic check when no retry was sent.
     */
    protected void checkPendingMessages()
    {
        stateLock.lock();
        try
        {
            // Only the head of the queue is sent, and only while nothing is processing, so
            // messages go out in queue order. A null head is dropped, and the next entry waits for
            // the following tick.
            if (!processing && !pendingMessages.isEmpty())
            {
                // send any pending messages
                Message msg = pendingMessages.get(0);
                if (msg == null) pendingMessages.remove(0);
                else sendMessage(msg, this);
            }
        } finally { stateLock.unlock(); }
    }

    protected void finalizeExecutor()
    {
        try
        {
            scheduledFuture.cancel(true);
        }
        catch (Exception e) { logger.error(e); }
    }

    protected String getTag()
    {
        return TAG;
    }

    private void discardMessage(Message msg)
    {
        stateLock.lock();
        try
        {
            pendingMessages.remove(msg);
            processing = false;
            retrying = false;
            txDiscardCount++;
            // A NACK that then times out becomes TIMEOUT_NACK, which keeps it distinguishable from
            // a plain timeout.
            if (msg.getStatus() == MessageStatus.NACK) msg.setStatus(MessageStatus.TIMEOUT_NACK);
            else msg.setStatus(MessageStatus.TIMEOUT);

            // messageInProgress is cleared only when it is this message.
            if (msg.equals(messageInProgress)) messageInProgress = null;
        } finally { stateLock.unlock(); }

        // Reporting and listener notification happen after the state section ends.
        Notification.report(getTag(), Severity.WARNING, "Discarding pending message: " + msg.getNumber()
                + " status: " + msg.getStatus());
        notifyDiscard(msg);
    }

    /**
     * Lock whose lock and unlock are no-ops; tryLock always returns false and newCondition returns
     * null.
     */
    private static class NullLock implements Lock
    {

        @Override
        public void lock()
        {

        }

        @Override
        public void lockInterruptibly()
        {

        }

        @Override
        public boolean tryLock()
        {
            return false;
        }

        @Override
        public boolean tryLock(long time, @Nonnull TimeUnit unit)
        {
            return false;
        }

        @Override
        public void unlock()
        {

        }

        @Override
        public Condition newCondition()
        {
            return null;
        }
    }
}
