/*
 * Keeps three certificate lists read from configured files and answers look-ups and path requests
 * over them. The lists are filled once by load, which every public entry reaches through
 * allStoreCerts, isTrustedRoot or an explicit synchronized block, and reset empties them so the
 * next call reads the files again. Look-ups scan the merged store list: qualified roots, then
 * trusted roots, then other certificates, with duplicate encodings dropped. Path requests gather
 * candidates and call buildPath, which searches depth-first through findIssuers and extend and
 * turns the recorded failure into UniCertificateStoreManagerException. Certificates are compared
 * by their DER encodings throughout, never by object identity alone.
 */
package pl.pelritec.procertum.certificatestoremanager;

import iaik.cms.CertificateIdentifier;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;
import pl.pelritec.procertum.util.cert.CertificateUtils;

/**
 * Magazyn certyfikatow czytany z plikow wskazanych w ustawieniach (CommonProperties, wlasciwosci
 * systemowe maja pierwszenstwo). Kazdy klucz to lista katalogow lub plikow (DER lub PEM, takze
 * kilka certyfikatow w pliku) rozdzielona przecinkami lub srednikami:
 * <ul>
 * <li>{@value #TRUSTED_CERTS_KEY} - zaufane certyfikaty glowne (sciezka konczaca sie na nich jest
 * kompletna);</li>
 * <li>{@value #QUALIFIED_TRUSTED_CERTS_KEY} - zaufane certyfikaty glowne kwalifikowanych uslug
 * (sciezka konczaca sie na nich jest kompletna i kwalifikowana);</li>
 * <li>{@value #CERTS_KEY} - pozostale akceptowane certyfikaty: posrednie CA, certyfikaty TSA i
 * OCSP (nie sa korzeniami zaufania).</li>
 * </ul>
 * Pliki sa czytane przy pierwszym uzyciu i ponownie po {@link #reset()}.
 * <p>
 * A path is built from the target towards a trusted root: an issuer is a certificate whose
 * subject is the target's issuer, whose AuthorityKeyIdentifier (if any) matches, which may sign
 * certificates and whose key verifies the signature (CertificateUsage.isLegalIssuer). Validity
 * dates and revocation are not checked here; UniX509 does that at the verification time.
 * When no path to a trusted root can be built, UniCertificateStoreManagerException is thrown
 * (CERTIFICATE_NOT_FOUND when an issuer is missing, ROOT_CERTIFICATE_IS_NOT_TRUSTED when the chain
 * ends at a self-signed certificate the store does not trust), so every path returned is complete.
 */
class DefaultUniCertificateStoreManager implements UniCertificateStoreManager {

    private static final Logger logger = LoggerFactory.getLogger(DefaultUniCertificateStoreManager.class);

    /**
     * Each key is read in load with an empty-string default, which readCertificates turns into an
     * empty list.
     */
    static final String TRUSTED_CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.trustedCerts";

    static final String QUALIFIED_TRUSTED_CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.qualifiedTrustedCerts";

    static final String CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.certs";

    /** Longest path searched, to stop on malformed stores. */
    private static final int MAX_PATH_LENGTH = 20;

    /**
     * Null until load runs; load uses this field alone as its loaded flag, so reset must set it
     * back to null to force a reload.
     */
    private List<X509Certificate> trustedRoots = null;

    /**
     * Assigned in the same synchronized load call as trustedRoots, and read only after load()
     * under the lock.
     */
    private List<X509Certificate> qualifiedRoots = null;

    /**
     * Certificates that may appear inside a path but never end it as a trust anchor.
     */
    private List<X509Certificate> otherCerts = null;

    /**
     * Nothing is read here; the files are read on the first look-up.
     */
    DefaultUniCertificateStoreManager() {
    }

    // ------------------------------------------------------------------ store loading

    private synchronized void load() {
        // Checking one list is enough because load assigns all three in this same synchronized
        // call.
        if (trustedRoots != null) {
            return;
        }
        CommonProperties props = CommonProperties.getInstance();
        trustedRoots = readCertificates(props.getProperty(TRUSTED_CERTS_KEY, ""));
        qualifiedRoots = readCertificates(props.getProperty(QUALIFIED_TRUSTED_CERTS_KEY, ""));
        otherCerts = readCertificates(props.getProperty(CERTS_KEY, ""));
        if (logger.isDebugEnabled()) {
            logger.debug("Magazyn certyfikatow: zaufane " + trustedRoots.size() + ", kwalifikowane "
                    + qualifiedRoots.size() + ", pozostale " + otherCerts.size());
        }
    }

