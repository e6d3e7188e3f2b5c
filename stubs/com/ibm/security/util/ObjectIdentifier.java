/*
 * Stand-in for the outside class com.ibm.security.util.ObjectIdentifier: holds the JDK's own
 * object identifier (sun.security.util.ObjectIdentifier), which the other stand-ins hand on to.
 */
package com.ibm.security.util;

public final class ObjectIdentifier {

    public final sun.security.util.ObjectIdentifier oid;

    public ObjectIdentifier(sun.security.util.ObjectIdentifier oid) {
        this.oid = oid;
    }

    @Override
    public String toString() {
        return oid.toString();
    }
}
