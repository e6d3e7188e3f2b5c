/*
 * Validates an X.509 certificate chain against a fixed collection of trusted certificates, which
 * the constructor indexes by subject. doValidate first calls buildPath. That either returns the
 * chain unchanged when some member is itself trusted, or appends one trusted issuer that is
 * currently valid and whose key verifies the chain's last certificate. It then walks the path from
 * the next-to-last element down to index 0. Each step checks untrusted status, algorithm
 * constraints, validity dates, issuer names and signatures. Non-leaf entries also get
 * basic-constraints, key-usage and cert-type checks chosen by variant. The last element acts as
 * the anchor.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.Debug;
import com.ibm.security.cert.AlgorithmChecker;
import com.ibm.security.util.AlgorithmConstraints;
import com.ibm.security.util.DerInputStream;
import com.ibm.security.util.DerValue;
import com.ibm.security.util.ObjectIdentifier;
import com.ibm.security.x509.NetscapeCertTypeExtension;
import com.ibm.security.x509.X509CertImpl;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import sun.security.util.UntrustedCertificates;

/**
 * Reads validationTime, variant and EMPTY_CERTS from CertChainValidator and does not assign them;
 * the constructor is package-private, so instances are made within this package.
 */
public final class CertChainValidator2 extends CertChainValidator {

    /**
     * Each OID string is decoded at class load by xorFirstChar and then xorChars, and is matched
     * against entries of a certificate's critical-extension set.
     */
    static final String keyUsageOid = xorChars(xorFirstChar(""));

    static final String extKeyUsageOid = xorChars(xorFirstChar(""));

    static final String netscapeCertTypeOid = xorChars(xorFirstChar(""));

    /**
     * Object-identifier form used when the certificate is an X509CertImpl; netscapeCertTypeOid is
     * the string form used for any other X509Certificate.
     */
    static final ObjectIdentifier netscapeCertTypeId = NetscapeCertTypeExtension.NetscapeCertType_Id;

    static final String basicConstraintsOid = xorChars(xorFirstChar(""));

    static final String certPoliciesOid = xorChars(xorFirstChar(""));

    // cert type attribute required for the first group of variants
    private static final String serverCertTypeBit = xorChars(xorFirstChar(""));

    // cert type attribute required for the second group of variants
    private static final String clientCertTypeBit = xorChars(xorFirstChar(""));

