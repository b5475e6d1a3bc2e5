// Replacement of the absent toolkit class iaik.x509.ocsp.BasicOCSPResponse, written from its callers in this tree.
package iaik.x509.ocsp;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.x509.X509Certificate;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponseData;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * The RFC 6960 BasicOCSPResponse: signed ResponseData with the responder id, production time,
 * single responses and extensions, plus optional certificates of the responder.
 * Decoding and signature verification are done by Bouncy Castle.
 */
public class BasicOCSPResponse implements Response {

    /** id-pkix-ocsp-basic. */
    public static final ObjectID responseType = new ObjectID("1.3.6.1.5.5.7.48.1.1", "id-pkix-ocsp-basic");

    private org.bouncycastle.asn1.ocsp.BasicOCSPResponse response;
    private byte[] encoded;
    private ResponderID responderID;
    private SingleResponse[] singleResponses;
    private X509Certificate[] certificates;

    /** Creates an empty response to be filled by {@link #decode(ASN1Object)}. */
    public BasicOCSPResponse() {
    }

    /** Parses a DER encoded BasicOCSPResponse. */
    public BasicOCSPResponse(byte[] encoded) throws CodingException {
        decode(encoded);
    }

    /** Parses a BasicOCSPResponse from its ASN.1 form. */
    public BasicOCSPResponse(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        decode(DerCoder.encode(obj));
    }

    private void decode(byte[] data) throws CodingException {
        try {
            org.bouncycastle.asn1.ocsp.BasicOCSPResponse resp =
                org.bouncycastle.asn1.ocsp.BasicOCSPResponse.getInstance(Asn1Bridge.toBC(data));
            ResponseData tbs = resp.getTbsResponseData();
            ResponderID rid = new ResponderID(tbs.getResponderID());
            ASN1Sequence list = tbs.getResponses();
            SingleResponse[] singles = new SingleResponse[list.size()];
            for (int i = 0; i < singles.length; i++) {
                singles[i] = new SingleResponse(org.bouncycastle.asn1.ocsp.SingleResponse.getInstance(list.getObjectAt(i)));
            }
            X509Certificate[] certs = new X509Certificate[0];
            if (resp.getCerts() != null) {
                ASN1Sequence seq = resp.getCerts();
                certs = new X509Certificate[seq.size()];
                for (int i = 0; i < certs.length; i++) {
                    certs[i] = new X509Certificate(Asn1Bridge.der(seq.getObjectAt(i)));
                }
            }
            tbs.getProducedAt().getDate();
            this.response = resp;
            this.encoded = data.clone();
            this.responderID = rid;
            this.singleResponses = singles;
            this.certificates = certs;
        } catch (CertificateException ex) {
            throw new CodingException("Invalid certificate in BasicOCSPResponse: " + ex.getMessage(), ex);
        } catch (java.text.ParseException ex) {
            throw new CodingException("Invalid producedAt in BasicOCSPResponse: " + ex.getMessage(), ex);
        } catch (RuntimeException ex) {
            throw new CodingException("Invalid BasicOCSPResponse: " + ex, ex);
        }
    }

    public ObjectID getResponseType() {
        return responseType;
    }

    /** Returns the DER encoding of this response. */
    public byte[] getEncoded() {
        return encoded.clone();
    }

    public ASN1Object toASN1Object() {
        return Asn1Bridge.toIaik(response);
    }

    /** Returns the responder id. */
    public ResponderID getResponderID() {
        return responderID;
    }

    /** Returns the time the response was produced. */
    public Date getProducedAt() {
        return Asn1Bridge.date(response.getTbsResponseData().getProducedAt());
    }

    /** Returns the single responses. */
    public SingleResponse[] getSingleResponses() {
        return singleResponses.clone();
    }

    /** Returns true if the response carries certificates. */
    public boolean containsCertificates() {
        return certificates.length > 0;
    }

    /** Returns the certificates carried in the response (may be empty). */
    public X509Certificate[] getCertificates() {
        return certificates.clone();
    }

