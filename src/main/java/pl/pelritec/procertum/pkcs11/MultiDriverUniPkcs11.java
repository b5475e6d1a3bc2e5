/*
 * Aggregates certificates from several PKCS#11 drivers named at construction. getCertificatesExt
 * opens each driver in name order, stores its certificate list under its name and returns all the
 * lists joined. getPrivateKey uses those stored lists to choose which driver to ask, so it needs
 * getCertificatesExt to have run first. Opened driver objects are cached by name unless caching is
 * turned off, and finalize releases the cached ones.
 */
package pl.pelritec.procertum.pkcs11;

import iaik.pkcs.pkcs11.TokenException;

import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Klasa obsługi sterowników pkcs11. Pozwala na wcześniejsze wczytanie
 * certyfikatów ze wszystkich podanych sterowników.
 */
public class MultiDriverUniPkcs11 {

    private final static Logger logger = LoggerFactory.getLogger(MultiDriverUniPkcs11.class);
    /**
     * Keys keep construction order and repeated names collapse to one key; values stay null until
     * getCertificatesExt stores each driver's list.
     */
    protected Map<String, List<CertificateEntry>> pkcs11s = null;
    /**
     * Cache PKCS#11. 
     */
    protected Map<String, UniPkcs11> uniPkcs11Cache = new LinkedHashMap<String, UniPkcs11>();
    /**
     * Flaga używania cache'a PKCS
     */
    private boolean cachePkcs11Instances = true;

    public MultiDriverUniPkcs11(String[] pkcs11Names) {
        pkcs11s = new LinkedHashMap<String, List<CertificateEntry>>();
        for (int i = 0; i < pkcs11Names.length; i++) {
            pkcs11s.put(pkcs11Names[i], null);
        }
    }

    private UniPkcs11 openPkcs11(String driverName) throws IOException, TokenException {
        UniPkcs11 uniPkcs11;
        // With caching off, every call creates a new instance through UniPkcs11.getInstance.
        if (cachePkcs11Instances && uniPkcs11Cache.containsKey(driverName))
            uniPkcs11 = uniPkcs11Cache.get(driverName);
        else {
            uniPkcs11 = UniPkcs11.getInstance(driverName);
            if (cachePkcs11Instances)
                uniPkcs11Cache.put(driverName, uniPkcs11);
        }
        return uniPkcs11;
    }

    public List<CertificateEntry> getCertificatesExt() throws TokenException, CertificateException, IOException {
        // An exception from any driver aborts the whole call, while lists already stored for
        // earlier drivers remain.
        for (String driverName : pkcs11s.keySet()) {
            UniPkcs11 uniPkcs11 = openPkcs11(driverName);
            try {
                List<CertificateEntry> driverCertificates = uniPkcs11.getCertificatesExt();
                pkcs11s.put(driverName, driverCertificates);
            } finally {
                // With caching off, nothing else holds the instance, so it is released as soon as
                // its certificates have been read.
                if (false == cachePkcs11Instances)
                    uniPkcs11.finalize(null);
            }
        }

        List<CertificateEntry> allCertificates = new ArrayList<CertificateEntry>();
        // The joined list follows driver order and, within each driver, the order of that driver's
        // own list.
        for (List<CertificateEntry> uniPkcs11CertificatesList : pkcs11s.values()) {
            allCertificates.addAll(uniPkcs11CertificatesList);
        }

        return allCertificates;
    }

    public PrivateKey getPrivateKey(X509Certificate certificate, char[] userPin) throws Exception, TokenException {
        for (String driverName : pkcs11s.keySet()) {
            // Requires getCertificatesExt first, so that each driver's stored list is non-null.
            // The first non-null key, in driver order, wins, and null means no matching driver
            // supplied a key.
            if (containsCertificate(pkcs11s.get(driverName), certificate)) {
                PrivateKey privateKey = openPkcs11(driverName).getPrivateKey(certificate, userPin);
                if (privateKey != null)
                    return privateKey;
            }
        }

        return null;
    }

    private boolean containsCertificate(List<CertificateEntry> list, X509Certificate cert) {
        // X509Certificate.equals compares encoded forms, so equal certificates match even when
        // read as separate objects.
        for (CertificateEntry entry : list)
            if (entry.getCertificate().equals(cert))
                return true;
        return false;
    }

    /**
     * Each release failure is logged and the loop continues, so one failing driver does not stop
     * the others from being released; userPref is not used.
     */
    public void finalize(Object userPref) {
        for (UniPkcs11 uniPkcs11 : uniPkcs11Cache.values())
            try {
                uniPkcs11.finalize(null);
            } catch (Exception e) {
                logger.error("", e);
            }
    }

    /**
     * Meant to be set before getCertificatesExt; turning caching off later does not release
     * instances already in the cache.
     */
    public void setCachePkcs11Instances(boolean cachePkcs11Instances) {
        this.cachePkcs11Instances = cachePkcs11Instances;
    }
}