    /**
     * Splits on commas and semicolons and trims each part; for example "a.pem; certs" yields
     * "a.pem" and "certs". A directory is read one level deep and only its regular files are read.
     * A location that does not exist is logged and skipped, never thrown.
     */
    private static List<X509Certificate> readCertificates(String locations) {
        List<X509Certificate> certs = new ArrayList<X509Certificate>();
        if (locations == null) {
            return certs;
        }
        for (String location : locations.split("[,;]")) {
            location = location.trim();
            if (location.length() == 0) {
                continue;
            }
            File file = new File(location);
            if (file.isDirectory()) {
                File[] files = file.listFiles();
                // listFiles returns null on an I/O error or a path it cannot list, and such a
                // directory is skipped.
                if (files == null) {
                    continue;
                }
                // Sorting by path name fixes the read order, so the list order, and with it which
                // candidate is tried first, does not depend on the order the file system lists
                // entries.
                Arrays.sort(files);
                for (File f : files) {
                    if (f.isFile()) {
                        readFile(f, certs);
                    }
                }
            } else if (file.isFile()) {
                readFile(file, certs);
            } else {
                logger.warn("Brak pliku/katalogu magazynu certyfikatow: " + file.getAbsolutePath());
            }
        }
        return certs;
    }

    /**
     * One X.509 factory call reads every certificate in the file, whether DER or PEM, and several
     * per file. A certificate whose encoding is already in the list, from this or an earlier file,
     * is not added again. A read or parse error only logs a warning: the certificates of earlier
     * files stay, and none from the failing file are added, because the exception comes before the
     * loop runs.
     */
    private static void readFile(File file, List<X509Certificate> certs) {
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            for (Certificate c : cf.generateCertificates(in)) {
                if (c instanceof X509Certificate && !containsCert(certs, (X509Certificate) c)) {
                    certs.add((X509Certificate) c);
                }
            }
        } catch (IOException e) {
            logger.warn("Nie mozna odczytac pliku certyfikatu " + file, e);
        } catch (CertificateException e) {
            logger.warn("Plik nie zawiera certyfikatu X.509: " + file, e);
        } finally {
            // The stream is closed on every path; a failure to close is ignored.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Returns a new list on every call, so callers may change it without touching the store. The
     * order puts qualified roots first, which makes them the first match in every scan. For
     * example, a certificate listed under both the trusted and other keys appears once, at its
     * trusted position.
     */
    private synchronized List<X509Certificate> allStoreCerts() {
        load();
        List<X509Certificate> all = new ArrayList<X509Certificate>();
        addAllNew(all, qualifiedRoots);
        addAllNew(all, trustedRoots);
        addAllNew(all, otherCerts);
        return all;
    }

    /**
     * Appends in source order and keeps the existing order of target; a null source or a null
     * element is skipped.
     */
    private static void addAllNew(List<X509Certificate> target, Collection<? extends X509Certificate> source) {
        if (source == null) {
            return;
        }
        for (X509Certificate c : source) {
            if (c != null && !containsCert(target, c)) {
                target.add(c);
            }
        }
    }

    /**
     * Two objects for the same certificate match, while certificates that differ in any byte do
     * not, even with equal subject and serial. Every call re-encodes each element of the list.
     */
    private static boolean containsCert(Collection<? extends X509Certificate> certs, X509Certificate cert) {
        byte[] enc = encoded(cert);
        for (X509Certificate c : certs) {
            if (Arrays.equals(enc, encoded(c))) {
                return true;
            }
        }
        return false;
    }

    private static byte[] encoded(X509Certificate cert) {
        try {
            return cert.getEncoded();
        } catch (CertificateEncodingException e) {
            // This unchecked exception passes out of containsCert and through every look-up that
            // uses it.
            throw new IllegalArgumentException("Certificate cannot be encoded", e);
        }
    }

    private synchronized boolean isTrustedRoot(X509Certificate cert) {
        load();
        // A certificate listed only under the qualified key still counts as a trusted root.
        return containsCert(qualifiedRoots, cert) || containsCert(trustedRoots, cert);
    }

    private synchronized boolean isQualifiedRoot(X509Certificate cert) {
        load();
        return containsCert(qualifiedRoots, cert);
    }

    /**
     * A certificate is self-signed only when its subject equals its issuer and its own key
     * verifies its signature. Any verification failure gives false, so a self-issued certificate
     * signed by another key is not self-signed.
     */
    private static boolean isSelfSigned(X509Certificate cert) {
        if (!cert.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
            return false;
        }
        try {
            cert.verify(cert.getPublicKey());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // ------------------------------------------------------------------ look-ups

    public X509Certificate getCertificate(Principal dn, BigInteger serialNumber) throws PKIException {
        if (dn == null || serialNumber == null) {
            throw new IllegalArgumentException("dn or serialNumber is null");
        }
        // The first certificate in store order with this issuer and serial is returned, or null
        // when there is none.
        X500Principal issuer = toX500Principal(dn);
        for (X509Certificate cert : allStoreCerts()) {
            if (serialNumber.equals(cert.getSerialNumber()) && issuer.equals(cert.getIssuerX500Principal())) {
                return cert;
            }
        }
        return null;
    }

    /**
     * An X500Principal is used as given, an iaik Name is converted through its encoding, and any
     * other Principal through getName, which the X500Principal constructor must be able to parse
     * or it throws IllegalArgumentException.
     */
    private static X500Principal toX500Principal(Principal dn) {
        if (dn instanceof X500Principal) {
            return (X500Principal) dn;
        }
        if (dn instanceof iaik.asn1.structures.Name) {
            return new X500Principal(((iaik.asn1.structures.Name) dn).getEncoded());
        }
        return new X500Principal(dn.getName());
    }

    public X509Certificate getCertificate(AuthorityKeyIdentifier identifier)
            throws UniCertificateStoreManagerException, PKIException {
        return getCertificate(allStoreCerts(), identifier);
    }

    public X509Certificate getCertificate(Collection<X509Certificate> collection, AuthorityKeyIdentifier identifier)
            throws UniCertificateStoreManagerException, PKIException {
        if (identifier == null) {
            throw new IllegalArgumentException("identifier is null");
        }
        if (collection == null) {
            return null;
        }
        // The first certificate whose key identifier matches is returned. A certificate whose
        // extensions cannot be read stops the whole search with an exception that names it, rather
        // than being skipped.
        for (X509Certificate cert : collection) {
            try {
                if (CertificateUsage.isAkiMatched(identifier, cert)) {
                    return cert;
                }
            } catch (CertificateException e) {
                throw new UniCertificateStoreManagerException(e,
                        PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            } catch (iaik.asn1.CodingException e) {
                throw new UniCertificateStoreManagerException(e,
                        PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_EXTENSION_INIT_ERROR,
                        CertificateInfoUtil.getSubjectAndSerialNumberString(cert));
            }
        }
        return null;
    }

    public X509Certificate getCertificate(CertificateIdentifier id) throws UniCertificateStoreManagerException, PKIException {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        }
        for (X509Certificate cert : allStoreCerts()) {
            // Unlike the key-identifier search, a certificate that cannot be converted here is
            // only logged, and the scan goes on.
            try {
                if (id.identifiesCert(CertificateUtils.convert(cert))) {
                    return cert;
                }
            } catch (CertificateException e) {
                logger.warn("Nie mozna odczytac certyfikatu z magazynu", e);
            }
        }
        return null;
    }

    public X509Certificate getIssuerCertificate(X509Certificate certificate)
            throws UniCertificateStoreManagerException, PKIException {
        return getIssuerCertificate(allStoreCerts(), certificate);
    }

    public X509Certificate getIssuerCertificate(Collection<X509Certificate> certificates, X509Certificate certificate)
            throws UniCertificateStoreManagerException, PKIException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        // Only the given collection is searched, not the store; the first legal issuer in
        // collection order is returned.
        List<X509Certificate> issuers = findIssuers(certificates, certificate);
        if (issuers.isEmpty()) {
            throw new UniCertificateStoreManagerException(
                    PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND,
                    certificate.getIssuerX500Principal().toString());
        }
        return issuers.get(0);
    }

    /**
     * Legal issuers of cert among candidates, in candidate order; cert itself only when it is
     * self-signed.
     */
    private static List<X509Certificate> findIssuers(Collection<X509Certificate> candidates, X509Certificate cert)
            throws PKIException {
        List<X509Certificate> result = new ArrayList<X509Certificate>();
        if (candidates == null) {
            return result;
        }
        for (X509Certificate candidate : candidates) {
            // Comparing names first is a cheap filter, so the signature check in isLegalIssuer
            // runs only for candidates whose subject matches.
            if (candidate == null
                    || !candidate.getSubjectX500Principal().equals(cert.getIssuerX500Principal())) {
                continue;
            }
            try {
                if (CertificateUsage.isLegalIssuer(candidate, cert)) {
                    result.add(candidate);
                }
            } catch (PKIException e) {
                logger.debug("Certyfikat nie moze byc wystawca (" + e.getMessage() + ")");
            } catch (Exception e) {
                logger.debug("Certyfikat nie moze byc wystawca", e);
            }
        }
        return result;
    }

    public boolean findCertificate(X509Certificate certificate) throws PKIException {
        if (certificate == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        // This is true for any store certificate, including non-root ones from the other list.
        return containsCert(allStoreCerts(), certificate);
    }

    // ------------------------------------------------------------------ paths

    public CertificationPath getCertificationPath(X509Certificate certificate)
            throws UniCertificateStoreManagerException, PKIException {
        return buildPath(allStoreCerts(), certificate);
    }

    public CertificationPath getCertificationPath(Collection<X509Certificate> certificates, X509Certificate certificate)
            throws UniCertificateStoreManagerException, PKIException {
        // The caller's certificates come before store certificates, so among issuers of equal
        // trust they are tried first.
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        addAllNew(candidates, certificates);
        addAllNew(candidates, allStoreCerts());
        return buildPath(candidates, certificate);
    }

    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificates,
            X509Certificate certificate) throws UniCertificateStoreManagerException, PKIException {
        // Intermediate certificates come only from the collection; the trust anchor must still be
        // one of the store's trusted roots.
        List<X509Certificate> candidates = new ArrayList<X509Certificate>();
        addAllNew(candidates, certificates);
        // The root lists are read directly here rather than through allStoreCerts, so the load and
        // the reads must happen under the same lock.
        synchronized (this) {
            load();
            addAllNew(candidates, qualifiedRoots);
            addAllNew(candidates, trustedRoots);
        }
        return buildPath(candidates, certificate);
    }

    public CertificationPath getCertificationPathFromCollection(Collection<X509Certificate> certificates)
            throws UniCertificateStoreManagerException, PKIException {
        if (certificates == null || certificates.isEmpty()) {
            throw new IllegalArgumentException("certificates is null or empty");
        }
        X509Certificate target = findTarget(certificates);
        return getCertificationPathFromCollection(certificates, target);
    }

    /**
     * The end of the chain: the first certificate of the collection that issued none of the
     * others; the first certificate when every one issued another (a loop).
     */
    private static X509Certificate findTarget(Collection<X509Certificate> certificates) throws PKIException {
        // Finds the end of the chain by looking for a certificate that issued none of the others.
        // For example, with [root, leaf, intermediate], root issued intermediate and intermediate
        // issued leaf, so leaf is returned. The cost is quadratic, with a signature check for each
        // pair whose names match.
        for (X509Certificate cert : certificates) {
            boolean issuesOther = false;
            for (X509Certificate other : certificates) {
                // Skipping equal encodings keeps a self-signed certificate from counting as the
                // issuer of its own duplicate.
                if (other == cert || Arrays.equals(encoded(other), encoded(cert))) {
                    continue;
                }
                if (!findIssuers(Arrays.asList(cert), other).isEmpty()) {
                    issuesOther = true;
                    break;
                }
            }
            if (!issuesOther) {
                return cert;
            }
        }
        return certificates.iterator().next();
    }

    private CertificationPath buildPath(List<X509Certificate> candidates, X509Certificate target)
            throws UniCertificateStoreManagerException, PKIException {
        if (target == null) {
            throw new IllegalArgumentException("certificate is null");
        }
        if (logger.isDebugEnabled()) {
            logger.debug("Budowanie sciezki certyfikacji (cert: "
                    + CertificateInfoUtil.getSubjectAndSerialNumberString(target) + ")");
        }
        // A target that is itself a trusted root gives a path holding only that root, marked
        // qualified when it is in the qualified list, and no search is run.
        if (isTrustedRoot(target)) {
            CertificationPath path = new CertificationPath();
            path.addRootCertificate(target, isQualifiedRoot(target));
            return path;
        }

        List<X509Certificate> chain = new ArrayList<X509Certificate>();
        chain.add(target);
        // These one-element arrays act as out-parameters that extend updates. They start as
        // NOT_FOUND at the target, so a target with no issuer at all reports its own issuer name.
        PKIErrorCode[] failure = new PKIErrorCode[] { PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND };
        X509Certificate[] failedAt = new X509Certificate[] { target };
        if (!extend(chain, candidates, failure, failedAt)) {
            X509Certificate last = failedAt[0];
            if (logger.isDebugEnabled()) {
                logger.debug("Nie mozna zbudowac sciezki certyfikacji (" + failure[0] + "; cert: "
                        + CertificateInfoUtil.getSubjectAndSerialNumberString(last) + ")");
            }
            // NOT_FOUND reports the issuer name that was missing, while
            // ROOT_CERTIFICATE_IS_NOT_TRUSTED reports the subject and serial of the self-signed
            // certificate.
            String param = failure[0] == PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND
                    ? last.getIssuerX500Principal().toString()
                    : CertificateInfoUtil.getSubjectAndSerialNumberString(last);
            throw new UniCertificateStoreManagerException(failure[0], param);
        }

        CertificationPath path = new CertificationPath(target);
        // For the chain [leaf, sub CA, root], the loop runs once, for i = 1, and adds sub CA. For
        // a chain of two, it does not run.
        for (int i = 1; i < chain.size() - 1; i++) {
            path.addCertificate(chain.get(i));
        }
        X509Certificate root = chain.get(chain.size() - 1);
        path.addRootCertificate(root, isQualifiedRoot(root));
        if (logger.isDebugEnabled()) {
            logger.debug("Zbudowano " + path);
        }
        return path;
    }

    /**
     * Depth-first search from the last certificate of chain to a trusted root; on success chain
     * ends with that root. failure/failedAt record the deepest reason the search stopped.
     */
    private boolean extend(List<X509Certificate> chain, List<X509Certificate> candidates,
            PKIErrorCode[] failure, X509Certificate[] failedAt) throws PKIException {
        X509Certificate current = chain.get(chain.size() - 1);
        // A self-signed certificate that reaches this point is untrusted: buildPath handles a
        // trusted target, and the loop below stops at a trusted issuer before it recurses. The
        // failure is overwritten here without any condition.
        if (isSelfSigned(current)) {
            // a self-signed certificate that is not trusted ends the chain
            failure[0] = PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED;
            failedAt[0] = current;
            return false;
        }
        // With MAX_PATH_LENGTH at 20, a chain of 20 certificates is not extended. This branch
        // fails without changing failure or failedAt.
        if (chain.size() >= MAX_PATH_LENGTH) {
            return false;
        }
        List<X509Certificate> issuers = findIssuers(candidates, current);
        if (issuers.isEmpty()) {
            // failedAt follows a missing issuer only while no untrusted root has been recorded, so
            // a later missing issuer does not replace ROOT_CERTIFICATE_IS_NOT_TRUSTED.
            if (failure[0] == PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND) {
                failedAt[0] = current;
            }
            return false;
        }
        // trusted issuers first, so the shortest trusted path wins
        List<X509Certificate> ordered = new ArrayList<X509Certificate>();
        for (X509Certificate issuer : issuers) {
            if (isTrustedRoot(issuer)) {
                ordered.add(issuer);
            }
        }
        // The trusted issuers are already in the list, so only the remaining ones are appended;
        // for example, issuers [X, R] with R trusted become [R, X].
        addAllNew(ordered, issuers);
        for (X509Certificate issuer : ordered) {
            // Skipping issuers already in the chain stops loops, such as A issued by B and B
            // issued by A.
            if (containsCert(chain, issuer)) {
                continue;
            }
            chain.add(issuer);
            // A trusted issuer ends the search at once. Otherwise the search goes on from the
            // issuer, and after a failed attempt the issuer is removed, so the chain holds only
            // the current route.
            if (isTrustedRoot(issuer) || extend(chain, candidates, failure, failedAt)) {
                return true;
            }
            chain.remove(chain.size() - 1);
        }
        return false;
    }

    /**
     * Synchronized with load, so the lists are never cleared in the middle of a load; the next
     * look-up reads the files using the current property values.
     */
    public synchronized void reset() throws PKIException {
        trustedRoots = null;
        qualifiedRoots = null;
        otherCerts = null;
    }
}
