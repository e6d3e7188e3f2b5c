/*
 * Stand-in for the outside class com.ibm.security.util.DerValue: the JDK's own DER value
 * (sun.security.util.DerValue), whose getUnalignedBitString and getAsString it inherits.
 */
package com.ibm.security.util;

import java.io.IOException;

public class DerValue extends sun.security.util.DerValue {

    public DerValue(byte[] encoding) throws IOException {
        super(encoding);
    }
}
