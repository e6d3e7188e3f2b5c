/*
 * Checks that a certificate was issued for a given hostname. A literal IPv4 or IPv6 hostname must
 * equal an IP-address subject alternative name. Any other hostname is matched against DNS names,
 * and the subject's most specific common name is tried only when the certificate has no DNS name
 * at all. Two shared, stateless instances differ only in how a certificate name acts as a pattern.
 * Token mode splits both names and matches each pair of tokens, while leading-segment mode treats
 * only the first segment as a pattern and needs the rest to be equal. Both modes rely on
 * matchSegments for the piece-by-piece matching.
 */
package com.ibm.jsse2.util;

import com.ibm.jsse2.PrincipalUtil;
import com.ibm.security.util.DerValue;
import com.ibm.security.x509.X500Name;

import java.io.IOException;
import java.security.Principal;
import java.security.cert.CertificateException;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;

import javax.security.auth.x500.X500Principal;

import sun.net.util.IPAddressUtil;

public class CertHostnameChecker {

    public static final byte TOKEN_MODE = 1;

    public static final byte LEADING_SEGMENT_MODE = 2;

    private static final String[] MESSAGES = {
            decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode("")
    };

    /**
     * These instances hold nothing but their final mode, so forMode can hand out the same two
     * objects to every caller.
     */
    private static final CertHostnameChecker TOKEN_CHECKER = new CertHostnameChecker(TOKEN_MODE);

    private static final CertHostnameChecker LEADING_SEGMENT_CHECKER = new CertHostnameChecker(LEADING_SEGMENT_MODE);

    /**
     * Tags found at index 0 of each entry from getSubjectAlternativeNames: 2 marks a dNSName, 7 an
     * iPAddress; the name itself is at index 1.
     */
    private static final int DNS_NAME_TYPE = 2;

    private static final int IP_ADDRESS_TYPE = 7;

    private final byte mode;

    private CertHostnameChecker(byte mode) {
        this.mode = mode;
    }

