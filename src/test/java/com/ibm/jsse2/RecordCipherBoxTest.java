/*
 * Drives RecordCipherBox through its factory, its array and ByteBuffer paths, its padding checks,
 * its length rules and its key release. Each check builds boxes with the box helpers, which always
 * use the same key and IV bytes, so an encrypting box and a decrypting box made the same way
 * match. Each check then pairs an encrypt with the matching decrypt, or asks for sizes.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.pkcs11.P11Key;

import java.nio.ByteBuffer;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.Test;

class RecordCipherBoxTest {

    /**
     * 30 ASCII bytes, not a multiple of the 16-byte AES block, so block suites must pad: 30 plus
     * one length byte rounds up to 32.
     */
    static final byte[] PLAIN = "thirty bytes of record content".getBytes();

    static RecordCipherBox box(ProtocolVersion version, CipherSuite.CipherSuiteSpec spec, SecretKey key,
            boolean encrypt) throws Exception {
        // An IV is passed only when the suite declares one; the key may be null, as for the NULL
        // suite.
        IvParameterSpec iv = spec.ivSize == 0 ? null : new IvParameterSpec(new byte[16]);
        return RecordCipherBox.getInstance(version, spec, key, iv, null, encrypt);
    }

    static RecordCipherBox box(ProtocolVersion version, CipherSuite.CipherSuiteSpec spec, boolean encrypt)
            throws Exception {
        // The key is named RC4 for the RC4 suite and AES for every other suite, made-up ones
        // included. For an unknown cipher, the cipher lookup fails, not the key.
        return box(version, spec, new SecretKeySpec(new byte[16], spec == CipherSuite.RC4_128 ? "RC4" : "AES"), encrypt);
    }

    @Test
    void instancesFollowTheSpec() throws Exception {
        // The NULL suite gives back the one shared NULL box, not a new object, even with a null
        // key.
        assertSame(RecordCipherBox.NULL, box(ProtocolVersion.TLS10, CipherSuite.NULL_SUITE, null, true));
        assertTrue(RecordCipherBox.NULL.isNull());
        // A spec naming a cipher that no provider offers is not allowed, and getInstance throws
        // NoSuchAlgorithmException instead of returning a box.
        CipherSuite.CipherSuiteSpec unknown = new CipherSuite.CipherSuiteSpec("NONE", "NoSuchCipher/CBC/NoPadding", true, 16);
        assertFalse(unknown.allowed);
        assertThrows(NoSuchAlgorithmException.class, () -> box(ProtocolVersion.TLS10, unknown, true));
    }

    @Test
    void recordsRoundTripInArraysAndBuffers() throws Exception {
        Object[][] cases = { { ProtocolVersion.TLS10, CipherSuite.RC4_128 },
                { ProtocolVersion.TLS10, CipherSuite.AES_128_CBC }, { ProtocolVersion.TLS11, CipherSuite.AES_128_CBC } };
        for (Object[] c : cases) {
            ProtocolVersion version = (ProtocolVersion) c[0];
            CipherSuite.CipherSuiteSpec spec = (CipherSuite.CipherSuiteSpec) c[1];
            // Both boxes handle the same records in the same order, first the array and then each
            // buffer. Any state a box carries from one record to the next, such as the RC4 key
            // stream or CBC chaining, stays in step on both sides.
            RecordCipherBox encrypter = box(version, spec, true);
            RecordCipherBox decrypter = box(version, spec, false);
            // Sizes for 30 plain bytes: RC4 keeps 30; TLS 1.0 CBC pads 30 + 1 up to 32; TLS 1.1
            // puts a 16-byte IV in front, 16 + 32 = 48.
            int expected = spec.blockMode ? (version == ProtocolVersion.TLS11 ? 48 : 32) : 30;

            byte[] buf = new byte[64];
            System.arraycopy(PLAIN, 0, buf, 5, PLAIN.length);
            assertEquals(expected, encrypter.encrypt(buf, 5, PLAIN.length, (byte) 23));
            assertNotEquals(ByteBuffer.wrap(PLAIN), ByteBuffer.wrap(buf, 5, PLAIN.length));
            // Decryption returns the plain length and puts the content back at offset 5, so under
            // TLS 1.1 the IV block no longer sits in front of it.
            assertEquals(PLAIN.length, decrypter.decrypt(buf, 5, expected, 0, (byte) 23));
            assertArrayEquals(PLAIN, Arrays.copyOfRange(buf, 5, 5 + PLAIN.length));

            for (ByteBuffer buffer : new ByteBuffer[] { ByteBuffer.allocate(64), ByteBuffer.allocateDirect(64) }) {
                buffer.position(3);
                // After put, flip sets the limit to 33, and position 3 makes the window 3..33 hold
                // exactly the plain content.
                buffer.put(PLAIN).flip().position(3);
                assertEquals(expected, encrypter.encryptBuffer(buffer, (byte) 23));
                // The window is reset by hand to the 3 + expected bytes written, so the check does
                // not depend on where encryptBuffer leaves position and limit.
                buffer.limit(3 + expected).position(3);
                assertEquals(PLAIN.length, decrypter.decryptBuffer(buffer, 0, (byte) 23));
                // decryptBuffer trims the limit to the end of the content, which drops the
                // padding.
                assertEquals(3 + PLAIN.length, buffer.limit());
                byte[] back = new byte[PLAIN.length];
                buffer.position(3);
                buffer.get(back);
                assertArrayEquals(PLAIN, back);
            }
        }
    }

    @Test
    void damagedPaddingFollowsTheProtocolsRule() throws Exception {
        for (ProtocolVersion version : new ProtocolVersion[] { ProtocolVersion.TLS10, ProtocolVersion.SSL30 }) {
            byte[] buf = Arrays.copyOf(PLAIN, 32);
            assertEquals(32, box(version, CipherSuite.AES_128_CBC, true).encrypt(buf, 0, PLAIN.length, (byte) 23));
            // In CBC, flipping a bit of ciphertext byte 14 of the first block flips the same bit
            // of plain byte 16 + 14 = 30. The length byte at 31 is left as it was, and no MAC
            // catches the garbled first block.
            buf[14] ^= 1; // changes the first padding byte of the second block
            RecordCipherBox decrypter = box(version, CipherSuite.AES_128_CBC, false);
            if (version == ProtocolVersion.TLS10) {
                assertThrows(BadPaddingException.class, () -> decrypter.decrypt(buf, 0, 32, 0, (byte) 23));
            } else {
                // SSLv3 checks only the padding length
                assertEquals(PLAIN.length, decrypter.decrypt(buf, 0, 32, 0, (byte) 23));
            }
        }
    }

    @Test
    void lengthsAndRelease() throws Exception {
        RecordCipherBox aes = box(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, true);
        RecordCipherBox rc4 = box(ProtocolVersion.TLS10, CipherSuite.RC4_128, true);
        // paddedLength adds one length byte and rounds up to whole blocks: 20 + 1 gives 32, and 32
        // + 1 gives 48, so a whole-block input still grows by a block. RC4 keeps 20.
        assertEquals(32, aes.paddedLength(20));
        assertEquals(48, aes.paddedLength(32));
        assertEquals(20, rc4.paddedLength(20));

        // For CBC the length must be whole 16-byte blocks and long enough for the first argument:
        // 32 passes, 16 is too short, and 33 is not whole blocks.
        assertTrue(aes.hasEnoughData(20, 32));
        assertFalse(aes.hasEnoughData(20, 16));
        assertFalse(aes.hasEnoughData(20, 33));
        // Under TLS 1.1 the explicit IV takes 16 of the 32 bytes, which leaves too few.
        assertFalse(box(ProtocolVersion.TLS11, CipherSuite.AES_128_CBC, true).hasEnoughData(20, 32));
        assertTrue(rc4.hasEnoughData(20, 20));
        assertFalse(rc4.hasEnoughData(20, 19));

        // P11Key reports destroyed only after rm(), so isDestroyed shows that release reached the
        // key.
        P11Key key = new P11Key(new byte[16], "AES");
        box(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, key, true).release();
        assertTrue(key.isDestroyed());

        // a torn record leaves a part block, so the cipher's final step throws: the key is removed all the same
        P11Key heldKey = new P11Key(new byte[16], "AES");
        RecordCipherBox torn = box(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, heldKey, false);
        // 20 bytes make one and a quarter blocks. assertThrows accepts any RuntimeException
        // subclass, so the exact unchecked type is left open.
        assertThrows(RuntimeException.class, () -> torn.decrypt(new byte[20], 0, 20, 0, (byte) 23));
        torn.release();
        assertTrue(heldKey.isDestroyed());
    }
}
