package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.procertum.exception.PKIException;

/**
 * Access to a certificate store: look up certificates and issuers, and build certification paths
 * from the store or from a given collection.
 */
public interface UniCertificateStoreManager {

    /**
     * Metoda zwraca certyfikat z magazynu store. Certyfikat jest wybierany
     * na podstawie nazwy wyroznionej oraz numeru seryjnego.
     *
     * @param dn           nazwa wyrozniona.
     * @param serialNumber BigInteger zawierajacy numer seryjny.
     * @return Obiekt X509Certificate poszukiwany certyfikat.
     * @throws PKIException
     */
    public X509Certificate getCertificate(Principal dn, BigInteger serialNumber) throws PKIException;

    /**
     * Metoda pozwala pobrac certyfikat z magazynu store na podstawie identyfikatora.
     *
     * @param identifier identyfikator klucza identyfikujacy poszukiwany certyfikat
     * @return Obiekt X509Certificate
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public X509Certificate getCertificate(AuthorityKeyIdentifier identifier) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda pozwala pobrac certyfikat z zadanej kolekcji certyfikatow.
     *
     * @param collection kolekcja przeszukiwanych certyfikatow
     * @param identifier identyfikator klucza identyfikujacy poszukiwany certyfikat
     * @return Obiekt X509Certificate
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public X509Certificate getCertificate(Collection<X509Certificate> collection,
                                          AuthorityKeyIdentifier identifier) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda pozwala pobrac certyfikat z magazynu store na podstawie identyfikatora.
     *
     * @param id identyfikator poszukiwanego certyfikatu.
     * @return Obiekt X509Certificate poszukiwany certyfikat.
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public X509Certificate getCertificate(CertificateIdentifier id) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera certyfikat wystawcy certyfikatu.
     *
     * @param certificate certyfikat, ktorego wystawca jest poszukiwany
     * @return certyfikat wystawcy
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public X509Certificate getIssuerCertificate(X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Pobiera certyfikat wystawcy certyfikatu, korzystajac z zadanej kolekcji certyfikatow.
     *
     * @param certificates kolekcja certyfikatow
     * @param certificate certyfikat, ktorego wystawca jest poszukiwany
     * @return certyfikat wystawcy
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificates,
                                                X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda sprawdza czy certyfikat zostal zaakceptowany przez menadzera
     * certyfikatow. Jesli nie, oznacza to, ze certyfikat nie jest zaufany i nie
     * nalezy mu ufac.
     *
     * @param certificate certyfikat ktory bedzie sprawdzany.
     * @return rezultat sprawdzenia. Jesli true to certyfikat jest na zaufanej liscie
     * certyfikatow, jesli false certyfikatu nie ma na tej liscie.
     * @throws PKIException
     */
    public boolean findCertificate(X509Certificate certificate) throws PKIException;

    /**
     * Metoda pozwala pobrac sciezke certyfikacji dla certyfikatu.
     *
     * @param certificate certyfikat docelowy
     * @return sciezka certyfikacji
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public CertificationPath getCertificationPath(X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda pozwala pobrac sciezke certyfikacji dla certyfikatu z zadanej kolekcji.
     *
     * @param certificates kolekcja certyfikatow
     * @param certificate certyfikat docelowy
     * @return sciezka certyfikacji
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificates,
                                                                X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Odpowiednik metody getCertificationPathFromCollection(Collection, X509Certificate)
     * bez jawnie podanego certyfikatu docelowego.
     *
     * @param certificates kolekcja certyfikatow
     * @return sciezka certyfikacji
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificates)
            throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda pobiera sciezke certyfikacji dla certyfikatu, korzystajac z zadanej kolekcji.
     *
     * @param certificates kolekcja certyfikatow
     * @param certificate  certyfikat docelowy
     * @return sciezka certyfikacji
     * @throws UniCertificateStoreManagerException
     * @throws PKIException
     */
    public CertificationPath getCertificationPath(Collection<X509Certificate> certificates,
                                                  X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException;

    /**
     * Metoda czysci store certyfikatow.
     *
     * @throws PKIException jesli wystapi blad.
     */
    public void reset() throws PKIException;
}
