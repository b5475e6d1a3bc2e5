/*
 * Tests SignedContent, the multipart/signed S/MIME body. One test shows that a second setText
 * leaves the part count at 2. The other signs text with a freshly generated RSA key and
 * self-signed certificate, writes the MIME message and runs the openssl binary on it. It then
 * parses the bytes back, verifies them, and expects a one-letter change to the text to be refused.
 * The openssl test needs openssl on the PATH.
 */
package iaik.smime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.CMSSignatureException;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Date;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import pl.pelritec.procertum.smime.CommandMap;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * A multipart/signed message (detached signature) made with SignedContent verifies with
 * <code>openssl smime -verify</code>, which gives back the signed text, and by the code itself,
 * which refuses it once the text is changed.
 */
public class SignedContentOpenSslTest {

  @Test
  public void textSetAgainReplacesTheParts() throws Exception {
    // Registered in each test because JUnit does not fix the order in which tests run.
    CommandMap.initDefaultCommandMap();
    SignedContent signedContent = new SignedContent(false);
    signedContent.setText("first\r\n");
    signedContent.setText("second\r\n");
    // The count stays 2 after a second call, so the earlier text does not stay as an extra part.
    assertEquals(2, signedContent.getCount());
  }

  @Test
  public void multipartSignedVerifiesWithOpenSsl() throws Exception {
    // the S/MIME content handlers, registered as the program does
    CommandMap.initDefaultCommandMap();
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair keyPair = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=SMIME Test Signer,O=Test,C=PL");
    long now = System.currentTimeMillis();
    // Issuer and subject are the same name, so the certificate is self-signed; it is valid from
    // one minute back (60000 ms) to one day ahead (86400000 ms), so small clock differences do not
    // make it not yet valid.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000L),
        new Date(now + 86400000L), name, keyPair.getPublic());
    // Re-parsed from the BouncyCastle encoding because SignedContent takes IAIK certificates.
    X509Certificate cert = new X509Certificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded());

    MimeMessage message = new MimeMessage(Session.getInstance(new Properties()));
    message.setSubject("multipart/signed test");
    SignedContent signedContent = new SignedContent(false);
    signedContent.setText("Hello multipart/signed\r\nsecond line\r\n");
    signedContent.setCertificates(new X509Certificate[] { cert });
    signedContent.addSigner(keyPair.getPrivate(), cert, AlgorithmID.sha256, AlgorithmID.rsaEncryption);
    // saveChanges updates the headers from the content type before writeTo writes them.
    message.setContent(signedContent, signedContent.getContentType());
    message.saveChanges();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    message.writeTo(out);
    String written = out.toString("US-ASCII");
    assertTrue(written, written.contains("multipart/signed"));
    assertTrue(written, written.contains("micalg=sha-256"));

    File signed = File.createTempFile("smime", ".eml");
    try {
      Files.write(signed.toPath(), out.toByteArray());
      // -noverify skips the certificate chain check, which a self-signed certificate outside
      // openssl's trust store would fail, while the signature itself is still checked; stderr is
      // merged so the success line and the content land in one string.
      Process p = new ProcessBuilder("openssl", "smime", "-verify", "-noverify", "-in", signed.getPath())
          .redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      // Output is used as the failure message so a nonzero exit shows openssl's diagnostics.
      assertEquals(output, 0, p.waitFor());
      assertTrue(output, output.contains("Verification successful"));
      assertTrue(output, output.contains("Hello multipart/signed\r\nsecond line"));
    } finally {
      // The temporary file is removed even when an assertion fails.
      signed.delete();
    }

    // parsed back by the code: the signature verifies, a changed text is refused
    MimeMessage parsed = new MimeMessage(null, new ByteArrayInputStream(out.toByteArray()));
    SignedContent parsedContent = (SignedContent) parsed.getContent();
    // verify returns the signer's certificate, matched here by serial number.
    assertEquals(cert.getSerialNumber(), parsedContent.verify().getSerialNumber());
    // Only the signed body contains "second line", so just the signed text changes and verify must
    // throw CMSSignatureException.
    byte[] tampered = written.replace("second line", "Second line").getBytes(StandardCharsets.US_ASCII);
    SignedContent tamperedContent = (SignedContent) new MimeMessage(null, new ByteArrayInputStream(tampered)).getContent();
    try {
      tamperedContent.verify();
      fail("Changed text was accepted");
    } catch (CMSSignatureException e) {
      // expected
    }
  }
}
