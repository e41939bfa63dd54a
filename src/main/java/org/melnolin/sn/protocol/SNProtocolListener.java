package org.melnolin.sn.protocol;

/**
 * Interface for SNProtocol listeners
 */
public interface SNProtocolListener {

    /**
     * This method is called when a layer is bound
     *
     * @param lowerInstance The lower layer instance
     * @param upperInstance The upper layer instance
     * @param code Additional code
     */
    void onBind(SNProtocol lowerInstance, SNProtocol upperInstance, int code);

    /**
     * This method is called when a layer is released
     *
     * @param lowerInstance The lower layer instance
     * @param upperInstance The upper layer instance
     * @param code Additional code
     */
    void onRelease(SNProtocol lowerInstance, SNProtocol upperInstance, int code);
}
