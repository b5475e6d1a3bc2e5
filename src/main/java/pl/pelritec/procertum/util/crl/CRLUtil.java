package pl.pelritec.procertum.util.crl;

import iaik.asn1.structures.DistributionPoint;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.DeltaCRLIndicator;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;

/**
 * 
 * Klasa zawiera metody pomocnicze dotyczace obsługi List CRL.
 *
 */
public class CRLUtil {

    private final static Logger LOG = LoggerFactory.getLogger(CRLUtil.class);
    private static String crlFileSuffix = "_CrlDownloaded.crl";

    /**
     * A CRL counts as a delta CRL only by the presence of the Delta CRL Indicator extension; its
     * value is not read.
     */
    public static boolean isDelta(X509CRL crl) {
        return crl.getExtensionValue(DeltaCRLIndicator.oid.getID()) != null;
    }

    /**
     * Pobiera CRL z podanych lokalizacji punktu dystrybucji.
     *
     * @param crlDistPoint
     * @return pobrana CRL
     * @throws CRLException
     * @throws MalformedURLException
     * @throws IOException
     */
    public static X509CRL download(String[] crlDistPoint) throws CRLException, MalformedURLException, IOException {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Pobieranie CRL z lokalizacji: " + Arrays.toString(crlDistPoint));
        }
        // Tries the given distribution point locations; the downloaded CRL is also written to disk
        // before being returned.
        DistributionPoint dp = new DistributionPoint(crlDistPoint);
        iaik.x509.X509CRL crl = dp.loadCrl();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Pobrano CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl));
        }
        saveDownloadedCrl(crl);
        return crl;
    }

    private static void saveDownloadedCrl(X509CRL crl) {

        if (null == crl) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("crl is null");
            }
            return;
        }
        // Saving is skipped when the configured directory is missing or blank.
        String downloadedCrlDir = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir");
        if (null != downloadedCrlDir && !downloadedCrlDir.trim().equals("")) {

            try {
                // The file name is the current time in milliseconds plus the suffix, so two
                // downloads in the same millisecond write to the same file. Write errors are only
                // logged at debug level and never fail the download.
                String crlFilePath = FilenameUtils.concat(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.util.downloadedCRLDir"), System.currentTimeMillis() + crlFileSuffix);
                FileUtils.writeByteArrayToFile(new File(crlFilePath), crl.getEncoded());

            } catch (Exception e) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Błąd zapisu CRL do pliku na potrzeby logowania", e);
                }
            }
        }
    }

    /**
     * Sprawdza czy crl jest w dacie. Jeśli date jest null uznawana jest dzisiejsza data.
     *
     * @param crl
     * @param date
     * @return
     * @throws CRLException
     */
    public static boolean matchDate(X509CRL crl, Date date) throws CRLException {
        // Only nextUpdate is compared; thisUpdate must be present but is not checked against the
        // date. A date equal to nextUpdate returns false.
        if (null == date) {
            date = new Date();
        }
        if (null == crl.getNextUpdate()) {
            throw new CRLException("Brak 'nextUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        if (null == crl.getThisUpdate()) {
            throw new CRLException("Brak 'thisUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        return date.before(crl.getNextUpdate());
    }

    /**
     * Sprawdza, czy data thisUpdate i nextUpdate są rzeczywiście w przedziale czasowym <this update, next update>, a zatem czy CRL jest aktualny. Jeśli zwróci się false,
     * oznacza to że nie należy korzystać z tej CRLi do weryfikacji.
     *
     * @param crl
     * @return true jeśli data bieżąca jest w przedziale <this update, next update>
     * @throws CRLException jeśli nextUpdate lub thisUpdate w CRL jest null
     * @throws IllegalArgumentException jeśli crl jest null
     */
    public static boolean isCurrentCrl(X509CRL crl) throws CRLException {
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        if (null == crl.getNextUpdate()) {
            throw new CRLException("Brak 'nextUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        if (null == crl.getThisUpdate()) {
            throw new CRLException("Brak 'thisUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        final Date currentTime = new Date();
        // Both bounds are inclusive: a current time equal to thisUpdate or nextUpdate still counts
        // as current. A clock behind or ahead of the issuer gives false, not an exception.
        if (crl.getThisUpdate().after(currentTime)) {
            LOG.debug("Lista CRL nie jest jeszcze ważna lub czas systemowy jest nieprawidłowy (czas bieżący: " + currentTime + "; CRL: "
            													+ CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + ")");
            return false;
        } else if (currentTime.after(crl.getNextUpdate())) {
            LOG.debug("Lista CRL jest przeterminowana lub czas systemowy jest nieprawidłowy (czas bieżący: " + currentTime + "; CRL: " 
            													+ CRLInfoUtil.getIssuerThisUpdateNextUpdate(crl) + ")");
            return false;
        }
        return true;
    }

    /**
     * Sprawdza czy lista została wystawiona (thisUpdate) po upływie czasu ważności przekazanego certyfikatu
     *
     * @param crl
     * @param certVerified certyfikat, do weryfikacji które jest wykorzystana crl
     * @return true gdy thisUpdate w CRL jest przed czasem notAfter certyfikatu
     * @throws CRLException
     * @throws IllegalArgumentException jeśli crl lub certVerified są null
     */
    public static boolean isCrlIssuedBeforeCertExpiration(iaik.x509.X509CRL crl, X509Certificate certVerified) throws CRLException {
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        if (null == certVerified) {
            throw new IllegalArgumentException("'certVerified' mustn't be null");
        }
        if (null == crl.getThisUpdate()) {
            throw new CRLException("Brak 'thisUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        // Strictly before notAfter: a CRL issued exactly at notAfter returns false.
        if (!crl.getThisUpdate().before(certVerified.getNotAfter())) {
            LOG.debug("Lista CRL jest wystawiona po okresie ważności weryfikowanego certyfikatu( certyfikat:" + CertificateInfoUtil.getSubjectAndSerialNumberString(certVerified) 
            												+ "; CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
            return false;
        }
        return true;
    }

    /**
     * Sprawdza czy lista została wystawiona (thisUpdate) od okresu date
     *
     * @param crl
     * @param date
     * @return true gdy thisUpdate w CRL jest po czasie date
     * @throws CRLException
     * @throws IllegalArgumentException jeśli crl lub date są null
     */
    public static boolean isCrlIssuedAfter(X509CRL crl, Date date) throws CRLException {
        if (null == crl) {
            throw new IllegalArgumentException("'crl' mustn't be null");
        }
        if (null == date) {
            throw new IllegalArgumentException("'date' mustn't be null");
        }
        if (null == crl.getThisUpdate()) {
            throw new CRLException("Brak 'thisUpdate' w CRL (CRL: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        // Strictly after: a thisUpdate equal to date returns false.
        return crl.getThisUpdate().after(date);
    }

    /**
     * Zwraca rozszerzenie AKI z listy CRL
     *
     * @param crl niepusta CRL
     * @return AKI z listy CRL
     * @throws NullPointerException jesli crl jest null
     */
    public static AuthorityKeyIdentifier getAki(iaik.x509.X509CRL crl) {
        if (null == crl) {
            throw new NullPointerException("'crl' can't be null");
        }

        AuthorityKeyIdentifier crlAki = null;
        try {
            // A malformed AKI extension is only logged; the method then returns null, just as when
            // the extension is absent.
            crlAki = (AuthorityKeyIdentifier) crl.getExtension(AuthorityKeyIdentifier.oid);
        } catch (X509ExtensionInitException e) {
            LOG.warn("Błąd podczas odczytywania rozszerzenia AKI z CRL (" + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")", e);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("Zwracam AKI z CRL (AKI:" + crlAki + "; crl: " + CRLInfoUtil.getIssuerAndThisUpdate(crl) + ")");
        }
        return crlAki;
    }
}
