package org.melnolin.sn.protocol;

import java.util.Collection;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.melnolin.sn.protocol.frame.CompactFrameHandler;
import org.melnolin.sn.protocol.frame.ShortFrameHandler;
import org.melnolin.sn.protocol.message.CompactMessageHandler;
import org.melnolin.sn.protocol.stream.SNStreamProtocol;
import org.melnolin.sn.protocol.transport.LongTransportHandler;
import org.melnolin.sn.protocol.transport.ShortTransportHandler;

/**
 * Access to compatible protocols  given ID from a list of protocols.
 */
public enum SNProtocolFactory implements ProtocolFactory {
    INSTANCE;

    /**
     * Consulted only for IDs and filters that no built-in mapping accepts.
     */
    @Nullable
    private ProtocolFactory customFactory;

    public static SNProtocolFactory getInstance() {
        return INSTANCE;
    }

    public void registerCustomProtocolFactory(ProtocolFactory factory) {
        // This replaces any earlier factory, and null turns the fallback off.
        this.customFactory = factory;
    }

    @Override
    @Nullable
    public SNProtocol createProtocolInstance(int protocolID, @Nonnull Collection<SNProtocol.Layer> filter) {

        // 0x80 itself is excluded here; frames cover 0x81 to 0xFF. An ID matches only if its layer
        // is in the filter, otherwise it falls through to the custom factory.
        if (protocolID > 0x80 && protocolID <= 0xBF && filter.contains(SNProtocol.Layer.FRAME)) {  // ASP: value mapping for standard frame
            return new CompactFrameHandler();
        } else if (protocolID >= 0xC0 && protocolID <= 0xFF && filter.contains(SNProtocol.Layer.FRAME)) {  // ASP: value mapping for short frame
            return new ShortFrameHandler();
        } else if (protocolID == 0x7E && filter.contains(SNProtocol.Layer.TRANSPORT)) {  // ASP: single packet transport protocol
            return new ShortTransportHandler();
        } else if (protocolID == 0x7D && filter.contains(SNProtocol.Layer.TRANSPORT)) {  // ASP: fragmented data transport protocol
            return new LongTransportHandler();
        } else if (protocolID == 0x7F && filter.contains(SNProtocol.Layer.MESSAGE)) {  // ASP: message service
            return new CompactMessageHandler();
        } else if (protocolID >= 0x01 && protocolID <= 0x0F && filter.contains(SNProtocol.Layer.CUSTOM)) {  // ASP: data streams
            return new SNStreamProtocol(protocolID);
        } else if(this.customFactory != null) {
            // check custom implementations
            return customFactory.createProtocolInstance(protocolID, filter);
        }
        return null;
    }

    /**
     * The ranges and filters here must stay identical to createProtocolInstance. Otherwise an ID
     * reported valid could produce a null instance, or a creatable one be rejected.
     */
    @Override
    public boolean isValidProtocolID(int protocolID, @Nonnull Collection<SNProtocol.Layer> filter) {

        if (protocolID > 0x80 && protocolID <= 0xBF && filter.contains(SNProtocol.Layer.FRAME)) {  // ASP: value mapping for standard frame
            return true;
        } else if (protocolID >= 0xC0 && protocolID <= 0xFF && filter.contains(SNProtocol.Layer.FRAME)) {  // ASP: value mapping for short frame
            return true;
        } else if (protocolID == 0x7E && filter.contains(SNProtocol.Layer.TRANSPORT)) {  // ASP: single packet transport protocol
            return true;
        } else if (protocolID == 0x7D && filter.contains(SNProtocol.Layer.TRANSPORT)) {  // ASP: fragmented data transport protocol
            return true;
        } else if (protocolID == 0x7F && filter.contains(SNProtocol.Layer.MESSAGE)) {  // ASP: message service
            return true;
        } else if (protocolID >= 0x01 && protocolID <= 0x0F && filter.contains(SNProtocol.Layer.CUSTOM)) {  // ASP: data streams
            return true;
        } else if(this.customFactory != null) {
            // check custom implementations
            return customFactory.isValidProtocolID(protocolID, filter);
        }
        return false;
    }
}
