package org.melnolin.sn.protocol.message;

import java.util.ArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.melnolin.utilities.Notification;
import org.melnolin.utilities.Severity;

/**
 * This object contains functionality for loading message descriptions of a device. It decides
 * when the description of a message needs to be queried. In general the description is always
 * necessary for a message in order for this message to be interpreted by front end objects.
 *
 */
public class DescriptionLoader
{
    /**
     * Highest message number. As currentLoadingMessageNumber it means no specific number is being
     * loaded, and isCurrentlyLoading then matches any message.
     */
    protected static final int MAX_MSG = 127;

    protected final ArrayList<Integer> messages = new ArrayList<>();
    protected final Device device;

    private final Logger logger = LogManager.getLogger(DescriptionLoader.class);

    protected boolean loadingMode = false;
    protected boolean autoLoad = true;
    protected boolean loaded = false;
    protected boolean loadingFinished = false;
    protected boolean loadedMsg0 = false;
    protected boolean loadEnabled = false;
    /**
     * -1 means no description has been given up on. notifyDiscard sets it, so that message's empty
     * description raises no further warning.
     */
    protected int missingDescription = -1;

    protected int currentLoadingMessageNumber = MAX_MSG;
    protected int maximumLoadingMessageNumber = MAX_MSG;

    // static flag used for mark if description contains end of message(EOM)
    private static boolean eomMarker = true;

    /**
     * Set eomMarker flag to check if need to check descriptions from devices for EOM
     * @param mode
     */
    public static void setEOMMarkerMode(boolean mode)
    {
        // Static, so the mode applies to every loader.
        eomMarker = mode;
    }

    public static boolean isEOMMarkerModeEnabled()
    {
        return eomMarker;
    }

    public DescriptionLoader(Device device)
    {
        this.device = device;
    }

    public synchronized boolean isLoaded()
    {
        return this.loaded;
    }

    /**
     * Also sets the message-0 flag. true marks loading finished; false leaves loadingFinished
     * unchanged.
     */
    public synchronized void setLoaded(boolean loaded)
    {
        this.loaded = loaded;
        loadedMsg0 = loaded;

        if (loaded)
            loadingFinished = true;
    }

    public synchronized boolean isLoadedMsg0()
    {
        return loadedMsg0;
    }

    public synchronized void setLoadedMsg0(boolean mode)
    {
        loadedMsg0 = mode;
    }

    public boolean isCurrentlyLoading(int msg)
    {
        return loaded ? false : ((currentLoadingMessageNumber == msg) || (currentLoadingMessageNumber == MAX_MSG));
    }

    /**
     * A description reply records its number and advances loading; any other message starts
     * querying from the first unloaded number. Message 0 is queried until it is loaded. Empty
     * descriptions for numbers not being loaded are dropped unrecorded.
     */
    public synchronized void checkLoadingStatus(Message message)
    {
        logger.trace("check loading status for message {}", message.getNumber());
        int messageNumber = message.getNumber();

        if (loaded)
        {
            logger.debug("all messages loaded " + messages.size() + " loadEnabled " + loadEnabled + " fin " + isFinishedLoading() + " loaded: " + loaded);
            return;
        }

        if (message.getDescription() != null)
        {
            if (!messages.contains(messageNumber))
            {
                if (message.getDescription().length == 0)
                {
                    // Do not add not implemented messages that we are not loading
                    // anyway.
                    if (!isCurrentlyLoading(messageNumber))
                    {
                        return;
                    }
                }

                messages.add(messageNumber);
            }

            // Numbers 0..max give at most max+1 entries.
            if (loadEnabled && (messages.size() <= maximumLoadingMessageNumber + 1))
                handleLoadWhenDescriptionAvailable(message, messageNumber);
        }
        // Begin querying for descriptions
        else if (messages.size() < maximumLoadingMessageNumber + 1 && this.loadEnabled)
        {
            loadingMode = true;
            handleDescLoading(firstUnloaded());
        }
        checkZeroLoadingStatus();
    }

