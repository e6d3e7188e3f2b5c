/*
 * Holds a copy of the last record's application data and hands it out in pieces. fill replaces the
 * array and rewinds pos, read advances pos, and hasAppData and available report what is left.
 */
package com.ibm.jsse2;

/**
 * The application data of the last record read.
 */
final class AppBuffer
{
	private byte[] data = new byte[0];
	private int pos;

	boolean hasAppData()
	{
		return pos < data.length;
	}

	int available()
	{
		return data.length - pos;
	}

	int read(byte[] b, int off, int len)
	{
		// With nothing left, n is 0, so read returns 0 rather than -1. A request for 10 bytes with
		// 4 left copies 4.
		int n = Math.min(len, available());
		System.arraycopy(data, pos, b, off, n);
		pos += n;
		return n;
	}

	/** Takes the application data of a record. */
	void fill(byte[] buf, int off, int len)
	{
		data = new byte[len];
		System.arraycopy(buf, off, data, 0, len);
		pos = 0;
	}

	/** The TLS name of a record content type. */
	static String contentName(byte contentType)
	{
		switch (contentType)
		{
		case 20:
			return "change_cipher_spec";
		case 21:
			return "alert";
		case 22:
			return "handshake";
		case 23:
			return "application_data";
		default:
			// An unknown type such as 99 gives "contentType = 99".
			return "contentType = " + contentType;
		}
	}
}
