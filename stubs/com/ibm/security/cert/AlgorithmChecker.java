/*
 * Stand-in for the outside class com.ibm.security.cert.AlgorithmChecker: hands on to the JDK's own
 * checker (sun.security.provider.certpath.AlgorithmChecker), which checks each certificate of a
 * path, from the trust anchor down, against the default or the given algorithm constraints.
 */
package com.ibm.security.cert;

import java.security.AlgorithmConstraints;
import java.security.cert.CertPathValidatorException;
import java.security.cert.Certificate;
import java.security.cert.TrustAnchor;
import java.util.Collection;

public class AlgorithmChecker {

    private final sun.security.provider.certpath.AlgorithmChecker checker;

    public AlgorithmChecker(TrustAnchor anchor) {
        this(anchor, null);
    }

    public AlgorithmChecker(TrustAnchor anchor, AlgorithmConstraints constraints) {
        checker = new sun.security.provider.certpath.AlgorithmChecker(anchor, constraints, null, null);
        try {
            checker.init(false);
        } catch (CertPathValidatorException e) {
            throw new IllegalStateException(e);
        }
    }

    public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
        checker.check(cert, unresolvedCritExts);
    }
}
