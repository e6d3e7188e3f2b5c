/*
 * Stand-in for the outside class com.ibm.security.x509.NetscapeCertTypeExtension: the JDK's own
 * Netscape certificate type extension (sun.security.x509), whose get(String) it inherits.
 */
package com.ibm.security.x509;

import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;

public class NetscapeCertTypeExtension extends sun.security.x509.NetscapeCertTypeExtension {

    public static final ObjectIdentifier NetscapeCertType_Id =
            new ObjectIdentifier(sun.security.x509.NetscapeCertTypeExtension.NetscapeCertType_Id);

    public NetscapeCertTypeExtension(byte[] bitString) throws IOException {
        super(bitString);
    }
}
