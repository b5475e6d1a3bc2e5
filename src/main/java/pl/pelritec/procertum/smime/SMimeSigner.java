/*
 * Reads a MIME message from a stream, signs its body with SHA-256 and RSA using the given key and
 * certificate, and writes the signed S/MIME message to the output stream. generateSMimeFromMime
 * parses the message and checks its content type. buildSignedContent then wraps the body in an
 * SMimeMultipart, attaches a one-certificate chain and the signer, and computes the signature. The
 * caller puts the signed structure back into the same message and serializes it.
 */
package pl.pelritec.procertum.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.smime.SMimeBodyPart;
import iaik.smime.SMimeMultipart;
import iaik.smime.SMimeParameters;
import iaik.smime.SignedContent;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.io.output.NullOutputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class SMimeSigner implements UniSMime {
    private static final Logger log = LoggerFactory.getLogger(SMimeSigner.class);

    static {
        // Runs once when the class is loaded, so it always happens before any message is parsed
        // here.
        CommandMap.initDefaultCommandMap();
    }


    @Override
    public void generateSMimeFromMime(InputStream mimeStream,
            X509Certificate cert,
            PrivateKey key,
            OutputStream out)
                    throws NoSuchAlgorithmException, CertificateException, IOException, MessagingException {

        log.debug("Generowanie S/MIME z MIME");

        // SignedContent works with IAIK certificate objects, so the JCA certificate is rebuilt
        // from its DER encoding.
        iaik.x509.X509Certificate signingCertificate = new iaik.x509.X509Certificate(cert.getEncoded());
        X509Certificate[] encryptionCertificates = null;

        Session session = Session.getInstance(new Properties());
        MimeMessage mimeMessage = new MimeMessage(session, mimeStream);
        String contentType = mimeMessage.getContentType();

        // Only the prefix is checked, so parameters still pass. For example, "text/plain;
        // charset=UTF-8" is accepted and "multipart/alternative" is rejected. The exception is
        // thrown before anything is written to out.
        if (!contentType.startsWith("text/plain") && !contentType.startsWith("text/html")
                && !contentType.startsWith("multipart/mixed")) {
            throw new IllegalArgumentException(
                    "Obsługiwane są tylko wiadomości w formacie text/plain, text/html lub multipart/mixed. ContentType: " + mimeMessage.getContentType());
        }

        SignedContent signedContent = buildSignedContent(mimeMessage, key, signingCertificate);
        signedContent.setHeaders(mimeMessage);

        mimeMessage.setContent(signedContent, signedContent.getContentType());
        // saveChanges makes JavaMail update headers such as Content-Type to match the new signed
        // content before the message is serialized.
        mimeMessage.saveChanges();
        mimeMessage.writeTo(out);
        // The caller's stream is flushed and closed here, so it can't be reused. If an exception
        // is thrown earlier, the stream is left open.
        out.flush();
        out.close();

        log.debug("Generowanie S/MIME z MIME zakończone");
    }

    private SignedContent buildSignedContent(MimeMessage mimeMessage, PrivateKey signingKey,
            iaik.x509.X509Certificate signerCertificate)
                    throws MessagingException, CertificateEncodingException, CertificateException, NoSuchAlgorithmException, IOException {
        log.debug("Signing MimeMessage...");

        if (mimeMessage == null) {
            throw new IllegalArgumentException("mimeMessage is null");
        }

        SignedContent signedContent = new SignedContent(true);

        // This is a static setting in the IAIK library, so it applies to all later S/MIME work in
        // the JVM, not only to this call.
        SMimeParameters.useNewContentTypes(true);

        log.debug("Getting MimeMessage content...");
        Object content = mimeMessage.getContent();
        log.debug("MimeMessage content type: {}", mimeMessage.getContentType());
        log.debug("MimeMessage content value: {}", content);
        log.debug("MimeMessage content class: {}", content.getClass().toString());

        // A text/plain or text/html body arrives as a String. It is rewrapped as a base64, inline
        // body part that keeps the message's original Content-Type and is the only part of a new
        // SMimeMultipart.
        if (content instanceof String) {
            ByteArrayDataSource dataSource = new ByteArrayDataSource(content.toString(), mimeMessage.getContentType());
            DataHandler dh = new DataHandler(dataSource);
            MimeBodyPart smimeBodyPart = new SMimeBodyPart();
            smimeBodyPart.setDataHandler(dh);
            smimeBodyPart.setHeader("Content-Transfer-Encoding", "base64");
            smimeBodyPart.setHeader("Content-Type", mimeMessage.getContentType());
            smimeBodyPart.setHeader("Content-Disposition", "inline;");

            Multipart mp = new SMimeMultipart();
            mp.addBodyPart(smimeBodyPart);

            signedContent.setDataHandler(new DataHandler(mp, mp.getContentType()));

        } else if (content instanceof MimeMultipart) {
            // A multipart/mixed body is nested whole as the single body part, so all its
            // attachments are covered by one signature.
            MimeMultipart mimeMultipart = (MimeMultipart) content;
            SMimeMultipart smimeMultipart = new SMimeMultipart();

            SMimeBodyPart bodyPart = new SMimeBodyPart();
            bodyPart.setContent(mimeMultipart);

            smimeMultipart.addBodyPart(bodyPart);
            signedContent.setDataHandler(new DataHandler(smimeMultipart, smimeMultipart.getContentType()));

        } else {
            // This is reached when the content type passed the prefix check but getContent
            // returned some other class.
            throw new IllegalArgumentException(
                    "Not supported message content class type: " + content.getClass().getSimpleName());
        }

        // The chain holds only the signer certificate; no intermediate certificates are added.
        iaik.x509.X509Certificate[] certChain = new iaik.x509.X509Certificate[] {
                new iaik.x509.X509Certificate(signerCertificate.getEncoded())
        };
        signedContent.setCertificates(certChain);
        // The digest is fixed at SHA-256 and the signature algorithm at rsaEncryption, so the
        // signing key must be an RSA key.
        signedContent.addSigner(signingKey, certChain[0], AlgorithmID.sha256, AlgorithmID.rsaEncryption);

        log.debug("Signing...");

        NullOutputStream nos = new NullOutputStream();
        // The output is discarded. Because the signature is computed here, key or signing errors
        // appear inside buildSignedContent, before the message is written to the caller's stream.
        signedContent.writeTo(nos); // writeTo performs the signing

        log.debug("Signing OK");

        return signedContent;
    }

}
