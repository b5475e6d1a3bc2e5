// Stand-in for the outside RFC 3161 time-stamping authority (HTTP POST), with Bouncy Castle's TimeStampResponseGenerator doing the protocol work.
package standin.pki;

import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers each POSTed TimeStampReq with a TimeStampResp signed by the TSA certificate
 * (SHA256withRSA, ESSCertID over SHA-1); the token's policy is the request's or {@link #POLICY}.
 * An authenticated request (the TimeStampReq as the content of a CMS SignedData) is answered
 * when its signature verifies with the certificate it carries and the CA issued that certificate.
 */
public class TsaServer extends PkiHttpServer {

    /** TSA policy used when the request names none. */
    public static final String POLICY = "1.3.6.1.4.1.99999.1.1";

    private final TimeStampResponseGenerator generator;
    private final X509Certificate caCert;
    private final AtomicLong serial = new AtomicLong(System.currentTimeMillis());

    TsaServer(int port, X509Certificate tsaCert, PrivateKey tsaKey, X509Certificate caCert) throws Exception {
        super(port);
        this.caCert = caCert;
        SignerInfoGenerator sig = new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", tsaKey, tsaCert);
        DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build()
            .get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1));
        TimeStampTokenGenerator tokenGen = new TimeStampTokenGenerator(sig, sha1, new ASN1ObjectIdentifier(POLICY));
        tokenGen.addCertificates(new JcaCertStore(Arrays.asList(tsaCert, caCert)));
        generator = new TimeStampResponseGenerator(tokenGen, TSPAlgorithms.ALLOWED);
    }

    void answer(HttpExchange ex, byte[] body) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            reply(ex, 405, "text/plain", "POST an application/timestamp-query\n".getBytes("US-ASCII"));
            return;
        }
        TimeStampRequest req;
        try {
            req = new TimeStampRequest(body);
        } catch (Exception e) {
            req = unwrapSigned(body);
        }
        TimeStampResponse resp;
        if (req == null) {
            resp = generator.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "malformed request");
        } else {
            synchronized (generator) {
                resp = generator.generate(req, BigInteger.valueOf(serial.incrementAndGet()), new Date());
            }
        }
        reply(ex, 200, "application/timestamp-reply", resp.getEncoded());
    }

    /** The TimeStampReq of an authenticated request, or null when body is none or does not verify. */
    private TimeStampRequest unwrapSigned(byte[] body) {
        try {
            CMSSignedData signed = new CMSSignedData(body);
            if (signed.getSignerInfos().size() == 0) {
                return null;
            }
            for (SignerInformation si : signed.getSignerInfos().getSigners()) {
                Collection<X509CertificateHolder> certs = signed.getCertificates().getMatches(si.getSID());
                if (certs.isEmpty()) {
                    return null;
                }
                X509Certificate cert = new JcaX509CertificateConverter().getCertificate(certs.iterator().next());
                cert.verify(caCert.getPublicKey());
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert))) {
                    return null;
                }
            }
            return new TimeStampRequest((byte[]) signed.getSignedContent().getContent());
        } catch (Exception e) {
            return null;
        }
    }
}
