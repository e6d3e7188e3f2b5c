/*
 * Forwards handshake bytes straight into the wrapped output record, so the message is built inside
 * that record.
 */
package com.ibm.jsse2;

/**
 * Handshake output that builds its message in an output record.
 */
class OutputTarget
{
	private final OutputRecord record;

	OutputTarget(OutputRecord record)
	{
		this.record = record;
	}

	void write(byte[] b, int off, int len)
	{
		record.write(b, off, len);
	}
}
