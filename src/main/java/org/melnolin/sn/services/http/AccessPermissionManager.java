package org.melnolin.sn.services.http;

import java.util.Arrays;
import java.util.List;

/**
 * Process-wide holder of the read and write keys and the localhost rules used by the HTTP server.
 * Obtain it through getInstance.
 */
public final class AccessPermissionManager {

	public static AccessPermissionManager getInstance()
	{
		if (instance == null)
		{
			instance = new AccessPermissionManager();
		}
		return instance;
	}

	private AccessPermissionManager() {
	}

	/**
	 * A key is compared only when a read key is set. With no read key, every key matches,
	 * including null.
	 */
	boolean matchesReadKey(String key)
	{
		if (isEnabledReadKey() && (key == null || !this.readkey.equals(key)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Same rule as matchesReadKey. With no write key set, any key, including null, is accepted.
	 */
	boolean matchesWriteKey(String key)
	{
		if (isEnabledWriteKey() && (key == null || !this.writekey.equals(key)))
		{
			return false;
		}
		return true;
	}

	/**
	 * Once either key is configured, writes are allowed only from a loopback address, and only
	 * while local full access is on.
	 */
	boolean hasWritePermission(String address)
	{
		if (isEnabledReadKey() || isEnabledWriteKey())
		{
			if (!isLocal(address))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * Setting only a write key leaves reads open to remote hosts.
	 */
	boolean hasReadPermission(String address)
	{
		if (isEnabledReadKey())
		{
			// Authorized access only from localhost for protected requests
			if (!isLocal(address))
			{
				return false;
			}
		}
		return true;
	}

	/**
	 * The address must equal one of the two loopback literals exactly. When local full access is
	 * off, every address counts as non-local.
	 */
	private boolean isLocal(String address)
	{
		if (local_full && localhosts.contains(address))
		{
			return true;
		}
		return false;
	}

	/**
	 * Returns TRUE if a read key is set. (default: no)
	 * @return boolean is enabled
	 */
	boolean isEnabledReadKey()
	{
		return readkey != null;
	}

	/**
	 * The server is in view mode for remote hosts, if the read key is enabled and
	 * the write key is not.
	 * @return boolean ViewMode
	 */
	boolean isReadOnlyMode() {
		return isEnabledReadKey() && !isEnabledWriteKey();
	}

	/**
	 * Returns TRUE if a write key is set. (default: no)
	 * @return boolean is enabled
	 */
	boolean isEnabledWriteKey()
	{
		return writekey != null;
	}

	/**
	 * Is enabled read and write protection.
	 *
	 * @return boolean isEnabled
	 */
	boolean isEnabledReadAndWriteKey()
	{
		return writekey != null && readkey != null;
	}

	/**
	 * Sets the timeout in seconds.
	 */
	public void setTimeout(int timeout)
	{
		// Stored in milliseconds and divided back by getTimeout. For example, 90 s is kept as
		// 90000.
		this.timeout = timeout * 1000;
	}

	/**
	 * Return timeout setting in seconds.
	 * @return timeout value
	 */
	int getTimeout()
	{
		return (int)(timeout/1000);
	}

	/**
	 * Sets the readkey needed to allow outside access otherwise requests from remote host are not allowed.
	 */
	public void setReadKey(String key)
	{
		this.readkey = key;
	}

	/**
	 * Return read token.
	 * @return token
	 */
	String getReadKey()
	{
		return this.readkey;
	}

	/**
	 * Sets the writekey needed to allow outside access for performing requests that change data. Default is no write key.
	 *
	 * @param key The writekey
	 */
	public void setWriteKey(String key)
	{
		this.writekey = key;
	}

	/**
	 * Return write token.
	 * @return writekey
	 */
	String getWriteKey()
	{
		return this.writekey;
	}

	public void setLocalFullAccess(boolean mode)
	{
		this.local_full = mode;
	}

	private String readkey = null;
	private String writekey = null;
	private boolean local_full = true;
	/**
	 * One hour, in milliseconds.
	 */
	private long timeout = 60*60*1000;
	List<String> localhosts = Arrays.asList("0:0:0:0:0:0:0:1", "127.0.0.1");

	private static final String TAG = "HTTP Server";
	private static AccessPermissionManager instance = null;

}
