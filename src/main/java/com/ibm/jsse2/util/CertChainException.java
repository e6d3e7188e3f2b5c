/*
 * Defines a certificate exception that carries a failure category object and the certificate it
 * concerns, so callers can branch on getType instead of parsing the message. The category
 * constants are built once, at class load, by decoding literals. Constructors that take only a
 * type cast it to String and use it as the message, while the others keep a separate message.
 * Constructors with a cause attach it through initCause after the superclass has been built from a
 * message alone.
 */
package com.ibm.jsse2.util;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

public class CertChainException extends CertificateException {
   private static final long serialVersionUID = -2752173582448460967L;
   /**
    * Category values that callers compare through getType; each is an interned String returned by
    * decode, so equal text gives the same instance.
    */
   public static final Object PATH_NOT_FOUND;
   public static final Object INVALID_CERT;
   public static final Object CONSTRAINT_VIOLATION;
   public static final Object EXPIRED;
   public static final Object NOT_YET_VALID;
   public static final Object SIGNATURE_FAILURE;
   public static final Object ISSUER_MISMATCH;
   public static final Object PATH_VALIDATION_FAILURE;
   public static final Object UNTRUSTED_CERT;
   /**
    * Stays null when built through the message-only constructors.
    */
   private Object type;
   /**
    * May be null, as the one-argument type constructor passes null here.
    */
   private X509Certificate cert;

   public CertChainException(String message) {
      super(message);
   }

   public CertChainException(String message, Throwable cause) {
      super(message);
      this.initCause(cause);
   }

   public CertChainException(Object type) {
      this(type, null);
   }

   public CertChainException(Object type, X509Certificate cert) {
      // The cast requires type to be a String or null; any other object makes this constructor
      // throw ClassCastException.
      super((String)type);
      this.type = type;
      this.cert = cert;
   }

   public CertChainException(Object type, X509Certificate cert, Throwable cause) {
      this(type, cert);
      this.initCause(cause);
   }

   public CertChainException(String message, Object type, X509Certificate cert) {
      super(message);
      this.type = type;
      this.cert = cert;
   }

   public CertChainException(String message, Object type, X509Certificate cert, Throwable cause) {
      this(message, type, cert);
      this.initCause(cause);
   }

   public Object getType() {
      return this.type;
   }

   public X509Certificate getCert() {
      return this.cert;
   }

   static {
      PATH_NOT_FOUND = decode("");
      INVALID_CERT = decode("");
      CONSTRAINT_VIOLATION = decode("");
      EXPIRED = decode("");
      NOT_YET_VALID = decode("");
      SIGNATURE_FAILURE = decode("");
      ISSUER_MISMATCH = decode("");
      PATH_VALIDATION_FAILURE = decode("");
      UNTRUSTED_CERT = decode("");
   }

   // every character is masked with a rotating key
   private static String decode(String encoded) {
      // The key cycles with the index modulo 5: index 7 gives 7 % 5 = 2 and key 54. The input
      // string is left unchanged because toCharArray returns a new array.
      char[] ch = encoded.toCharArray();
      for (int i = 0; i < ch.length; i++) {
         int key;
         switch (i % 5) {
            case 0:
               key = 61;
               break;
            case 1:
               key = 24;
               break;
            case 2:
               key = 54;
               break;
            case 3:
               key = 114;
               break;
            default:
               key = 110;
         }

         ch[i] = (char)(ch[i] ^ key);
      }
      return new String(ch).intern();
   }
}
