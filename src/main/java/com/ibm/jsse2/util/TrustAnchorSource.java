/*
 * Collects the X.509 certificates of a key store's trusted-certificate entries, in the order the
 * aliases enumerate.
 */
package com.ibm.jsse2.util;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * The trusted certificates of a key store.
 */
final class TrustAnchorSource {

    /** The X.509 certificates of the key store's trusted-certificate entries. */
    static Collection<X509Certificate> of(KeyStore keyStore) {
        Collection<X509Certificate> certs = new ArrayList<>();
        try {
            for (String alias : Collections.list(keyStore.aliases())) {
                Certificate cert = keyStore.getCertificate(alias);
                // Key entries are skipped even when they carry a certificate, and so are
                // certificates of other types. An empty store gives an empty list.
                if (keyStore.isCertificateEntry(alias) && cert instanceof X509Certificate) {
                    certs.add((X509Certificate) cert);
                }
            }
        } catch (KeyStoreException e) {
            // A KeyStoreException, as from a store that was never loaded, becomes an unchecked
            // IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return certs;
    }
}
