/*
 * Shares transport-layer reporting among its subclasses. The layer is TRANSPORT, the status line
 * reports frame and error counters plus frames dropped while reordering, and those drops are added
 * to the error sum.
 */
package org.melnolin.sn.protocol.transport;

import org.melnolin.sn.protocol.SNProtocol;

/**
 * Common base class for SN-Transport layer protocols
 */
public abstract class SNTransportProtocol extends SNProtocol {
    /**
     * Set by subclasses; LongTransportHandler copies its reorder buffer's drop total here after
     * each drain.
     */
    protected long rx_dropped_count = 0;


    @Override
    public Layer getLayer() {
        return Layer.TRANSPORT;
    }

    @Override
    public String getStatus(final boolean brief) {
        return "Rx Frames: " + rxCount +
                ", Rx Errors: " + rxErrorCount +
                ", Tx Frames: " + txCount +
                ", Tx Errors: " + txErrorCount +
                ", Dropped: " + rx_dropped_count +
                (brief ? "" : ", Low Layers: " + lowerBinds.size() +
                ", Upper Layers: " + upperBinds.size());
    }

    @Override
    public long getErrorCountSum() {
        return super.getErrorCountSum() + rx_dropped_count;
    }

    @Override
    public String toString() {
        return getIdentifier() + ".transport";
    }

    @Override
    public String getDataUnit() {
        return "frame";
    }
}
