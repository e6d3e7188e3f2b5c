/*
 * Checks the key usage of an end-entity certificate after chain validation. of returns one shared
 * instance for any type and variant, and check maps the authentication type to the key usage bit
 * it needs.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The rule an end-entity certificate must meet once its chain is valid: its key
 * usage, when present, must allow the key exchange the caller names.
 */
final class EndpointPolicy {

    private static final EndpointPolicy POLICY = new EndpointPolicy();

    private static final int DIGITAL_SIGNATURE = 0;

    private static final int KEY_ENCIPHERMENT = 2;

    /** Types and variants have no rules of their own: one rule serves all. */
    static EndpointPolicy of(String type, String variant) {
        return POLICY;
    }

    /**
     * @param param the TLS authentication type, as a trust manager passes it
     *              ("RSA" needs keyEncipherment, any other digitalSignature);
     *              null asks nothing
     */
    void check(X509Certificate endEntity, Object param) throws CertificateException {
        if (param == null) {
            return;
        }
        // "RSA" needs bit 2, keyEncipherment. Any other type, such as "ECDHE_ECDSA", needs bit 0,
        // digitalSignature.
        int bit = "RSA".equals(param) ? KEY_ENCIPHERMENT : DIGITAL_SIGNATURE;
        boolean[] keyUsage = endEntity.getKeyUsage();
        // A certificate without the key usage extension passes. An array too short to reach the
        // bit counts as the bit being clear.
        if (keyUsage != null && (keyUsage.length <= bit || !keyUsage[bit])) {
            throw new CertChainException(CertChainException.CONSTRAINT_VIOLATION, endEntity);
        }
    }
}
