/*
 * Checks that OCSP data passes cleanly between the IAIK classes and Bouncy Castle, all in one
 * test. Bouncy Castle makes a self-signed CA and an end-entity certificate with serial 4711. An
 * IAIK OCSPRequest is encoded and parsed by Bouncy Castle, and a Bouncy Castle responder builds a
 * signed "revoked" response that echoes the nonce. OCSPUtils unwraps that response and IAIK checks
 * it. The test then shows that a response does not match a different serial, and that changing one
 * byte breaks the signature. indexOf finds the serial's encoding for that change.
 */
package pl.pelritec.procertum.ocsp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Name;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.extensions.AcceptableResponses;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SignatureException;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.Test;

/**
 * An OCSP request built as OcspStatusChecker builds it is parsed by Bouncy Castle, which answers
 * with a signed response; the response is read back through OCSPUtils.
 */
public class OCSPUtilsTest {

    /**
     * Builds a certificate signed with SHA256withRSA by issuerKeys, valid from an hour before now
     * to a day after; giving the same name and key pair for subject and issuer makes it
     * self-signed.
     */
    private static X509CertificateHolder issue(String subject, KeyPair subjectKeys, String issuer, KeyPair issuerKeys,
            long serial) throws Exception {
        long now = System.currentTimeMillis();
        ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate());
        return new JcaX509v3CertificateBuilder(new X500Name(issuer), BigInteger.valueOf(serial),
            new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic())
            .build(signer);
    }

    @Test
    public void requestAndRevokedResponse() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair caKeys = kpg.generateKeyPair();
        KeyPair eeKeys = kpg.generateKeyPair();
        // Self-signed CA with serial 1; the end entity below gets serial 4711, whose encoding is
        // later used to find the byte to alter.
        X509CertificateHolder caHolder = issue("CN=Test CA,O=Test", caKeys, "CN=Test CA,O=Test", caKeys, 1);
        X509CertificateHolder eeHolder = issue("CN=End Entity", eeKeys, "CN=Test CA,O=Test", caKeys, 4711);
        // The Bouncy Castle encodings are parsed again as IAIK certificates, the type the IAIK
        // OCSP classes take.
        iaik.x509.X509Certificate ca = new iaik.x509.X509Certificate(caHolder.getEncoded());
        iaik.x509.X509Certificate ee = new iaik.x509.X509Certificate(eeHolder.getEncoded());

        // the request as OcspStatusChecker.createOcspRequest builds it
        CertID certID = new CertID(AlgorithmID.sha1, (Name) ee.getIssuerDN(), ca.getPublicKey(), ee.getSerialNumber());
        ReqCert reqCert = new ReqCert(0, certID);
        OCSPRequest request = new OCSPRequest();
        request.setRequestList(new Request[] { new Request(reqCert) });
        // A random non-negative 64-bit value whose two's-complement bytes form the nonce;
        // toByteArray may give up to 9 bytes, and the test compares whatever it gives.
        byte[] nonce = new BigInteger(64, new java.security.SecureRandom()).toByteArray();
        request.setNonce(nonce);
        request.addExtension(new AcceptableResponses(new ObjectID[] { BasicOCSPResponse.responseType }));

        // Bouncy Castle parses the IAIK encoding; the checks that follow show that the serial, the
        // issuer hashes, the nonce and the acceptable-responses extension survive the trip.
        OCSPReq bcRequest = new OCSPReq(request.getEncoded());
        assertEquals(1, bcRequest.getRequestList().length);
        org.bouncycastle.cert.ocsp.CertificateID bcId = bcRequest.getRequestList()[0].getCertID();
        assertEquals(BigInteger.valueOf(4711), bcId.getSerialNumber());
        // matchesIssuer recomputes the issuer name and key hashes from the CA certificate with the
        // CertID's algorithm, SHA-1 here, and compares them.
        assertTrue(bcId.matchesIssuer(caHolder, new JcaDigestCalculatorProviderBuilder().build()));
        Extension nonceExt = bcRequest.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        // The extension value is a DER OCTET STRING that wraps the nonce, so the raw nonce is
        // wrapped the same way before comparing.
        assertArrayEquals(new DEROctetString(nonce).getEncoded(), nonceExt.getExtnValue().getOctets());
        assertNotNull(bcRequest.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_response));

        // the responder's answer: revoked, with the nonce echoed
        Date revoked = new Date((System.currentTimeMillis() / 1000 - 7200) * 1000);
        // Both times are cut to whole seconds so that the values read back from the encoded
        // response can be compared exactly with assertEquals below.
        Date thisUpdate = new Date((System.currentTimeMillis() / 1000 - 60) * 1000);
        BasicOCSPRespBuilder builder = new BasicOCSPRespBuilder(new RespID(caHolder.getSubject()));
        // The response answers the same CertID the request carried; a null next-update date leaves
        // nextUpdate out.
        builder.addResponse(bcId, new RevokedStatus(revoked, CRLReason.keyCompromise), thisUpdate, (Date) null);
        // The request's nonce extension is copied unchanged into the response, which is what
        // getNonce is compared against later.
        builder.setResponseExtensions(new Extensions(nonceExt));
        // The CA signs the response itself and its certificate is included, so verify() below can
        // find and return it.
        BasicOCSPResp basic = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate()),
            new X509CertificateHolder[] { caHolder }, new Date());
        OCSPResp bcResponse = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);

        // Response status 0 means successful in the outer OCSPResponse.
        assertEquals(0, new OCSPResponse(bcResponse.getEncoded()).getResponseStatus());
        // getBasicOCSPResponseFromBytes must return exactly the inner BasicOCSPResponse encoding,
        // byte for byte.
        byte[] basicBytes = OCSPUtils.getBasicOCSPResponseFromBytes(bcResponse.getEncoded());
        assertArrayEquals(basic.getEncoded(), basicBytes);

        BasicOCSPResponse response = new BasicOCSPResponse(basicBytes);
        // verify() checks the signature with the included certificate and returns the certificate
        // that verified it, here the CA.
        assertEquals(ca, response.verify());
        assertArrayEquals(request.getNonce(), response.getNonce());
        assertArrayEquals(caHolder.getSubject().getEncoded(), response.getResponderID().getName().getEncoded());
        SingleResponse single = response.getSingleResponse(request.getRequestList()[0].getReqCert());
        assertNotNull(single);
        // A certificate status of 1 is revoked, following the RFC 6960 CertStatus choice (good 0,
        // revoked 1, unknown 2).
        assertEquals(1, single.getCertStatus().getCertStatus());
        assertEquals(revoked, single.getCertStatus().getRevokedInfo().getRevocationTime());
        assertEquals(thisUpdate, single.getThisUpdate());
        // Looking up by end-entity and CA certificates also finds the single response, not only
        // looking up by ReqCert.
        assertNotNull(response.getSingleResponse(ee, ca, null));

        // a response for another certificate is not taken for this one
        CertID otherID = new CertID(AlgorithmID.sha1, (Name) ee.getIssuerDN(), ca.getPublicKey(), BigInteger.TEN);
        // Same issuer hashes but serial 10 instead of 4711, so no single response is returned.
        assertEquals(null, response.getSingleResponse(new ReqCert(0, otherID)));

        // a changed response fails the signature check
        byte[] tampered = basicBytes.clone();
        // DER encoding of INTEGER 4711, which is 0x1267: a tag, a length and two value bytes; the
        // first place these bytes occur is changed.
        byte[] serial = new org.bouncycastle.asn1.ASN1Integer(4711).getEncoded();
        int pos = indexOf(tampered, serial);
        // Flips the lowest bit of the last value byte, 0x67 to 0x66, turning 4711 into 4710 with
        // no change of length, so the bytes still parse and verify() is expected to throw
        // SignatureException.
        tampered[pos + serial.length - 1] ^= 1;
        try {
            new BasicOCSPResponse(tampered).verify();
            fail("tampered response verified");
        } catch (SignatureException ex) {
            // expected
        }
    }

    /**
     * Returns the first index where part occurs in data, comparing byte by byte; i stops where
     * part would run past the end, an empty part matches at 0, and no match throws
     * IllegalArgumentException.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            boolean match = true;
            for (int j = 0; j < part.length && match; j++) {
                match = data[i + j] == part[j];
            }
            if (match) {
                return i;
            }
        }
        throw new IllegalArgumentException("not found");
    }
}
