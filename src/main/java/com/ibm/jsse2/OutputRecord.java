package com.ibm.jsse2;

import com.ibm.misc.HexDumpEncoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * This is an abstraction of an SSLPlainText structure, with a buffer
 * that's a ByteArrayOutputStream.  That is, it's a fragment of data
 * that's not yet on the network, and that may be mutated before it is
 * transmitted.
 */
class OutputRecord extends ByteArrayOutputStream implements Record
{

	private OutputSink sink;
	private int unflushedStart;
	private boolean firstRecord = true;

	protected byte contentType;

	ProtocolVersion version = ProtocolVersion.DEFAULT;
	private ProtocolVersion maxVersion = ProtocolVersion.DEFAULT_HELLO;

	static final Debug debug;

	private static final String strings[] = new String[ 11 ];

	static
	{
		strings[ 0 ] = decodeString( toChars( "" ) );
		strings[ 1 ] = decodeString( toChars( "" ) );
		strings[ 2 ] = decodeString( toChars( "" ) );
		strings[ 3 ] = decodeString( toChars( "" ) );
		strings[ 4 ] = decodeString( toChars( "" ) );
		strings[ 5 ] = decodeString( toChars( "" ) );
		strings[ 6 ] = decodeString( toChars( "" ) );
		strings[ 7 ] = decodeString( toChars( "" ) );
		strings[ 8 ] = decodeString( toChars( "" ) );
		strings[ 9 ] = decodeString( toChars( "" ) );
		strings[ 10 ] = decodeString( toChars( "" ) );
		debug = Debug.getInstance( decodeString( toChars( "" ) ) );
	}

	/**
	 * The first five bytes of the buffer are left for the record header.
	 */
	OutputRecord(byte contentType, int buffLen)
	{
		super(buffLen);
		count = 5;
		this.contentType = contentType;
		unflushedStart = count;
	}

	OutputRecord(byte contentType) {
		this(contentType, sizeFor(contentType));
	}

	private static int sizeFor(byte contentType) {
		return (contentType != 20 && contentType != 21) ? 16921 : 539;
	}
	
	synchronized void setVersion(ProtocolVersion version) {
		this.version = version;
	}
	
	synchronized void setMaxVersion(ProtocolVersion maxVersion) {
		this.maxVersion = maxVersion;
	}
	
	@Override
	public synchronized void reset() {
		super.reset();
		count = 5;
		unflushedStart = count;
	}

	/**
	 * Sets the sink that receives the handshake bytes of this record.
	 */
	void setSink(OutputSink sink)
	{
		assert contentType == 22;
		this.sink = sink;
	}

	/**
	 * Passes the bytes written since the last flush to the sink.
	 */
	void flushPending()
	{
		int len = count - unflushedStart;
		if (len > 0)
		{
			emit(buf, unflushedStart, len);
			unflushedStart = count;
		}
	}

	private void emit(byte[] buf, int start, int len)
	{
		if (debug != null && Debug.isOn(strings[9]))
		{
		    try
		    {
			HexDumpEncoder hd = new HexDumpEncoder();
			System.out.println(strings[10] + len);
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			hd.encodeBuffer(new ByteArrayInputStream(buf, unflushedStart, len), bo);
			System.out.println(bo.toString(strings[2]));
		    }
		    catch (IOException e)
		    {
			// Ignore
		    }
		}
		sink.write(buf, unflushedStart, len);
		unflushedStart = count;
	}
	

	/**
	 * Queries whether nothing but the header has been collected.
	 */
	boolean isEmpty()
	{
		return count == 5;
	}
	
	/** Checks whether this is an alert record whose description byte equals the given value. */
	boolean isAlert(byte description)
	{
		if (count > 6 &&
				contentType == 21)
			return (buf[6] == description);
		else
			return false;
	}

	/**
	 * Appends the bytes computed over the record body, after flushing
	 * any pending handshake bytes to the sink.
	 */
	void writeMac(RecordEncryptor mac) throws IOException
	{
		if (contentType == 22)
		{
		    flushPending();
		}

		int macLength = mac.getLength();

		if (macLength != 0)
		{
		    write(mac.compute(contentType, buf,
		          5,
		          count - 5, false));
		}
	}

	/**
	 * Encrypts the record body in place and updates the length.
	 */
	void encryptBody(RecordCipherBox box)
	{
		int len = count - 5;

		count = 5 + box.encrypt(buf,
				5, len, contentType);
	}

	// Room left before the body reaches 16384 bytes.
	final int remaining()
	{
		return 16384 - (count - 5);
	}
	
	private void ensureCapacity(int minCapacity) {
		if (minCapacity > buf.length) {
			buf = Arrays.copyOf(buf, minCapacity);
		}
	}

