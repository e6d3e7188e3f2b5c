/*
 * Command-line check of a certificate chain. It reads every certificate in the first argument's
 * file and loads a PKCS12 trust store with the password in the third argument. A legacy-type
 * CertChainValidator in default mode then accepts or rejects the chain, and the subjects of the
 * chain it returns are printed. Finally the fourth argument is matched against that chain's first
 * certificate in token mode. Either failure prints a reason and exits with status 1.
 */
import com.ibm.jsse2.util.CertChainException;
import com.ibm.jsse2.util.CertChainValidator;
import com.ibm.jsse2.util.CertHostnameChecker;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * Validates a certificate chain against a trust store and checks an IP address against its
 * end-entity certificate.
 *
 * Usage: ValidateChain chain.pem truststore.p12 storepass ip-address
 */
public class ValidateChain {

    public static void main(String[] args) throws Exception {
        X509Certificate[] chain;
        try (InputStream in = new FileInputStream(args[0])) {
            // generateCertificates keeps the file's order, and the array handed to the validator
            // follows it.
            chain = CertificateFactory.getInstance("X.509").generateCertificates(in).toArray(new X509Certificate[0]);
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[1])) {
            trustStore.load(in, args[2].toCharArray());
        }

        CertChainValidator validator = CertChainValidator.getInstance(CertChainValidator.TYPE_LEGACY,
                CertChainValidator.DEFAULT_MODE, trustStore);
        try {
            // Reassigned so the printout and the host check use the chain the validator returns,
            // not the file's.
            chain = validator.validate(chain);
        } catch (CertChainException e) {
            System.out.println("chain rejected: " + e.getClass().getSimpleName() + ", message '" + e.getMessage() + "', type '" + e.getType() + "'");
            System.exit(1);
        }
        for (X509Certificate cert : chain) {
            System.out.println("chain: " + cert.getSubjectX500Principal());
        }

        try {
            // The first certificate of the returned chain is the one matched, and a mismatch
            // surfaces as CertificateException.
            CertHostnameChecker.forMode(CertHostnameChecker.TOKEN_MODE).verify(args[3], chain[0]);
            System.out.println("host " + args[3] + ": matches");
        } catch (CertificateException e) {
            System.out.println("host " + args[3] + ": does not match");
            System.exit(1);
        }
    }
}
