/*
 * Frames payloads with a 2-byte header, the protocol ID followed by one byte holding a 5-bit
 * channel and a 2-bit counter, and sends them to the first lower bind. Received frames are
 * delivered at once, with no reordering. The header is checked, the counter's low bit is compared
 * with the expected parity, and the payload after any skip bytes goes to the upper bind for that
 * channel and upper protocol ID. A frame with no payload instead releases the upper bind on its
 * channel.
 */
package org.melnolin.sn.protocol.transport;

import org.melnolin.sn.protocol.SNProtocol;

public class ShortTransportHandler extends SNTransportProtocol {

    public static final int ID = 126;

    private int tx_cnt = 0;
    private int rx_cnt = 0;

    public ShortTransportHandler() {
        super();
    }

    @Override
    public boolean isValidProtocolID(int protocolID) {
        if (protocolID == ID) {
            return true;
        }
        return false;
    }

    @Override
    public int sendData(byte[] buffer, int startInx, int length, SNProtocol reference) {
        if (reference != null) {
            final int channel = reference.getChannel();
            if (channel >= 0) {
                final SNProtocol binder = getFirstLowerBind();
                if (binder != null) {
                    final byte[] data = new byte[length + getOverheadSize()];
                    data[0] = (byte) ID;
                    // Channel bits 0 to 4 go to bits 2 to 6 and the counter to bits 0 and 1; for
                    // example, channel 5 with counter 2 gives 0x14 | 0x02 = 0x16. Channels above
                    // 31 lose their high bits.
                    data[1] = (byte) (tx_cnt | ((channel << 2) & 0x7c));
                    System.arraycopy(buffer, startInx, data, getOverheadSize(), length);
                    binder.sendData(data, 0, data.length, this);
                    txCount++;
                    tx_cnt = (tx_cnt + 1) & 3;
                    return 0;
                }
                txErrorCount++;
            } else {
                txErrorCount++;
            }
        }
        // A null reference returns -1 without counting a transmit error.
        return -1;
    }

    @Override
    public int receiveData(final byte[] buffer, final int startInx,
            final int length, final SNProtocol reference) {
        // A null buffer or bad bounds return -1 without changing any counter.
        if (buffer == null || (buffer.length < startInx + length) || length < getOverheadSize()) {
            return -1;
        }

        final int protocol = 0xff & buffer[startInx];
        if (!isValidProtocolID(protocol)) {
            rxErrorCount++;
            return -1;
        }

        final int port = (0x7c & buffer[startInx + 1]) >> 2;
        final int cnt = (buffer[startInx + 1] & 1);
        // Only parity is checked. A frame whose counter low bit differs from the expected one adds
        // one receive error and restarts the expected sequence.
        rx_cnt &= 1;
        final int res = Math.abs(rx_cnt - cnt);
        if (res != 0) {
            rx_cnt = 0;
            rxErrorCount += res;
        }
        rx_cnt++;

        final byte[] data = new byte[length - getOverheadSize()];
        System.arraycopy(buffer, startInx + getOverheadSize(), data, 0, data.length);
        // A header-only frame releases the upper bind on its port instead of delivering anything.
        if (data.length < 1) {
            final SNProtocol bind = getUpperBind(port);
            if (bind != null) {
                release(this, bind);
            }
            return -1;
        }
        final int skip = getSkipByteCount(data, 0, data.length);
        final int msg_layer_id = 0xff & data[skip];
        final SNProtocol binder = getUpperProtocolBind(msg_layer_id, port, true);

        if (binder != null) {
            // The upper layer receives the whole payload array plus an offset past the skip bytes,
            // so the message begins at the upper protocol ID byte.
            binder.receiveData(data,
                    skip,
                    data.length - skip,
                    this);
            rxCount++;
            return 0;
        } else {
            rxErrorCount++;
        }
        return -1;
    }

    @Override
    public int getRetryTimeout() {
        final SNProtocol binder = getFirstLowerBind();
        if (binder != null) {
            return binder.getRetryTimeout() * getUpperBindCount();
        }
        return 1;
    }

    /**
     * For short protocol only the protocol id +
     * one byte for the channel is required
     */
    @Override
    public int getOverheadSize() {
        return 2;
    }

    @Override
    public void onLowerBind(SNProtocol instance) {
        assert (instance != null);
        setIdentifiers("ShortTransport", instance.getPreset());
    }

    @Override
    public void onUpperBind(SNProtocol instance) {
    }

}
