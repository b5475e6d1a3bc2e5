/*
 * Contract for turning a MIME message read from a stream into an S/MIME signed message written to
 * another stream, using a signer certificate and its private key.
 */
package pl.pelritec.procertum.smime;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.mail.MessagingException;

public interface UniSMime {
    public void generateSMimeFromMime(InputStream in, X509Certificate cert, PrivateKey key,
            OutputStream out) throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException;
}
