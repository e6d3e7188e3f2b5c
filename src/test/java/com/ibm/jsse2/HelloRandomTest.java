/*
 * Tests HelloRandom. Built from a SecureRandom, its first four bytes hold the current time in
 * seconds and the rest come from the generator. It writes the same bytes to a byte array or into
 * an output record and reads them back from an InputSource. dump prints the time followed by each
 * byte.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

class HelloRandomTest {

    @Test
    void randomCarriesTheTimeAndRoundTrips() throws Exception {
        long before = System.currentTimeMillis() / 1000;
        HelloRandom random = new HelloRandom(new SecureRandom());
        // The first four bytes are read as a big-endian int, in seconds, and must fall between
        // clock readings taken before and after.
        long time = ByteBuffer.wrap(random.bytes).getInt();
        assertTrue(time >= before && time <= System.currentTimeMillis() / 1000);
        byte[] rest = Arrays.copyOfRange(random.bytes, 4, 32);
        // The remaining 28 bytes must differ between two instances, showing they come from the
        // generator.
        assertFalse(Arrays.equals(rest, Arrays.copyOfRange(new HelloRandom(new SecureRandom()).bytes, 4, 32)));

        OutputTarget2 collected = new OutputTarget2();
        random.writeTo(collected);
        assertArrayEquals(random.bytes, collected.toByteArray());

        OutputRecord record = new OutputRecord((byte) 22);
        random.writeTo(new OutputTarget(record));
        // In a record, the bytes sit after the 5-byte header, at indices 5 to 37.
        assertArrayEquals(random.bytes, Arrays.copyOfRange(record.toByteArray(), 5, 37));

        assertArrayEquals(random.bytes, new HelloRandom(new InputSource(collected.toByteArray())).bytes);
    }

    @Test
    void dumpPrintsTheTimeAndTheRandomBytes() throws Exception {
        // The leading bytes 0, 0, 1, 0 make the time 256, and the final 255 shows that bytes print
        // unsigned.
        HelloRandom random = new HelloRandom(new InputSource(new byte[] { 0, 0, 1, 0, 4, 5, 6, 7, 8, 9, 10, 11,
                12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, (byte) 255 }));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        random.dump(new PrintStream(out, true));
        // the labels and separators are hidden strings, blank here
        assertEquals("256 456789101112131415161718192021222324252627282930255" + System.lineSeparator(), out.toString());
    }
}
