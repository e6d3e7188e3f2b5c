/*
 * Fixed protocol versions, each holding its 16-bit value split into the two bytes written on the
 * wire, plus a display name. The constructor is private, so only these constants exist.
 */
package com.ibm.jsse2;

/**
 * A version of the SSL/TLS protocol, as its two bytes and their value.
 */
final class ProtocolVersion
{
	static final ProtocolVersion UNKNOWN = new ProtocolVersion(0x0000, "NONE");
	static final ProtocolVersion SSL20_HELLO = new ProtocolVersion(0x0002, "SSLv2Hello");
	static final ProtocolVersion SSL30 = new ProtocolVersion(0x0300, "SSLv3");
	static final ProtocolVersion TLS10 = new ProtocolVersion(0x0301, "TLSv1");
	static final ProtocolVersion TLS11 = new ProtocolVersion(0x0302, "TLSv1.1");

	static final ProtocolVersion DEFAULT = TLS10;
	static final ProtocolVersion DEFAULT_HELLO = TLS10;

	final int value;
	final byte major;
	final byte minor;
	private final String name;

	private ProtocolVersion(int value, String name)
	{
		this.value = value;
		// The high byte is major and the low byte minor, so 0x0301 gives major 3 and minor 1, and
		// 0x0002 gives 0 and 2.
		this.major = (byte) (value >>> 8);
		this.minor = (byte) value;
		this.name = name;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
