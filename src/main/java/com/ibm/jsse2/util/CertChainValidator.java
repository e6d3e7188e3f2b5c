/*
 * Creates certificate chain validators and runs one shared validation path for all of them. The
 * static getInstance methods choose a legacy or PKIX subclass by comparing the type string
 * exactly. A key store is first turned into a collection of trusted certificates. Every public
 * validate overload leads into the four-argument form. That form hands chain checking to the
 * subclass's doValidate, then applies the endpoint policy built at construction to the first
 * certificate of the result.
 */
package com.ibm.jsse2.util;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;

public abstract class CertChainValidator {
    /** Provide an empty cert array */
    static final X509Certificate[] EMPTY_CERTS = new X509Certificate[0];

    public static final String TYPE_LEGACY;

    public static final String TYPE_PKIX;

    public static final String TRUST_STORE_TYPE;

    public static final String HASH_NAME;

    public static final String ENDPOINT_MODE;

    public static final String ALIAS_MODE;

    public static final String PROVIDER_NAME;

    public static final String CERT_USAGE;

    private static final String[] MESSAGES;

    static {
        PROVIDER_NAME = decode("");
        TRUST_STORE_TYPE = decode("");
        ENDPOINT_MODE = decode("");
        ALIAS_MODE = decode("");
        CERT_USAGE = decode("");
        HASH_NAME = decode("");
        TYPE_PKIX = decode("");
        TYPE_LEGACY = decode("");
        DEFAULT_MODE = decode("");
        // Index 0 prefixes the unknown-type error in the collection-based getInstance; index 1 is
        // the error for PKIX parameters paired with any other type.
        MESSAGES = new String[] { decode(""), decode("") };
    }

    public static final String DEFAULT_MODE;

    final EndpointPolicy policy;

    final String variant;

    /**
     * Volatile, so a time written through setValidationTime by one thread is visible to threads
     * that read the field afterwards.
     */
    @Deprecated
    volatile Date validationTime;

    /** Reverses the XOR masking applied to the string constants. */
    private static String decode(String masked) {
        // Each character is XORed with one of five keys chosen by its index modulo 5, so the sixth
        // character reuses the first key. XOR is its own inverse, so the same pass both masks and
        // unmasks.
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 71;
                    break;
                case 1:
                    key = 126;
                    break;
                case 2:
                    key = 44;
                    break;
                case 3:
                    key = 56;
                    break;
                default:
                    key = 84;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public static CertChainValidator getInstance(String type, String mode, KeyStore keyStore) {
        return getInstance(type, mode, TrustAnchorSource.of(keyStore));
    }

    /**
     * The type must equal the legacy or PKIX constant exactly, including case. Any other value
     * throws IllegalArgumentException with the type appended, and a null type throws
     * NullPointerException from equals.
     */
    public static CertChainValidator getInstance(String type, String mode, Collection trustedCerts) {
        if (type.equals(TYPE_LEGACY))
            return new CertChainValidator2(mode, trustedCerts);
        if (type.equals(TYPE_PKIX))
            return new PkixValidator(mode, trustedCerts);
        throw new IllegalArgumentException(MESSAGES[0] + type);
    }

    /**
     * Only the PKIX implementation accepts builder parameters, so the legacy type is rejected here
     * as well.
     */
    public static CertChainValidator getInstance(String type, String mode, PKIXBuilderParameters params) {
        if (!type.equals(TYPE_PKIX))
            throw new IllegalArgumentException(MESSAGES[1]);
        return new PkixValidator(mode, params);
    }

    CertChainValidator(String type, String variant) {
        this.variant = variant;
        this.policy = EndpointPolicy.of(type, variant);
    }

    public final X509Certificate[] validate(X509Certificate[] x509Certificates) throws CertificateException {
        return validate(x509Certificates, null, null);
    }

    public final X509Certificate[] validate(X509Certificate[] x509Certificates, Collection trustedRootCerts) throws CertificateException {
        return validate(x509Certificates, trustedRootCerts, null);
    }

    public final X509Certificate[] validate(X509Certificate[] x509Certificates, Collection trustedRootCerts, Object param) throws CertificateException {
        return validate(x509Certificates, trustedRootCerts, null, param);
    }

    public final X509Certificate[] validate(X509Certificate[] x509Certificates, Collection<X509Certificate> trustedRootCerts, AlgorithmConstraints constraints, Object param) throws CertificateException {
        // The policy check runs only when the validated chain holds more than one certificate. A
        // result of length 1 returns with no endpoint check, while a two-element result has res[0]
        // checked against param.
        X509Certificate[] res = doValidate(x509Certificates, trustedRootCerts, constraints, param);
        if (res.length > 1)
            this.policy.check(res[0], param);
        return res;
    }

    abstract X509Certificate[] doValidate(X509Certificate[] x509Certificates, Collection<X509Certificate> trustedRootCerts, AlgorithmConstraints constraints, Object param) throws CertificateException;

    public abstract Collection getTrustedCertificates();

    @Deprecated
    public void setValidationTime(Date t) {
        this.validationTime = t;
    }

}
