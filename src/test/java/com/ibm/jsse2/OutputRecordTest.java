/*
 * Tests OutputRecord: header framing and flushing, deferral of a handshake record until the next
 * flush, spreading a record over ByteBuffers, size limits with and without an AES CBC cipher, and
 * sending the first client hello in SSLv2 form. The helper record builds a record of a type with
 * its body already written.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class OutputRecordTest {

    static OutputRecord record(int type, byte... body) {
        OutputRecord record = new OutputRecord((byte) type);
        record.write(body, 0, body.length);
        return record;
    }

    @Test
    void plainRecordFlushesBehindItsHeader() throws Exception {
        OutputRecord record = record(23, (byte) 'h', (byte) 'i');
        assertFalse(record.isEmpty());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.flushRecord(out, false, null);
        // The header is type 23, version bytes 3 and 1, and a two-byte length of 2, followed by
        // the body.
        assertArrayEquals(new byte[] { 23, 3, 1, 0, 2, 'h', 'i' }, out.toByteArray());
        assertTrue(record.isEmpty());
        // Flushing leaves the record empty, and flushing an empty record writes nothing, so the
        // size stays at 7.
        record.flushRecord(out, false, null);
        assertEquals(7, out.size());
    }

    @Test
    void deferredHandshakeGoesOutBeforeTheNextRecord() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayOutputStream deferred = new ByteArrayOutputStream();
        // With the defer flag set, the whole record lands in deferred and nothing reaches out.
        record(22, (byte) 1).flushRecord(out, true, deferred);
        assertEquals(0, out.size());
        assertArrayEquals(new byte[] { 22, 3, 1, 0, 1, 1 }, deferred.toByteArray());

        record(23, (byte) 2).flushRecord(out, false, deferred);
        // The next flush writes the deferred bytes first, then its own record, and empties
        // deferred.
        assertArrayEquals(new byte[] { 22, 3, 1, 0, 1, 1, 23, 3, 1, 0, 1, 2 }, out.toByteArray());
        assertEquals(0, deferred.size());
    }

    @Test
    void fillBuffersSpreadsTheRecord() throws Exception {
        ByteBuffer[] buffers = { ByteBuffer.allocate(4), ByteBuffer.allocateDirect(8) };
        // A 3-byte body makes 5 + 3 = 8 bytes. The first four header bytes fill the 4-byte buffer,
        // and the length byte 3 and the body go to the second.
        assertEquals(8, record(23, new byte[] { 1, 2, 3 }).fillBuffers(buffers));
        assertEquals(ByteBuffer.wrap(new byte[] { 23, 3, 1, 0 }), buffers[0]);
        assertEquals(ByteBuffer.wrap(new byte[] { 3, 1, 2, 3 }), buffers[1]);

        OutputRecord record = record(23, new byte[10]);
        // A 15-byte record against 14 bytes of room fails with an IOException caused by
        // BufferOverflowException, and the record is emptied all the same.
        IOException e = assertThrows(IOException.class,
                () -> record.fillBuffers(new ByteBuffer[] { ByteBuffer.allocate(8), ByteBuffer.allocate(6) }));
        assertInstanceOf(BufferOverflowException.class, e.getCause());
        assertTrue(record.isEmpty());
    }

    @Test
    void sizeAndTypeQueries() throws Exception {
        OutputRecord alert = record(21, (byte) 1, (byte) 0);
        // The body 1, 0 matches code 0 but not 40, and the same body in a handshake record does
        // not count as an alert.
        assertTrue(alert.isAlert((byte) 0));
        assertFalse(alert.isAlert((byte) 40));
        assertFalse(record(22, (byte) 1, (byte) 0).isAlert((byte) 0));

        OutputRecord record = record(23, new byte[10]);
        // The 16384-byte limit less the 10 bytes written leaves 16374.
        assertEquals(16374, record.remaining());
        assertFalse(record.exceedsLimit(15, RecordEncryptor.NULL, RecordCipherBox.NULL));
        // Without a cipher the record is 5 + 10 = 15 bytes, so a limit of 15 holds and 14 is
        // exceeded.
        assertTrue(record.exceedsLimit(14, RecordEncryptor.NULL, RecordCipherBox.NULL));
        RecordCipherBox aes = RecordCipherBox.getInstance(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC,
                new SecretKeySpec(new byte[16], "AES"), new IvParameterSpec(new byte[16]), null, true);
        assertFalse(record.exceedsLimit(21, RecordEncryptor.NULL, aes));
        // AES CBC pads the 10 bytes to one 16-byte block, which with the header gives 21. A limit
        // of 21 therefore holds and 20 is exceeded.
        assertTrue(record.exceedsLimit(20, RecordEncryptor.NULL, aes));

        record.reset();
        assertTrue(record.isEmpty());
        assertEquals(16384, record.remaining());
    }

    @Test
    void firstClientHelloGoesOutInSsl2Form() throws Exception {
        byte[] random = new byte[32];
        Arrays.fill(random, (byte) 7);
        ByteArrayOutputStream hello = new ByteArrayOutputStream();
        hello.write(new byte[] { 1, 0, 0, 47, 3, 1 });
        hello.write(random);
        // no session id; RSA_WITH_RC4_128_MD5, RSA_WITH_AES_128_CBC_SHA, RSA_WITH_3DES_EDE_CBC_SHA; null compression
        hello.write(new byte[] { 0, 0, 6, 0, 4, 0, 0x2F, 0, 0x0A, 1, 0 });
        OutputRecord record = new OutputRecord((byte) 22);
        // With SSL20_HELLO as the maximum version, the first flush re-encodes the client hello in
        // SSLv2 form.
        record.setMaxVersion(ProtocolVersion.SSL20_HELLO);
        OutputSink sink = new OutputSink();
        record.setSink(sink);
        record.write(hello.toByteArray(), 0, hello.size());

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        record.flushRecord(out, false, null);

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        // Two-byte header 0x80, 56: top bit set, length 56. Then type 1, version 3 and 1, spec
        // length 15, session id length 0, challenge length 32. Five three-byte cipher specs and
        // the 32 random bytes as challenge follow, so 1 + 2 + 2 + 2 + 2 + 15 + 32 = 56.
        expected.write(new byte[] { (byte) 0x80, 56, 1, 3, 1, 0, 15, 0, 0, 0, 32,
                0, 0, 4, 1, 0, (byte) 0x80, 0, 0, 0x2F, 0, 0, 0x0A, 7, 0, (byte) 0xC0 });
        expected.write(random);
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
        // The sink receives the SSLv2 message without its two-byte header, bytes 2 to 58.
        assertArrayEquals(Arrays.copyOfRange(expected.toByteArray(), 2, 58), sink.toByteArray());

        // only the first record
        record.write(hello.toByteArray(), 0, hello.size());
        out.reset();
        record.flushRecord(out, false, null);
        // Only the first record is re-encoded, so the second goes out with a normal header
        // starting with type 22.
        assertEquals(22, out.toByteArray()[0]);
    }
}
