/*
 * Maps resource names to read and write grants, and denies any resource missing from the map.
 * ResourcePermission holds one name with its two flags and ignores sub-resource names.
 * MultiResourcePermission grants a sub-resource when its own flag is set and otherwise defers to a
 * child entry of that name. Permissions is abstract; subclasses fill the same map through these
 * constructors.
 */
package org.melnolin.sn.services.http;

import java.util.HashMap;
import java.util.List;

public abstract class Permissions
{
	/**
	 * A null list leaves the map empty; entries sharing a name replace earlier ones, so the last
	 * one wins.
	 */
	public Permissions(List<ResourcePermission> resourcePermissions)
	{
		if (resourcePermissions != null)
		{
			for (ResourcePermission res : resourcePermissions)
			{
				permissions.put(res.getResourceName(), res);
			}
		}
	}
	
	public Permissions(ResourcePermission[] resourcePermissions)
	{
		if (resourcePermissions != null)
		{
			for (ResourcePermission res : resourcePermissions)
			{
				permissions.put(res.getResourceName(), res);
			}
		}
	}
	
	/**
	 * Array order follows the HashMap, not the order in which the permissions were given.
	 */
	public ResourcePermission[] getResourcePermissionList()
	{
		ResourcePermission[] data = new ResourcePermission[permissions.size()];
		return permissions.values().toArray(data);
	}
	
	public boolean hasReadPermission(String resource)
	{
		if (permissions.containsKey(resource))
		{
			return permissions.get(resource).hasReadPermission();
		}
		
		return false;
	}
	
	public boolean hasWritePermission(String resource)
	{
		if (permissions.containsKey(resource))
		{
			return permissions.get(resource).hasWritePermission();
		}
		
		return false;
	}
	
	/**
	 * Delegates sub-resource checks to the entry; a plain ResourcePermission answers with its own
	 * read flag whatever subResource is.
	 */
	public boolean hasReadPermission(String resource, String subResource)
	{
		if (permissions.containsKey(resource))
		{
			ResourcePermission perm = permissions.get(resource);
			
			if (perm.hasReadPermission(subResource))
			{
				return true;
			}
		}
		
		return false;
	}
	
	public boolean hasWritePermission(String resource, String subResource)
	{
		if (permissions.containsKey(resource))
		{
			ResourcePermission perm = permissions.get(resource);
			
			if (perm.hasWritePermission(subResource))
			{
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Initialised before either constructor body runs, even though it is declared after them.
	 */
	private final HashMap<String,ResourcePermission> permissions = new HashMap<>();
	
	public static class ResourcePermission
	{
		public ResourcePermission(String name, boolean read, boolean write)
		{
			this.name = name;
			read_permission = read;
			write_permission = write;
		}
		
		public String getResourceName()
		{
			return name;
		}
		
		public String toString()
		{
			return name;
		}
		
		public boolean hasReadPermission()
		{
			return read_permission;
		}
		
		public boolean hasWritePermission()
		{
			return write_permission;
		}
		
		public boolean hasReadPermission(String subResource)
		{
			return hasReadPermission();
		}
		
		public boolean hasWritePermission(String subResource)
		{
			return hasWritePermission();
		}
		
		public boolean isResourceGroup() { return false; }
		
		public ResourcePermission[] getSubResourcePermissionList()
		{
			return new ResourcePermission[0];
		}
		
		private final String name;
		private final boolean read_permission;
		private final boolean write_permission;
	}
	
	public static class MultiResourcePermission extends ResourcePermission
	{
		/**
		 * Sub-entries are keyed by name, so a later duplicate replaces an earlier one, and a null
		 * list leaves the group without children.
		 */
		public MultiResourcePermission(String name, boolean read, boolean write, List<ResourcePermission> subResources)
		{
			super(name, read, write);
			if (subResources != null)
			{
				for (ResourcePermission res : subResources)
				{
					sub_permissions.put(res.getResourceName(), res);
				}
			}
		}
		
		public MultiResourcePermission(String name, boolean read, boolean write, ResourcePermission[] subResources)
		{
			super(name, read, write);
			if (subResources != null)
			{
				for (ResourcePermission res : subResources)
				{
					sub_permissions.put(res.getResourceName(), res);
				}
			}
		}
		
		public boolean isResourceGroup() { return true; }

		public ResourcePermission[] getSubResourcePermissionList()
		{
			ResourcePermission[] data = new ResourcePermission[sub_permissions.size()];
			return sub_permissions.values().toArray(data);
		}
		
		/**
		 * The group's own read flag grants every sub-resource; otherwise only a child entry with
		 * exactly that name can grant, and unknown names are denied.
		 */
		public boolean hasReadPermission(String subResource)
		{
			if (hasReadPermission())
			{
				return true;
			}
			else if (sub_permissions.containsKey(subResource))
			{
				return sub_permissions.get(subResource).hasReadPermission();
			}
			
			return false;
		}
		
		public boolean hasWritePermission(String subResource)
		{
			if (hasWritePermission())
			{
				return true;
			}
			else if (sub_permissions.containsKey(subResource))
			{
				return sub_permissions.get(subResource).hasWritePermission();
			}
			
			return false;
		}
		
		private final HashMap<String,ResourcePermission> sub_permissions = new HashMap<>();
		
	}
}