    /**
     * Notifies the loader that it can resume loading. Enables loading and queries the
     * description of the first unloaded message.
     */
    public synchronized void notifyResumeLoading()
    {
        logger.debug("notify resume loading {}", isLoadedMsg0());
        loadEnabled = true;
        loadingMode = true;
        handleDescLoading(firstUnloaded());
    }

    /**
     *
     * @return true if loading is finished. loading finished does not mean that the device is fully loaded.
     */
    public boolean isFinishedLoading()
    {
        return loaded || loadingFinished;
    }

    /**
     * returns 0 if message 0 is not loaded, otherwise the next unloaded message number, decreasing,
     * starting from the maximum loading message number (incl.)
     *
     * @return 0 if all messages from the maximum loading message number to 0 are loaded
     */
    public synchronized int firstUnloaded()
    {
        if (!messages.contains(0))
            return 0;

        for (int i = maximumLoadingMessageNumber; i >= 0; i--)
            if (!messages.contains(i))
                return i;

        return 0;
    }

    /**
     * Clear the loaded messages.
     *
     * @return number of messages cleared
     */
    public synchronized int clearMessages()
    {
        int clearedMessageCount = messages.size();

        // The range resets to 127, so the next load searches for the end again. The loaded flags
        // are kept.
        messages.clear();
        loadingMode = false;
        currentLoadingMessageNumber = MAX_MSG;
        maximumLoadingMessageNumber = MAX_MSG;

        return clearedMessageCount;
    }

    /**
     * Check if message auto loading is enabled or not
     *
     * @return true in case auto loading is enabled or false in other case
     */
    boolean isAutoLoad()
    {
        return autoLoad;
    }

    /**
     * Can be used to disable automatic loading
     *
     * @param autoLoad
     *            enable or disable automatic loading
     */
    public void setAutoLoad(boolean autoLoad)
    {
        this.autoLoad = autoLoad;
    }

    /**
     * Values above 127 are ignored.
     */
    protected void setMaxMessageNumber(int num)
    {
        if (num <= MAX_MSG)
        {
            maximumLoadingMessageNumber = num;
        }
    }

    protected int getMaxMessageNumber()
    {
        return maximumLoadingMessageNumber;
    }

    /**
     * Requests a description query for the given messageNumber while loading, unless a query
     * for that message is already pending.
     *
     * @param messageNumber
     *            the message to be requested for its description
     */
    protected synchronized void handleDescLoading(int messageNumber)
    {
        // Does nothing unless in loading mode with auto-load on, and sends at most one pending
        // description query per number.
        logger.trace("loading description for message {}", messageNumber);

        if (loadingMode)
        {
            if (autoLoad)
            {
                if (!containsQuery(messageNumber))
                {
                    currentLoadingMessageNumber = messageNumber;

                    device.sendMessage(new Message(messageNumber, null, null, MessageFlags.MID_QUERY_DESC));
                }
            }
        }
    }

    /**
     * notifyDiscard is called when the description query for a message could not be sent
     * properly. If that message is currently loading, a message with an empty description and
     * null arguments is put directly to the device.
     *
     * @param messageNumber
     *            message that will not be loaded
     */
    protected synchronized void notifyDiscard(int messageNumber)
    {
        // Only the number currently loading is substituted; discards for other numbers are
        // ignored. The empty description put to the device lets loading go on.
        if (loadingMode && autoLoad)
        {
            if (messageNumber == currentLoadingMessageNumber)
            {
                Notification.report(device.toString(), Severity.ERROR, String.format("Unable to load description for message %d, resuming device loading.", messageNumber));
                missingDescription = messageNumber;

                // Notify device of unimplemented message
                device.put(new Message(messageNumber, new byte[0], null, MessageFlags.MID_UPDATE), null);
            }
        }
    }

    /**
     * handles querying message with given messageNumber.
     *
     * @param msgID
     *            message to be requested
     */
    protected synchronized void handleArgQuery(int msgID)
    {
        device.sendMessage(new Message(msgID, null, null, MessageFlags.MID_QUERY_ARG));
    }

