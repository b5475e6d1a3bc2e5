package pl.pelritec.procertum.util.policy;

import iaik.asn1.ObjectID;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;

import pl.pelritec.pki.electronicsignaturepolicies.ts.DeltaTime;
import pl.pelritec.procertum.exception.PKIException;

/**
 * Interfejs projektowy definiujący wspólne dla wszystkich klas
 * reprezentujących polityki kwalifikowane metody pobierania z nich
 * parametrów opisywanych przez te polityki
 */
public interface PolicyInfo {

    /**
     * Zwraca URL, który identyfikuje daną politykę
     * @return URL danej polityki
     */
    public String getPolicyURL();

    /**
     * Zwraca OID, który identyfikuje daną politykę
     * @return OID polityki
     */
    public String getPolicyId() throws PKIException;


    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatów CA wydających certyfikaty znacznika czasu
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public int getCAEnuRevReqTTS() throws PKIException;

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatu końcowego wykorzystanego do podpisywania tokenów znacznika czasu
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public int getEndEnuRevReqTTS() throws PKIException;

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatów CA wydających certyfikaty podpisujące dokumenty (formularze)
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public int getCAEnuRevReqSigner() throws PKIException;

    /**
     * Zwraca opis poziomu sprawdzania CRL dla certyfikatu końcowego wykorzystanego do podpisywania formularzy
     * @return <code>int</code> opisujący dopuszczalne opóźnienie uaktualnienia CRL w supałach.
     * Im wyższa liczba w enum, tym bardziej restrykcyjne warunki uaktualniania CRLi (skopiowano
     * analogicznie opis z normy ETSI).
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public int getEndEnuRevReqSigner() throws PKIException;

    /**
     * Metoda wyznacza to czy atrybut ma być obecny w PKCS7
     * @param targetID OID szukanego atrybutu
     * @return <code>true</code> jeśli atrybut ma być wykorzystany w składni PKCS7 i
     * <code>false</code> jeśli atrybut nie powinien znaleźć się w składni PKCS7
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public boolean isSignedPropertyRequired(ObjectID targetID) throws PKIException;

    /**
     * Metoda pobiera listę wymaganych atrybutów podpisu
     * @return kolekcja obiektów typu ObjectID identyfikatorów atrybutów podpisu
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public Collection<ObjectID> getMandatedSignedAttr() throws PKIException;

    /**
     * Metoda zwraca listę certyfikatów-korzeni łańcuchów certyfikacji do certyfikatu końcowego
     * <strong>podpisującego dokument</strong>
     * @return lista certyfikatów zaufanych podpisującemu
     * @throws CertificateException Wypada, jak certyfikat ma zły format
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public Collection<X509Certificate> getSignerTrustPoints() throws CertificateException, PKIException;

    /**
     * Metoda zwraca listę certyfikatów-korzeni łańcuchów certyfikacji do certyfikatu
     * <strong>znacznika czasu</strong>.
     * @return lista certyfikatów zaufanych znacznika czasu lub <code>null</code> w przypadku gdy
     * polityka nie określa drzew zaufania znacznika czasu.
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     * @throws CertificateException Wypada, jak certyfikat ma zły format
     */
    public Collection<X509Certificate> getTtsTrustPoints() throws CertificateException, PKIException;

    /**
     * Opóźnienie uaktualniania listy CRL. Dla tokenów czasowych
     * @return oszacowanie ile czasu powinno się czekać po emisji tokenu, żeby jego status odwołania pochodził z listy CRL, która ma
     * odpowiednik ze statusem odwołania.
     * @throws PKIException Błąd powinien wypaść w sytuacji gdyby w polityce nie pojawił się parametr
     */
    public DeltaTime getCautionPeriodTTS() throws PKIException;

    /**
     * Metoda sprawdza czy polityka wymaga czegoś od deklaracji
     * @return <code>true</code> jeśli polityka zawiera deklaracje nie pustą listę deklaracji
     * (np. plik z XSD i transformacją)
     */
    public boolean hasNonEmptyCommitmentRules() throws PKIException;

}
