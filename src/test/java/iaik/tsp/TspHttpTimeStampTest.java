package iaik.tsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import iaik.asn1.structures.AlgorithmID;
import iaik.tsp.transport.http.TspHttpClient;
import iaik.tsp.transport.http.TspHttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Sends RFC 3161 requests with TspHttpClient to a local time stamp server built with Bouncy Castle
 * and checks the responses with the iaik.tsp classes.
 */
public class TspHttpTimeStampTest {

  private static HttpServer server;
  private static URL url;
  private static X509Certificate tsaCert;
  private static TimeStampTokenGenerator tokenGenerator;
  /** when set, the server stamps this hash instead of the requested one */
  private static volatile byte[] substituteHash;
  /** hash algorithms the server accepts; MD5 is refused */
  private static final java.util.Set ACCEPTED =
      new java.util.HashSet(Arrays.asList(TSPAlgorithms.SHA1, TSPAlgorithms.SHA256));

  @BeforeClass
  public static void startServer() throws Exception {
    KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
    kpg.initialize(2048);
    KeyPair kp = kpg.generateKeyPair();
    X500Name name = new X500Name("CN=Test TSA, O=Test, C=PL");
    Date now = new Date();
    JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7),
        new Date(now.getTime() - 3600000L), new Date(now.getTime() + 86400000L), name, kp.getPublic());
    builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping));
    tsaCert = new JcaX509CertificateConverter().getCertificate(
        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

    tokenGenerator = new TimeStampTokenGenerator(
        new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", kp.getPrivate(), tsaCert),
        new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
        new ASN1ObjectIdentifier("1.2.3.4.5"));
    tokenGenerator.addCertificates(new JcaCertStore(Arrays.asList(tsaCert)));

    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/tsa", new HttpHandler() {
      public void handle(HttpExchange exchange) {
        try {
          byte[] body = readAll(exchange.getRequestBody());
          if (!"POST".equals(exchange.getRequestMethod())
              || !"application/timestamp-query".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
            exchange.sendResponseHeaders(400, -1);
            return;
          }
          TimeStampRequest request = new TimeStampRequest(body);
          byte[] hash = substituteHash;
          if (hash != null) {
            request = new TimeStampRequest(new org.bouncycastle.asn1.tsp.TimeStampReq(
                new org.bouncycastle.asn1.tsp.MessageImprint(
                    new AlgorithmIdentifier(request.getMessageImprintAlgOID()), hash),
                null, new org.bouncycastle.asn1.ASN1Integer(request.getNonce()),
                org.bouncycastle.asn1.ASN1Boolean.TRUE, null));
          }
          TimeStampResponseGenerator generator =
              new TimeStampResponseGenerator(tokenGenerator, ACCEPTED);
          byte[] reply = generator.generate(request, BigInteger.valueOf(System.nanoTime()), new Date()).getEncoded();
          exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
          exchange.sendResponseHeaders(200, reply.length);
          OutputStream out = exchange.getResponseBody();
          out.write(reply);
          out.close();
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          exchange.close();
        }
      }
    });
    server.start();
    url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/tsa");
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.stop(0);
    }
  }

  private static byte[] readAll(InputStream in) throws java.io.IOException {
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    byte[] chunk = new byte[4096];
    int read;
    while ((read = in.read(chunk)) != -1) {
      buffer.write(chunk, 0, read);
    }
    return buffer.toByteArray();
  }

  private static TimeStampReq request(byte[] hash, BigInteger nonce) {
    TimeStampReq req = new TimeStampReq(new MessageImprint(AlgorithmID.sha256, hash));
    req.setCertReq(true);
    req.setNonce(nonce);
    return req;
  }

  /** the check a client makes: granted, matching nonce and imprint, valid TSA signature */
  private static void verify(TimeStampResp resp, TimeStampReq req, byte[] hash) throws Exception {
    assertEquals(0, resp.getPKIStatusInfo().getPKIStatus().getStatus());
    TimeStampToken token = resp.getTimeStampToken();
    assertNotNull(token);
    assertEquals(req.getNonce(), token.getTSTInfo().getNonce());
    if (!Arrays.equals(hash, token.getTSTInfo().getMessageImprint().getHashedMessage())) {
      throw new TspVerificationException("Time stamp token is for other data");
    }
    token.verifyTimeStampToken(tsaCert);
  }

  @Test
  public void tokenMatchesRequestedImprint() throws Exception {
    substituteHash = null;
    byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes("UTF-8"));
    assertArrayEquals(hash, MessageImprint.calculateHash("document".getBytes("UTF-8"), AlgorithmID.sha256));
    TimeStampReq req = request(hash, BigInteger.valueOf(4711));

    TspHttpResponse response = new TspHttpClient(url).sendRequest(req);
    assertFalse(response.getErrorMsg(), response.isErrorResponse());
    assertEquals(200, response.getHttpCode());
    TimeStampResp resp = response.getTimeStampResp();
    verify(resp, req, hash);
    TSTInfo info = resp.getTimeStampToken().getTSTInfo();
    assertEquals("2.16.840.1.101.3.4.2.1", info.getMessageImprint().getHashAlgorithm().getAlgorithm().getID());
    assertEquals(tsaCert, resp.getTimeStampToken().getSigningCertificate());
  }

  @Test
  public void tokenForOtherDataIsRefused() throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest("document".getBytes("UTF-8"));
    substituteHash = MessageDigest.getInstance("SHA-256").digest("other".getBytes("UTF-8"));
    try {
      TimeStampReq req = request(hash, BigInteger.valueOf(42));
      TspHttpResponse response = new TspHttpClient(url).sendRequest(req);
      assertFalse(response.isErrorResponse());
      TimeStampResp resp = response.getTimeStampResp();
      // the token itself is genuine ...
      resp.getTimeStampToken().verifyTimeStampToken(tsaCert);
      // ... but not for the requested data
      try {
        verify(resp, req, hash);
        fail("token for other data accepted");
      } catch (TspVerificationException expected) {
        assertEquals("Time stamp token is for other data", expected.getMessage());
      }
    } finally {
      substituteHash = null;
    }
  }

  @Test
  public void rejectionCarriesFailureInfo() throws Exception {
    substituteHash = null;
    // MD5 is not accepted by the server: badAlg is bit 0
    TimeStampReq req = new TimeStampReq(new MessageImprint(AlgorithmID.md5, new byte[16]));
    TspHttpResponse response = new TspHttpClient(url).sendRequest(req);
    assertFalse(response.isErrorResponse());
    PKIStatusInfo status = response.getTimeStampResp().getPKIStatusInfo();
    assertEquals(2, status.getPKIStatus().getStatus());
    assertEquals("1", status.getPKIFailureInfo().getFailureInfo());
    assertNull(response.getTimeStampResp().getTimeStampToken());
  }
}
