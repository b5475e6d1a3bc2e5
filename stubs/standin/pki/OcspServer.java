// Stand-in for the outside RFC 6960 OCSP responder (HTTP POST and GET), with Bouncy Castle's BasicOCSPRespBuilder doing the protocol work.
package standin.pki;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

import com.sun.net.httpserver.HttpExchange;

/**
 * Answers each OCSPRequest from the CA's revocation list: good for an issued, unrevoked serial,
 * revoked (time and reason) for a revoked one, unknown for anything else or another issuer.
 * Responses are signed by the OCSP responder certificate (responder id by key), echo the nonce,
 * thisUpdate is the time of the request and nextUpdate one hour later.
 */
public class OcspServer extends PkiHttpServer {

    private static final long HOUR = 60L * 60 * 1000;

    private final LocalCa ca;
    private final X509Certificate responderCert;
    private final PrivateKey responderKey;
    private final DigestCalculatorProvider digests;

    OcspServer(int port, LocalCa ca) throws Exception {
        super(port);
        this.ca = ca;
        this.responderCert = ca.getCertificate(LocalCa.OCSP);
        this.responderKey = ca.getPrivateKey(LocalCa.OCSP);
        this.digests = new JcaDigestCalculatorProviderBuilder().build();
    }

    void answer(HttpExchange ex, byte[] body) throws Exception {
        if ("GET".equals(ex.getRequestMethod())) {
            String path = ex.getRequestURI().getRawPath();
            String b64 = java.net.URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), "US-ASCII");
            try {
                body = Base64.getDecoder().decode(b64);
            } catch (IllegalArgumentException e) {
                body = new byte[0];
            }
        }
        reply(ex, 200, "application/ocsp-response", respond(body).getEncoded());
    }

    OCSPResp respond(byte[] request) throws Exception {
        OCSPReq req;
        try {
            req = new OCSPReq(request);
        } catch (Exception e) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
        }
        // The request's optional signature is never checked here, so a signed request gets the
        // same answer as an unsigned one; a responder set up to require signed requests would
        // instead answer sigRequired to an unsigned one.
        Req[] list = req.getRequestList();
        if (list.length == 0) {
            return new OCSPRespBuilder().build(OCSPRespBuilder.MALFORMED_REQUEST, null);
        }
        X509CertificateHolder caHolder = new JcaX509CertificateHolder(ca.getCertificate(LocalCa.CA));
        Date now = new Date((System.currentTimeMillis() / 1000) * 1000);
        JcaBasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(responderCert.getPublicKey(),
            digests.get(CertificateID.HASH_SHA1));
        for (Req r : list) {
            CertificateID id = r.getCertID();
            CertificateStatus status;
            LocalCa.IndexEntry e = id.matchesIssuer(caHolder, digests) ? ca.entry(id.getSerialNumber()) : null;
            if (e == null) {
                status = new UnknownStatus();
            } else if (e.revocationDate != null) {
                status = new RevokedStatus(e.revocationDate, e.reason);
            } else {
                status = CertificateStatus.GOOD;
            }
            b.addResponse(id, status, now, new Date(now.getTime() + HOUR), null);
        }
        Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (nonce != null) {
            b.setResponseExtensions(new Extensions(nonce));
        }
        BasicOCSPResp basic = b.build(LocalCa.signer(responderKey),
            new X509CertificateHolder[] {new JcaX509CertificateHolder(responderCert)}, now);
        return new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL, basic);
    }
}