    /**
     * Until loadedMsg0 is set, message 0 is queried: for its description while it is unrecorded,
     * otherwise for its arguments.
     */
    private void checkZeroLoadingStatus()
    {
        if (!isLoadedMsg0())
        {
            if (autoLoad)
            {
                if (!containsQuery(0))
                {
                    logger.debug("Sending {} query for description ", messages.contains(0) ? "ARGS" : "DESC");
                    device.sendMessage(new Message(0, null, null, messages.contains(0) ? MessageFlags.MID_QUERY_ARG : MessageFlags.MID_QUERY_DESC));
                }
            }
        }
    }

    /**
     * Gets the description from the provided message and checks
     * if it contains the EOM marker at the end or not.
     * @param msg - message with description which need to check for EOM marker
     * @return boolean - true in case description ends with EOM marker or EOM checking is disabled, otherwise false
     */
    private boolean isEOMMarked(Message msg)
    {
        // A trimmed description ending in "%!" marks the last message. Bytes are decoded with the
        // platform default charset.
        if (eomMarker)
        {
            if (msg.getDescription() != null)
            {
                String desc = new String(msg.getDescription());
                return desc.trim().endsWith("%!");
            }

            return false;
        }
        // in case if don't need to check EOM then if message is
        // received will be returned true.
        return true;
    }

    /**
     * Is executed when a description is contained in the message. Checks if new message number has been
     * received or if description is the end of the message list, and queries the next description
     * while loading.
     *
     * @param message
     *            the Message that was received
     * @param messageNumber
     *            the number of the message
     */
    private void handleLoadWhenDescriptionAvailable(Message message, int messageNumber)
    {
        logger.trace("loading message {} with description available, " + "loaded: {}, current: {}, max: {}", messageNumber, messages.size(), currentLoadingMessageNumber, maximumLoadingMessageNumber);

        // The first description arriving outside loading mode starts a scan at the maximum number.
        if (!loadingMode && !loadingFinished && autoLoad)
        {
            loadingMode = true;
            handleDescLoading(maximumLoadingMessageNumber);
        }
        else
        {
            if (currentLoadingMessageNumber == MAX_MSG)
            {
                // Check for EOM
                if (isEOMMarked(message))
                {
                    if (autoLoad)
                    {
                        maximumLoadingMessageNumber = messageNumber;
                        logger.debug("Setting max loading number: " + messageNumber);
                    }

                    currentLoadingMessageNumber = messageNumber - 1;

                    handleDescLoading(currentLoadingMessageNumber);

                    // Stop queried message from waiting
                    device.removePendingMessage(MAX_MSG);

                    if (autoLoad && messages.contains(0))
                    {
                        // Finished when the marked message is 1, or when every number 0..max is
                        // present.
                        if (messageNumber == 1 || messages.size() >= (maximumLoadingMessageNumber + 1))
                        {
                            logger.trace("loading finished");

                            loadingMode = false;
                            loadingFinished = true;
                        }
                    }
                }
                // Continue query
                else
                {
                    handleDescLoading(currentLoadingMessageNumber);
                }
            }
            else
            {
                if (messageNumber == currentLoadingMessageNumber)
                {
                    // A reply for message 0 while it is current restarts at the maximum.
                    if (messageNumber == 0)
                    {
                        handleDescLoading(maximumLoadingMessageNumber);
                    }
                    else if (messageNumber > 1)
                    {
                        handleDescLoading(messageNumber - 1);
                    }
                    else
                    {
                        if (messages.contains(0))
                        {
                            loadingMode = false;
                            loadingFinished = true;
                        }
                    }
                }
                else if (maximumLoadingMessageNumber != MAX_MSG)
                {
                    if (messages.size() >= maximumLoadingMessageNumber + 1)
                    {
                        loadingMode = false;
                        loadingFinished = true;
                        logger.debug("Loading finished " + messages.size());
                    }
                }
            }
        }

        // Report a message received with an empty description
        if (message != null && message.getDescription().length == 0)
        {
            if (messageNumber != missingDescription)
                Notification.report(device.toString(), Severity.WARNING, "Feature not implemented: IDM cannot serve description to device yet");
        }
    }

    private boolean containsQuery(int msgID)
    {
        return device.getQuery(msgID, false) != null;
    }
}
