/*
 * Stand-in for the outside class ibm.security.internal.spec.GCMParameterSpec: the JDK's
 * GCMParameterSpec (tag length and IV) that also carries the additional authenticated data.
 */
package ibm.security.internal.spec;

import java.util.Arrays;

public class GCMParameterSpec extends javax.crypto.spec.GCMParameterSpec {

    private byte[] aad;

    public GCMParameterSpec(int tagBits, byte[] iv) {
        super(tagBits, iv);
    }

    public void setAAD(byte[] buf, int offset, int length) {
        aad = Arrays.copyOfRange(buf, offset, offset + length);
    }
}
