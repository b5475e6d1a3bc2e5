/*
 * Builds one self-signed RSA certificate per class and exercises SignedData both ways with the
 * openssl command-line tool. signWithStream and signInMemory make implicit SignedData with content
 * type and signing time attributes through the streaming and in-memory APIs; opensslVerify checks
 * them and parseAndVerify reads them back with the code. opensslSign makes attached or detached
 * SignedData for the code to verify, and the tampering tests flip one bit located with indexOf and
 * expect CMSSignatureException.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.SigningTime;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Signs data as implicit CMS SignedData with signed attributes, checks the result with
 * <code>openssl cms -verify</code> and checks that the code's own verification refuses a
 * tampered message; verifies SignedData made by <code>openssl cms -sign</code>, attached and
 * detached.
 */
public class SignedDataOpenSslTest {

  private static final byte[] CONTENT = "Zażółć gęślą jaźń -- signed content".getBytes(StandardCharsets.UTF_8);

  private static KeyPair keyPair;
  private static X509Certificate cert;
  private static byte[] certEncoded;

  @BeforeClass
  public static void createKeyAndCertificate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    keyPair = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=CMS Test Signer,O=Test,C=PL");
    long now = System.currentTimeMillis();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000L),
        new Date(now + 86400000L), name, keyPair.getPublic());
    byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    cert = new X509Certificate(encoded);
    // The DER is kept beside the parsed certificate because opensslSign writes it out as PEM.
    certEncoded = encoded;
  }

  private static SignerInfo newSignerInfo() throws Exception {
    // Signs with a SHA-256 digest and the class private key, naming the signer by the
    // certificate's issuer and serial number.
    SignerInfo signerInfo = new SignerInfo(new IssuerAndSerialNumber(cert), AlgorithmID.sha256, keyPair.getPrivate());
    // the messageDigest attribute is added when the signature is computed
    signerInfo.setSignedAttributes(new Attribute[] {
      new Attribute(new CMSContentType(ObjectID.cms_data)),
      new Attribute(new SigningTime())
    });
    return signerInfo;
  }

  private static byte[] signWithStream() throws Exception {
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(CONTENT), SignedDataStream.IMPLICIT);
    // The certificate is embedded so that openssl cms -verify and the code's verify(0) find the
    // signer's key inside the SignedData.
    signedData.setCertificates(new Certificate[] { cert });
    signedData.addSignerInfo(newSignerInfo());
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(signedData).writeTo(out);
    return out.toByteArray();
  }

  private static byte[] signInMemory() throws Exception {
    SignedData signedData = new SignedData(CONTENT, SignedData.IMPLICIT);
    signedData.setCertificates(new Certificate[] { cert });
    signedData.addSignerInfo(newSignerInfo());
    return new ContentInfo(signedData).toByteArray();
  }

  /** Runs openssl cms -verify; returns the verified content, fails if openssl refuses it. */
  private static byte[] opensslVerify(byte[] signed) throws Exception {
    File in = File.createTempFile("cms", ".der");
    File out = File.createTempFile("cms", ".out");
    try {
      Files.write(in.toPath(), signed);
      // -noverify skips the certificate chain check, which a self-signed test certificate would
      // not pass; the signature is still checked and the content written to the output file.
      Process p = new ProcessBuilder("openssl", "cms", "-verify", "-noverify", "-inform", "DER",
          "-in", in.getPath(), "-out", out.getPath()).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals("openssl cms -verify failed: " + output, 0, p.waitFor());
      return Files.readAllBytes(out.toPath());
    } finally {
      in.delete();
      out.delete();
    }
  }

  private static byte[] pem(String type, byte[] der) {
    return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
        + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
  }

  /** Signs the content with openssl cms -sign (signed attributes are openssl's default). */
  private static byte[] opensslSign(boolean attached) throws Exception {
    File certFile = File.createTempFile("signer", ".pem");
    File keyFile = File.createTempFile("signer", ".key");
    File in = File.createTempFile("cms", ".in");
    File out = File.createTempFile("cms", ".der");
    try {
      Files.write(certFile.toPath(), pem("CERTIFICATE", certEncoded));
      Files.write(keyFile.toPath(), pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
      Files.write(in.toPath(), CONTENT);
      // Without -nodetach openssl leaves the content out of the SignedData, which the detached
      // test relies on.
      List<String> cmd = new ArrayList<>(Arrays.asList("openssl", "cms", "-sign", "-binary", "-md", "sha256",
          "-signer", certFile.getPath(), "-inkey", keyFile.getPath(), "-outform", "DER",
          "-in", in.getPath(), "-out", out.getPath()));
      if (attached) {
        cmd.add("-nodetach");
      }
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals("openssl cms -sign failed: " + output, 0, p.waitFor());
      return Files.readAllBytes(out.toPath());
    } finally {
      certFile.delete();
      keyFile.delete();
      in.delete();
      out.delete();
    }
  }

  /** Parses detached SignedData with SignedDataStream, supplies the content and verifies the signer. */
  private static void parseAndVerifyDetached(byte[] signed, byte[] content) throws Exception {
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(signed));
    // Detached SignedData parses as EXPLICIT; the content is then supplied and read to its end so
    // its digest is complete before verify(0) compares it with the signed messageDigest.
    assertEquals(SignedDataStream.EXPLICIT, signedData.getMode());
    signedData.setInputStream(new ByteArrayInputStream(content));
    signedData.getInputStream().readAllBytes();
    // verify(0) checks the first signer and returns its certificate, whose serial must be that of
    // the class certificate.
    assertEquals(cert.getSerialNumber(), signedData.verify(0).getSerialNumber());
  }

  /** Parses with SignedDataStream, reads the content and verifies the signer. */
  private static byte[] parseAndVerify(byte[] signed) throws Exception {
    SignedDataStream signedData = new SignedDataStream(new ByteArrayInputStream(signed));
    InputStream content = signedData.getInputStream();
    // The content is read to its end before verify(0), since the streaming parser digests it as it
    // is read.
    byte[] data = content.readAllBytes();
    X509Certificate signer = signedData.verify(0);
    assertEquals(cert.getSerialNumber(), signer.getSerialNumber());
    SignerInfo signerInfo = signedData.getSignerInfos()[0];
    // messageDigest, which newSignerInfo does not set, must have been added during signing; for
    // openssl's output both attributes come from its default signed attributes.
    assertNotNull(signerInfo.getSignedAttribute(ObjectID.messageDigest));
    assertNotNull(signerInfo.getSignedAttribute(ObjectID.signingTime));
    return data;
  }

  private static int indexOf(byte[] data, byte[] part) {
    outer:
    for (int i = 0; i <= data.length - part.length; i++) {
      for (int j = 0; j < part.length; j++) {
        if (data[i + j] != part[j]) {
          continue outer;
        }
      }
      return i;
    }
    return -1;
  }

  /**
   * Only CMSSignatureException counts as a refusal; any other exception propagates and fails the
   * test as an error.
   */
  private static void assertRefused(byte[] tampered) throws Exception {
    try {
      parseAndVerify(tampered);
      fail("Tampered SignedData was accepted");
    } catch (CMSSignatureException e) {
      // expected
    }
  }

  @Test
  public void streamSignedDataVerifiesWithOpenSsl() throws Exception {
    byte[] signed = signWithStream();
    assertArrayEquals(CONTENT, opensslVerify(signed));
    assertArrayEquals(CONTENT, parseAndVerify(signed));
  }

  @Test
  public void inMemorySignedDataVerifiesWithOpenSsl() throws Exception {
    byte[] signed = signInMemory();
    assertArrayEquals(CONTENT, opensslVerify(signed));
    assertArrayEquals(CONTENT, parseAndVerify(signed));
  }

  @Test
  public void tamperedContentIsRefused() throws Exception {
    byte[] signed = signWithStream();
    // The first byte of the content inside the encoding is flipped, so the recomputed digest no
    // longer matches the messageDigest attribute.
    int pos = indexOf(signed, CONTENT);
    signed[pos] ^= 0x01;
    assertRefused(signed);
  }

  @Test
  public void tamperedSignatureIsRefused() throws Exception {
    byte[] signed = signInMemory();
    SignedData parsed = new SignedData(new ByteArrayInputStream(signed));
    // The signature value is located in the encoding and one bit in its middle flipped, leaving
    // content and attributes intact so only the signature check can fail; a 256-byte RSA-2048
    // signature has its byte 128 changed.
    byte[] signature = parsed.getSignerInfos()[0].getSignatureValue();
    int pos = indexOf(signed, signature);
    signed[pos + signature.length / 2] ^= 0x01;
    assertRefused(signed);
  }

  @Test
  public void openSslAttachedSignedDataVerifiesWithCode() throws Exception {
    byte[] signed = opensslSign(true);
    assertArrayEquals(CONTENT, parseAndVerify(signed));
    SignedData inMemory = new SignedData(new ByteArrayInputStream(signed));
    assertArrayEquals(CONTENT, inMemory.getContent());
    assertEquals(cert.getSerialNumber(), inMemory.verify(0).getSerialNumber());
    // The same one-bit change, now in openssl's attached content.
    signed[indexOf(signed, CONTENT)] ^= 0x01;
    assertRefused(signed);
  }

  @Test
  public void openSslDetachedSignedDataVerifiesWithCode() throws Exception {
    byte[] signed = opensslSign(false);
    // -1 shows openssl left the content out.
    assertEquals(-1, indexOf(signed, CONTENT));
    parseAndVerifyDetached(signed, CONTENT);
    SignedData inMemory = new SignedData(new ByteArrayInputStream(signed));
    inMemory.setInputStream(new ByteArrayInputStream(CONTENT));
    assertEquals(cert.getSerialNumber(), inMemory.verify(0).getSerialNumber());
    byte[] other = CONTENT.clone();
    // Flipping the lowest bit of the first byte gives content of the same length whose digest no
    // longer matches.
    other[0] ^= 0x01;
    try {
      parseAndVerifyDetached(signed, other);
      fail("SignedData over other content was accepted");
    } catch (CMSSignatureException e) {
      // expected
    }
  }
}
