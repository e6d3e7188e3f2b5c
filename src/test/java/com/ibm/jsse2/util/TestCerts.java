/*
 * Builds a small set of EC certificates when the class loads: a trusted root, variants of the root
 * and of its CA that each break one rule, and end certificates under the CA. Every date is derived
 * from NOW, so validity is relative to whenever the tests run. Static fields initialise in
 * declaration order, so keys come before the certificates they sign or certify. make is the one
 * builder, and leaf fills in the defaults for end certificates.
 */
package com.ibm.jsse2.util;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/** Certificates for the tests, made at test time. */
final class TestCerts {

    /**
     * DAY is a long, so products such as 3650 * DAY, about 3.2e11, do not overflow int.
     */
    static final long DAY = 24L * 3600 * 1000;
    /**
     * Read once at class load; every validity period and every validation time in the tests counts
     * from it.
     */
    static final Date NOW = new Date();
    static final Date LONG_AGO = new Date(NOW.getTime() - 3650 * DAY);
    static final Date FAR_AHEAD = new Date(NOW.getTime() + 3650 * DAY);

    /**
     * Static fields initialise from top to bottom, so these keys must stay above the certificates
     * that use them, or make would see null.
     */
    static final KeyPair ROOT_KEY = keyPair();
    static final KeyPair CA_KEY = keyPair();
    static final KeyPair LEAF_KEY = keyPair();

    static final X509Certificate ROOT = make("CN=Test Root", ROOT_KEY, "CN=Test Root", ROOT_KEY,
            LONG_AGO, FAR_AHEAD, Integer.MAX_VALUE, KeyUsage.keyCertSign | KeyUsage.cRLSign, null);
    /**
     * Same name and key as ROOT, so anything signed with ROOT_KEY verifies under it; only the path
     * length of 0 differs.
     */
    static final X509Certificate ROOT_PATHLEN_0 = make("CN=Test Root", ROOT_KEY, "CN=Test Root", ROOT_KEY,
            LONG_AGO, FAR_AHEAD, 0, KeyUsage.keyCertSign, null);
    static final X509Certificate CA = make("CN=Test CA", CA_KEY, "CN=Test Root", ROOT_KEY,
            LONG_AGO, FAR_AHEAD, 0, KeyUsage.keyCertSign, null);
    /**
     * Shares CA_KEY and its issuer with CA but has digitalSignature instead of keyCertSign.
     */
    static final X509Certificate CA_NO_CERT_SIGN = make("CN=Test CA Without CertSign", CA_KEY, "CN=Test Root", ROOT_KEY,
            LONG_AGO, FAR_AHEAD, 0, KeyUsage.digitalSignature, null);
    /**
     * Self-signed with LEAF_KEY under a name that no validator in the tests trusts.
     */
    static final X509Certificate OTHER_ROOT = make("CN=Other Root", LEAF_KEY, "CN=Other Root", LEAF_KEY,
            LONG_AGO, FAR_AHEAD, Integer.MAX_VALUE, KeyUsage.keyCertSign, null);

    /** keyEncipherment, IP address 127.0.0.1 as subject alternative name. */
    static final X509Certificate SERVER = leaf("CN=server,O=Test", CA_KEY, NOW, KeyUsage.keyEncipherment, "127.0.0.1");
    static final X509Certificate SIGNER = leaf("CN=signer", CA_KEY, NOW, KeyUsage.digitalSignature, null);
    /**
     * Valid from LONG_AGO to LONG_AGO + 31 days, so it is long expired by NOW.
     */
    static final X509Certificate EXPIRED = leaf("CN=expired", CA_KEY, new Date(LONG_AGO.getTime() + DAY),
            KeyUsage.keyEncipherment, null);
    /** Names Test CA as issuer but is signed by another key. */
    static final X509Certificate BAD_SIGNATURE = leaf("CN=forged", LEAF_KEY, NOW, KeyUsage.keyEncipherment, null);

    /**
     * Every leaf certifies LEAF_KEY and names CN=Test CA as issuer; only the signer argument
     * decides whether that claim verifies. Validity runs from one day before from to 30 days
     * after, and the null pathLen leaves out basic constraints.
     */
    private static X509Certificate leaf(String subject, KeyPair signer, Date from, int usage, String ip) {
        return make(subject, LEAF_KEY, "CN=Test CA", signer, new Date(from.getTime() - DAY),
                new Date(from.getTime() + 30 * DAY), null, usage, ip);
    }

    static KeyPair keyPair() {
        try {
            return KeyPairGenerator.getInstance("EC").generateKeyPair();
        } catch (Exception e) {
            // The exception is wrapped as unchecked so the call can run in a static initialiser. A
            // failure there stops the class from loading, and every test that uses it fails.
            throw new IllegalStateException(e);
        }
    }

    /** pathLen null makes an end entity; Integer.MAX_VALUE a CA without a path length. */
    static X509Certificate make(String subject, KeyPair key, String issuer, KeyPair issuerKey,
            Date from, Date to, Integer pathLen, int usage, String ip) {
        try {
            // Issuer and subject are free strings, independent of the signing key, which is how
            // BAD_SIGNATURE can claim an issuer whose key did not sign it.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(new X500Name(issuer),
                    BigInteger.valueOf(System.nanoTime()), from, to, new X500Name(subject), key.getPublic());
            if (pathLen != null) {
                // Basic constraints are marked critical. Integer.MAX_VALUE gives a CA with no path
                // length limit, and any other number sets that limit.
                builder.addExtension(Extension.basicConstraints, true, pathLen == Integer.MAX_VALUE
                        ? new BasicConstraints(true) : new BasicConstraints(pathLen));
            }
            // Every certificate carries a critical keyUsage, even where basic constraints are
            // absent.
            builder.addExtension(Extension.keyUsage, true, new KeyUsage(usage));
            if (ip != null) {
                // The address text is parsed into the octets of an iPAddress name, which the host
                // name checker later compares.
                builder.addExtension(Extension.subjectAlternativeName, false,
                        new GeneralNames(new GeneralName(GeneralName.iPAddress, ip)));
            }
            // Signed with the issuer's private key using SHA256withECDSA, the algorithm the
            // constraint checks rely on, then converted to a JDK X509Certificate.
            return new JcaX509CertificateConverter().getCertificate(
                    builder.build(new JcaContentSignerBuilder("SHA256withECDSA").build(issuerKey.getPrivate())));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
