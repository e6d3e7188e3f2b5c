/*
 * Exposes a ByteBuffer's bytes as a (data, offset, length) range so they can go to the array-based
 * update methods. sliceOf reads the remaining bytes without moving the buffer's position: it
 * shares the backing array when one is accessible and copies otherwise. sliceInto and
 * sliceIntoArray instead copy into a caller's array and consume the input. toBuffer and
 * toBufferRange copy arrays into new read-ready buffers, while wrapArray and wrapRange share the
 * array. The constructor is private, so the instance update methods are reached only through a
 * slice from these factories, and they never read its fields.
 */
package com.ibm.compat;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.SignatureException;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.ShortBufferException;

/*
 * Allows ByteBuffer I/O through the byte[] crypto primitives. 
 */

public class BufferSlice {

    /**
     * data may be the source buffer's backing array, so writing through it changes that buffer.
     */
    public byte[] data;
    public int offset;
    public int length;

    public final static int NONE = -1;
    /**
     * Set to false in the static block, so the diagnostic prints below run only if that assignment
     * changes.
     */
    private static boolean debug;
    private static final String[] strings;

    private BufferSlice() {
    }

    /**
     * Since sliceOf restores the position, the digest consumes inBuf's remaining bytes without
     * advancing inBuf.
     */
    public void updateDigest(MessageDigest dig, ByteBuffer inBuf) {
	BufferSlice  inSlice = BufferSlice.sliceOf(inBuf);
	dig.update(inSlice.data, inSlice.offset, inSlice.length);
    }

    public void updateSignature(Signature sig, ByteBuffer inBuf)
	throws SignatureException {
	BufferSlice inSlice = BufferSlice.sliceOf(inBuf);
	sig.update(inSlice.data, inSlice.offset, inSlice.length);
    }

    /**
     * cipher.update may return null when it has no output yet; the loop then writes nothing. Each
     * put is relative, so outBuf must have room for all output or put throws
     * BufferOverflowException.
     */
    public void cipherUpdate(Cipher cipher, ByteBuffer inBuf, ByteBuffer outBuf)
	throws IllegalStateException, ShortBufferException {
	BufferSlice inSlice = BufferSlice.sliceOf(inBuf);
	byte[] outArr = cipher.update(inSlice.data, inSlice.offset, 
				      inSlice.length);
	for (int i=0; outArr != null && i < outArr.length; i++) {
	    outBuf.put(outArr[i]);
	}
    }

    /**
     * Returns the bytes written. For example, outBuf at position 4 receiving 16 bytes returns 20 -
     * 4 = 16.
     */
    public int cipherUpdateCount(Cipher cipher, ByteBuffer inBuf, 
				 ByteBuffer outBuf) throws IllegalStateException, 
				 ShortBufferException {
	int start = outBuf.position();
	BufferSlice inSlice = BufferSlice.sliceOf(inBuf);
	byte[] outArr = cipher.update(inSlice.data, inSlice.offset, 
				      inSlice.length);
	for (int i=0; outArr != null && i < outArr.length; i++) {
	    outBuf.put(outArr[i]);
	}
	return outBuf.position() - start;
    }

    public void updateMac(Mac mac, ByteBuffer inBuf)
	throws IllegalStateException {
	BufferSlice inSlice = BufferSlice.sliceOf(inBuf);
	mac.update(inSlice.data, inSlice.offset, inSlice.length);
    }

