/*
 * Stand-in for the outside class com.ibm.security.x509.X509CertImpl: the JDK's own certificate
 * (sun.security.x509.X509CertImpl); getExtension gives the Netscape certificate type extension as
 * the stand-in's own type, any other extension as the JDK holds it.
 */
package com.ibm.security.x509;

import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;

import java.io.IOException;
import java.security.cert.CertificateException;

import sun.security.x509.Extension;

public class X509CertImpl extends sun.security.x509.X509CertImpl {

    public X509CertImpl(byte[] encoding) throws CertificateException {
        super(encoding);
    }

    public Object getExtension(ObjectIdentifier id) throws IOException {
        Extension ext = getExtension(id.oid);
        if (ext == null || !id.oid.equals(NetscapeCertTypeExtension.NetscapeCertType_Id.oid)) {
            return ext;
        }
        byte[] bits = new DerValue(ext.getExtensionValue()).getUnalignedBitString().toByteArray();
        return new NetscapeCertTypeExtension(bits);
    }
}
