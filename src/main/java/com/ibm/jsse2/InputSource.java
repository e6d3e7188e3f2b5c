/*
 * A ByteArrayInputStream over the given bytes, from which handshake messages are read.
 */
package com.ibm.jsse2;

import java.io.ByteArrayInputStream;

/**
 * The handshake input that messages are read from.
 */
class InputSource extends ByteArrayInputStream
{
	InputSource(byte[] buf)
	{
		super(buf);
	}
}
