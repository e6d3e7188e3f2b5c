/*
 * Checks CertChainValidator in its legacy form, backed by a root list or a KeyStore, and in its
 * PKIX form, backed by PKIXBuilderParameters, against the chains from TestCerts. Each check builds
 * a fresh validator and passes validate a chain ordered leaf first. It then inspects either the
 * returned chain or the certificate the CertChainException blames. The optional arguments of
 * validate add algorithm constraints and a key exchange name, and setValidationTime moves the date
 * that validity is checked against.
 */
package com.ibm.jsse2.util;

import static com.ibm.jsse2.util.TestCerts.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ibm.security.util.AlgorithmConstraints;

import java.security.AlgorithmParameters;
import java.security.CryptoPrimitive;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.bouncycastle.asn1.x509.KeyUsage;
import org.junit.jupiter.api.Test;

class CertChainValidatorTest {

    /**
     * Legacy validator that trusts only the given root.
     */
    private static CertChainValidator trusting(X509Certificate root) {
        return CertChainValidator.getInstance(CertChainValidator.TYPE_LEGACY, CertChainValidator.DEFAULT_MODE,
                List.of(root));
    }

    private static CertChainException fails(CertChainValidator validator, X509Certificate... chain) {
        // Returns the thrown exception so the caller can check which certificate it blames.
        return assertThrows(CertChainException.class, () -> validator.validate(chain));
    }

    @Test
    void keyStoreValidatorCompletesTheChainWithItsRoot() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        // load(null, null) creates an empty store; a KeyStore must be loaded before entries can be
        // set.
        store.load(null, null);
        store.setCertificateEntry("root", ROOT);
        CertChainValidator validator = CertChainValidator.getInstance(CertChainValidator.TYPE_LEGACY,
                CertChainValidator.DEFAULT_MODE, store);

