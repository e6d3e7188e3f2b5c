/*
 * Wraps a single ByteBuffer as an InputStream, so reads, skips and available() work from the
 * buffer's position up to its limit and move that position forward. mark and reset use the
 * buffer's own mark. close does nothing, and the buffer stays usable afterwards.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class BufferInputStream extends InputStream {

    private static final int EOF = -1;
    protected ByteBuffer buffer;

    private static final Debug debug;
    private static final String[] strings;

    public BufferInputStream(ByteBuffer buf) {
	super();
	buffer = buf;
    }

    /**
     * n is clamped to the bytes remaining. For example, with 10 remaining, skip(25) advances by 10
     * and returns 10.
     */
    public long skip(long n) {
	n = n<buffer.remaining() ? n : buffer.remaining();
	buffer.position(buffer.position() + (int) n);
	return n;
    }

    public int available() {
	return buffer.remaining();
    }

    /**
     * The & 0xff makes a stored 0xFF come back as 255 rather than -1, which would look like end of
     * stream. An underflow means nothing remains, which maps to EOF.
     */
    public int read() {
	int b;
	try {
	    b = buffer.get() & 0xff;
	} catch (BufferUnderflowException bue) {
	    b = EOF;
	}
	return b;
    }

    /**
     * Copies min(length, remaining) bytes. EOF is returned only when the buffer is already empty,
     * so a call with length 0 and data left returns 0.
     */
    public int read(byte[] readBuf, int offset, int length) {
	int l = buffer.remaining();
	if (l > 0) {
	    if (length > l) {
	        length = l;
	    }
	    buffer.get(readBuf, offset, length);
	    return length;
	}
	if (debug != null && Debug.isOn(strings[1])) {
	    debug.println(strings[0]);
	}
	return EOF;
    }

    /**
     * Without a mark, the position is kept and a mark is set at 0, so a later reset rewinds to the
     * start.
     */
    public void reset() {
	try {
	    buffer.reset();
	} catch (InvalidMarkException ime) {
	    int pos = buffer.position();
	    buffer.position(0);
	    buffer.mark();
	    buffer.position(pos);
	}
    }

    public void close() throws IOException {
    }

    public boolean markSupported() {
	return true;
    }

    /**
     * readlimit is ignored because the whole buffer stays available.
     */
    public void mark(int readlimit) {
	buffer.mark();
    }

    /**
     * sliceIntoArray copies min(buf.length, remaining) bytes and advances the buffer. The slice
     * length is that count.
     */
    public int read(byte[] buf) throws IOException {
	if (!buffer.hasRemaining()) {
	    return EOF;
	}
	return BufferSlice.sliceIntoArray(buffer, buf).length;
    }

    public int hashCode() {
	return buffer.hashCode();
    }

    public boolean equals(Object o) {
	return buffer.equals(o);
    }

    public String toString() {
	return buffer.toString();
    }

    private static char[] xorToChars(String xorString) {
	char[] res = xorString.toCharArray();
	int len = res.length;
	if (len == 1) {
	    res[0] = (char) (res[0] ^ 26);
	}
	return res;
    }

    /**
     * Each char is XORed with a key chosen by its index mod 5, and the result is interned.
     */
    private static String xorToString(char[] buf) {
	int i = 0;
	while (i < buf.length) {
	    switch (i % 5) {
	    case 0:
		buf[i] = (char) (buf[i] ^ 21);
		break;
	    case 1:
		buf[i] = (char) (buf[i] ^ 102);
		break;
	    case 2:
		buf[i] = (char) (buf[i] ^ 42);
		break;
	    case 3:
		buf[i] = (char) (buf[i] ^ 55);
		break;
	    default:
		buf[i] = (char) (buf[i] ^ 26);
		break;
	    }
	    i++;
	}
	return new String(buf).intern();
    }

    static {
	// Built at class load; these supply the debug option name and the message printed at end of
	// stream.
	strings = new String[] {
	    xorToString(xorToChars("")), 
	    xorToString(xorToChars(""))
	};
	debug = Debug.getInstance(strings[1], xorToString(xorToChars("")));
    }
}
