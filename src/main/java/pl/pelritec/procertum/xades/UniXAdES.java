package pl.pelritec.procertum.xades;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.List;

import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerException;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.tst.UniTSTException;

/**
 * Single entry point for creating, counter-signing, validating and reading XAdES signatures;
 * instances come from UniXAdESFactory. The Qualified variants differ from their plain counterparts
 * in requiring a qualified signer certificate. Overloads of validate widen from embedded content
 * only, to a separately supplied signed message, to an explicit check form. verify and
 * verifyQualified take a ValidationDataFormat that selects the XAdES level to check up to, and
 * write their result to out. setSignaturePolicy with null disables policy-based checks for later
 * verification. getContent strips an enveloping signature and writes the signed content to out.
 * getSignProperties returns attributes taken from the last processed signature.
 */
public interface UniXAdES {

    /**
     * Tworzy sygnature
     *
     * @param userCert     certyfikat
     * @param out          dokument podpisany
     * @param references   dokumenty do podpisania
     * @throws java.io.IOException
     */
    public void sign(X509Certificate userCert, PrivateKey userCertKey, OutputStream out, Reference... references)
            throws IOException, PKIException;

    /**
     * Tworzy sygnature. Certyfikat podpisujacego musi byc kwalifikowany.
     *
     * @param userCert     certyfikat
     * @param out          dokument podpisany
     * @param references   dokumenty do podpisania
     * @throws java.io.IOException
     */
    public void signQualified(X509Certificate userCert, PrivateKey userCertKey, OutputStream out, Reference... references)
            throws IOException, PKIException;

    /**
     * podpisuje dokument XML elementem
     *
     * @param in         dokument
     * @param elementsID lista ID elementow XML do podpisania
     * @param userCert   certyfikat
     * @param signatureType
     * @param out        podpisany dokument
     * @throws java.io.IOException
     */
    public void signXML(InputStream in, String elementsID, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                        OutputStream out) throws IOException, PKIException;

    /**
     * podpisuje dokument XML
     *
     * @param in        dokument
     * @param dataToSign
     * @param userCert  certyfikat
     * @param signatureType
     * @param out       podpisany dokument
     * @throws java.io.IOException
     */
    public void signXML(InputStream in, URI dataToSign, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                        OutputStream out) throws IOException, PKIException;


    /**
     * podpisuje dokument XML
     *
     * @param in           dokument
     * @param dataToSign
     * @param elementsToSing
     * @param userCert     certyfikat
     * @param signatureType
     * @param out          podpisany dokument
     * @throws java.io.IOException
     */
    public void signXML(InputStream in, URI dataToSign, String elementsToSing, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                        OutputStream out) throws IOException, PKIException;

    /**
     * Podpisuje plik binarny
     *
     * @param in
     * @param dataToSign
     * @param userCert
     * @param signatureType
     * @param out
     * @throws java.io.IOException
     */
    public void signBinary(InputStream in, URI dataToSign, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                           OutputStream out) throws IOException, PKIException;

    /**
     * podpisuje dokument XML elementem. Certyfikat podpisujacego musi byc kwalifikowany
     *
     * @param in         dokument
     * @param fileToSing
     * @param userCert   certyfikat
     * @param signatureType
     * @param out        podpisany dokument
     * @throws java.io.IOException
     */
    public void signXMLQualified(InputStream in, URI fileToSing, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                                 OutputStream out) throws IOException, PKIException;

    /**
     * podpisuje dokument XML elementem. Certyfikat podpisujacego musi byc kwalifikowany
     *
     * @param in         dokument
     * @param fileToSing
     * @param elementsID lista ID elementow XML do podpisania
     * @param userCert   certyfikat
     * @param signatureType
     * @param out        podpisany dokument
     * @throws java.io.IOException
     */
    public void signXMLQualified(InputStream in, URI fileToSing, String elementsID, X509Certificate userCert, PrivateKey userKey,
                                 SignatureType signatureType, OutputStream out) throws IOException, UniCertificateStoreManagerException, PKIException;

