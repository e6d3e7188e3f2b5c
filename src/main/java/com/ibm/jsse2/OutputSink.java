package com.ibm.jsse2;

import java.io.ByteArrayOutputStream;

/**
 * Collects the handshake bytes that the output records pass on, the bytes that
 * the Finished message's hash covers.
 */
class OutputSink extends ByteArrayOutputStream
{
}