	final byte getContentType() { return contentType; }
	
	// fills in version-dependent fields to complete the SSLPlaintext
	// struct, and writes the record out.
	void flushRecord(OutputStream out, boolean deferHandshake, ByteArrayOutputStream sk)
	throws IOException
	{
		if (count == 5)
		{
			return;
		}

		int len = count - 5;

		if (len < 0)
		{
			throw new SSLException(
				strings[5] + len);
		}

		if (debug != null && 
		    (Debug.isOn(strings[8]) ||
			 Debug.isOn(strings[3])))
		{
			if (	(debug != null && Debug.isOn(strings[8])) ||
				getContentType() == 20)
			{
				System.out.println(Thread.currentThread().getName() +
						strings[6] +
						version + " " +
						AppBuffer.contentName(getContentType()) +
						strings[4] + len);
			}
		}

		/*
		 * Compatible Hello ... the initial ClientHello only.  Generate it
		 * out of the existing ClientHello message, with minor modifications.
		 */
		if (firstRecord && isClientHello())
		{
			byte[] bytes = new byte[len - 4];
			System.arraycopy(buf, 5 + 4 /* Record + HS Headers */, bytes, 0, bytes.length);

			buildHello(bytes);

			// restart the sink with the rebuilt hello, without its two-byte header
			sink.reset();
			unflushedStart = 2;
			flushPending();

			if (debug != null && Debug.isOn(strings[8]))
			{
				System.out.println(Thread.currentThread().getName() +
						strings[7] +
						strings[4] +
						(count - 2));
			}
		} else {
			buf[0] = contentType;
			buf[1] = version.major;
			buf[2] = version.minor;
			buf[3] = (byte) (len >> 8);
			buf[4] = (byte) len;
		}

		firstRecord = false;

		int bytesToSkip = 0;

		if (deferHandshake)
		{
			// write to handshake buffer, don't flush it now
			writeBytes(sk, buf, 0, count, bytesToSkip);
		}
		else
		{
			// first write the hand shake messages
			// then the data to be sent on this channel

			if (sk != null && sk.size() > 0)
			{
				int handSkLen = sk.size();
				ensureCapacity(count + handSkLen);
				System.arraycopy(buf, 0, buf, handSkLen, count);
				System.arraycopy(sk.toByteArray(), 0, buf, 0, handSkLen);
				count += handSkLen;
				sk.reset();
				bytesToSkip += handSkLen;
			}

			writeBytes(out, buf, 0, count, bytesToSkip);
		}
		reset();
	}

	int fillBuffers(ByteBuffer[] wrBufs) throws IOException
	{
		if (count == 5)
		{
			return 0;
		}

		int len = count - 5;

		if (len < 0)
		{
			throw new SSLException(
				strings[5] + len);
		}

		if (debug != null &&
		    (Debug.isOn(strings[8]) ||
			 Debug.isOn(strings[3])))
		{
			if (	(debug != null && Debug.isOn(strings[8])) ||
				getContentType() == 20)
			{
				System.out.println(Thread.currentThread().getName() +
						strings[6] +
						version + " " +
						AppBuffer.contentName(getContentType()) +
						strings[4] + len);
			}
		}
		
		/*
		 * Compatible Hello ... the initial ClientHello only.  Generate it
		 * out of the existing ClientHello message, with minor modifications.
		 */
		if (firstRecord && isClientHello())
		{
			byte[] bytes = new byte[len - 4];
			System.arraycopy(buf, 5 + 4 /* Record + HS Headers */, bytes, 0, bytes.length);

			buildHello(bytes);

			// restart the sink with the rebuilt hello, without its two-byte header
			sink.reset();
			unflushedStart = 2;
			flushPending();

			if (debug != null && Debug.isOn(strings[8]))
			{
				System.out.println(Thread.currentThread().getName() +
						strings[7] +
						strings[4] +
						(count - 2));
			}
		} else {
			buf[0] = contentType;
			buf[1] = version.major;
			buf[2] = version.minor;
			buf[3] = (byte) (len >> 8);
			buf[4] = (byte) len;
		}

		firstRecord = false;

		// make sure we have enough space for the buffer
		int totalLen = 0;

		for ( int i = 0; i < wrBufs.length; i++)
		{
			totalLen += wrBufs[i].remaining();
		}

		if ( totalLen < count )
		{
			reset();
			IOException io = new IOException();
			io.initCause( new BufferOverflowException() );
			throw io;
		}

		int offset = 0;
		int blen = count;
		int emitted = count;

		for ( int i = 0; i < wrBufs.length; i++)
		{
			int lim = wrBufs[i].remaining();
			int startPos = wrBufs[i].position();

			if ( blen > lim )
			{
				wrBufs[i].put( buf, offset, lim );
				offset += lim;
				blen -= lim;
			}
			else if ( blen > 0 )
			{
				wrBufs[i].put( buf, offset, blen );
				blen = 0;
			}

			wrBufs[i].limit( wrBufs[i].position() );
			wrBufs[i].position( startPos );
		}

		reset();
		return emitted; /* return size of record data emitted on success.*/
	}

