/*
 * Holds a named permission group: a name, description and optional key, with the resource
 * permissions themselves held and checked by the Permissions superclass. The constructors without
 * a key store null for it. ADMIN_GROUP and GUEST_GROUP name two groups the rest of the service can
 * refer to.
 */
package org.melnolin.sn.services.http;

import java.util.List;

public class GroupPermissions extends Permissions {
    private final String groupName;
    
    private final String groupDescription;
    
    private final String groupKey;

    public static final String ADMIN_GROUP = "admin";
    
    public static final String GUEST_GROUP = "guest";
    
    public GroupPermissions(String name, String description, List<Permissions.ResourcePermission> resourcePermissions) {
        // Delegates with a null key, so getGroupKey returns null for groups built this way.
        this(name, null, description, resourcePermissions);
    }
    
    public GroupPermissions(String name, String description, ResourcePermission[] resourcePermissions) {
        this(name, null, description, resourcePermissions);
    }
    
    public GroupPermissions(String name, String key, String description, List<Permissions.ResourcePermission> resourcePermissions) {
        // Permissions receives the list; the group adds only identifying data on top.
        super(resourcePermissions);
        this.groupName = name;
        this.groupDescription = description;
        this.groupKey = key;
    }

    public GroupPermissions(String name, String key, String description, ResourcePermission[] resourcePermissions) {
        super(resourcePermissions);
        this.groupName = name;
        this.groupDescription = description;
        this.groupKey = key;
    }

    public String getName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public String getGroupKey() {
        return groupKey;
    }
    
}
