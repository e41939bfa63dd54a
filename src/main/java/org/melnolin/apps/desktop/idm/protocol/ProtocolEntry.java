/*
 * Immutable record pairing a name, a display label, an item and a ProtocolMode that says what kind
 * of object the item is. Each typed constructor picks the mode from the declared type of its
 * argument, and all of them end in the private constructor, which turns a null name or label into
 * an empty string. toString returns the label, so wherever a component renders the entry through
 * toString, the label is what appears.
 */
package org.melnolin.apps.desktop.idm.protocol;

import org.melnolin.sn.protocol.SNProtocol;
import org.melnolin.sn.protocol.frame.SNFrameProtocol;
import org.melnolin.sn.protocol.message.Device;
import org.melnolin.sn.protocol.message.SNMessageProtocol;
import org.melnolin.sn.protocol.phy.SNPhysicalProtocol;
import org.melnolin.sn.protocol.transport.SNTransportProtocol;

public class ProtocolEntry
{

	private final String name;
	
	private final String label;
	private final Object entry;
	
	private final ProtocolMode mode;

	
	/**
	 * With only a name, the name serves as name, label and item, and the mode is NEWS.
	 */
	public ProtocolEntry(String name)
	{
		this(name, name, ProtocolMode.NEWS);
	}	
	
	/**
	 * The label is set equal to the name.
	 */
	public ProtocolEntry(String name, Object item, ProtocolMode mode)
	{
		this(name, item, mode, name);
	}
	
	/**
	 * Java picks the overload by the argument's declared type at the call site, so the mode
	 * follows that type, not the object's runtime class.
	 */
	public ProtocolEntry(String name, SNPhysicalProtocol item)
	{
		this(name, item, ProtocolMode.PHYSICAL);
	}
	
	public ProtocolEntry(String name, SNFrameProtocol item)
	{
		this(name, item, ProtocolMode.FRAME);
	}

	public ProtocolEntry(String name, SNMessageProtocol item)
	{
		this(name, item, ProtocolMode.MESSAGE);
	}	
	
	public ProtocolEntry(String name, SNTransportProtocol item)
	{
		this(name, item, ProtocolMode.TRANSPORT);
	}	
	public ProtocolEntry(String name, SNProtocol item)
	{
		this(name, item, ProtocolMode.CUSTOM);
	}	
	public ProtocolEntry(String name, Device item)
	{
		this(name, item, ProtocolMode.DEVICE);
	}
	/**
	 * The only public constructor whose label can differ from the name.
	 */
	public ProtocolEntry(String name, Device item, String label)
	{
		this(name, item, ProtocolMode.DEVICE,label);
	}
	
	public Object getItem()
	{
		return entry;
	}

	public ProtocolMode getMode()
	{
		return mode;
	}
	
	public String getName()
	{
		return name;
	}
	@Override
	public String toString()
	{
		return label;
	}	
	
	/**
	 * The item and the mode are stored as given and may be null.
	 */
	private ProtocolEntry(String name,Object entry, ProtocolMode mode, String label)
	{
		this.name = (name != null ? name : "");
		this.label = (label != null ? label : "");
		this.entry = entry;
		this.mode = mode;
	}

}
