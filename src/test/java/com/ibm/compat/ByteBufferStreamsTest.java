/*
 * Tests the ByteBuffer stream and slice helpers. BufferInputStream reads one buffer, and
 * MultiBufferInputStream reads a 4-byte and a 12-byte slice as one 16-byte stream. BufferSlice
 * must give digests, MACs, signatures and cipher output from several kinds of buffer that match
 * the plain array calls. It must also copy between arrays and buffers with the expected offsets
 * and bounds.
 */
package com.ibm.compat;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class ByteBufferStreamsTest {

    /**
     * 16 bytes make exactly one AES block. The 0xFF at index 3 must read back as 255, and index 3
     * is also the last byte of the first slice.
     */
    private static final byte[] DATA = { 1, 2, 3, (byte) 0xFF, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };

    private static ByteBuffer[] twoBuffers() {
        // slice gives each part its own position 0 and limit, so the multi-buffer stream has to
        // cross from the first buffer to the second at index 4.
        return new ByteBuffer[] { ByteBuffer.wrap(DATA, 0, 4).slice(), ByteBuffer.wrap(DATA, 4, 12).slice() };
    }

    @Test
    void bufferInputStreamReadsOneBuffer() throws Exception {
        BufferInputStream in = new BufferInputStream(ByteBuffer.wrap(DATA));
        byte[] all = new byte[DATA.length];
        assertEquals(DATA.length, in.read(all, 0, all.length));
        assertArrayEquals(DATA, all);
        // After the end, both single-byte and array reads return -1.
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(all));
    }

    @Test
    void bufferInputStreamRules() throws Exception {
        BufferInputStream in = new BufferInputStream(ByteBuffer.wrap(DATA));
        // Trace: read takes 1, skip passes 2 and 3, and read gives 0xFF as 255, leaving 16 - 4 =
        // 12. skip(100) is then cut to those 12, after which the stream reports -1.
        assertEquals(1, in.read());
        assertEquals(2, in.skip(2));
        assertEquals(255, in.read());
        assertEquals(12, in.available());
        assertEquals(12, in.skip(100));
        assertEquals(-1, in.read(new byte[1], 0, 1));

        in = new BufferInputStream(ByteBuffer.wrap(DATA));
        byte[] shortArray = new byte[3];
        assertEquals(3, in.read(shortArray));
        assertArrayEquals(new byte[] { 1, 2, 3 }, shortArray);
        in.mark(10); // marks the current position, 3
        assertEquals(255, in.read());
        assertEquals(5, in.read());
        // reset returns to position 3, so the next read repeats 255.
        in.reset();
        assertEquals(255, in.read());
    }

    @Test
    void multiBufferInputStreamReadsBuffersAsOne() throws Exception {
        MultiBufferInputStream in = new MultiBufferInputStream(twoBuffers());
        byte[] all = new byte[DATA.length];
        assertEquals(DATA.length, in.read(all));
        assertArrayEquals(DATA, all);
    }

    @Test
    void multiBufferInputStreamRules() throws Exception {
        MultiBufferInputStream in = new MultiBufferInputStream(twoBuffers());
        assertEquals(1, in.read());
        assertEquals(2, in.read());
        // The skip crosses the boundary, passing 3, 0xFF and 5. After 6 is read, 16 - 6 = 10 bytes
        // remain.
        assertEquals(3, in.skip(3));
        assertEquals(6, in.read());
        assertEquals(10, in.available());
        in.mark(8); // marks the current position
        assertEquals(7, in.read());
        in.reset();
        assertEquals(7, in.read());
        // With 7 consumed (read twice through mark and reset), 16 - 7 = 9 bytes are left, so
        // skip(100) returns 9.
        assertEquals(9, in.skip(100));
        assertEquals(-1, in.read());

        in = new MultiBufferInputStream(twoBuffers());
        assertEquals(3, in.skip(3));
        // Position 3 is the last byte of the first buffer, so the array read that follows starts
        // in the second buffer and yields DATA from index 4 to 9.
        assertEquals(255, in.read());
        byte[] part = new byte[5];
        assertEquals(5, in.read(part, 0, 5));
        assertArrayEquals(Arrays.copyOfRange(DATA, 4, 9), part);
    }

    private static ByteBuffer[] heapSlicedDirect() {
        // The second buffer is a slice starting at offset 3 of a larger array, so its backing
        // array offset is not zero. flip makes its 16 bytes readable from position 0.
        ByteBuffer sliced = ByteBuffer.wrap(new byte[DATA.length + 3]);
        sliced.position(3);
        sliced = sliced.slice().put(DATA).flip();
        return new ByteBuffer[] { ByteBuffer.wrap(DATA), sliced, BufferSlice.toBuffer(DATA, true) };
    }

    @Test
    void bufferSliceFeedsTheCryptoCalls() throws Exception {
        // Reference results come from the array forms of the same calls on DATA.
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        Cipher reference = Cipher.getInstance("AES/ECB/NoPadding");
        reference.init(Cipher.ENCRYPT_MODE, key);
        byte[] encrypted = reference.doFinal(DATA);
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(DATA);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(new byte[32], "HmacSHA256"));
        byte[] tag = mac.doFinal(DATA);
        java.security.KeyPair pair = java.security.KeyPairGenerator.getInstance("EC").generateKeyPair();

        for (ByteBuffer in : heapSlicedDirect()) {
            BufferSlice slice = BufferSlice.sliceOf(in);
            assertEquals(DATA.length, slice.length);

            MessageDigest md = MessageDigest.getInstance("SHA-256");
            slice.updateDigest(md, in);
            assertArrayEquals(digest, md.digest());

            slice.updateMac(mac, in);
            // doFinal also resets the Mac, so the same instance serves every buffer in the loop.
            assertArrayEquals(tag, mac.doFinal());

            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(pair.getPrivate());
            slice.updateSignature(signer, in);
            Signature verifier = Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(pair.getPublic());
            verifier.update(DATA);
            // An ECDSA signature is randomized and can't be compared byte for byte, so it is
            // checked by verifying it against DATA.
            assertEquals(true, verifier.verify(signer.sign()));

            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            ByteBuffer out = ByteBuffer.allocate(DATA.length);
            slice.cipherUpdate(cipher, in, out);
            assertArrayEquals(encrypted, out.array());
            // Re-initialising restarts the cipher, so the counting form encrypts the same 16 bytes
            // from scratch. It returns the number of bytes written, 16.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            out.clear();
            assertEquals(DATA.length, slice.cipherUpdateCount(cipher, in, out));
            assertArrayEquals(encrypted, out.array());
            // empty input or less than a block gives no output yet
            cipher.init(Cipher.ENCRYPT_MODE, key);
            out.clear();
            slice.cipherUpdate(cipher, ByteBuffer.allocate(0), out);
            assertEquals(0, slice.cipherUpdateCount(cipher, ByteBuffer.allocate(0), out));
            // AES in ECB mode buffers partial blocks. Empty input and the first 8 bytes give 0
            // bytes out, and the next 8 complete the block, so all 16 encrypted bytes appear at
            // once.
            assertEquals(0, slice.cipherUpdateCount(cipher, ByteBuffer.wrap(DATA, 0, 8), out));
            assertEquals(DATA.length, slice.cipherUpdateCount(cipher, ByteBuffer.wrap(DATA, 8, 8), out));
            assertArrayEquals(encrypted, out.array());
        }
    }

    @Test
    void bufferSliceCopiesBetweenArraysAndBuffers() {
        byte[] target = new byte[8];
        // Copies the buffer's first 4 bytes into target starting at index 2, leaving the other
        // bytes 0.
        BufferSlice into = BufferSlice.sliceInto(ByteBuffer.wrap(DATA), target, 2, 4);
        assertEquals(4, into.length);
        assertArrayEquals(new byte[] { 0, 0, 1, 2, 3, (byte) 0xFF, 0, 0 }, target);

        ByteBuffer range = BufferSlice.toBufferRange(DATA, 4, 3, false);
        assertEquals(ByteBuffer.wrap(new byte[] { 5, 6, 7 }), range);
        // Offset 10 plus length 7 runs past the 16-byte array, so the range is refused.
        assertThrows(IllegalArgumentException.class, () -> BufferSlice.toBufferRange(DATA, 10, 7, true));

        assertEquals(ByteBuffer.wrap(DATA), BufferSlice.wrapArray(DATA));
        ByteBuffer wrapped = BufferSlice.wrapRange(DATA, 4, 3);
        // wrapRange keeps the whole array with position 4, yet it equals range because ByteBuffer
        // equality compares only the remaining bytes 5, 6 and 7.
        assertEquals(4, wrapped.position());
        assertEquals(range, wrapped);
    }
}