    /**
     * Messages, debug labels, variant names and the validator name, all addressed by fixed index,
     * so their order must be kept. For example, strings[11] prefixes untrusted-certificate
     * messages and strings[14] is the debug option checked before each trace.
     */
    private static final String[] strings = {
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar("")),
            xorChars(xorFirstChar(""))
    };

    /**
     * Every trace checks that this is non-null and then checks Debug.isOn(strings[14]) before
     * printing.
     */
    private static final Debug debug = Debug.getInstance(xorChars(xorFirstChar("")));

    // certs indexed by subject
    private final Map<X500Principal, List<X509Certificate>> certsBySubject;

    /**
     * Returned by getTrustedCertificates. The subject map is built from it once, so certificates
     * added to it later are not found by lookups.
     */
    private final Collection certificates;

    /**
     * Every element of certs must be an X509Certificate, or the cast throws ClassCastException; a
     * null collection fails at iterator().
     */
    CertChainValidator2(String variant, Collection certs) {
        super(strings[0], variant);

        this.certificates = certs;

        // create a Map indexed by cert subject
        this.certsBySubject = new HashMap<>();

        Iterator it = certs.iterator();
        while(it.hasNext()) {
            X509Certificate cert = (X509Certificate)it.next();
            X500Principal subject = cert.getSubjectX500Principal();
            // Certificates sharing a subject are grouped in one list in iteration order, and
            // duplicates are kept.
            List<X509Certificate> list = this.certsBySubject.get(subject);
            if (list == null) {
                list = new ArrayList<>(2);
                this.certsBySubject.put(subject, list);
            }

            list.add(cert);
        }

    }

    @Override
    public Collection getTrustedCertificates() {
        return this.certificates;
    }

    @Override
    X509Certificate[] doValidate(X509Certificate[] chain, Collection<X509Certificate> trustedRootCerts, AlgorithmConstraints constraints, Object param) throws CertificateException {
        // A null or empty chain is rejected with a plain CertificateException carrying
        // strings[10].
        if (chain != null && chain.length != 0) {
            // A preset validationTime makes every date check in this call use that instant;
            // otherwise the current time is used.
            Date date = this.validationTime;
            if (date == null) {
                date = new Date();
            }

            X509Certificate[] reorderedChain = this.buildPath(chain, date);
            // The last element is treated as the anchor in both cases: when it was appended from
            // the trusted set, and when buildPath returned the chain unchanged.
            X509Certificate chainTrustRoot = reorderedChain[reorderedChain.length - 1];
            if (UntrustedCertificates.isUntrusted(chainTrustRoot)) {
                throw new CertChainException(strings[11] + chainTrustRoot.getSubjectX500Principal(), CertChainException.UNTRUSTED_CERT, chainTrustRoot);
            } else {
                // Index of the first certificate checked; a one-element path gives -1, so the loop
                // is skipped and only the anchor checks below run.
                int i = reorderedChain.length - 2;

                // check algorithm constraints using AlgorithmChecker
                TrustAnchor anchor = new TrustAnchor(reorderedChain[reorderedChain.length - 1], null);
                AlgorithmChecker algorithmChecker = new AlgorithmChecker(anchor);
                AlgorithmChecker constraintsChecker = null;
                if (constraints != null) {
                    constraintsChecker = new AlgorithmChecker(anchor, constraints);
                }

                // Each step pairs reorderedChain[i] with its issuer at i + 1. For a path of three,
                // i runs 1 then 0, checking the intermediate against the anchor and then the leaf
                // against the intermediate.
                for(; i >= 0; --i) {
                    X509Certificate issuerCert = reorderedChain[i + 1];
                    X509Certificate cert = reorderedChain[i];
                    if (UntrustedCertificates.isUntrusted(cert)) {
                        throw new CertChainException(strings[11] + cert.getSubjectX500Principal(), CertChainException.UNTRUSTED_CERT, cert);
                    }
                    
                    // A CertPathValidatorException from either checker becomes
                    // PATH_VALIDATION_FAILURE, with the original kept as cause.
                    try {
                        algorithmChecker.check(cert, Collections.emptySet());
                        if (constraintsChecker != null) {
                            constraintsChecker.check(cert, Collections.emptySet());
                        }
                    } catch (CertPathValidatorException alge) {
                        throw new CertChainException(CertChainException.PATH_VALIDATION_FAILURE, cert, alge);
                    }

                    // check that the cert hasn't expired and is currently valid
                    try {
                        // Expiry and not-yet-valid map to separate categories, and the underlying
                        // exception is not attached.
                        cert.checkValidity(date);
                    } catch (CertificateExpiredException expired) {
                        throw new CertChainException(CertChainException.EXPIRED, cert);
                    } catch (CertificateNotYetValidException notYetValid) {
                        throw new CertChainException(CertChainException.NOT_YET_VALID, cert);
                    }

                    // check that the subject of the issuer cert matches the
                    // issuer of this cert
                    if (!cert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal())) {
                        throw new CertChainException(CertChainException.ISSUER_MISMATCH, cert);
                    }

                    // verify can fail with any GeneralSecurityException, such as a bad signature
                    // or an unsupported key; all of them map to SIGNATURE_FAILURE with the cause
                    // kept.
                    try {
                        // check that the signature of this cert was created
                        // using the private key corresponding to the
                        // public key of the issuer cert
                        cert.verify(issuerCert.getPublicKey());
                    }
                    catch(GeneralSecurityException signatureError) {
                        throw new CertChainException(CertChainException.SIGNATURE_FAILURE, cert, signatureError);
                    }

                    // Index 0 is the leaf, so only issuing certificates get the extension checks.
                    // Passing i lets checkBasicConstraints require room for the i - 1 issuing
                    // certificates below this one.
                    if (i != 0) {
                        this.checkCriticalExtensions(cert, i);
                    }
                }

                // The anchor needs its own date check because the loop stops below it.
                i = reorderedChain.length - 1;
                X509Certificate anchorCert = reorderedChain[i];
                try {
                    // Check that the trust anchor is valid
                    anchorCert.checkValidity(date);
                } catch (CertificateExpiredException expired) {
                    throw new CertChainException(CertChainException.EXPIRED, anchorCert);
                } catch (CertificateNotYetValidException notYetValid) {
                    throw new CertChainException(CertChainException.NOT_YET_VALID, anchorCert);
                }

                // Skipped for a one-element path, where the anchor is also the leaf, and for any
                // anchor whose version is not 3.
                if (i != 0 && anchorCert.getVersion() == 3) {
                    this.checkCriticalExtensions(anchorCert, reorderedChain.length - 1);
                }

                return reorderedChain;
            }
        } else {
            throw new CertificateException(strings[10]);
        }
    }

    /**
     * Runs the basic-constraints, key-usage and cert-type checks in that order, so the first
     * failing check decides the exception.
     */
    private void checkCriticalExtensions(X509Certificate cert, int minKeyPathLength) throws CertificateException {
        Set<String> criticalOids = cert.getCriticalExtensionOIDs();
        // A certificate without critical extensions can return null. The empty set keeps the
        // remove calls in the checks from dereferencing null.
        if (criticalOids == null) {
            criticalOids = Collections.EMPTY_SET;
        }

        this.checkBasicConstraints(cert, criticalOids, minKeyPathLength);
        this.checkKeyUsage(cert, criticalOids);
        this.checkCertType(cert, criticalOids);
    }

    /**
     * Picks the required bit by variant. strings[7] skips the check; strings[3] or strings[4]
     * require serverCertTypeBit; strings[9] or strings[6] require clientCertTypeBit. Any other
     * variant is rejected with strings[8] followed by the variant name.
     */
    private void checkCertType(X509Certificate cert, Set unresolvedCritExts) throws CertificateException {
        if (this.variant.equals(strings[7])) {
            return;
        } else if (!this.variant.equals(strings[4]) && !this.variant.equals(strings[3])) {
            if (!this.variant.equals(strings[9]) && !this.variant.equals(strings[6])) {
                throw new CertificateException(strings[8] + this.variant);
            } else {
                if (!hasCertTypeBit(cert, clientCertTypeBit)) {
                    throw new CertChainException(strings[2], CertChainException.CONSTRAINT_VIOLATION, cert);
                } else {
                    unresolvedCritExts.remove(netscapeCertTypeOid);
                }
            }
        } else {
            if (!hasCertTypeBit(cert, serverCertTypeBit)) {
                throw new CertChainException(strings[5], CertChainException.CONSTRAINT_VIOLATION, cert);
            } else {
                unresolvedCritExts.remove(netscapeCertTypeOid);
            }
        }
    }

    /**
     * Returns true when the certificate has no cert-type extension, so only a present extension
     * can fail; an IOException while reading or parsing it yields false.
     */
    static boolean hasCertTypeBit(X509Certificate cert, String certType) {
        try {
            NetscapeCertTypeExtension certTypeExt;
            if (cert instanceof X509CertImpl) {
                // X509CertImpl already exposes the parsed extension, so the DER decoding in the
                // other branch is not needed.
                certTypeExt = (NetscapeCertTypeExtension)((X509CertImpl)cert).getExtension(netscapeCertTypeId);
                if (certTypeExt == null) {
                    return true;
                }
            } else {
                byte[] rawExtVal = cert.getExtensionValue(netscapeCertTypeOid);
                if (rawExtVal == null) {
                    return true;
                }

                // getExtensionValue returns the extension value wrapped in a DER OCTET STRING. It
                // is unwrapped, and the bytes of the inner BIT STRING build the extension.
                DerInputStream in = new DerInputStream(rawExtVal);
                byte[] encoded = in.getOctetString();
                encoded = (new DerValue(encoded)).getUnalignedBitString().toByteArray();
                certTypeExt = new NetscapeCertTypeExtension(encoded);
            }

            return (Boolean)certTypeExt.get(certType);
        } catch (IOException ioError) {
            return false;
        }
    }

    /**
     * getBasicConstraints returns -1 for a certificate that is not a CA, which is rejected with
     * strings[19].
     */
    private void checkBasicConstraints(X509Certificate cert, Set<String> unresolvedCritExts, int minKeyPathLength) throws CertificateException {
        unresolvedCritExts.remove(basicConstraintsOid);
        int keyPathLength = cert.getBasicConstraints();
        if (keyPathLength < 0) {
            throw new CertChainException(strings[19], CertChainException.CONSTRAINT_VIOLATION, cert);
        } else {
            // The check needs keyPathLength to be at least minKeyPathLength - 1. At i = 3, pathLen
            // 1 fails (2 > 1) while pathLen 2 passes; an unlimited constraint reports
            // Integer.MAX_VALUE and passes.
            if (minKeyPathLength - 1 > keyPathLength) {
                throw new CertChainException(strings[20], CertChainException.CONSTRAINT_VIOLATION, cert);
            }
        }
    }

    private void checkKeyUsage(X509Certificate cert, Set<String> unresolvedCritExts) throws CertificateException {
        unresolvedCritExts.remove(keyUsageOid);
        unresolvedCritExts.remove(extKeyUsageOid);
        // Index 5 is keyCertSign in the X.509 key-usage bit order. With no key-usage extension the
        // array is null and the check passes; an array shorter than 6 counts as the bit being
        // unset.
        boolean[] usageBits = cert.getKeyUsage();
        if (usageBits != null && (usageBits.length < 6 || !usageBits[5])) {
            throw new CertChainException(strings[1], CertChainException.CONSTRAINT_VIOLATION, cert);
        }
    }

    /**
     * Searches a single level only: an appended trusted certificate must directly issue the
     * chain's last element, otherwise PATH_NOT_FOUND is thrown.
     */
    private X509Certificate[] buildPath(X509Certificate[] chain, Date date) throws CertificateException {
        List<X509Certificate> path = new ArrayList<>(chain.length);

        // if the chain already contains a trusted cert, use the chain as it is
        for(int i = 0; i < chain.length; ++i) {
            // The first position with a trusted match ends the search, and the chain is returned
            // as given.
            X509Certificate trustedCert = this.findMatchingCert(chain[i]);
            if (trustedCert != null) {
                if (debug != null && Debug.isOn(strings[14])) {
                    System.out.println(strings[17]);
                    System.out.println(trustedCert);
                }

                return chain;
            }
        }

        // add all certs of the chain to the path
        for(int i = 0; i < chain.length; ++i) {
            path.add(chain[i]);
            if (debug != null && Debug.isOn(strings[14])) {
                System.out.println(strings[12] + chain[i].toString());
            }
        }

        // Only the last supplied certificate is extended here; the links between the earlier ones
        // are checked later by doValidate.
        X509Certificate tail = chain[chain.length - 1];
        X500Principal subject = tail.getSubjectX500Principal();
        X500Principal issuer = tail.getIssuerX500Principal();
        // A self-issued tail that is not trusted has no issuer to look up, so the search is
        // skipped and PATH_NOT_FOUND follows.
        if (!subject.equals(issuer)) {
            List<X509Certificate> matchingCerts = this.certsBySubject.get(issuer);
            if (matchingCerts != null) {
                Iterator it = matchingCerts.iterator();

                // Candidates are tried in the order they were added. One outside its validity
                // period, or whose key fails to verify the tail, is logged and skipped, and the
                // first that passes is appended.
                while(it.hasNext()) {
                    X509Certificate matchingCert = (X509Certificate)it.next();

                    try {
                        matchingCert.checkValidity(date);
                        tail.verify(matchingCert.getPublicKey());
                        path.add(matchingCert);
                        if (debug != null && Debug.isOn(strings[14])) {
                            System.out.println(strings[17]);
                            System.out.println(matchingCert);
                        }

                        return path.toArray(EMPTY_CERTS);
                    } catch (CertificateExpiredException expired) {
                        if (debug != null && Debug.isOn(strings[14])) {
                            System.out.println(strings[15]);
                            System.out.println(matchingCert);
                        }
                    } catch (CertificateNotYetValidException notYetValid) {
                        if (debug != null && Debug.isOn(strings[14])) {
                            System.out.println(strings[18]);
                            System.out.println(matchingCert);
                        }
                    } catch (GeneralSecurityException signatureError) {
                        if (debug != null && Debug.isOn(strings[14])) {
                            System.out.println(strings[13]);
                            System.out.println(matchingCert);
                        }
                    }
                }
            }
        }

        if (debug != null && Debug.isOn(strings[14])) {
            System.out.println(strings[16]);
        }

        // Reached when the tail is self-issued, when no trusted certificate has its issuer as
        // subject, or when every candidate failed.
        throw new CertChainException(CertChainException.PATH_NOT_FOUND);
    }

    /**
     * Narrows by subject first, then requires equals against a stored certificate. It returns the
     * argument rather than the stored instance, or null when nothing matches.
     */
    private X509Certificate findMatchingCert(X509Certificate cert) {
        X500Principal subject = cert.getSubjectX500Principal();
        List<X509Certificate> matchingCerts = this.certsBySubject.get(subject);
        if (matchingCerts == null) {
            return null;
        } else {
            Iterator it = matchingCerts.iterator();

            X509Certificate matchingCert;
            do {
                if (!it.hasNext()) {
                    return null;
                }

                matchingCert = (X509Certificate)it.next();
            } while(!matchingCert.equals(cert));

            return cert;
        }
    }

    // first decoding step: a single-character string has its character masked
    private static char[] xorFirstChar(String s) {
        // Strings of any other length pass through unchanged, so only one-character literals get
        // the extra 0x24 mask.
        char[] chars = s.toCharArray();
        if (chars.length == 1) {
            chars[0] ^= 0x24;
        }
        return chars;
    }

    // second decoding step: every character is masked with a rotating key
    private static String xorChars(char[] chars) {
        // The key follows the index modulo 5: index 6 gives 6 % 5 = 1 and key 67. The array is
        // changed in place, and xorFirstChar supplies it from a fresh toCharArray copy.
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 77;
                    break;
                case 1:
                    key = 67;
                    break;
                case 2:
                    key = 97;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 36;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        // Interning makes equal decoded strings share one instance.
        return new String(chars).intern();
    }
}
