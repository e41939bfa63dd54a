package org.melnolin.sn.protocol.frame;

/**
 * Short frame: header <code>0xC0 | (n-1)</code> followed by n = 1..64 payload bytes, no CRC.
 */
public class ShortFrameHandler extends SNFrameProtocol {

    public static final int HEADER_BASE = 0xC0;

    public ShortFrameHandler() {
        super();
    }

    @Override
    protected int getHeaderBase() {
        return HEADER_BASE;
    }

    @Override
    protected String getFrameName() {
        return "ShortFrame";
    }

    /**
     * Header only.
     */
    @Override
    protected int getOverheadSize() {
        return 1;
    }
}
