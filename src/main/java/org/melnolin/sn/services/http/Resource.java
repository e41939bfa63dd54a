/*
 * Lists the access-controlled resource areas. Each has the external name returned by toString and
 * getName, and a group flag that is true only for device, property and service access.
 */
package org.melnolin.sn.services.http;

public enum Resource
{
	SERVER_INFO("server_info",false),
	PORT_INFO("port_info",false),
	ARP_INFO("arp_info",false),
	ACTIVITY_LOG("activity_log",false),
	DEVICE_LIST("device_list",false),
	DEVICE_ACCESS("device_access",true),
	PROPERY_ACCESS("property_access",true),
	SERVICE_ACCESS("service_access",true),
	COMMAND_ACCESS("command_access",false),
	USER_MANAGEMENT("user_management",false),
	USER_REGISTRATION("user_registration",false),
	/**
	 * Its external name is server_configuration, not config_management.
	 */
	CONFIG_MANAGEMENT("server_configuration",false);
	
	private final boolean group;
	private final String name;
	
	private Resource(String name, boolean group)
	{
		this.group = group;
		this.name = name;
	}
	
	public boolean isGroupResource() { return group; }
	
	public String getName() { return name; }
	
	public String toString()
	{
		return name;
	}
}