    public static BufferSlice sliceOf(ByteBuffer input) {
        BufferSlice result = new BufferSlice();
	/* Check to see if ByteBuffer has a byte array. If it does, it can 
	   be used directly. */
	if (input.hasArray()) {
	    // If array() throws, data stays null and the copy path below handles the buffer.
	    try {
		result.data = input.array();
		// arrayOffset covers buffers that start partway into their array. For example, arrayOffset
		// 8 with position 3 gives offset 11.
		result.offset = input.arrayOffset() + input.position();
		result.length = input.remaining();
		if (debug) {
		    System.out.println(strings[1] + result.length);
		    System.out.println(strings[2] + input.arrayOffset());
		}
	    } catch (Exception e) { // UnsupportedOperationException
	    }
	}
	// Reached for direct or read-only buffers. Their bytes are copied into a new array of exactly
	// remaining() bytes.
	if (result.data == null) {
	    // otherwise, create empty array and copy into it 
	    result.offset = 0;
	    result.length = input.remaining();
	    if (debug) {
		System.out.println(strings[0] + result.length);
	    }
	    result.data = new byte[result.length];
	    if (result.length > 0) {
		// The position is saved and restored so sliceOf leaves the input unread, matching the
		// shared-array path.
		int position = input.position();
		input.get(result.data, 0, result.length);
		input.position(position);
	    }
	}
	return result;
    }

    /**
     * Copies min(remaining, maxLength) bytes into target at offset and advances input. For
     * example, 100 remaining with maxLength 64 copies 64 and leaves 36. The returned slice's data
     * is target itself.
     */
    public static BufferSlice sliceInto(ByteBuffer input,
					byte[] target, int offset, int maxLength)
    {
	BufferSlice result = new BufferSlice();
	result.data = target;
	result.offset = offset;
	int remaining = input.remaining();
	result.length = remaining < maxLength ? remaining : maxLength;
	if (debug) {
	    System.out.println(strings[3] + result.length);
	}
	if (result.length > 0) {
	    input.get(result.data, offset, result.length);
	}
	return result;
    }

    public static BufferSlice sliceIntoArray(ByteBuffer input, byte[] target) {
	return sliceInto(input, target, 0, target.length);
    }

    public static ByteBuffer toBuffer(byte[] bytes, boolean direct) {
	return BufferSlice.toBufferRange(bytes, 0, bytes.length, direct);
    }

    /**
     * The new buffer holds its own copy of the bytes. flip sets its position to 0 and its limit to
     * length, so it is ready to read.
     */
    public static ByteBuffer toBufferRange(byte[] bytes, int offset, int length, 
	boolean direct) {

	if (offset < 0 || length + offset > bytes.length) {
	    throw new IllegalArgumentException();
	}
	ByteBuffer buffer;
	if (direct) {
	    buffer = ByteBuffer.allocateDirect(length);
	} else {
	    buffer = ByteBuffer.allocate(length);
	}
	buffer.put(bytes, offset, length);
	buffer.flip();
	return buffer;
    }
    
    public static ByteBuffer wrapArray(byte[] bytes) {
	return wrapRange(bytes, 0, bytes.length);
    }
    
    /**
     * The buffer shares the array: its position is offset, its limit is offset+length, and its
     * capacity is the full array length.
     */
    public static ByteBuffer wrapRange(byte[] bytes, int offset, int length) {
	return ByteBuffer.wrap(bytes, offset, length);
    }

    /**
     * Each char is XORed with a key chosen by its index mod 5, and the result is interned.
     */
    private static String xorToString(String xorString) {
	char[] buf = xorString.toCharArray();
	int i = 0;
	while (i < buf.length) {
	    switch (i % 5) {
	    case 0:
		buf[i] = (char) (buf[i] ^ 119);
		break;
	    case 1:
		buf[i] = (char) (buf[i] ^ 78);
		break;
	    case 2:
		buf[i] = (char) (buf[i] ^ 65);
		break;
	    case 3:
		buf[i] = (char) (buf[i] ^ 18);
		break;
	    default:
		buf[i] = (char) (buf[i] ^ 119);
		break;
	    }
	    i++;
	}
	return new String(buf).intern();
    }

    static {
	// Diagnostic message prefixes, used only when debug is true.
	strings = new String[] {
	    xorToString(""), 
	    xorToString(""), 
	    xorToString(""), 
	    xorToString("")
	};
	debug = false;
    }
}
