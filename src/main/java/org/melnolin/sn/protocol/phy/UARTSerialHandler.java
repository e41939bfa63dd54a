package org.melnolin.sn.protocol.phy;

import java.util.Collections;
import java.util.List;

import org.melnolin.sn.protocol.SNProtocol;

/**
 * Base class for serial devices
 *
 */
public abstract class UARTSerialHandler extends PhysicalHandler {

    // The filter for the allowed upper protocol layers
    private List<Layer> upperLayers = Collections.singletonList(Layer.FRAME);

    // the communication parameters
    private String commParameters = "";

    /**
     * Opens the serial connection with passed settings
     * @param settings - the serial driver settings
     */
    protected abstract int open(SerialDriverSettings settings);

    /**
     * Close serial port
     */
    @Override
    protected abstract int close();

    /*
     * @see org.melnolin.sn.protocol.phy.SNPhysicalProtocol#write(byte[], int)
     */
    @Override
    protected abstract void write(byte[] data, int length);

    /*
     * @see org.melnolin.sn.protocol.phy.SNPhysicalProtocol#getAdapterType()
     */
    @Override
    public AdapterType getAdapterType() {
        return AdapterType.UART;
    }

    /*
     * @see org.melnolin.sn.protocol.phy.SNPhysicalProtocol#getCommunicationParameters()
     */
    @Override
    public String getCommunicationParameters() {
        return commParameters;
    }

    /**
     *  Opens port with passed settings
     *
     * @param settings to open port
     */
    public int connect(SerialDriverSettings settings) {
        // Clears any error left over from an earlier connection before reopening.
        serialError = false;

        // store default preset and port for later usage
        setIdentifiers(settings.port, settings.preset);

        // This must come after setIdentifiers, which derives the custom-protocol and attach-stream
        // flags from the port and preset. Once switched to CUSTOM, a later connect does not
        // restore FRAME.
        if (isCustomProtocolEnabled() || isAttachStreamProtocolEnabled()) {
            upperLayers = Collections.singletonList(Layer.CUSTOM);
        }

        // we need the line break as byte array
        lineBreak = settings.lineBreak.getValue();
        // The bytes are in the platform default charset. For CR and LF they are the single ASCII
        // bytes.
        byteLineBreak = lineBreak.getBytes();

        setDumpData(preferencesHandler.getDumpDataMode(settings.preset));

        // create info string
        commParameters = settings.port + ", " + settings.baudRate.toString() + " Baud, "
                + settings.dataBits.toString() + " Data bits, " + settings.stopBits.toString()
                + " Stop bits, Parity " + settings.parity.toString() + ", Flow control "
                + settings.flowControl.toString();

        // read the forced polling mode preference
        preferencesHandler.getBoolean(getPreset(), "force_polling_mode", false);
        // commParameters is built before opening, so it describes the requested settings even when
        // open fails.
        int res = open(settings);
        // notify that the adapter connected
        if (res > 0) {
            notifyConnect(this);
        }
        return res;
    }

    /*
     * @see org.melnolin.sn.protocol.SNProtocol#getUpperLayerFilter()
     */
    @Override
    protected List<Layer> getUpperLayerFilter() {
        return upperLayers;
    }
}
