/*
 * Counts records and renders the count as the eight bytes a MAC input begins with.
 */
package com.ibm.jsse2;

import java.nio.ByteBuffer;

/**
 * The 64-bit record sequence number.
 */
final class SequenceCounter
{
	private long count;

	/** The sequence number as 8 big-endian bytes. */
	byte[] value()
	{
		// A count of 1 gives 00 00 00 00 00 00 00 01.
		return ByteBuffer.allocate(8).putLong(count).array();
	}

	void next()
	{
		count++;
	}
}
