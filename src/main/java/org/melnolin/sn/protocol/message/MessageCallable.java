package org.melnolin.sn.protocol.message;

/**
 * <application interface>
 *
 * Generic Message Protocol Callback. Provide methods generic to underlying message protocol.
 */
public interface MessageCallable extends Driver {
    void sendMessage(Message message, Object context);

    Message getPendingMessage(int number, boolean query);

    boolean containsPendingMessage(int number, boolean query);

    int removePendingMessage(int number);

    int getPendingRequestCount();

    void clearPendingRequests();

    /**
     * This is the implementation-wide limit, apart from the per-message limit held in Message.
     */
    int getMaxRetryCount();

    void setMaxRetryCount(int count);

    int getTimeout();

    void setTimeout(int timeout);
}
