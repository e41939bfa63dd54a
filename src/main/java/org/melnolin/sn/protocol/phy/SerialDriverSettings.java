package org.melnolin.sn.protocol.phy;

/**
 * A store class for serial settings
 */
public class SerialDriverSettings {

    /*
     * Enumeration of all supported baud rates
     */
    public enum BaudRate  {
        BAUD_2400 (2400),
        BAUD_4800 (4800),
        BAUD_9600 (9600),
        BAUD_19200 (19200),
        BAUD_38400 (38400),
        BAUD_57600 (57600),
        BAUD_115200 (115200),
        BAUD_230400 (230400),
        BAUD_460800 (460800),
        BAUD_921600 (921600);

        private int value;

        /**
         * Returns the baud rate value for the given setting
         * @param value the value to parse
         */
        public static BaudRate parseValue(int value) {
            // Unsupported rates such as 14400 fall back to 9600 instead of returning null.
            BaudRate rate = null;

            switch(value) {
            case 2400: rate = BAUD_2400; break;
            case 4800: rate = BAUD_4800; break;
            case 9600: rate = BAUD_9600; break;
            case 19200: rate = BAUD_19200; break;
            case 38400: rate = BAUD_38400; break;
            case 57600: rate = BAUD_57600; break;
            case 115200: rate = BAUD_115200; break;
            case 230400: rate = BAUD_230400; break;
            case 460800: rate = BAUD_460800; break;
            case 921600: rate = BAUD_921600; break;
            }

            if (rate == null) {
                rate = BAUD_9600;
            }

            return rate;
        }

        /**
         * Returns the baudrate as integer value
         * @return the baudrate as integer value
         */
        public int getValue() {
            return value;
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            return Integer.toString(value);
        }

        /**
         * Creates a new baud rate instance from the given value
         * @param value the value for the baud rate
         */
        BaudRate(int value) {
            this.value = value;
        }
    }

    public enum DataBits  {
        DATA_5 (5),
        DATA_6 (6),
        DATA_7 (7),
        DATA_8 (8);

        private int value;

        /**
         * Returns the data bits value for the given setting
         * @param value the value to parse
         */
        public static DataBits parseValue(int value) {
            DataBits bits = null;

            switch(value) {
            case 5: bits = DATA_5; break;
            case 6: bits = DATA_6; break;
            case 7: bits = DATA_7; break;
            case 8: bits = DATA_8; break;
            }

            // Values outside 5–8 fall back to 8 data bits.
            if (bits == null) {
                bits = DATA_8;
            }

            return bits;
        }

        /**
         * Returns the data bits value
         * @return the data bits value
         */
        public int getValue() {
            return value;
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            switch(value) {
            case 5: return "5";
            case 6: return "6";
            case 7: return "7";
            default: return "8";
            }
        }

        /**
         * Creates a new data bits instance from the given value
         * @param value the value for the data bits
         */
        DataBits(int value) {
            this.value = value;
        }
    }

    public enum StopBits  {
        STOP_1 (1),
        /**
         * The value 15 stands for 1.5 stop bits, and toString prints it as "1.5". Callers that use
         * getValue must map 15 themselves.
         */
        STOP_15 (15),
        STOP_2 (2);

        private int value;

        /**
         * Returns the stop bits value for the given setting
         * @param value the value to parse
         */
        public static StopBits parseValue(int value) {
            StopBits bits = null;

            switch(value) {
            case 1: bits = STOP_1; break;
            case 15: bits = STOP_15; break;
            case 2: bits = STOP_2; break;
            }

            // Unknown values, such as 3, fall back to one stop bit.
            if (bits == null) {
                bits = STOP_1;
            }

            return bits;
        }

        /**
         * Returns the stop bits value
         * @return the stop bits value
         */
        public int getValue() {
            return value;
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            switch(value) {
            case 15: return "1.5";
            case 2: return "2";
            default: return "1";
            }
        }

        /**
         * Creates a new stop bits instance from the given value
         * @param value the value for the stop bits
         */
        StopBits(int value) {
            this.value = value;
        }
    }

    public enum Parity {
        PARITY_NONE,
        PARITY_EVEN,
        PARITY_ODD,
        PARITY_MARK,
        PARITY_SPACE;

