package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Handshake output that collects its message in a byte array.
 */
class OutputTarget2 extends ByteArrayOutputStream
{
}
