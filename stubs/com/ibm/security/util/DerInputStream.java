/*
 * Stand-in for the outside class com.ibm.security.util.DerInputStream: the JDK's own DER reader
 * (sun.security.util.DerInputStream), whose getOctetString it inherits.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerInputStream extends sun.security.util.DerInputStream {

    public DerInputStream(byte[] data) throws IOException {
        super(data);
    }
}
