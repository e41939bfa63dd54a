/*
 * Credentials that keep a password hash and check candidate passwords against it through
 * PasswordHash; the reported type is PASSWORD.
 */
package org.melnolin.sn.services.http;

import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

import org.melnolin.sn.services.http.security.PasswordHash;

public class PasswordCredentials extends Credentials
{
	private String password_hash;

	
	public PasswordCredentials(String id, String principal, String passwordHash)
	{
		super(id, principal);
		this.password_hash = passwordHash;
	}
	
	public PasswordCredentials(String id, String principal, String passwordHash, UserPermissions permissions)
	{
		super(id, principal,permissions);
		this.password_hash = passwordHash;
	}

	/**
	 * Returns null instead of throwing when hashing fails because of a missing algorithm or a bad
	 * key spec. The trace is printed, so callers must check for null.
	 */
	public static String calculatePasswordHash(String password)
	{
		try
		{
			return PasswordHash.createHash(password);
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
		}
		catch (InvalidKeySpecException e)
		{
			e.printStackTrace();
		}
		
		return null;
	}
	
	public String getPasswordHash()
	{
		return password_hash;
	}

	public void setPasswordHash(String hash)
	{
		password_hash = hash;
	}
	
	/**
	 * Validates against the stored hash; hashing errors propagate to the caller rather than
	 * counting as a mismatch.
	 */
	public boolean matchesPassword(String password) throws NoSuchAlgorithmException, InvalidKeySpecException
	{
		return PasswordHash.validatePassword(password, password_hash);
	}
	
	@Override
	public Type getType()
	{
		return Type.PASSWORD;
	}
}
