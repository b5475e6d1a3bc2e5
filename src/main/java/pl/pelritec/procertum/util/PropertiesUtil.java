package pl.pelritec.procertum.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * Pomocnicze metody konfiguracji zaleznej od wystawcy certyfikatu.
 * <p>
 * Klucz wlasciwosci dla certyfikatow danego wystawcy ma postac
 * {@code <prefiks>.<SHA-1 nazwy wystawcy>}: skrot SHA-1 z kodowania DER nazwy (Name) wystawcy,
 * szesnastkowo, wielkimi literami, np.
 * {@code pl.pelritec.procertum.ocsp.url.forCertsIssuedBy.3F2A...}. Ten sam klucz daje certyfikat
 * wystawcy (jego nazwa podmiotu) i kazdy certyfikat przez niego wystawiony (nazwa wystawcy).
 * <p>
 * Listy w wartosciach sa rozdzielane przecinkami, srednikami lub bialymi znakami.
 */
public class PropertiesUtil {

    private PropertiesUtil() {
    }

    /**
     * Key for the certificates issued by the given (issuer) certificate.
     */
    public static String getPropertyKeyForCertByFingerPrint(String prefix, X509Certificate issuerCert) {
        if (issuerCert == null) {
            throw new IllegalArgumentException("Certificate is null");
        }
        try {
            return prefix + "." + nameHash(issuerCert.getSubjectX500Principal());
        } catch (PropertiesUtilException e) {
            // SHA-1 is always present in the JDK
            throw new IllegalStateException(e);
        }
    }

    /**
     * Key for the issuer of the given certificate.
     */
    public static String getPropertyKeyForCertByIssuerFingerPrint(String prefix, X509Certificate cert)
            throws PropertiesUtilException {
        if (cert == null) {
            throw new PropertiesUtilException("Certificate is null");
        }
        return prefix + "." + nameHash(cert.getIssuerX500Principal());
    }

    /**
     * Parses a list of URLs; an empty or null value gives an empty set.
     */
    public static Set<URL> parseUrls(String value) throws MalformedURLException, PropertiesUtilException {
        Set<URL> urls = new LinkedHashSet<URL>();
        for (String item : split(value)) {
            urls.add(new URL(item));
        }
        return urls;
    }

    /**
     * Parses a list of SHA-1 fingerprints in hex (either case; ':' between bytes is allowed).
     *
     * @throws PropertiesUtilException when an item is not 40 hex digits
     */
    public static List<byte[]> parseSha1(String value) throws PropertiesUtilException {
        List<byte[]> result = new ArrayList<byte[]>();
        for (String item : split(value)) {
            String hex = item.replace(":", "");
            if (hex.length() != 40) {
                throw new PropertiesUtilException("Not a SHA-1 fingerprint: " + item);
            }
            byte[] b = new byte[20];
            for (int i = 0; i < 20; i++) {
                int hi = Character.digit(hex.charAt(2 * i), 16);
                int lo = Character.digit(hex.charAt(2 * i + 1), 16);
                if (hi < 0 || lo < 0) {
                    throw new PropertiesUtilException("Not a SHA-1 fingerprint: " + item);
                }
                b[i] = (byte) ((hi << 4) | lo);
            }
            result.add(b);
        }
        return result;
    }

    private static List<String> split(String value) {
        List<String> items = new ArrayList<String>();
        if (value == null) {
            return items;
        }
        for (String s : value.split("[,;\\s]+")) {
            if (s.length() > 0) {
                items.add(s);
            }
        }
        return items;
    }

    private static String nameHash(X500Principal name) throws PropertiesUtilException {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            return HexUtil.bytesToHex(md.digest(name.getEncoded())).toUpperCase();
        } catch (NoSuchAlgorithmException e) {
            throw new PropertiesUtilException("SHA-1 not available", e);
        }
    }
}
