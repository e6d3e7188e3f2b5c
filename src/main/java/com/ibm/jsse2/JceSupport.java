/*
 * Creates JCE ciphers and random number generators for the package.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

/**
 * Access to the JCE's ciphers and random numbers.
 */
final class JceSupport
{
	static Cipher getCipher(String transformation) throws NoSuchAlgorithmException
	{
		try
		{
			return Cipher.getInstance(transformation);
		}
		catch (NoSuchPaddingException e)
		{
			// A missing padding is folded into NoSuchAlgorithmException, so callers catch one
			// exception for any unsupported transformation.
			throw new NoSuchAlgorithmException(transformation, e);
		}
	}

	static SecureRandom getSecureRandom()
	{
		// Each call returns a new generator.
		return new SecureRandom();
	}
}
