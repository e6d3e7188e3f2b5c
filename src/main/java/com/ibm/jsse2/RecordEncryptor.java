/*
 * Computes the MAC of each record for one direction with its own sequence counter, which compute
 * advances after each real record. The NULL instance has no Mac, reports a length of 0 and returns
 * an empty array.
 */
package com.ibm.jsse2;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

/**
 * The MAC of the records of one direction: the TLS HMAC over the sequence
 * number, the record header and the record data.
 */
final class RecordEncryptor
{
	/** No MAC, as for the NULL suite. */
	static final RecordEncryptor NULL = new RecordEncryptor();

	private final Mac mac;
	private final ProtocolVersion version;
	private final SequenceCounter sequence = new SequenceCounter();

	private RecordEncryptor()
	{
		this.mac = null;
		this.version = ProtocolVersion.UNKNOWN;
	}

	RecordEncryptor(String algorithm, SecretKey key, ProtocolVersion version)
	throws NoSuchAlgorithmException, InvalidKeyException
	{
		this.mac = Mac.getInstance(algorithm);
		this.mac.init(key);
		this.version = version;
	}

	int getLength()
	{
		return mac == null ? 0 : mac.getMacLength();
	}

	/** Computes the MAC; the sequence number advances unless simulated. */
	byte[] compute(byte type, byte[] buf, int offset, int length, boolean simulated)
	{
		if (mac == null)
		{
			return new byte[0];
		}
		// The MAC input is the 8-byte sequence number, then the type, the two version bytes, a
		// 2-byte length and the data. A 300-byte record gives length bytes 0x01 and 0x2C.
		mac.update(sequence.value());
		mac.update(new byte[] { type, version.major, version.minor,
				(byte) (length >> 8), (byte) length });
		mac.update(buf, offset, length);
		// A simulated call computes the same MAC without moving the counter, so the next real
		// record still gets this number.
		if (!simulated)
		{
			sequence.next();
		}
		return mac.doFinal();
	}
}
