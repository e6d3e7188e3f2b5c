/*
 * Prints debug output. isOn reads javax.net.debug on every call, and getInstance hands out a
 * printer only when its option is on, else null. Callers must therefore test for null before
 * println.
 */
package com.ibm.jsse2;

import java.util.Arrays;
import java.util.List;

/**
 * Debug output, switched on by the system property javax.net.debug, which names
 * the options to trace (or "all").
 */
public final class Debug
{
	private final String prefix;

	private Debug(String prefix)
	{
		this.prefix = prefix;
	}

	public static Debug getInstance(String option)
	{
		return getInstance(option, option);
	}

	public static Debug getInstance(String option, String prefix)
	{
		return isOn(option) ? new Debug(prefix) : null;
	}

	/** Checks whether javax.net.debug names the option, or all options. */
	public static boolean isOn(String option)
	{
		String property = System.getProperty("javax.net.debug");
		if (property == null)
		{
			return false;
		}
		// Case is ignored, and options are split on whitespace, commas or colons, so "SSL,
		// Handshake" yields "ssl" and "handshake".
		List<String> options = Arrays.asList(property.toLowerCase().split("[\\s,:]+"));
		return options.contains("all") || options.contains(option.toLowerCase());
	}

	public void println(String message)
	{
		System.out.println(prefix + message);
	}
}
