/*
 * Tests EnvelopedData against the openssl command-line tool, which must be on the path. A
 * self-signed RSA certificate and key are made once per class and written as PEM temp files for
 * openssl; envelope and decrypt wrap the code's stream API, and openssl runs cms between temp
 * files. Other tests check that a foreign private key is refused and how OtherRecipientInfo
 * decodes a registered type.
 */
package iaik.cms;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * EnvelopedData for an RSA recipient: made by the code and decrypted by
 * <code>openssl cms -decrypt</code>, and made by <code>openssl cms -encrypt</code> and
 * decrypted by the code.
 */
public class EnvelopedDataOpenSslTest {

  private static final byte[] CONTENT = "Zażółć gęślą jaźń -- enveloped content".getBytes(StandardCharsets.UTF_8);

  private static KeyPair keyPair;
  private static X509Certificate cert;
  private static File certFile;
  private static File keyFile;

  @BeforeClass
  public static void createKeyAndCertificate() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    keyPair = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=CMS Test Recipient,O=Test,C=PL");
    long now = System.currentTimeMillis();
    // Self-issued, with the current time in milliseconds as serial, valid from 60000 ms before now
    // to 86400000 ms (one day) after.
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - 60000L),
        new Date(now + 86400000L), name, keyPair.getPublic());
    byte[] encoded = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())).getEncoded();
    cert = new X509Certificate(encoded);
    certFile = File.createTempFile("rcpt", ".pem");
    keyFile = File.createTempFile("rcpt", ".key");
    Files.write(certFile.toPath(), pem("CERTIFICATE", encoded));
    // The private key is written as its PKCS#8 encoding under a PRIVATE KEY header, a form openssl
    // reads for -inkey.
    Files.write(keyFile.toPath(), pem("PRIVATE KEY", keyPair.getPrivate().getEncoded()));
  }

  @AfterClass
  public static void deleteFiles() {
    certFile.delete();
    keyFile.delete();
  }

  private static byte[] pem(String type, byte[] der) {
    // The MIME Base64 encoder breaks lines at 76 characters, as PEM bodies are laid out.
    return ("-----BEGIN " + type + "-----\n" + Base64.getMimeEncoder().encodeToString(der)
        + "\n-----END " + type + "-----\n").getBytes(StandardCharsets.US_ASCII);
  }

  /** Runs openssl with the given arguments, feeding it the input file; returns the output file's bytes. */
  private static byte[] openssl(byte[] input, String... args) throws Exception {
    File in = File.createTempFile("cms", ".in");
    File out = File.createTempFile("cms", ".out");
    try {
      Files.write(in.toPath(), input);
      // Six slots beyond the caller's arguments: openssl and cms before them, then -in, the input
      // path, -out and the output path; e.g. two arguments give an array of 8.
      String[] cmd = new String[args.length + 6];
      cmd[0] = "openssl";
      cmd[1] = "cms";
      System.arraycopy(args, 0, cmd, 2, args.length);
      cmd[args.length + 2] = "-in";
      cmd[args.length + 3] = in.getPath();
      cmd[args.length + 4] = "-out";
      cmd[args.length + 5] = out.getPath();
      // stderr is merged into stdout and read fully before waitFor, so openssl cannot stall on a
      // full pipe and its messages end up in the failure text.
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
      String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
      assertEquals("openssl " + String.join(" ", args) + " failed: " + output, 0, p.waitFor());
      return Files.readAllBytes(out.toPath());
    } finally {
      in.delete();
      out.delete();
    }
  }

  private static byte[] envelope(AlgorithmID contentEncryption) throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(new ByteArrayInputStream(CONTENT), contentEncryption);
    // A single key-transport recipient: the content-encryption key is wrapped with the
    // certificate's RSA public key, so the class key pair's private key can unwrap it.
    enveloped.addRecipientInfo(new KeyTransRecipientInfo(cert, AlgorithmID.rsaEncryption));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    new ContentInfoStream(enveloped).writeTo(out);
    return out.toByteArray();
  }

  private static byte[] decrypt(byte[] encoded) throws Exception {
    EnvelopedDataStream enveloped = new EnvelopedDataStream(new ByteArrayInputStream(encoded));
    // The private key and recipient certificate are set up before the content is read through
    // getInputStream.
    enveloped.setupCipher(keyPair.getPrivate(), cert);
    return enveloped.getInputStream().readAllBytes();
  }

  @Test
  public void codeEnvelopedDataDecryptsWithOpenSsl() throws Exception {
    // The same bytes are decrypted by openssl and read back by the code for each algorithm.
    for (AlgorithmID alg : new AlgorithmID[] { AlgorithmID.aes128_CBC, AlgorithmID.des_EDE3_CBC }) {
      byte[] enveloped = envelope(alg);
      assertArrayEquals(alg.getName(), CONTENT, openssl(enveloped, "-decrypt", "-inform", "DER",
          "-recip", certFile.getPath(), "-inkey", keyFile.getPath()));
      assertArrayEquals(alg.getName(), CONTENT, decrypt(enveloped));
    }
  }

  @Test
  public void openSslEnvelopedDataDecryptsWithCode() throws Exception {
    for (String cipher : new String[] { "-aes256", "-des3" }) {
      // -binary keeps openssl from translating line endings in the input, so the content compares
      // byte for byte.
      byte[] enveloped = openssl(CONTENT, "-encrypt", "-binary", "-outform", "DER", cipher, "-recip", certFile.getPath());
      assertArrayEquals(cipher, CONTENT, decrypt(enveloped));
    }
  }

  @Test
  public void otherRecipientKeyIsRefused() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    // A freshly generated RSA key of the same size is not the recipient's key, so unwrapping with
    // it must end in CMSException.
    EnvelopedDataStream enveloped = new EnvelopedDataStream(new ByteArrayInputStream(envelope(AlgorithmID.aes128_CBC)));
    try {
      enveloped.setupCipher(kpg.generateKeyPair().getPrivate(), cert);
      fail("Content-encryption key decrypted with another private key");
    } catch (CMSException e) {
      // expected
    }
  }

  /** An OtherRecipientInfoValue type that the test registers. */
  public static class RegisteredOtherValue extends UnknownOtherRecipientInfoValue {
    public RegisteredOtherValue() {
      super(null);
    }
  }

  @Test
  public void otherRecipientInfoOfARegisteredTypeDecodesToItsClass() throws Exception {
    ObjectID type = new ObjectID("1.3.6.1.4.1.99999.7");
    iaik.asn1.SEQUENCE seq = new iaik.asn1.SEQUENCE();
    seq.addComponent(type);
    seq.addComponent(new iaik.asn1.OCTET_STRING(new byte[] { 1, 2 }));
    // Before registration the value decodes to the generic UnknownOtherRecipientInfoValue; after
    // register, the same SEQUENCE decodes to RegisteredOtherValue, so the lookup happens when
    // OtherRecipientInfo is built.
    assertEquals(UnknownOtherRecipientInfoValue.class, new OtherRecipientInfo(seq).recipientInfoValue.getClass());
    OtherRecipientInfo.register(type, RegisteredOtherValue.class);
    assertEquals(RegisteredOtherValue.class, new OtherRecipientInfo(seq).recipientInfoValue.getClass());
  }
}
