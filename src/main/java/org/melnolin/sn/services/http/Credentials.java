package org.melnolin.sn.services.http;

/**
 *
 * Basic type generation and access for credentials.
 *
 */
public class Credentials {

    public static enum Type {
        PASSWORD,
        CERTIFICATE;
    }

    /**
     * Case-insensitive and accepts full or short names. Null or unknown text gives null.
     */
    public static Type parseType(String input) {
        if (input != null) {
            if (input.equalsIgnoreCase("certificate") || input.equalsIgnoreCase("cert")) {
                return Type.CERTIFICATE;
            }
            else if (input.equalsIgnoreCase("password") || input.equalsIgnoreCase("pass")) {
                return Type.PASSWORD;
            }
        }
        return null;
    }

    /**
     * Creates a new Credentials instance
     *
     * @param id String
     * @param principal String
     */
    public Credentials(String id, String principal) {
        // Permissions stay null with this constructor. The check methods and isAdmin need
        // setPermissions called first.
        this.id = id;
        this.principal = principal;
    }

    /**
     * Creates a new Credentials instance
     *
     * @param id String
     * @param principal String
     * @param permissions UserPermissions
     */
    public Credentials(String id, String principal, UserPermissions permissions) {
        this.id = id;
        this.principal = principal;
        this.setPermissions(permissions);
    }

    /**
     * Returns the credentials type
     *
     * @return Type
     */
    public Type getType() {
        // updateUserInStore relies on this value before casting to PasswordCredentials, so
        // password-based subclasses must report PASSWORD.
        return Type.CERTIFICATE;
    }

    /**
     * Returns the unique identifier for the user. In certificate based identification this would be the fully qualified
     * name (FQDN) of the certificate.
     *
     * @return String
     */
    public String getUserID() {
        return this.id;
    }

    /**
     * Returns the authenticated principal representing the identification information.
     * In certificate based identification this would be the fully qualified name (FQDN) of the certificate.
     *
     * @return String
     */
    public String getPrincipal() {
        return this.principal;
    }

    /**
     * Returns the name or if not specified the identifier of the account.
     *
     * @return String or ID if name not supplied
     */
    public String getNameOrId() {
        // Falls back to the ID while no name has been set.
        return this.name != null ? this.name : this.id;
    }

    /**
     * Returns the name associated with the account
     * In certificate based credentials there is no name.
     *
     * @return String
     */
    public String getName() {
        return this.name;
    }

    /**
     * Sets the name associated with the account.
     *
     * @param name
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Returns TRUE if credentials are enabled and not blocked.
     *
     * @return boolean
     */
    public boolean isActive() {
        return this.active;
    }

    /**
     * Sets the active status of credentials to allow or disallow login.
     *
     * @param active boolean
     */
    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Validates read permission for the resource
     * @param resource
     * @param sub sub-resource for multi-resource
     * @throws SecurityException
     */
    public void checkReadPermission(String resource, String sub) throws SecurityException {
		// Throws instead of returning false so the caller's request aborts. The message names the
		// resource but not the sub-resource.
		if (!permissions.hasReadPermission(resource, sub)) {
			throw new SecurityException("Unauthorized access to "+resource);
		}
	}

    /**
     * Validates read permission for the resource
     * @param resource
     * @param sub sub-resource for multi-resource or null
     * @throws SecurityException
     */
    public void checkReadPermission(Resource resource, String sub) throws SecurityException {
		checkReadPermission(resource.getName(), sub);
	}

    /**
     * Validates read permission for the resource
     * @param resource
     * @throws SecurityException
     */
    public void checkReadPermission(String resource) throws SecurityException {
		// Same rule without a sub-resource.
		if (!permissions.hasReadPermission(resource)) {
			throw new SecurityException("Unauthorized access to "+resource);
		}
	}

    /**
     * Validates read permission for the resource
     * @param resource
     * @throws SecurityException
     */
    public void checkReadPermission(Resource resource) throws SecurityException {
		checkReadPermission(resource.getName());
	}

    /**
     * Validates write permission for the resource
     * @param resource
     * @param sub sub-resource for multi-resource or null
     * @throws SecurityException
     */
    public void checkWritePermission(String resource, String sub) throws SecurityException {
		// Throws so that a denied write cannot continue. The message names only the resource.
		if (!permissions.hasWritePermission(resource, sub)) {
			throw new SecurityException("Unauthorized access to "+resource);
		}
	}

    /**
     * Validates write permission for the resource
     * @param resource
     * @param sub sub-resource for multi-resource or null
     * @throws SecurityException
     */
    public void checkWritePermission(Resource resource, String sub) throws SecurityException {
		checkWritePermission(resource.getName(), sub);
	}

    /**
     * Validates write permission for the resource
     * @param resource
     * @throws SecurityException
     */
    public void checkWritePermission(String resource) throws SecurityException {
		if (!permissions.hasWritePermission(resource)) {
			throw new SecurityException("Unauthorized access to "+resource);
		}
	}

    /**
     * Validates write permission for the resource
     * @param resource
     * @throws SecurityException
     */
    public void checkWritePermission(Resource resource) throws SecurityException {
		checkWritePermission(resource.getName());
	}

    /**
     * Returns TRUE if the user is a member of the admin group.
     * @return boolean
     */
    public boolean isAdmin() {
        return permissions.isGroupMember("admin");
    }

    /**
     * Checks that users with generated credentials are allowed to perform the request.
     * Generated credentials are only accepted if admin is true and the user is an admin.
     *
     * @param admin boolean allow admins with generated credentials
     * @throws SecurityException
     */
    public void checkGeneratedUserAccess(boolean admin) {
        // Non-generated credentials always pass. Generated ones pass only when admin is true and
        // the user is in the admin group.
        if (this.isGenerated() && (!admin || !isAdmin())) {
            throw new SecurityException("Unable to perform request with generated credentials.");
        }
    }

    public UserPermissions getPermissions() {
        return this.permissions;
    }

    public void setPermissions(UserPermissions permissions) {
        // Null is ignored, so permissions can be replaced but not cleared.
        if (permissions != null) {
            this.permissions = permissions;
        }
    }

    /**
     * When TRUE this indicates that the credentials are created by a local administrator
     * otherwise they are dynamically created.
     */
    public boolean isRegistered() {
        return this.registered;
    }

    /**
     * Marks that the credentials where created by a local administrator.
     *
     * @param mode
     */
    public void setRegistered(boolean mode) {
        this.registered = mode;
    }

    /**
     * Returns TRUE if password was generated automatically and should be changed.
     */
    public boolean isGenerated() {
        return this.generated;
    }

    /**
     * Sets generated password status.
     *
     * @param mode
     */
    public void setGenerated(boolean mode) {
        this.generated = mode;
    }

    /**
     * Returns the timestamp of the last modification of the credentials.
     *
     * @return long timestamp in milliseconds
     */
    public long getLastModifiedTimestamp() {
        return this.modified;
    }

    /**
     * Sets the last modified timestamp.
     *
     * @param timestamp
     */
    void setLastModifiedTimestamp(long timestamp) {
        if (modified != timestamp) {
        	modified = timestamp;
        }
    }

	private final String id;
	private final String principal;
	private String name = null;
	private boolean registered = false;
	private boolean generated = false;
	/**
	 * 0 until setLastModifiedTimestamp is called.
	 */
	private long modified = 0;
    private boolean active = true;
    private UserPermissions permissions = null;
}
