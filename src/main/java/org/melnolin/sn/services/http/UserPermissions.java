package org.melnolin.sn.services.http;

import java.util.HashMap;
import java.util.List;

/**
 * This class specifies the permissions for an individual user
 * of a particular protected resource.
 */
public class UserPermissions extends Permissions
{
	/**
	 * Instantiates a new Permission object for a particular user
	 * @param resourcePermissions - the permission for the specifc resource
	 * @param groupPermissions - a list of further assigned resources
	 */
	public UserPermissions(List<ResourcePermission> resourcePermissions, List<GroupPermissions> groupPermissions)
	{
		super(resourcePermissions);
		if(groupPermissions != null)
		{
			for(final GroupPermissions res : groupPermissions)
			{
				// Groups are keyed by name. A later group with the same name replaces an earlier
				// one.
				groups.put(res.getName(),res);
			}
		}
	}
	
	/**
	 * Instantiates a new Permission object for a particular user
	 * @param resourcePermissions - the permission for the specifc resource
	 * @param groupPermissions - a list of further assigned resources
	 */
	public UserPermissions(ResourcePermission[] resourcePermissions, GroupPermissions[] groupPermissions)
	{
		super(resourcePermissions);
		if(groupPermissions != null)
		{
			for(final GroupPermissions res : groupPermissions)
			{
				groups.put(res.getName(),res);
			}
		}
	}
	
	/**
	 * Returns a list of all group permissions
	 */
	public GroupPermissions[] getGroupList()
	{
		GroupPermissions[] data = new GroupPermissions[groups.size()];
		return groups.values().toArray(data);
	}
	
	/**
	 * Returns whether the current user is part of a certain group or not
	 * @param group - the group name
	 */
	public boolean isGroupMember(String group)
	{
		return groups.containsKey(group);
	}
	
	@Override
	public boolean hasReadPermission(String resource)
	{
		// The user's own permissions are checked first. Groups can only add access and never take
		// it away.
		if(super.hasReadPermission(resource)){return true;}
		return checkGroups(resource, null, false);
	}
	
    @Override
	public boolean hasWritePermission(String resource) 
    {
		if(super.hasWritePermission(resource)){return true;}
		return checkGroups(resource, null, true);
	}
    
    @Override
	public boolean hasReadPermission(String resource, String subResource)
    {
		if(super.hasReadPermission(resource, subResource)){return true;}
		return checkGroups(resource, subResource, false);
    }
    
    @Override
    public boolean hasWritePermission(String resource, String subResource)
    {
		if(super.hasWritePermission(resource, subResource)){return true;}
		return checkGroups(resource, subResource, true);
    }
    
    // grants access if any of the user's groups grants it
    private boolean checkGroups(String resource, String subResource, boolean write)
    {
		// The first granting group ends the search. With no groups, only the user's own
		// permissions count.
		for(final GroupPermissions g : groups.values())
		{
			boolean granted;
			// A null subResource means the call is resource-wide, so the single-argument group
			// checks are used.
			if(subResource != null)
			{
				granted = (write) ? g.hasWritePermission(resource, subResource) : g.hasReadPermission(resource, subResource);
			}
			else
			{
				granted = (write)? g.hasWritePermission(resource) : g.hasReadPermission(resource);
			}
			if(granted){return true;}
		}
		return false;
    }
    
	private final HashMap<String, GroupPermissions> groups = new HashMap<String, GroupPermissions>();
}
