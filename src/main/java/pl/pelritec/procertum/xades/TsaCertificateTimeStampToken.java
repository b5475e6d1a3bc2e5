package pl.pelritec.procertum.xades;

import iaik.tsp.TimeStampToken;
import iaik.tsp.TspVerificationException;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.crypto.xades.timestamp.impl.TSPTimeStampTokenImpl;

import java.security.cert.X509Certificate;

import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTUtils;

/**
 * Klasa umożliwia dostęp do certyfikatu TSA, który podpisał token znacznika czasu.
 * 
 */
class TsaCertificateTimeStampToken extends TSPTimeStampTokenImpl {
    
    /** Certyfikat TSA */
    private X509Certificate tsaCertificate;

    /**
     * Tworzy token z zakodowanej wartości i weryfikuje go certyfikatem TSA.
     * @param tsValue zakodowany znacznik czasu
     * @throws TimeStampTokenException
     */
    public TsaCertificateTimeStampToken(byte[] tsValue) throws TimeStampTokenException {
        // The parent constructor parses the encoded value and sets token_, so the signer
        // certificate can only be read after this call.
        super(tsValue);
        try {
            // The token is checked against its own embedded signer certificate; trust in that
            // certificate is decided separately, against the policy.
            this.tsaCertificate = UniTSTUtils.getSigningCertificate(token_);
            token_.verifyTimeStampToken(tsaCertificate);
        } catch (TspVerificationException e) {
            // Both failure kinds are wrapped so callers deal with a single exception type.
            throw new TimeStampTokenException(e);
        } catch (PKIException e) {
            throw new TimeStampTokenException(e);
        }
    }
    
    /**
     * Tworzy token bez weryfikacji, odczytując jedynie certyfikat TSA.
     * @param tsToken znacznik czasu
     * @throws TimeStampTokenException
     */
    public TsaCertificateTimeStampToken(TimeStampToken tsToken) throws TimeStampTokenException {
        // This path never verifies the token's signature; callers get the signer certificate as it
        // stands in the token.
        super(tsToken);
        try {
            // Any failure here, including a runtime one, is turned into TimeStampTokenException.
            this.tsaCertificate = UniTSTUtils.getSigningCertificate(token_);
        } catch (Exception e) {
            throw new TimeStampTokenException(e);
        } 
    }
    
     /**
     * Zwraca certyfikat TSA.
     * @return certyfikat TSA.
     *
     */
    @Override
    public X509Certificate getTSACertificate() {
        // Returns the certificate read in the constructor; this is not delegated to the parent.
        return tsaCertificate;
    }
}
