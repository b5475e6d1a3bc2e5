package pl.pelritec.procertum.certificatestoremanager;

import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;

/**
 * Klasa definiuje sciezke certyfikacji od certyfikatu docelowego do certyfikatu
 * korzenia zaufania (CA powrotna).
 * Obiekt tej klasy jest zwracany m.in. przez UniCertificateStoreManager.getCertificationPath.
 */
public class CertificationPath {

    private static final Logger logger = LoggerFactory.getLogger(CertificationPath.class);

    /**
     * Order runs from the target certificate at index 0 to the root certificate last.
     */
    private Vector<X509Certificate> certificates = new Vector<X509Certificate>();

    /**
     * Sciezka konczy sie certyfikatem korzeniowym.
     */
    private boolean complete = false;

    /**
     * Certyfikat, dla ktorego znaleziono sciezke, jest kwalifikowany.
     */
    private boolean qualified = false;

    /**
     * @param targetCertificate Certyfikat docelowy.
     */
    public CertificationPath(X509Certificate targetCertificate) {
        if (targetCertificate == null) {
            throw new IllegalArgumentException("Parameter targetCertificate is null");
        }

        certificates.add(targetCertificate);
    }

    /**
     * Creates an empty path. getTargetCertificate and getRootCertificate then throw
     * NoSuchElementException until a certificate is added.
     */
    public CertificationPath() {
    }

    public boolean isEmpty() {
        return certificates.isEmpty();
    }

    /**
     * Metoda sprawdza czy udalo sie odnalezc sciezke certyfikacji prowadzaca do certyfikatu
     * wystawionego przez CA powrotna (trustanchor CA).
     *
     * @return Jesli znaleziona, metoda zwraca "true" - jesli nie, zwraca "false".
     */
    public boolean isComplete() {
        return (complete);
    }

    /**
     * Metoda pozwala sprawdzic czy certyfikat docelowy jest kwalifikowany.
     *
     * @return Jesli certyfikat jest kwalifikowany, metoda zwraca "true" - jesli nie, zwraca "false"
     */
    public boolean isQualified() {
        return qualified;
    }

    /**
     * Metoda zwraca certyfikat docelowy.
     *
     * @return Certyfikat z ktorego rozpoczelo sie wyszukiwanie sciezki certyfikacji
     */
    public X509Certificate getTargetCertificate() {
        // Throws NoSuchElementException when the path is empty.
        return certificates.firstElement();
    }

    /**
     * Metoda zwraca certyfikat korzeniowy (samopodpisany, CA).
     *
     * @return Ostatni certyfikat w sciezce certyfikacji
     */
    public X509Certificate getRootCertificate() {
        // Returns the last certificate even when complete is false, so it is not necessarily a
        // root.
        return certificates.lastElement();
    }

    /**
     * Dodaje do aktualnej sciezki certyfikacji nowy certyfikat i ustawia go jako
     * certyfikat docelowy dla sciezki.
     *
     * @param targetCertificate Nowy certyfikat docelowy.
     * @throws IllegalArgumentException Jesli parametr jest rowny <code>null</code>.
     */
    public void addTargetCertificate(X509Certificate targetCertificate) {
        if (targetCertificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        // Inserting at index 0 keeps the order from target to root, with the previous target
        // becoming the second element.
        certificates.add(0, targetCertificate);
    }

    /**
     * @param certificate Nowy certyfikat w sciezce certyfikacji.
     * @throws IllegalArgumentException Jesli parametr jest rowny <code>null</code>.
     */
    public void addCertificate(X509Certificate certificate) {
        if (certificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        // Appends toward the root end and does not set complete.
        certificates.add(certificate);
    }

    /**
     * Metoda pozwala dodac do listy certyfikatow z tworzonej sciezki,
     * certyfikat typu Trust Anchor (korzeniowy, samopodpisany).
     *
     * @param rootCertificate Certyfikat korzeniowy.
     * @param qualified Czy certyfikat docelowy jest kwalifikowany.
     * @throws IllegalArgumentException Jesli parametr jest rowny <code>null</code>.
     */
    public void addRootCertificate(X509Certificate rootCertificate, boolean qualified) {
        if (rootCertificate == null) {
            throw new IllegalArgumentException("Parameter certificate is null");
        }

        // Only this method marks the path complete, so the root must be added last.
        certificates.add(rootCertificate);
        this.qualified = qualified;
        this.complete = true;
    }

    /**
     * Metoda zwraca liste certyfikatow tworzacych sciezke.
     *
     * @return Lista certyfikatow tworzacych sciezke certyfikacji.
     */
    public Vector<X509Certificate> getPath() {
        // Returns the internal list, so changes by the caller affect this path.
        return certificates;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer("CertificationPath = [\n");

        for (Iterator<X509Certificate> i = getPath().iterator(); i.hasNext();) {
            X509Certificate cert = i.next();
            sb.append(cert.getSubjectDN().toString()).append(", ").append(HexUtil.biToHex(cert.getSerialNumber()));
            if (i.hasNext()) {
                sb.append(",\n");
            }
        }

        sb.append("\n]");

        return sb.toString();
    }

}
