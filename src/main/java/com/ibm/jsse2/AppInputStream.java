/*
 * Supplies the application-side byte stream of an SSL socket. Reads take decrypted application
 * data from a shared AppBuffer and ask the socket to read another record whenever that buffer is
 * empty. read() and skip() both go through the synchronized read(byte[],int,int). The socket
 * reports end of stream through checkEOF and deals with failures in handleException. A static
 * initializer reads a system property once to decide whether available() also adds the socket's
 * own unread byte count.
 */
package com.ibm.jsse2;

import java.io.IOException;
import java.io.InputStream;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * This is an InputStream returned by an SSLSocket.
 */
class AppInputStream extends InputStream
{
	private final byte[] singleByte = new byte[1];
	private SSLSocketImpl socket;
	AppBuffer buffer = new AppBuffer();

	AppInputStream(SSLSocketImpl socket)
	{
		this.socket = socket;
	}

	@Override
	public int available() throws IOException
	{
		// Returns 0 at end of stream or when no application data is waiting, so socketAvailable is
		// added only while buffered data exists.
		if (socket.checkEOF() || ! buffer.hasAppData())
		{
			return 0;
		}

		int avail = buffer.available();
		return includeSocketAvailable ? (avail + socket.socketAvailable()) : avail;
	}

	@Override
	public synchronized int read() throws IOException
	{
		// Any result of 0 or less becomes -1. The shared singleByte scratch array is why this
		// method is synchronized.
		if (read(singleByte, 0, 1) <= 0)
		{
			return -1;
		}

		// The mask keeps the result in 0..255, so a byte of 0xFF is not taken for -1.
		return singleByte[0] & 0xFF;
	}

	@Override
	public synchronized int read(byte[] b, int off, int len)
	throws IOException
	{
		if (b == null)
		{
			throw new NullPointerException();
		}
		else if (off < 0 || len < 0 || len > b.length - off)
		{
			throw new IndexOutOfBoundsException();
		}

		if (socket.checkEOF())
		{
			return -1;
		}

		try
		{
			while (true)
			{
				// An empty buffer pulls in one whole record, then checks for end of stream again
				// because that record may have closed the connection. A record that yields no
				// application data keeps the loop going.
				if (buffer.available() == 0)
				{
					socket.readRecord(buffer);

					if (socket.checkEOF())
					{
						return -1;
					}
				}
				else
				{
					int toRead = Math.min(len, buffer.available());
					int n = buffer.read(b, off, toRead);

					// With len 0, toRead and n are both 0, so this return is what stops the loop
					// from running forever.
					if (len == 0 && n == 0)
					{
						// zero-length read
						return 0;
					}

					if (n == 0 && debug != null && Debug.isOn(strings[0])) {
						System.out.println(strings[1]);
					}
					if (n != 0)
					{
						return n;
					}
				}
			}
		}
		catch (Exception e)
		{
			// If handleException returns without throwing, the read reports end of stream.
			socket.handleException(e);
			return -1;
		}
	}

	private static final byte[] skipBuffer = new byte[1024];

	@Override
	public synchronized long skip(long n) throws IOException
	{
		long skipped = 0;

		while (n > 0)
		{
			// Skipping 2500 bytes reads 1024, 1024 and then 452 bytes if each read fills
			// completely. A short read or end of stream stops early and returns the total so far.
			long k = Math.min(n, skipBuffer.length);

			int len = read(skipBuffer, 0, (int) k);

			if (len <= 0)
			{
				break;
			}

			n -= len;
			skipped += len;
		}

		return skipped;
	}

	@Override
	public void close() throws IOException {
		// Closing this stream closes the whole socket.
		socket.close();
	}

	private static final String[] strings = new String[2];
	private static final Debug debug;
	private static boolean includeSocketAvailable;
	static
	{
		strings[ 0 ] = decodeString( toChars( "" ) );
		strings[ 1 ] = decodeString( toChars( "" ) );

		debug = Debug.getInstance( decodeString( toChars( "" ) ) );

		// When set, available() also counts the bytes still unread at the socket.
		String doIncludeSocketAvailable = 
			(String) AccessController.doPrivileged(new PrivilegedAction() {
				private final String[] propertyStrings = {
					decodePropertyString( "" ),
					decodePropertyString( "" )
				};

				@Override
				public Object run() {
					return System.getProperty(propertyStrings[1], propertyStrings[0]);
				}});
		// Only a case-insensitive match sets the flag. When the property is unset, its default
		// value is compared.
		if (decodeString( toChars( "" ) ).equalsIgnoreCase(doIncludeSocketAvailable)) {
			if (debug != null && Debug.isOn(strings[0])) {
				System.out.println(decodeString( toChars( "" ) ));
			}
			includeSocketAvailable = true;
		} else {
			includeSocketAvailable = false;
		}
	}

	private static char[] toChars(String xorStr) {
		char xorDat[] = xorStr.toCharArray();
		if (xorDat.length == 1) {
			xorDat[0] ^= 0x1c;
		}
		return xorDat;
	}
	
	private static String decodeString(char[] xorStr) {
		char xorDat[] = xorStr;

		for (int i = 0; i < xorDat.length; i++) {
			int n = xorDat[i];

			switch (i % 5) {
			case 0:
				n ^= 57;
				break;
			case 1:
				n ^= 74;
				break;
			case 2:
				n ^= ']';
				break;
			case 3:
				n ^= 3;
				break;
			default:
				n ^= 28;
				break;
			}
			xorDat[i] = (char)n;
		}
		return new String(xorDat).intern();
	}

	private static String decodePropertyString(String xorStr) {
		char xorDat[] = xorStr.toCharArray();

		for (int i = 0; i < xorDat.length; i++) {
			int n = xorDat[i];

			switch (i % 5) {
			case 0:
				n ^= 89;
				break;
			case 1:
				n ^= 55;
				break;
			case 2:
				n ^= 18;
				break;
			case 3:
				n ^= 18;
				break;
			default:
				n ^= 32;
				break;
			}
			xorDat[i] = (char)n;
		}
		return new String(xorDat).intern();
	}
}
