/*
 * Looks up and stores permissions: user permissions by PIN or through credentials, and group
 * permissions by name.
 */
package org.melnolin.sn.services.http;

public interface PermissionCallable
{
	public UserPermissions getUserPermissions(int pin);
	
	public boolean loadUserPermissions(Credentials credentials);
	
	public boolean setUserPermissions(Credentials credentials);
	
	public GroupPermissions getGroup(String name);
	
	public void setGroupPermissions(GroupPermissions permissions);

}
