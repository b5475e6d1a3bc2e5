package pl.pelritec.procertum.x509;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.crl.UniCRLException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.ocsp.UniOCSPException;

/**
 * Verification of certification paths with revocation checking by OCSP and CRL as chosen by the
 * EnuRevReq arguments. Failure to verify is reported by exception, not by a return value.
 */
public interface UniX509 {

    /**
     * Metoda weryfikuje sciezke certyfikacji ze wskazanego punktu
     * @param certWhereStartCertPath Podpisujacy dla którego ma byc budowana sciezka certyfikacji.
     * @param endCertRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatu końcowego.
     * @param caCertsRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatów CA.
     * @param validationTime Data, dla której ma byc zweryfikowana sciezka certyfikacji.
     * @param timeStampTime Czas stemplowania.
     * @throws KeyStoreException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws InvalidKeyException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws CertificateException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws SignatureException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509Exception Wyjatek aplikacji wskazujacy na niezdefiniowany typ weryfikatora.
     * @throws NoSuchProviderException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws NoSuchAlgorithmException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCertificateStoreManagerException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws IOException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCRLException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniOCSPException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509StatusException Certyfikat sie nie weryfikuje.
     */
    void verifyCertificationPath(X509Certificate certWhereStartCertPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date validationTime,Date timeStampTime) throws
            KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException , UniCRLException, UniOCSPException, UniX509StatusException, PKIException;

    /**
     * Metoda weryfikuje sciezke certyfikacji ze wskazanego punktu
     * @param certPath Sciezka certyfikacji do zweryfikowania.
     * @param endCertRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatu końcowego.
     * @param caCertsRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatów CA.
     * @param validationTime Data, dla której ma byc zweryfikowana sciezka certyfikacji.
     * @param timeStampTime Czas stemplowania.
     * @param vscaPeps Lista certyfikatów TSP (bez CRL'i i OCSPowych trusted anchorów) stworzona z PEPS'ow zawartych w systemie
     * @param vscaCRLs Lista CRL'i, które mogły być użyte do weryfikacji statusów certyfikatów TSP ze stworzonej listy PEPS'ów
     * @param vscaOCSPResponses Lista odpowiedzi OCSP dla certyfikatów TSP ze stworzonej listy PEPS'ów
     * @throws InvalidKeyException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws CertificateException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws NoSuchProviderException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws NoSuchAlgorithmException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCertificateStoreManagerException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws IOException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     */
    void verifyCertificationPath(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date validationTime,Date timeStampTime, List<X509Certificate> vscaPeps, List<Collection<X509CRL>> vscaCRLs, List<Collection<byte[]>> vscaOCSPResponses) throws
             InvalidKeyException, NoSuchProviderException, CertificateException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, PKIException;

    /**
     * Metoda weryfikuje sciezke certyfikacji ze wskazanego punktu
     * @param certWhereStartCertPath Podpisujacy dla którego ma byc budowana sciezka certyfikacji.
     * @param endCertRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatu końcowego.
     * @param caCertsRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatów CA.
     * @param validationTime Data, dla której ma byc zweryfikowana sciezka certyfikacji.
     * @param timeStampTime Podstawowa data przyjeta do weryfikacji statusow. Dla TSA za ta date jest przyjmowany czas stemplowania. Dla trybu dlugookresowego weryfikacje statusu realizujemy dla tej daty.
     * @param dataDate Data zmiany kluczy przez Proxy Signer
     * @param vscaPeps Lista certyfikatów TSP (bez CRL'i i OCSPowych trusted anchorów) stworzona z PEPS'ow zawartych w systemie
     * @param vscaCRLs Lista CRL'i, które mogły być użyte do weryfikacji statusów certyfikatów TSP ze stworzonej listy PEPS'ów
     * @param vscaOCSPResponses Lista odpowiedzi OCSP dla certyfikatów TSP ze stworzonej listy PEPS'ów
     * @throws KeyStoreException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws InvalidKeyException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws CertificateException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws SignatureException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509Exception Wyjatek aplikacji wskazujacy na niezdefiniowany typ weryfikatora.
     * @throws NoSuchProviderException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws NoSuchAlgorithmException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCertificateStoreManagerException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws IOException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCRLException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniOCSPException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509StatusException Certyfikat sie nie weryfikuje.
     */
    void verifyCertificationPathOnGivenData(X509Certificate certWhereStartCertPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date validationTime, Date timeStampTime, Date dataDate, List<X509Certificate> vscaPeps, List<Collection<X509CRL>> vscaCRLs, List<Collection<byte[]>> vscaOCSPResponses) throws
            KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException , UniCRLException, UniOCSPException, UniX509StatusException, PKIException;

    /**
     * Metoda weryfikuje sciezke certyfikacji ze wskazanego punktu
     * @param certPath Sciezka certyfikacji do zweryfikowania.
     * @param endCertRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatu końcowego.
     * @param caCertsRevReq Jedna ze stalych EnuRevReq okreslajaca konkretny sposób (metode) sprawdzenia statusu certyfikatów CA.
     * @param validationTime Data, dla której ma byc zweryfikowana sciezka certyfikacji.
     * @param timeStampTime Podstawowa data przyjeta do weryfikacji statusow. Dla TSA za ta date jest przyjmowany czas stemplowania. Dla trybu dlugookresowego weryfikacje statusu realizujemy dla tej daty.
     * @param dataDate Data zmiany kluczy przez Proxy Signer
     * @param vscaPeps Lista certyfikatów TSP (bez CRL'i i OCSPowych trusted anchorów) stworzona z PEPS'ow zawartych w systemie
     * @param vscaCRLs Lista CRL'i, które mogły być użyte do weryfikacji statusów certyfikatów TSP ze stworzonej listy PEPS'ów
     * @param vscaOCSPResponses Lista odpowiedzi OCSP dla certyfikatów TSP ze stworzonej listy PEPS'ów
     * @throws KeyStoreException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws InvalidKeyException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws CertificateException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws SignatureException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509Exception Wyjatek aplikacji wskazujacy na niezdefiniowany typ weryfikatora.
     * @throws NoSuchProviderException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws NoSuchAlgorithmException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCertificateStoreManagerException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws IOException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniCRLException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniOCSPException Wyjatek zdazono utworzyc z wyjatku pojawiajacego sie podczas operacji na certyfikatach.
     * @throws UniX509StatusException Certyfikat sie nie weryfikuje.
     */
    void verifyCertificationPathOnGivenData(CertificationPath certPath, EnuRevReq endCertRevReq, EnuRevReq caCertsRevReq, Date validationTime, Date timeStampTime, Date dataDate, Collection<X509Certificate> vscaPeps, Collection<X509CRL> vscaCRLs, Collection<byte[]> vscaOCSPResponses) throws
            KeyStoreException, InvalidKeyException, CertificateException, SignatureException, UniX509Exception, NoSuchProviderException, NoSuchAlgorithmException, UniCertificateStoreManagerException, IOException, UniCRLException, UniOCSPException, UniX509StatusException, PKIException;

}
