package pl.pelritec.procertum.xades;

import iaik.xml.crypto.xades.impl.TSPTimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.xml.crypto.OctetStreamData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.BaseProperties;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTST;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

/**
 * Klasa pośrednicząca pomiędzy obiektem implementującym funkcję wywołania usługi
 * TSA a weryfikatorem znacznika czasu. Umożliwia zdefiniowanie zachowania w momencie
 * pobierania znacznika czasu oraz sprawdzenia jego zgodności z wymaganą polityką. 
 * 
 */
class TimeStampRequestProcessor extends TSPTimeStampProcessor {

    /** logger */
    private static final Logger logger = LoggerFactory.getLogger(TimeStampRequestProcessor.class);

    /** klient wykorzystywany do wykonania zapytania o znacznik czasu */
    private UniTST tsaClient;
    /** parametry polityki, z którą ma być zgodny pobrany znacznik czasu */
    private XMLSignaturePolicy policy;
    /** flaga określająca, czy zgodność z polityką ma być sprawdzana, czy nie */
    private boolean checkPolicy = false;
    /** parametry definiujące sposób komunikacji z serwerem usługi TSA */
    private BaseProperties properties;
    /** ostatni wystąpiony błąd */
    private TimeStampTokenException lastError = null;

    /**
     * The checkPolicy value is stored but never read in this class; the policy check depends only
     * on policy being non-null.
     */
    public TimeStampRequestProcessor(UniTST tsActor, XMLSignaturePolicy policy, boolean checkPolicy, BaseProperties properties) throws PKIException {
        this.tsaClient = tsActor;
        this.policy = policy;
        this.checkPolicy = checkPolicy;
        this.properties = properties;
    }

    public Throwable getLastError() {
        return lastError;
    }

    /**
     * Pobiera znacznik czasu z serwera TSA; w razie błędu zapamiętuje go i zwraca null.
     */
    @Override
    public TimeStampToken timeStamp(OctetStreamData osd) {
        // No exception leaves this method; failures are reported through a null return plus
        // getLastError.
        try {
            TsaCertificateTimeStampToken timeStamp = null;
            // Cleared on every call, so getLastError always describes only the most recent
            // request.
            this.lastError = null;

            logger.debug("Pobieranie znacznika czasu z serwera");
            // The TSA address is set again on each request, so a change to the properties takes
            // effect on the next time stamp.
            String url = properties.getProperty("pl.pelritec.procertum.tst.tsaServerAddress",
                    "http://time.certum.pl");
            tsaClient.setTSAURL(url);
            X509Certificate clientCertificate = null;
            PrivateKey clientPrivateKey = null;
            clientCertificate = (X509Certificate) properties.get("pl.pelritec.procertum.tst.clide.certificate");
            clientPrivateKey = (PrivateKey) properties.get("pl.pelritec.procertum.tst.clide.privateKey");
            iaik.tsp.TimeStampToken timeStampToken;
            // Client authentication needs both the certificate and the key; with neither set, an
            // anonymous request is sent.
            if (clientCertificate == null && clientPrivateKey == null) {
                timeStampToken = new iaik.tsp.TimeStampToken(tsaClient.getTimeStamp(osd.getOctetStream()));
            } else if (clientCertificate != null && clientPrivateKey != null) {
                timeStampToken = new iaik.tsp.TimeStampToken(tsaClient.getTimeStampTokenAuth(osd.getOctetStream(),
                        clientCertificate, clientPrivateKey));
            } else {
                // Only one of the two being set counts as a configuration error, and it ends up in
                // lastError like any other failure.
                throw new IllegalArgumentException("Nie ustawiono parametrów pl.pelritec.procertum.tst.clide.certificate"
                        + " lub pl.pelritec.procertum.tst.clide.privateKey");
            }
            logger.debug("Pobranie znacznika czasu zakończone");
            // This is the non-verifying constructor: the token signature itself is not checked
            // here, only the TSA certificate is extracted.
            timeStamp = new TsaCertificateTimeStampToken(timeStampToken);
            if (null != policy) {
                logger.debug("Weryfikacja zgodności znacznika czasu z polityką");
                // The final false argument is passed straight through to
                // checkCertificateTrustTrees.
                XAdESPolicyVerifier.checkCertificateTrustTrees(policy, timeStamp.getTSACertificate(), false); 
                logger.debug("Znacznik czasu jest zgodny z polityką");
            }
            
            return timeStamp;
            
        } catch (Throwable e) {
            logger.error("Błąd podczas pobierania znacznika czasu lub weryfikacji jego zgodności z polityka");
            // Avoids wrapping an exception that is already a TimeStampTokenException.
            if (e instanceof TimeStampTokenException) {
                this.lastError = (TimeStampTokenException) e;
            } else {
                this.lastError = new TimeStampTokenException(e);
            }
            return null;
        }
    }
}
