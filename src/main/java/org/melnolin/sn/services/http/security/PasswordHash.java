/*
 * Turns a password into a salted PBKDF2 digest string and checks a password against such a string.
 * createHash draws a random salt, derives the digest through pbkdf2 and joins count, salt and
 * digest with colons; validatePassword splits that string and derives again with the stored count,
 * salt and digest length, so strings made with other counts still verify.
 */
package org.melnolin.sn.services.http.security;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.melnolin.utilities.ByteUtil;

/**
 * Salted PBKDF2 password hashes, stored as "iterations:salt:hash" with salt and hash in hex.
 */
public final class PasswordHash {

	private static final String ALGORITHM = "PBKDF2WithHmacSHA1";
	/**
	 * Only new hashes use this count; validatePassword reads the count back from each stored
	 * string.
	 */
	private static final int ITERATIONS = 1300000;
	private static final int SALT_BYTES = 24;
	private static final int HASH_BYTES = 24;

	private PasswordHash() {
	}

	/**
	 * Creates a salted hash of the password.
	 */
	public static String createHash(String password) throws NoSuchAlgorithmException, InvalidKeySpecException {
		byte[] salt = new byte[SALT_BYTES];
		new SecureRandom().nextBytes(salt);
		byte[] hash = pbkdf2(password.toCharArray(), salt, ITERATIONS, HASH_BYTES);
		return ITERATIONS + ":" + ByteUtil.bytesToHexNoSpaces(salt) + ":" + ByteUtil.bytesToHexNoSpaces(hash);
	}

	/**
	 * Checks a password against a hash made by {@link #createHash(String)}; false for a malformed or empty hash.
	 */
	public static boolean validatePassword(String password, String storedHash) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// A null hash becomes an empty array, so it and any string without exactly three
		// colon-separated fields are rejected before any derivation.
		String[] parts = storedHash == null ? new String[0] : storedHash.split(":");
		if (parts.length != 3)
			return false;
		byte[] salt = ByteUtil.hexStringToByte(parts[1]);
		byte[] hash = ByteUtil.hexStringToByte(parts[2]);
		// Asking for hash.length bytes makes the new digest as long as the stored one, so the two
		// arrays compare directly.
		byte[] test = pbkdf2(password.toCharArray(), salt, Integer.parseInt(parts[0]), hash.length);
		return MessageDigest.isEqual(hash, test);
	}

	private static byte[] pbkdf2(char[] password, byte[] salt, int iterations, int bytes) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// PBEKeySpec takes the key length in bits, so 24 bytes become 192.
		PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, bytes * 8);
		return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
	}
}