    /** Reverses the XOR masking applied to the string constants. */
    private static String decode(String masked) {
        char[] chars = masked.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 111;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 7;
                    break;
                case 3:
                    key = 34;
                    break;
                default:
                    key = 49;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Any byte other than the two mode constants throws IllegalArgumentException with the mode
     * appended.
     */
    public static CertHostnameChecker forMode(byte mode) {
        if (mode == TOKEN_MODE)
            return TOKEN_CHECKER;

        if (mode == LEADING_SEGMENT_MODE)
            return LEADING_SEGMENT_CHECKER;

        throw new IllegalArgumentException(MESSAGES[0] + mode);
    }

    public void verify(String hostname, X509Certificate cert) throws CertificateException {
        // The literal-address test fixes the path. An IP literal is compared only with IP-address
        // SANs, never with DNS SANs or the common name.
        if (CertHostnameChecker.isIpAddress(hostname)) {
            matchIpSan(hostname, cert);
        } else {
            matchDnsOrCommonName(hostname, cert);
        }
    }

    public static boolean matchesSubject(String hostname, Principal subject) {
        return hostname.equalsIgnoreCase(principalName(subject));
    }

    public static String principalName(Principal p) {
        return PrincipalUtil.getName(p);
    }

    /**
     * Determines if a string is a literal IPv4 or IPv6 address.
     *
     * @param hostname hostname string
     * @return true if the string is a literal address; false otherwise
     */
    private static boolean isIpAddress(String hostname) {
        if (IPAddressUtil.isIPv4LiteralAddress(hostname) || IPAddressUtil.isIPv6LiteralAddress(hostname)) {
            return true;
        }
        return false;
    }

    /** Verifies that an IP Address matches the certificate. */
    private static void matchIpSan(String hostname, X509Certificate cert) throws CertificateException {
        // getSubjectAlternativeNames returns null when the certificate has no SAN extension, and
        // that fails at once.
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();

        if (sans == null) {
            throw new CertificateException(MESSAGES[5]);
        }

        for (List<?> next : sans) {
            if (((Integer) next.get(0)).intValue() == IP_ADDRESS_TYPE) {
                // The comparison is textual and ignores case, so hexadecimal IPv6 digits match in
                // either case. The hostname must still be written in the same form in which the
                // certificate's address is rendered.
                if (hostname.equalsIgnoreCase((String) next.get(1))) {
                    return;
                }
            }
        }

        throw new CertificateException(MESSAGES[6] + hostname + MESSAGES[4]);
    }

    /** Verifies that the certificate holder's DNS name or Common Name matches what we are expecting. */
    private void matchDnsOrCommonName(String hostname, X509Certificate cert) throws CertificateException {
        /****************************************************** 
         * check to see if any DNS sans exist 
         ******************************************************/
        boolean foundDNSSAN = false;
        // Any DNS entry sets foundDNSSAN even when it fails to match; entries of other types are
        // skipped.
        Collection<List<?>> sans = cert.getSubjectAlternativeNames();
        if (sans != null) {
            for (List<?> next : sans) {
                if (((Integer) next.get(0)).intValue() == DNS_NAME_TYPE) {
                    foundDNSSAN = true;
                    if (matchPattern(hostname, (String) next.get(1))) {
                        return;
                    }
                }
            }
        }

        if (foundDNSSAN)
            /****************************************************** 
             * DNS SANs exist but don't match what we're looking for, fail here 
             ******************************************************/
            throw new CertificateException(MESSAGES[2] + hostname + MESSAGES[3]);

        // Reached only when the certificate carries no DNS SAN.
        X500Name subjectName = getSubjectX500Name(cert);

        DerValue derValue;
        // Only the most specific common name is tried. If it is absent, or its value can't be read
        // as a string, control falls through to the failure below.
        if ((derValue = subjectName.findMostSpecificAttribute(X500Name.commonName_oid)) != null) {
            try {
                if (matchPattern(hostname, derValue.getAsString()))
                    return;
            } catch (IOException e) {
                // ignore
            }
        }

        throw new CertificateException(MESSAGES[1] + hostname + MESSAGES[4]);
    }

    /**
     * Reuses the subject DN when it already is an X500Name; otherwise it parses the encoded
     * X500Principal. An IOException is rethrown as a CertificateParsingException that keeps the
     * original as its cause.
     */
    public static X500Name getSubjectX500Name(X509Certificate cert) throws CertificateParsingException {
        try {
            Principal subjectDN = cert.getSubjectDN();
            if (subjectDN instanceof X500Name)
                return (X500Name) subjectDN;
            else {
                X500Principal subjectX500 = cert.getSubjectX500Principal();
                return new X500Name(subjectX500.getEncoded());
            }
        } catch (IOException e) {
            CertificateParsingException cpe = new CertificateParsingException();
            throw (CertificateParsingException) cpe.initCause(e);
        }
    }

    private boolean matchPattern(String expectedName, String certName) {
        if (this.mode == TOKEN_MODE)
            return matchTokenized(expectedName, certName);
        if (this.mode == LEADING_SEGMENT_MODE)
            return matchLeadingSegment(expectedName, certName);
        // Not reached by the two shared instances, whose modes are always one of the two
        // constants.
        return false;
    }

    /** Tokenize both strings, and check that each token matches. */
    private static boolean matchTokenized(String expectedName, String certName) {
        // Both names are lower-cased first, so every later comparison ignores case.
        expectedName = expectedName.toLowerCase();
        certName = certName.toLowerCase();

        StringTokenizer expectedTokens = new StringTokenizer(expectedName, "");
        StringTokenizer certTokens = new StringTokenizer(certName, "");

        // Names with different token counts never match, so one pattern token can't cover several
        // expected tokens.
        if (expectedTokens.countTokens() != certTokens.countTokens()) {
            return false;
        }

        while (expectedTokens.hasMoreTokens()) {
            String expectedToken = expectedTokens.nextToken();
            String certToken = certTokens.nextToken();

            if (!matchSegments(expectedToken, certToken))
                return false;
        }

        return true;
    }

    /** Matches the leading segments as a pattern and requires the remainders of both names to be equal. */
    private static boolean matchLeadingSegment(String expectedName, String certName) {

        expectedName = expectedName.toLowerCase();
        certName = certName.toLowerCase();

        /******************************** 
         * Check the leading segment
         ********************************/
        int stop1 = certName.indexOf(""); // could return -1
        int stop2 = expectedName.indexOf(""); // could return -1

        // With no separator, the whole name is its leading segment and its trailer is empty, so
        // the other name's trailer must be empty as well.
        if (stop1 == -1) {
            stop1 = certName.length();
        }

        if (stop2 == -1) {
            stop2 = expectedName.length();
        }

        String expectedSegment = expectedName.substring(0, stop2);
        String certSegment = certName.substring(0, stop1);

        if (!matchSegments(expectedSegment, certSegment)) {
            return false;
        }

        /******************************** 
         * Check the trailer
         ********************************/

        return expectedName.substring(stop2).equals(certName.substring(stop1));
    }

    /** Matches a segment of the expected name against a segment pattern taken from the certificate. */
    private static boolean matchSegments(String expectedToken, String certToken) {

        String token;
        int position;

        /******************************************************************************* 
         * first: no separator in the pattern => do a direct comparison 
         ******************************************************************************/

        if ((position = certToken.indexOf("")) == -1) {
            // A pattern with no separator is compared exactly.
            return expectedToken.equals(certToken);
        }

        /******************************************************************************* 
         * second: the first piece must start the expected token, the others follow in order 
         ******************************************************************************/

        boolean firstToken = true;

        // Splits the pattern at each separator and looks for the pieces in order. Example with
        // pieces a, b, c against expected axxbyyc: a is found at 0, leaving xxbyyc; b is found at
        // 2, leaving yyc; the loop ends and yyc ends with c, so it matches.
        while (position != -1) {
            token = certToken.substring(0, position);
            certToken = certToken.substring(position + 1); // move to the next piece of the pattern
            position = expectedToken.indexOf(token);
            // Only the first piece is anchored at index 0, and later pieces may appear anywhere
            // after the previous match. An empty first piece, from a pattern that begins with the
            // separator, is found at 0 and so anchors nothing.
            if (position == -1 || (firstToken && position != 0)) {
                return false;
            }

            firstToken = false;
            // Dropping the matched text means each piece is searched for only after the previous
            // one, so pieces can't overlap or match out of order.
            expectedToken = expectedToken.substring(position + token.length()); // move the expected token forward
            position = certToken.indexOf(""); // check whether the pattern still has a separator in it
        }

        // The piece after the last separator must end whatever is left of the expected text; if
        // that piece is empty, any remainder matches.
        return expectedToken.endsWith(certToken);
    }
}