        /**
         * Returns the parity value for the given setting
         * @param value the value to parse
         */
        public static Parity parseValue(String value) {
            // Matching is case-sensitive: "even" or "ODD" gives PARITY_NONE. Null and unknown text
            // also give PARITY_NONE. The strings match toString, so the two round-trip.
            if (value == null) {
                return PARITY_NONE;
            } else if(value.equals("None")) {
                return PARITY_NONE;
            } else 	if(value.equals("Even")) {
                return PARITY_EVEN;
            } else 	if(value.equals("Odd")) {
                return PARITY_ODD;
            } else 	if(value.equals("Mark")) {
                return PARITY_MARK;
            } else 	if(value.equals("Space")) {
                return PARITY_SPACE;
            } else {
                return PARITY_NONE;
            }
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            if (this == PARITY_NONE) {
                return "None";
            } else if (this == PARITY_EVEN) {
                return "Even";
            } else if (this == PARITY_ODD) {
                return "Odd";
            } else if (this == PARITY_MARK) {
                return "Mark";
            } else {
                return "Space";
            }
        }
    }

    public enum FlowControl {
        FLOW_NONE,
        FLOW_RTSCTS_IN_OUT,
        FLOW_XONXOFF_IN_OUT;

        /**
         * Returns the flow value for the given setting
         * @param value the value to parse
         */
        public static FlowControl parseValue(String value) {
            // Case-sensitive, and the casing is mixed: "None" is capitalized, while "rts/cts" and
            // "xon/xoff" are lowercase. Anything else, including null, gives FLOW_NONE.
            if (value == null) {
                return FLOW_NONE;
            } else if(value.equals("None")) {
                return FLOW_NONE;
            } else 	if(value.equals("rts/cts")) {
                return FLOW_RTSCTS_IN_OUT;
            } else 	if(value.equals("xon/xoff")) {
                return FLOW_XONXOFF_IN_OUT;
            } else {
                return FLOW_NONE;
            }
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            if (this == FLOW_NONE) {
                return "None";
            } else if (this == FLOW_RTSCTS_IN_OUT) {
                return "rts/cts";
            } else {
                return "xon/xoff";
            }
        }
    }

    public enum LineBreak {
        BREAK_R ("\r"),
        BREAK_RN ("\r\n"),
        BREAK_N ("\n");

        private String value;

        /**
         * Returns the line break value for the given setting
         * @param value the value to parse
         */
        public static LineBreak parseValue(String value) {
            // Expects the escaped text form, a backslash followed by r or n, as produced by
            // toString. It does not take the control characters themselves, so a real LF character
            // falls back to BREAK_R.
            if (value == null) {
                return BREAK_R;
            } else if (value.equals("\\r")) {
                return BREAK_R;
            } else if(value.equals("\\r\\n")) {
                return BREAK_RN;
            } else 	if(value.equals("\\n")) {
                return BREAK_N;
            } else {
                return BREAK_R;
            }
        }

        /**
         * Returns the line break value
         * @return the line break value
         */
        public String getValue() {
            // Returns the actual control characters, e.g. BREAK_RN gives two characters, CR then
            // LF. toString gives the escaped form for display and storage.
            return value;
        }

        /**
         * Creates a new line break type
         * @param value the character value
         */
        LineBreak(String value) {
            this.value = value;
        }

        /*
         * @see Enum#toString()
         */
        @Override
        public String toString() {
            if (this == BREAK_R) {
                return "\\r";
            } else if (this == BREAK_RN) {
                return "\\r\\n";
            } else {
                return "\\n";
            }
        }
    }

    // The serial port name
    public String port;

    // The preset
    public String preset;

    // The baudrate
    public BaudRate baudRate;

    // The data bits
    public DataBits dataBits;

    // The stop bits
    public StopBits stopBits;

    // The parity
    public Parity parity;

    // The flow control
    public FlowControl flowControl;

    // The line break
    public LineBreak lineBreak;

    // The frame timeout
    public int frameTimeout;

    /**
     * Creates a new serial driver settings instance
     * @param port The serial port name
     */
    public SerialDriverSettings(String port) {
        this(port, null);
    }

    /**
     * Creates a new serial driver settings instance
     * @param port The serial port name
     * @param preset The preset to use for this default settings
     */
    public SerialDriverSettings(String port, String preset) {
        this.port = port;
        this.preset = preset;

        // The defaults are 9600 baud, 8 data bits, 1 stop bit, no parity, no flow control and CR
        // line breaks.
        baudRate = BaudRate.BAUD_9600;
        dataBits = DataBits.DATA_8;
        stopBits = StopBits.STOP_1;
        parity = Parity.PARITY_NONE;
        flowControl = FlowControl.FLOW_NONE;
        lineBreak = LineBreak.BREAK_R;
        frameTimeout = 1000;

    }

    /*
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() {
        // Shows only the port when the preset is null or empty; otherwise "preset (port)", e.g.
        // "lab (COM3)".
        return ((preset == null || preset.length() <= 0) ? port : (preset+" ("+port+")"));
    }
}
