/*
 * Presents an array of ByteBuffers as one InputStream, read in array order. index marks the first
 * buffer that may still hold data, and reads, skips and available() all begin there and move it
 * forward. Each buffer's own position records how much of it has been consumed. mark and reset act
 * on the individual buffers' marks.
 */
package com.ibm.compat;

import com.ibm.jsse2.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.InvalidMarkException;

public class MultiBufferInputStream extends InputStream {

    private static final int EOF = -1;
    protected ByteBuffer[] buffers;            
    private int index = 0;

    private static final Debug debug;
    private static final String[] strings;

    public MultiBufferInputStream(ByteBuffer[] bufs) {
	super();
	buffers = bufs;
    }


    /**
     * Drains buffers until the remainder fits in one. For example, with 5 and 10 remaining,
     * skip(8) drains the first, moves the second by 3, sets index to 1 and returns 8. If n exceeds
     * the total, every buffer from index on is drained and the total is returned.
     */
    public long skip(long n) {
	long skipped = 0;
	for (int i = index; i<buffers.length; i++) {
	    if (n <= buffers[i].remaining()) {
		skipped += n;
		buffers[i].position(buffers[i].position() + (int) n);
		index = i;
		break;
	    } else {
		n = n - buffers[i].remaining();
		skipped += buffers[i].remaining();
		buffers[i].position(buffers[i].limit());
	    }
	}
	return skipped;
    }

    public int available() {
	int avail = 0;
	for (int i = index; i < buffers.length; i++) {
	    avail += buffers[i].remaining();
	}
	return avail;
    }

    /**
     * An underflow moves on to the next buffer. EOF is returned only after the last buffer
     * underflows, and index is then left on it.
     */
    public int read() {
	int b = 0;
	for (int i = index; i < buffers.length; i++) {
	    try {
		b = buffers[i].get() & 0xff;
		index = i;
		break;
	    } catch (BufferUnderflowException bue) {
		if (i == buffers.length - 1) {
		    b = EOF;
		    index = i;
		} 
	    }
	}
	return b;
    }

    /**
     * When index is the last buffer, this acts like a single-buffer read. Otherwise it fills from
     * successive buffers: with 3 and 10 remaining, a request for 5 copies 3 and then 2, sets index
     * to 1 and returns 5. Empty buffers are passed over, and EOF comes only if nothing was copied
     * and the last buffer is empty.
     */
    public int read(byte[] readBuf, int offset, int length) {
	if (index == buffers.length - 1) {
	    int len = buffers[index].remaining();
	    if (len > 0) {
		if (length > len) {
		    length = len;
		}
		buffers[index].get(readBuf, offset, length);
		return length;
	    }
	    if (debug != null && Debug.isOn(strings[1])) {
		debug.println(strings[0]);
	    }
	    return EOF;
	} else {
	    int bytesRead = 0;
	    for (int i = index; i<buffers.length; i++) {
		int rem = buffers[i].remaining();
		if (length <= rem) {
		    buffers[i].get(readBuf, offset, length);
		    index = i;
		    return bytesRead + length;
		} else {
		    if (rem == 0) {
			if (i == buffers.length - 1) {
			    index = i;
			    return bytesRead > 0 ? bytesRead : EOF;
			}
		    } else {
			buffers[i].get(readBuf, offset, rem);
			bytesRead += rem;
			offset += rem;
			length = length - rem;
		    }
		}
	    }
	    return bytesRead;
	}
    }

    /**
     * Every buffer that has a mark is rewound to it, but index itself is not changed. If the last
     * buffer has no mark, the buffer at index gets a mark at 0 and keeps its position.
     */
    public void reset() {
	for (int i = 0; i < buffers.length; i++) {
	    try {
		buffers[i].reset();
	    } catch (InvalidMarkException ime) {
		if (i==buffers.length - 1) {
		    int pos = buffers[index].position();
		    buffers[index].position(0);
		    buffers[index].mark();
		    buffers[index].position(pos);
		}
	    }
	}
    }

    public void close() throws IOException {
    }

    public boolean markSupported() {
	return true;
    }

    /**
     * Only the current buffer is marked, and readlimit is ignored.
     */
    public void mark(int readlimit) {
	buffers[index].mark();
    }

    public int read(byte[] buf) throws IOException {
	return read(buf, 0, buf.length);
    }

    public int hashCode() {
	return buffers.hashCode();
    }

    public boolean equals(Object o) {
	return buffers.equals(o);
    }

    public String toString() {
	return buffers.toString();
    }

    private static char[] xorToChars(String xorString) {
	char[] res = xorString.toCharArray();
	int len = res.length;
	if (len == 1) {
	    res[0] = (char) (res[0] ^ 51);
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
		buf[i] = (char) (buf[i] ^ 66);
		break;
	    case 1:
		buf[i] = (char) (buf[i] ^ 74);
		break;
	    case 2:
		buf[i] = (char) (buf[i] ^ 75);
		break;
	    case 3:
		buf[i] = (char) (buf[i] ^ 105);
		break;
	    default:
		buf[i] = (char) (buf[i] ^ 51);
		break;
	    }
	    i++;
	}
	return new String(buf).intern();
    }

    static {
	// Built at class load; these supply the debug option name and the end-of-stream message.
	strings = new String[] {
	    xorToString(xorToChars("")), 
	    xorToString(xorToChars(""))
	};
	debug = Debug.getInstance(strings[1], xorToString(xorToChars("")));
    }

}
