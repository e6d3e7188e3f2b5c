/*
 * Writes TLS 1.0 records with OutputRecord into a byte stream and reads them back through
 * SSLSocketImpl over a loopback socket pair. Each record is MACed, then encrypted, then flushed.
 * receive writes the whole stream and closes the sending end before returning, so readRecord finds
 * complete records followed by end of stream. The accepted socket is kept in a field that close()
 * shuts after each test, so every test must call receive. Sender and receiver always get separate
 * RecordEncryptor and RecordCipherBox objects built from the same keys.
 */
package com.ibm.jsse2;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SSLSocketImplTest {

    /**
     * 20-byte HmacSHA1 key that both ends use, except where a wrong MAC is wanted.
     */
    static final SecretKeySpec MAC_KEY = new SecretKeySpec(new byte[20], "HmacSHA1");

    private Socket reading;

    /** Sends the bytes over a socket on localhost and gives the reading side. */
    private SSLSocketImpl receive(byte[] wire, RecordCipherBox cipher, RecordEncryptor mac) throws Exception {
        // Port 0 picks a free port, and a backlog of 1 is enough for the one connection. Closing
        // the sending socket at the end of this block gives the reader its end of stream after the
        // bytes.
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
                Socket sending = new Socket(server.getInetAddress(), server.getLocalPort())) {
            reading = server.accept();
            sending.getOutputStream().write(wire);
        }
        // Only the server socket and the sending side are closed; the accepted socket stays open
        // for the test.
        return new SSLSocketImpl(reading, cipher, mac);
    }

    @AfterEach
    void close() throws IOException {
        reading.close();
    }

    static RecordEncryptor mac() throws Exception {
        // Gives a new object on each call, so the sending and receiving sides never share one.
        return new RecordEncryptor("HmacSHA1", MAC_KEY, ProtocolVersion.TLS10);
    }

    static void send(OutputRecord record, RecordEncryptor mac, RecordCipherBox cipher, ByteArrayOutputStream wire)
            throws IOException {
        // The MAC comes first, over the plain body; it is then encrypted together with the body,
        // so its 20 bytes count toward the padded size.
        record.writeMac(mac);
        record.encryptBody(cipher);
        record.flushRecord(wire, false, null);
    }

    @Test
    void protectedRecordsReachTheReceivingSide() throws Exception {
        SecretKeySpec key = new SecretKeySpec(new byte[16], "AES");
        IvParameterSpec iv = new IvParameterSpec(new byte[16]);
        RecordCipherBox encrypter = RecordCipherBox.getInstance(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, key, iv, null, true);
        RecordEncryptor mac = mac();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();

        // Handshake message of type 20 with a 3-byte length of 2 and two body bytes, six bytes in
        // all.
        byte[] finished = { 20, 0, 0, 2, 9, 9 };
        OutputRecord handshake = OutputRecordTest.record(22, finished);
        OutputSink sink = new OutputSink();
        handshake.setSink(sink);
        handshake.writeMac(mac);
        // writeMac hands the record's body to the sink set just before it, without the header.
        assertArrayEquals(finished, sink.toByteArray());
        // 5 header bytes + 6 body bytes + 20 HmacSHA1 bytes = 31.
        assertEquals(5 + finished.length + 20, handshake.size());
        handshake.encryptBody(encrypter);
        // 6 + 20 = 26, plus one length byte is 27, rounded up to two AES blocks, 32, behind the
        // 5-byte header.
        assertEquals(5 + 32, handshake.size());
        handshake.flushRecord(wire, false, null);
        // 16 data bytes + 20 MAC bytes + 1 = 37 pads to 48. The same encrypter follows the
        // handshake record, matching the order the receiving box reads them in.
        send(OutputRecordTest.record(23, "application data".getBytes()), mac, encrypter, wire);

        SSLSocketImpl socket = receive(wire.toByteArray(),
                RecordCipherBox.getInstance(ProtocolVersion.TLS10, CipherSuite.AES_128_CBC, key, iv, null, false), mac());
        AppBuffer buffer = new AppBuffer();
        // The first record is the handshake one, which leaves no application data in the buffer.
        socket.readRecord(buffer);
        assertFalse(buffer.hasAppData());
        socket.readRecord(buffer);
        byte[] data = new byte[64];
        assertEquals(16, buffer.read(data, 0, 64));
        assertArrayEquals("application data".getBytes(), Arrays.copyOf(data, 16));
    }

    @Test
    void applicationDataThenCloseNotify() throws Exception {
        RecordEncryptor mac = mac();
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // With the NULL cipher the records go unencrypted but still carry the MAC.
        send(OutputRecordTest.record(23, (byte) 'h', (byte) 'i'), mac, RecordCipherBox.NULL, wire);
        // Alert record, type 21, with level 1 (warning) and description 0 (close_notify).
        send(OutputRecordTest.record(21, (byte) 1, (byte) 0), mac, RecordCipherBox.NULL, wire);

        SSLSocketImpl socket = receive(wire.toByteArray(), RecordCipherBox.NULL, mac());
        AppBuffer buffer = new AppBuffer();
        socket.readRecord(buffer);
        assertTrue(buffer.hasAppData());
        assertEquals(2, buffer.available());
        assertFalse(socket.checkEOF());
        socket.readRecord(buffer);
        assertTrue(socket.checkEOF());
    }

    @Test
    void endOfStreamIsEof() throws Exception {
        // Only 3 of the 5 header bytes arrive (type 23, version 3.1) before the sender closes.
        // readRecord returns without throwing, and the socket then reports EOF.
        SSLSocketImpl socket = receive(new byte[] { 23, 3, 1 }, RecordCipherBox.NULL, mac());
        socket.readRecord(new AppBuffer());
        assertTrue(socket.checkEOF());
    }

    @Test
    void badMacIsAnSslException() throws Exception {
        ByteArrayOutputStream wire = new ByteArrayOutputStream();
        // The sender's one-byte MAC key differs from the receiver's, so the MAC check on reading
        // fails with SSLException.
        send(OutputRecordTest.record(23, (byte) 'h', (byte) 'i'),
                new RecordEncryptor("HmacSHA1", new SecretKeySpec(new byte[] { 1 }, "HmacSHA1"), ProtocolVersion.TLS10),
                RecordCipherBox.NULL, wire);
        SSLSocketImpl socket = receive(wire.toByteArray(), RecordCipherBox.NULL, mac());
        assertThrows(SSLException.class, () -> socket.readRecord(new AppBuffer()));

        // handleException wraps an exception that is not an IOException in an SSLException that
        // keeps it as the cause, and closes the underlying socket. An IOException is thrown back
        // as the same object.
        SSLException wrapped = assertThrows(SSLException.class, () -> socket.handleException(new IllegalStateException()));
        assertTrue(reading.isClosed());
        IOException io = new IOException();
        assertSame(io, assertThrows(IOException.class, () -> socket.handleException(io)));
        assertTrue(wrapped.getCause() instanceof IllegalStateException);
    }
}
