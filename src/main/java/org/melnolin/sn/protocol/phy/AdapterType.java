/*
 * Names the kinds of adapter a connection can use, each with the lowercase text used in
 * configuration, and sorts them into physical and virtual-or-undefined groups.
 */
package org.melnolin.sn.protocol.phy;

public enum AdapterType
{
    UNDEFINED("undefined"),
    UART("uart"),
    USB("usb"),
    UDP_CLIENT("udp_client"),
    UDP_SESSION("udp_server"),
    TCP_CLIENT("tcp_client"),
    BLUETOOTH("bluetooth"),
    ;

    private final String name;

    AdapterType(String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return name;
    }

    /**
     * Matches the configuration text exactly, so "udp_server" gives UDP_SESSION, and an unknown or
     * differently cased name gives null.
     */
    public static AdapterType parseType(String data)
    {
        for (AdapterType type : AdapterType.values())
        {
            if (data.equals(type.toString()))
            {
                return type;
            }
        }
        return null;
    }

    public static boolean isPhysical(AdapterType type)
    {
        return ((type == UART) || (type == USB) || (type == BLUETOOTH));
    }

    /**
     * Each constant falls into exactly one of the two groups checked by isPhysical and this
     * method.
     */
    public static boolean isVirtualOrUndefined(AdapterType type)
    {
        return ((type == UDP_CLIENT) || (type == UDP_SESSION)  || (type == TCP_CLIENT) || (type == UNDEFINED));
    }
}
