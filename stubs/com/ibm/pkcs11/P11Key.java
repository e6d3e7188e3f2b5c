/*
 * Plain stand-in for the outside class com.ibm.pkcs11.P11Key, a secret key held on a PKCS#11 token
 * (a device that is not rebuilt here): the key material stays in memory, and rm() removes the key
 * from the "token", after which it counts as destroyed.
 */
package com.ibm.pkcs11;

import javax.crypto.spec.SecretKeySpec;

public class P11Key extends SecretKeySpec {

    private static final long serialVersionUID = 1L;

    private boolean removed;

    public P11Key(byte[] key, String algorithm) {
        super(key, algorithm);
    }

    public void rm() {
        removed = true;
    }

    @Override
    public boolean isDestroyed() {
        return removed;
    }
}