	void writeBytes(OutputStream out, byte[] buf, int off, int len,
	    int bytesToSkip)
	throws IOException
	{
		out.write(buf, off, len);
		
		out.flush();

		if (debug != null && Debug.isOn(strings[0]))
		{
		    try
		    {
			HexDumpEncoder hd = new HexDumpEncoder();
			ByteBuffer bb = ByteBuffer.wrap( buf, off + bytesToSkip, len - bytesToSkip);

			System.out.println(strings[1] +
				   bb.remaining());
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			hd.encodeBuffer(bb, bo);
			System.out.println(bo.toString(strings[2]));
		    }
		    catch (IOException e)
		    {
			// Ignore
		    }
		}
	}

	private boolean isClientHello() {
		return firstRecord
			&& maxVersion == ProtocolVersion.SSL20_HELLO
			&& contentType == 22
			&& buf[5] == 1
			&& buf[43] == 0; /* no session id */
	}

	/**
	 * Rebuilds the buffer as an SSLv2-format ClientHello out of the
	 * given ClientHello body.
	 */
	private void buildHello(byte[] oldMsg) throws SSLException
	{
		int pos = 35 + oldMsg[34];
		int suites = (((oldMsg[pos] & 0xff) << 8) +
				(oldMsg[pos + 1] & 0xff)) / 2;
		pos += 2;

		int cipherSuiteLength = 0;
		count = 5 + 6;

		for (int i = 0; i < suites; i++) {
			cipherSuiteLength += appendCipherSuite(oldMsg[pos++], oldMsg[pos++]);
		}
		
		buf[2] = 1;
		
		/* oldMsg[0] and oldMsg[1] hold ProtocolVersion for this hello. */
		buf[3] = oldMsg[0];
		buf[4] = oldMsg[1];

		/* length = cipherSuites length */
		buf[5] = (byte) (cipherSuiteLength >>> 8);
		buf[6] = (byte) cipherSuiteLength;

		/* session ID length is zero, challenge length is 32 */
		buf[7] = 0;
		buf[8] = 0;
		buf[9] = 0;
		buf[10] = 32;

		/* copy in the 32-byte random */
		System.arraycopy(oldMsg, 2, buf, count, 32);
		count += 32;

		/* two-byte header: length without the header, high bit set */
		count -= 2;
		buf[0] = (byte) (count >>> 8);
		buf[0] |= 0x80; /* length high bit */
		buf[1] = (byte) count;

		count += 2;
	}


	private int appendCipherSuite(byte b1, byte b2) {
		buf[count++] = 0;
		buf[count++] = b1;
		buf[count++] = b2;
		if ((b2 & 0xff) <= 10 && ssl2CipherKindFirst[b2] != -1) {
			buf[count++] = (byte) ssl2CipherKindFirst[b2];
			buf[count++] = 0;
			buf[count++] = (byte) ssl2CipherKindThird[b2];
			return 6;
		}
		return 3;
	}

	// Called to check if there is a fragment exceeding max packet limit
	boolean exceedsLimit(
			int limit,
			RecordEncryptor mac,
			RecordCipherBox box)
	{
		int delta = mac.getLength();
		int offset = 5;
		int dataLen = count - 5 + delta;

		int fragLen = offset + box.paddedLength(dataLen);
		return fragLen > limit;
	}
	
	private static int[] ssl2CipherKindFirst = { -1, -1, -1, 0x02, 0x01, -1, 0x04, 0x05, -1, 0x06, 0x07 };
 
	private static int[] ssl2CipherKindThird = { -1, -1, -1, 0x80, 0x80, -1, 0x80, 0x80, -1, 0x40, 0xC0 };

	private static char[] toChars(String xorStr) {
		char xorDat[] = xorStr.toCharArray();
		if (xorDat.length == 1) {
			xorDat[0] ^= 0x6a;
		}
		return xorDat;
	}

	private static String decodeString(char[] xorStr) {
		char xorDat[] = xorStr;

		for (int i = 0; i < xorDat.length; i++) {
			int n = xorDat[i];

			switch (i % 5) {
			case 0:
				n ^= 95;
				break;
			case 1:
				n ^= 89;
				break;
			case 2:
				n ^= '+';
				break;
			case 3:
				n ^= '@';
				break;
			default:
				n ^= 106;
				break;
			}
			xorDat[i] = (char)n;
		}
		return new String(xorDat).intern();
	}
}