    /** Returns the nonce of the response extensions, or null if there is none. */
    public byte[] getNonce() {
        Extensions exts = response.getTbsResponseData().getResponseExtensions();
        if (exts == null) {
            return null;
        }
        Extension nonce = exts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        return (nonce == null) ? null : OCSPRequest.nonceValue(nonce.getExtnValue().getOctets());
    }

    /**
     * Returns the single response for the given certificate identifier, or null if the response
     * holds none for it.
     */
    public SingleResponse getSingleResponse(ReqCert reqCert) throws OCSPException {
        if (reqCert == null) {
            throw new OCSPException("No ReqCert given");
        }
        for (int i = 0; i < singleResponses.length; i++) {
            if (singleResponses[i].getReqCert().equals(reqCert)) {
                return singleResponses[i];
            }
        }
        return null;
    }

    /**
     * Returns the single response for the given certificate, or null if the response holds none
     * for it. The CertID is computed from the certificate's issuer name and serial number and the
     * issuer certificate's key, with the given hash algorithm or, if null, with the algorithm of
     * each single response.
     */
    public SingleResponse getSingleResponse(java.security.cert.X509Certificate cert,
            java.security.cert.X509Certificate issuerCert, AlgorithmID hashAlgorithm) throws OCSPException {
        byte[] issuerName = cert.getIssuerX500Principal().getEncoded();
        for (int i = 0; i < singleResponses.length; i++) {
            CertID id = singleResponses[i].getReqCert().getCertID();
            if (!id.getSerialNumber().equals(cert.getSerialNumber())) {
                continue;
            }
            AlgorithmID alg = (hashAlgorithm != null) ? hashAlgorithm : id.getHashAlgorithm();
            try {
                CertID mine = new CertID(alg, issuerName, issuerCert.getPublicKey(), cert.getSerialNumber());
                if (mine.equals(id)) {
                    return singleResponses[i];
                }
            } catch (NoSuchAlgorithmException ex) {
                throw new OCSPException("Cannot compute CertID: " + ex.getMessage(), ex);
            }
        }
        return null;
    }

    /**
     * Verifies the signature with the responder certificate included in the response and returns
     * that certificate. The signer is the included certificate matching the ResponderID.
     *
     * @exception OCSPException if no included certificate matches the ResponderID
     * @exception SignatureException if the signature is wrong
     */
    public X509Certificate verify() throws SignatureException, InvalidKeyException, NoSuchAlgorithmException,
            OCSPException {
        for (int i = 0; i < certificates.length; i++) {
            if (responderID.identifies(certificates[i])) {
                verify(certificates[i].getPublicKey());
                return certificates[i];
            }
        }
        throw new OCSPException("No certificate of the responder " + responderID + " in the response");
    }

    /**
     * Verifies the signature with the given public key.
     *
     * @exception SignatureException if the signature is wrong
     */
    public void verify(java.security.PublicKey key) throws SignatureException, InvalidKeyException,
            NoSuchAlgorithmException {
        boolean valid;
        try {
            ContentVerifierProvider provider = new JcaContentVerifierProviderBuilder()
                .setProvider(Asn1Bridge.provider()).build(key);
            valid = new BasicOCSPResp(response).isSignatureValid(provider);
        } catch (OperatorCreationException ex) {
            throw new InvalidKeyException("Cannot verify with this key: " + ex.getMessage(), ex);
        } catch (org.bouncycastle.cert.ocsp.OCSPException ex) {
            throw new SignatureException("Signature verification failed: " + ex.getMessage(), ex);
        }
        if (!valid) {
            throw new SignatureException("Signature of the OCSP response is invalid");
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer("BasicOCSPResponse: responder ");
        buf.append(responderID).append(", producedAt ").append(getProducedAt());
        for (int i = 0; i < singleResponses.length; i++) {
            buf.append("\n  ").append(singleResponses[i]);
        }
        return buf.toString();
    }
}