    /**
     * Podpisuje plik binarny
     *
     * @param in
     * @param dataToSign
     * @param userCert
     * @param signatureType
     * @param out
     * @throws java.io.IOException
     */
    public void signBinaryQualified(InputStream in, URI dataToSign, X509Certificate userCert, PrivateKey userKey, SignatureType signatureType,
                                    OutputStream out) throws IOException, UniCertificateStoreManagerException, PKIException;

    /**
     * Dodaje kontrasygnature
     *
     * @param in   podpisany dokument
     * @param out  podpisany dokument z kontrasygnatura
     * @throws java.io.IOException
     */
    public void counterSign(InputStream in, X509Certificate cert, PrivateKey certKey, OutputStream out) throws IOException, UniTSTException, UniXAdESException, PKIException;

    /**
     * Dodaje kontrasygnature. Certyfikat podpisujacego musi byc kwalifikowany.
     *
     * @param in   podpisany dokument
     * @param out  podpisany dokument z kontrasygnatura
     * @throws java.io.IOException
     */
    public void counterSignQualified(InputStream in, X509Certificate cert, PrivateKey certKey, OutputStream out) throws IOException, UniCertificateStoreManagerException, UniXAdESException, PKIException;

    /**
     * Waliduje poprawnosc podpisu i certyfikatow
     *
     * @param in    podpis
     * @throws java.io.IOException
     */
    public void validate(InputStream in) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    /**
     * Waliduje poprawnosc podpisu i certyfikatow. W przypadku podpisu zewnetrznego podpisywana wiadomosc jest dostarczana w postaci pliku in2.
     *
     * @param in    podpis
     * @param in2   podpisywana wiadomosc
     * @throws java.io.IOException
     */
    public void validate(InputStream in, InputStream in2) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    /**
     * Waliduje poprawnosc podpisu i certyfikatow
     *
     * @param in            podpis
     * @param in2           podpisywana wiadomosc
     * @param signatureForm forma sprawdzenia
     * @throws java.io.IOException
     */
    public void validate(InputStream in, InputStream in2, String signatureForm) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    /**
     * Formalnie waliduje podpis wykorzystujac mechanizmy z pakietu iaik-xmlsec.
     *
     * @param signatureBytes
     * @param signedData
     * @param validationDataFormat
     * @throws IOException
     * @throws UniXAdESException
     * @throws UniXAdESVerifyException
     */
    public void verify(InputStream signatureBytes, InputStream signedData, ValidationDataFormat validationDataFormat,
                       OutputStream out) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;


    /**
     * Formalnie waliduje podpis wykorzystujac mechanizmy z pakietu iaik-xmlsec.
     * <p>
     * Uruchamia napisana od podstaw procedure weryfikacji podpisu XadES z uwzglednieniem polityki podpisu dokumentow
     * elektronicznych.
     *
     * @param signature
     * @param signedData
     * @param validationDataFormat
     * @throws IOException
     * @throws UniXAdESException
     * @throws UniXAdESVerifyException
     */
    public void verifyQualified(InputStream signature, InputStream signedData, ValidationDataFormat validationDataFormat,
                                OutputStream out) throws IOException, UniXAdESException, UniXAdESVerifyException, PKIException;

    /**
     * Ustawia polityke podpisu dokumentow XAdES
     * <p>
     * Jezeli null - sygnatura XAdES nie bedzie weryfikowana na podstawie polityki podpisu dokumentow elektronicznych
     *
     * @param policyIS
     */
    public void setSignaturePolicy(InputStream policyIS) throws UniXAdESException;

    /**
     * Pobiera liste sygnatur XAdES z dokumentu.
     *
     * @param in
     * @throws PKIException
     */
    public List<SignatureInfo> getSignatures(InputStream in) throws IOException, PKIException;


    /**
     * Zdejmuje sygnature enveloping
     *
     * @param in
     * @param out
     * @throws PKIException
     */
    public void getContent(InputStream in, OutputStream out) throws IOException, PKIException;

    /**
     * Pobiera atrybuty z podpisu
     */
    public SignProperties getSignProperties();

}
