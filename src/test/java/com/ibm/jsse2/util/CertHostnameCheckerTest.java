/*
 * Checks both CertHostnameChecker modes against TestCerts: an address must match the certificate's
 * IP subject alternative name, and a certificate without alternative names fails. It also covers
 * the helpers that read a certificate's subject and compare a host name with Kerberos or X.500
 * principals.
 */
package com.ibm.jsse2.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.security.cert.CertificateException;

import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class CertHostnameCheckerTest {

    @Test
    void ipAddressMatchesTheIpSubjectAlternativeName() throws Exception {
        CertHostnameChecker.forMode(CertHostnameChecker.TOKEN_MODE).verify("127.0.0.1", TestCerts.SERVER);
        CertHostnameChecker.forMode(CertHostnameChecker.LEADING_SEGMENT_MODE).verify("127.0.0.1", TestCerts.SERVER);
    }

    @Test
    void otherAddressOrNoAlternativeNamesFail() {
        CertHostnameChecker checker = CertHostnameChecker.forMode(CertHostnameChecker.TOKEN_MODE);
        assertThrows(CertificateException.class, () -> checker.verify("127.0.0.2", TestCerts.SERVER));
        // SIGNER has no subject alternative name at all.
        assertThrows(CertificateException.class, () -> checker.verify("127.0.0.1", TestCerts.SIGNER));
    }

    @Test
    void modesAreTwo() {
        // Each mode has its own checker object; any other mode byte, such as 3, is rejected.
        assertNotSame(CertHostnameChecker.forMode(CertHostnameChecker.TOKEN_MODE),
                CertHostnameChecker.forMode(CertHostnameChecker.LEADING_SEGMENT_MODE));
        assertThrows(IllegalArgumentException.class, () -> CertHostnameChecker.forMode((byte) 3));
    }

    @Test
    void subjectAndPrincipalNames() throws Exception {
        assertEquals(TestCerts.SERVER.getSubjectX500Principal(),
                CertHostnameChecker.getSubjectX500Name(TestCerts.SERVER).asX500Principal());

        KerberosPrincipal service = new KerberosPrincipal("host/www.example.com@EXAMPLE.COM");
        // principalName keeps the host part between the slash and the realm.
        assertEquals("www.example.com", CertHostnameChecker.principalName(service));
        // The host comparison ignores case, and the X.500 comparison below does too: cn=server
        // matches CN=server.
        assertTrue(CertHostnameChecker.matchesSubject("WWW.example.com", service));
        assertFalse(CertHostnameChecker.matchesSubject("mail.example.com", service));
        assertTrue(CertHostnameChecker.matchesSubject("cn=server", new X500Principal("CN=server")));
    }
}
