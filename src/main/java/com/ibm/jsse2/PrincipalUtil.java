/*
 * Derives a host name from a principal, using only the principal's name string.
 */
package com.ibm.jsse2;

import java.security.Principal;

import javax.security.auth.kerberos.KerberosPrincipal;

/**
 * Names of principals.
 */
public final class PrincipalUtil
{
	/**
	 * The host a principal stands for: the host part of a Kerberos service
	 * principal written service/host@REALM, else the principal's name.
	 */
	public static String getName(Principal principal)
	{
		String name = principal.getName();
		if (principal instanceof KerberosPrincipal)
		{
			int slash = name.indexOf('/');
			// lastIndexOf keeps any earlier '@' in the host part, so "svc/node1@REALM" gives
			// "node1". A name with no '/', or with its last '@' before the '/', is returned whole.
			int at = name.lastIndexOf('@');
			if (slash >= 0 && at > slash)
			{
				return name.substring(slash + 1, at);
			}
		}
		return name;
	}
}
