/*
 * Validates chains with the JDK PKIX validator against fixed trust anchors, then optionally checks
 * algorithm constraints. Anchors come either from a collection of certificates or from ready PKIX
 * parameters, and their certificates are kept in trustedCerts. doValidate drops a trailing trusted
 * certificate and validates the rest on a copy of the parameters. It returns that path with the
 * anchor PKIX found appended.
 */
package com.ibm.jsse2.util;

import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;

import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathValidatorResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Validates chains with the JDK's PKIX CertPathValidator.
 */
final class PkixValidator extends CertChainValidator {

    private final PKIXBuilderParameters parameters;

    private final Collection<X509Certificate> trustedCerts = new ArrayList<>();

    PkixValidator(String variant, Collection trustedCerts) {
        // Anchors are built from the certificates without name constraints, then passed to the
        // other constructor.
        this(variant, parametersFor(trustedCerts));
    }

    PkixValidator(String variant, PKIXBuilderParameters parameters) {
        super(TYPE_PKIX, variant);
        this.parameters = parameters;
        // Keeps each anchor's certificate so that getTrustedCertificates and the trailing-anchor
        // test in doValidate need no rebuilding.
        for (TrustAnchor anchor : parameters.getTrustAnchors()) {
            this.trustedCerts.add(anchor.getTrustedCert());
        }
    }

    private static PKIXBuilderParameters parametersFor(Collection<X509Certificate> certs) {
        // A HashSet drops equal certificates, so each becomes a single anchor.
        Set<TrustAnchor> anchors = new HashSet<>();
        for (X509Certificate cert : certs) {
            anchors.add(new TrustAnchor(cert, null));
        }
        try {
            // An empty anchor set makes this constructor throw InvalidAlgorithmParameterException,
            // reported as IllegalArgumentException.
            PKIXBuilderParameters parameters = new PKIXBuilderParameters(anchors, null);
            // Revocation checking is off, so the PKIX validator consults no CRL or OCSP.
            parameters.setRevocationEnabled(false);
            return parameters;
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
    }

    @Override
    public Collection getTrustedCertificates() {
        // Returns the field itself, so callers see the validator's own list rather than a
        // snapshot.
        return this.trustedCerts;
    }

    @Override
    X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> trustedRootCerts, AlgorithmConstraints constraints, Object param) throws CertificateException {
        // Copied into a list so the anchor can be removed and appended without touching the
        // caller's array.
        List<X509Certificate> path = new ArrayList<>(Arrays.asList(chain));
        // the trust anchor is not part of the path to validate
        if (this.trustedCerts.contains(path.get(path.size() - 1))) {
            path.remove(path.size() - 1);
        }
        TrustAnchor anchor;
        try {
            // Cloned so setting the validation time affects only this call, not the shared
            // parameters.
            PKIXBuilderParameters params = (PKIXBuilderParameters) this.parameters.clone();
            if (this.validationTime != null) {
                params.setDate(this.validationTime);
            }
            CertPath certPath = CertificateFactory.getInstance("X.509").generateCertPath(path);
            anchor = ((PKIXCertPathValidatorResult) CertPathValidator.getInstance("PKIX").validate(certPath, params)).getTrustAnchor();
        } catch (GeneralSecurityException e) {
            // Any PKIX failure, including an untrusted root, becomes PATH_VALIDATION_FAILURE
            // naming no certificate.
            throw new CertChainException(CertChainException.PATH_VALIDATION_FAILURE, null, e);
        }

        if (constraints != null) {
            AlgorithmChecker checker = new AlgorithmChecker(anchor, constraints);
            // Runs from the certificate nearest the anchor down to index 0, the end entity. A
            // rejected certificate is named in the exception.
            for (int i = path.size() - 1; i >= 0; --i) {
                try {
                    checker.check(path.get(i), Collections.emptySet());
                } catch (CertPathValidatorException e) {
                    throw new CertChainException(CertChainException.PATH_VALIDATION_FAILURE, path.get(i), e);
                }
            }
        }
        // For the chain [ee, ca, root] with root trusted, [ee, ca] is validated and [ee, ca,
        // anchor certificate] is returned. Passing [ee, ca] alone gives the same result once PKIX
        // finds that anchor.
        path.add(anchor.getTrustedCert());
        return path.toArray(EMPTY_CERTS);
    }
}
