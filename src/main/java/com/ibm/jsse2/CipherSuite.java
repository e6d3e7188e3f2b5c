/*
 * Describes the record layer's bulk ciphers. Each spec carries a JCE transformation, whether it is
 * a CBC block cipher and its IV size, and whether the JCE can supply it. That check runs once,
 * when each static spec is built as the class loads.
 */
package com.ibm.jsse2;

import java.security.NoSuchAlgorithmException;

/**
 * The bulk ciphers that the record layer runs.
 */
final class CipherSuite
{
	static final CipherSuiteSpec NULL_SUITE = new CipherSuiteSpec("NULL", null, false, 0);
	static final CipherSuiteSpec RC4_128 = new CipherSuiteSpec("RC4_128", "RC4", false, 0);
	static final CipherSuiteSpec AES_128_CBC = new CipherSuiteSpec("AES_128_CBC", "AES/CBC/NoPadding", true, 16);

	static final class CipherSuiteSpec
	{
		private final String name;
		final String transformation;
		/** A block cipher in CBC mode. */
		final boolean blockMode;
		final int ivSize;
		/** This JCE supplies the transformation. */
		final boolean allowed;

		CipherSuiteSpec(String name, String transformation, boolean blockMode, int ivSize)
		{
			this.name = name;
			this.transformation = transformation;
			this.blockMode = blockMode;
			this.ivSize = ivSize;
			// A null transformation, as in NULL_SUITE, needs no cipher and always counts as
			// allowed.
			this.allowed = transformation == null || isSupported(transformation);
		}

		private static boolean isSupported(String transformation)
		{
			try
			{
				// Only the lookup matters: the Cipher is built and dropped, and any
				// NoSuchAlgorithmException, padding failures included, marks the suite not
				// allowed.
				JceSupport.getCipher(transformation);
				return true;
			}
			catch (NoSuchAlgorithmException e)
			{
				return false;
			}
		}

		@Override
		public String toString()
		{
			return name;
		}
	}
}