        // The given chain lacks its root, and the validator appends ROOT from the store.
        assertArrayEquals(new X509Certificate[] { SERVER, CA, ROOT }, validator.validate(new X509Certificate[] { SERVER, CA }));
        assertEquals(List.of(ROOT), List.copyOf(validator.getTrustedCertificates()));
    }

    @Test
    void chainHoldingATrustedCertificateIsReturnedAsItIs() throws Exception {
        X509Certificate[] chain = { SERVER, CA, ROOT };
        // When the chain already holds a trusted certificate, the very same array comes back.
        assertSame(chain, trusting(ROOT).validate(chain));
    }

    @Test
    void untrustedChainsFail() {
        // A self-signed root that no anchor knows leaves no certificate to blame, so getCert is
        // null. A leaf alone fails because its CA is absent.
        assertEquals(null, fails(trusting(ROOT), OTHER_ROOT).getCert());
        fails(trusting(ROOT), SERVER);
    }

    @Test
    void validityIsCheckedAtTheValidationTime() throws Exception {
        // EXPIRED ended 31 days after LONG_AGO. It is the certificate blamed, because CA is still
        // valid.
        assertSame(EXPIRED, fails(trusting(ROOT), EXPIRED, CA).getCert());

        CertChainValidator validator = trusting(ROOT);
        // SERVER runs from NOW − 1 day to NOW + 30 days. Ten days before NOW is too early, 60 days
        // after is too late, and 10 days after falls inside. CA and ROOT cover all three dates.
        validator.setValidationTime(new Date(NOW.getTime() - 10 * DAY));
        assertSame(SERVER, fails(validator, SERVER, CA).getCert());
        validator.setValidationTime(new Date(NOW.getTime() + 60 * DAY));
        assertSame(SERVER, fails(validator, SERVER, CA).getCert());
        validator.setValidationTime(new Date(NOW.getTime() + 10 * DAY));
        assertEquals(3, validator.validate(new X509Certificate[] { SERVER, CA }).length);
    }

    @Test
    void signatureIssuerAndCaRulesAreChecked() {
        // BAD_SIGNATURE names Test CA but was signed with LEAF_KEY, so CA's key does not verify
        // it. SERVER placed directly above ROOT fails because its issuer name and signing key
        // belong to CA.
        assertSame(BAD_SIGNATURE, fails(trusting(ROOT), BAD_SIGNATURE, CA).getCert());
        assertSame(SERVER, fails(trusting(ROOT), SERVER, ROOT).getCert());

        // Issued under CA_NO_CERT_SIGN's name and key, so the path is found and only the missing
        // keyCertSign bit can stop it.
        X509Certificate underBadCa = make("CN=under bad CA", LEAF_KEY, "CN=Test CA Without CertSign", CA_KEY,
                LONG_AGO, FAR_AHEAD, null, KeyUsage.keyEncipherment, null);
        assertSame(CA_NO_CERT_SIGN, fails(trusting(ROOT), underBadCa, CA_NO_CERT_SIGN).getCert());
        // ROOT_PATHLEN_0 has ROOT's name and key, so CA verifies under it. Its path length of 0
        // allows no intermediate CA, and the root itself is blamed.
        assertSame(ROOT_PATHLEN_0, fails(trusting(ROOT_PATHLEN_0), SERVER, CA).getCert());
    }

    @Test
    void nullOrEmptyChainFails() {
        assertThrows(CertificateException.class, () -> trusting(ROOT).validate(null));
        assertThrows(CertificateException.class, () -> trusting(ROOT).validate(new X509Certificate[0]));
    }

    /** Permits everything but the given signature algorithm. */
    private static AlgorithmConstraints forbidding(String algorithm) {
        // Key checks always pass and the four-argument form ignores the key, so only the algorithm
        // name decides, compared without regard to case.
        return new AlgorithmConstraints() {
            public boolean permits(Set<CryptoPrimitive> primitives, String alg, AlgorithmParameters params) {
                return !algorithm.equalsIgnoreCase(alg);
            }

            public boolean permits(Set<CryptoPrimitive> primitives, Key key) {
                return true;
            }

            public boolean permits(Set<CryptoPrimitive> primitives, String alg, Key key, AlgorithmParameters params) {
                return permits(primitives, alg, params);
            }
        };
    }

    @Test
    void constraintsForbiddingTheSignatureAlgorithmFailTheChain() throws Exception {
        X509Certificate[] chain = { SERVER, CA };
        // Every test certificate is signed with SHA256withECDSA, so forbidding SHA1withRSA changes
        // nothing, while forbidding SHA256withECDSA fails the chain.
        assertEquals(3, trusting(ROOT).validate(chain, null, forbidding("SHA1withRSA"), null).length);
        assertThrows(CertChainException.class,
                () -> trusting(ROOT).validate(chain, null, forbidding("SHA256withECDSA"), null));
    }

    @Test
    void pkixValidatorValidatesWithTheJdk() throws Exception {
        PKIXBuilderParameters params = new PKIXBuilderParameters(Set.of(new TrustAnchor(ROOT, null)), null);
        // The test certificates name no revocation sources, so the JDK's revocation checking,
        // which is on by default, is turned off.
        params.setRevocationEnabled(false);
        CertChainValidator validator = CertChainValidator.getInstance(CertChainValidator.TYPE_PKIX,
                CertChainValidator.DEFAULT_MODE, params);

        assertArrayEquals(new X509Certificate[] { SERVER, CA, ROOT }, validator.validate(new X509Certificate[] { SERVER, CA }));
        assertEquals(List.of(ROOT), List.copyOf(validator.getTrustedCertificates()));
        fails(validator, OTHER_ROOT);
        assertThrows(CertChainException.class, () -> validator.validate(new X509Certificate[] { SERVER, CA }, null,
                forbidding("SHA256withECDSA"), null));
    }

    @Test
    void endpointPolicyChecksTheKeyUsageForTheKeyExchange() throws Exception {
        CertChainValidator validator = trusting(ROOT);
        X509Certificate[] encipherment = { SERVER, CA };
        X509Certificate[] signature = { SIGNER, CA };

        // With key exchange "RSA" the end certificate needs keyEncipherment, which SERVER has and
        // SIGNER lacks, so SIGNER is blamed. "ECDHE_RSA" wants digitalSignature, which swaps the
        // outcomes. With null, no key usage is checked.
        validator.validate(encipherment, null, null, "RSA");
        assertSame(SIGNER, assertThrows(CertChainException.class,
                () -> validator.validate(signature, null, null, "RSA")).getCert());
        validator.validate(signature, null, null, "ECDHE_RSA");
        assertThrows(CertChainException.class, () -> validator.validate(encipherment, null, null, "ECDHE_RSA"));
        validator.validate(signature, null, null, null);
        validator.validate(encipherment, null, null, null);
    }
}
