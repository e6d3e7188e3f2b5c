/*
 * Reads records from the socket one at a time. readRecord takes the 5-byte header and the
 * fragment, decrypts with readCipher, checks the MAC with readMac, and passes application data
 * into an AppBuffer. The MAC's sequence number advances once per record read. handleException
 * always closes the socket before rethrowing.
 */
package com.ibm.jsse2;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.net.ssl.SSLException;

/**
 * The reading side of an SSL socket: reads records from the socket, decrypts
 * them and checks their MAC with what the handshake installed.
 */
final class SSLSocketImpl
{
	private final Socket socket;
	private final DataInputStream in;
	private final RecordCipherBox readCipher;
	private final RecordEncryptor readMac;
	private boolean eof;

	SSLSocketImpl(Socket socket, RecordCipherBox readCipher, RecordEncryptor readMac)
	throws IOException
	{
		this.socket = socket;
		this.in = new DataInputStream(socket.getInputStream());
		this.readCipher = readCipher;
		this.readMac = readMac;
	}

	boolean checkEOF()
	{
		return eof;
	}

	int socketAvailable() throws IOException
	{
		return in.available();
	}

	/**
	 * Reads one record and hands its application data to the buffer; a
	 * close_notify alert or the end of the stream marks EOF.
	 */
	void readRecord(AppBuffer buffer) throws IOException
	{
		byte[] header = new byte[5];
		byte[] fragment;
		try
		{
			in.readFully(header);
			// The last two header bytes are the big-endian fragment length, so 0x01, 0x00 gives
			// 256.
			fragment = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
			in.readFully(fragment);
		}
		catch (EOFException e)
		{
			// Running out of bytes in either the header or the fragment is treated as end of
			// stream, not as an error.
			eof = true;
			return;
		}

		int tagLength = readMac.getLength();
		if (!readCipher.hasEnoughData(tagLength, fragment.length))
		{
			throw new SSLException("record too short: " + fragment.length);
		}
		int len;
		try
		{
			// decrypt returns the plaintext length with the MAC still included, so the tag is
			// subtracted. A 40-byte result with a 20-byte MAC leaves 20 bytes of data.
			len = readCipher.decrypt(fragment, 0, fragment.length, tagLength, header[0]) - tagLength;
		}
		catch (BadPaddingException e)
		{
			throw new SSLException("bad record padding", e);
		}
		byte[] mac = readMac.compute(header[0], fragment, 0, len, false);
		// MessageDigest.isEqual compares the whole MAC, not stopping at the first differing byte.
		if (!MessageDigest.isEqual(mac, Arrays.copyOfRange(fragment, len, len + tagLength)))
		{
			throw new SSLException("bad record MAC");
		}

		// Only an alert exactly two bytes long whose second byte is 0 (close_notify) sets eof.
		// Other alerts and all other record types are dropped.
		if (header[0] == 23)
		{
			buffer.fill(fragment, 0, len);
		}
		else if (header[0] == 21 && len == 2 && fragment[1] == 0)
		{
			eof = true;
		}
	}

	void handleException(Exception e) throws IOException
	{
		close();
		// IOExceptions pass through unchanged, and anything else is wrapped in SSLException.
		if (e instanceof IOException)
		{
			throw (IOException) e;
		}
		throw new SSLException(e);
	}

	void close() throws IOException
	{
		socket.close();
	}

	InputStream getInputStream()
	{
		return new AppInputStream(this);
	}
}
