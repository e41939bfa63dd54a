/*
 * Holds a PIN that carries permissions, a description and an optional user until an expiry time,
 * with a last-modified timestamp that each setter updates. The expiry interval is static and
 * shared by all instances: calculateExpirationTimestamp adds it to a start time, and isExpired
 * compares the stored expiry with the current clock in milliseconds.
 */
package org.melnolin.sn.services.http;

public class PendingCredentials
{
	private final int pin;
	
	public static long getExpirationInterval()
	{
		return expiration_interval;
	}

	public static void setExpirationInterval(long interval)
	{
		expiration_interval = interval;
	}

	public static long calculateExpirationTimestamp(long initial_timestamp)
	{
		return initial_timestamp + expiration_interval;
	}
	
	/**
	 * The setters stamp modified as they go; a null permissions argument leaves permissions null.
	 */
	public PendingCredentials(int pin, UserPermissions permissions,String description, long expire, long modified)
	{
		this.pin = pin;
		
		setPermissions(permissions,modified);
		setDescription(description,modified);
		setExpiredTimestamp(expire);
		setLastModifiedTimestamp(modified);
	}
	
	public PendingCredentials(int pin, String user, UserPermissions permissions,String description, long expire, long modified)
	{
		this.pin = pin;
		
		setUser(user,modified);
		setPermissions(permissions,modified);
		setDescription(description,modified);
		setExpiredTimestamp(expire);
		setLastModifiedTimestamp(modified);
	}
	
	public int getPIN()
	{
		return pin;
	}
	
	/**
	 * A null argument is ignored: the old permissions stay and the timestamp is not touched.
	 */
	public void setPermissions(UserPermissions permissions, long timestamp)
	{
		if (permissions != null)
		{
		this.permissions = permissions;
		setLastModifiedTimestamp(timestamp);
		}
	}
	
	public UserPermissions getPermissions()
	{
		return permissions;
	}
	
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description, long timestamp)
	{
		this.description = description;
		setLastModifiedTimestamp(timestamp);
	}
	
	public String getUser()
	{
		return user;
	}
	
	public void setUser(String user, long timestamp)
	{
		this.user = user;
		setLastModifiedTimestamp(timestamp);
	}
	
	public long getLastModifiedTimestamp()
	{
		return modified;
	}
	
	void setLastModifiedTimestamp(long timestamp)
	{
		if (modified != timestamp)
		{
			modified = timestamp;
		}
	}
	
	void setExpiredTimestamp(long timestamp)
	{
		expired = timestamp;
	}
	
	public long getExpiredTimestamp()
	{
		return expired;
	}
	
	/**
	 * True only once the clock is strictly past the expiry; an expiry of 0 counts as expired at
	 * any current time.
	 */
	public boolean isExpired()
	{
		return System.currentTimeMillis() > getExpiredTimestamp();
	}
	
	private String description = null;
	private String user = null;
	private long expired = 0L;
	private long modified = 0L;
	private UserPermissions permissions = null;
	
	/**
	 * One hour in milliseconds. Changing the static interval affects only later
	 * calculateExpirationTimestamp calls; stored expiry times keep their value.
	 */
	private final static long DEFAULT_EXPIRATION_INTEVAL = 1000 * 60 * 60;
	private static long expiration_interval = DEFAULT_EXPIRATION_INTEVAL;
}
