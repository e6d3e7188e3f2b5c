/*
 * Stand-in for the outside class com.ibm.security.x509.X500Name: the JDK's own X.500 name
 * (sun.security.x509.X500Name), with its attribute look-up in the stand-ins' own types.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.io.UncheckedIOException;

public class X500Name extends sun.security.x509.X500Name {

    public static final ObjectIdentifier commonName_oid =
            new ObjectIdentifier(sun.security.x509.X500Name.commonName_oid);

    public X500Name(byte[] encoding) throws IOException {
        super(encoding);
    }

    public DerValue findMostSpecificAttribute(ObjectIdentifier id) {
        sun.security.util.DerValue value = findMostSpecificAttribute(id.oid);
        try {
            return value == null ? null : new DerValue(value.toByteArray());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
