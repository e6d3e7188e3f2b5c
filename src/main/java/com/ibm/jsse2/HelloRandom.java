package com.ibm.jsse2;

import java.io.IOException;
import java.io.PrintStream;
import java.security.SecureRandom;

/**
 * This class encapsulates the two forms of Random Hello values,
 * as found in ClientHello and ServerHello messages.
 */
final class HelloRandom
{

    byte[]	bytes;

	/** Builds a random whose first four bytes hold the current time in seconds. */
	HelloRandom(SecureRandom rand)
	{
		long now = System.currentTimeMillis() / 1000;
		int time = now < Integer.MAX_VALUE ? (int) now : Integer.MAX_VALUE;

		bytes = new byte[32];
		rand.nextBytes(bytes);
	    bytes[0] = (byte) (time >> 24);
	    bytes[1] = (byte) (time >> 16);
	    bytes[2] = (byte) (time >> 8);
	    bytes[3] = (byte) time;
	}


	/** Reads the 32-byte random from the input. */
	HelloRandom(InputSource in)
	throws IOException
	{
	    bytes = new byte[32];
	    in.read(bytes, 0, 32);
	}


	/** Writes the 32 random bytes to the stream. */
	void writeTo(OutputTarget out)
	throws IOException
	{
		out.write(bytes, 0, 32);
	}


	/** Writes the 32 random bytes to the stream. */
	void writeTo(OutputTarget2 out)
	throws IOException
	{
		out.write(bytes, 0, 32);
	}

	/** Prints the random structure onto stream. */
	void dump(PrintStream out)
	{
        	int GMT_unix_time = ((bytes[0] & 0xff) << 24)
                 + ((bytes[1] & 0xff) << 16)
                 + ((bytes[2] & 0xff) << 8)
                 + (bytes[3] & 0xff);

	    out.print(strings[2] + GMT_unix_time + " ");
	    out.print(strings[1]);
	    for (int i = 4; i < 32; i++)
		{
		if (i != 4)
		    out.print(strings[3]);
		out.print(bytes[i] & 0xff);
	    }
		out.println(strings[0]);
	}

    private static String decodeString(char[] xorStr) {
		char xorDat[] = xorStr;

		for (int i = 0; i < xorDat.length; i++) {
			int n = xorDat[i];

			switch (i % 5) {
			case 0:
				n ^= 73;
				break;
			case 1:
				n ^= 28;
				break;
			case 2:
				n ^= 'U';
				break;
			case 3:
				n ^= '"';
				break;
			default:
				n ^= 71;
				break;
			}
			xorDat[i] = (char)n;
		}
		return new String(xorDat).intern();
	}
 
	private static final String strings[] = new String[ 4 ];

	static
	{
		String xorStr;
		xorStr = "";
		strings[ 0 ] = decodeString( xorStr.toCharArray() );

		xorStr = "";
		strings[ 1 ] = decodeString( xorStr.toCharArray() );

		xorStr = "";
		strings[ 2 ] = decodeString( xorStr.toCharArray() );

		xorStr = "";
		strings[ 3 ] = decodeString( xorStr.toCharArray() );
	}
}
