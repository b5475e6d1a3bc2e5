/*
 * Checks the store manager from UniCertificateStoreManagerFactory against small certificate
 * hierarchies built in memory with Bouncy Castle. Each test creates certificates with issue,
 * writes them as DER files into a temporary directory and points the manager's system-property
 * keys at those files. It then resets the factory singleton so that getInstance builds a manager
 * from the new settings. The properties must be set before setInstance(null) and getInstance.
 * tearDown clears every key and the singleton and deletes the directory, so no test sees another
 * test's store.
 */
package pl.pelritec.procertum.certificatestoremanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.After;
import org.junit.Test;

import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * The store manager obtained from the factory builds paths to the trusted roots named by the
 * settings (system properties here) and refuses certificates whose issuer it does not hold.
 */
public class UniCertificateStoreManagerTest {

    /**
     * Temporary directory holding every certificate file of the running test. Each test assigns it
     * and tearDown deletes it.
     */
    private File dir;

    /**
     * Each call returns a new 2048-bit RSA pair. A self-signed root passes the same pair as both
     * its subject keys and its issuer keys.
     */
    private static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.generateKeyPair();
    }

    /**
     * The certificate is valid from one hour ago to one day ahead and is signed with SHA256withRSA
     * by issuerKeys. With a null issuer, the subject name is also the issuer name, so passing the
     * subject's own pair gives a self-signed root. CA certificates get critical basicConstraints
     * CA=true with keyCertSign and cRLSign. End-entity certificates get only nonRepudiation, which
     * is what makes them count as qualified in the second test.
     */
    private static X509Certificate issue(String subject, KeyPair subjectKeys, X509Certificate issuer, KeyPair issuerKeys,
            boolean ca, long serial) throws Exception {
        long now = System.currentTimeMillis();
        // The issuer name is taken from the issuer's encoded subject principal, so it matches that
        // certificate's subject as encoded rather than as reparsed from a string.
        X500Name issuerName = issuer == null ? new X500Name(subject)
                : X500Name.getInstance(issuer.getSubjectX500Principal().getEncoded());
        // 3600000 ms is one hour back, so the certificate is already valid when it is checked at
        // once. 86400000 ms is 24 hours ahead.
        X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuerName, BigInteger.valueOf(serial),
                new Date(now - 3600000L), new Date(now + 86400000L), new X500Name(subject), subjectKeys.getPublic());
        JcaX509ExtensionUtils u = new JcaX509ExtensionUtils();
        // The subject and authority key identifiers let a path builder link each certificate to
        // the key of its parent. A root's two identifiers are equal because both come from the
        // same public key.
        b.addExtension(Extension.subjectKeyIdentifier, false, u.createSubjectKeyIdentifier(subjectKeys.getPublic()));
        b.addExtension(Extension.authorityKeyIdentifier, false,
                u.createAuthorityKeyIdentifier(issuerKeys.getPublic()));
        if (ca) {
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        } else {
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.nonRepudiation));
        }
        return new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(issuerKeys.getPrivate())));
    }

    /**
     * Writes the DER encoding into dir under the given name, so dir must already exist.
     */
    private void write(String name, X509Certificate cert) throws Exception {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(cert.getEncoded());
        out.close();
    }

    /**
     * Clears all three keys, even those a test did not set. It also resets the singleton so the
     * next getInstance reads fresh settings.
     */
    @After
    public void tearDown() {
        System.clearProperty(DefaultUniCertificateStoreManager.QUALIFIED_TRUSTED_CERTS_KEY);
        System.clearProperty(DefaultUniCertificateStoreManager.CERTS_KEY);
        System.clearProperty(DefaultUniCertificateStoreManager.TRUSTED_CERTS_KEY);
        UniCertificateStoreManagerFactory.setInstance(null);
        FileUtils.deleteQuietly(dir);
    }

    @Test
    public void buildsPathToTrustedRootAndRefusesUnknownIssuer() throws Exception {
        KeyPair rootKeys = keys();
        KeyPair subKeys = keys();
        KeyPair userKeys = keys();
        KeyPair otherKeys = keys();
        // Two separate hierarchies: root, then sub, then user; and otherCa, then stranger. Serials
        // 1 to 5 keep every certificate distinct.
        X509Certificate root = issue("CN=Test Root CA,O=Test,C=PL", rootKeys, null, rootKeys, true, 1);
        X509Certificate sub = issue("CN=Test Sub CA,O=Test,C=PL", subKeys, root, rootKeys, true, 2);
        X509Certificate user = issue("CN=Jan Kowalski,C=PL", userKeys, sub, subKeys, false, 3);
        X509Certificate otherCa = issue("CN=Other CA,C=PL", otherKeys, null, otherKeys, true, 4);
        X509Certificate stranger = issue("CN=Stranger,C=PL", keys(), otherCa, otherKeys, false, 5);

        // The unique temporary file name is turned into a directory by deleting the file and
        // creating a directory under the same name.
        dir = File.createTempFile("store", "");
        dir.delete();
        dir.mkdir();
        // Only the root goes into the directory named by QUALIFIED_TRUSTED_CERTS_KEY. The
        // intermediate is a loose file given through CERTS_KEY, so the manager can find it but
        // does not treat it as an anchor.
        File trusted = new File(dir, "qualified");
        trusted.mkdir();
        FileOutputStream out = new FileOutputStream(new File(trusted, "root.cer"));
        out.write(root.getEncoded());
        out.close();
        write("sub.cer", sub);
        System.setProperty(DefaultUniCertificateStoreManager.QUALIFIED_TRUSTED_CERTS_KEY, trusted.getPath());
        System.setProperty(DefaultUniCertificateStoreManager.CERTS_KEY, new File(dir, "sub.cer").getPath());

        // Drops any manager built earlier so that getInstance reads the properties set just above.
        UniCertificateStoreManagerFactory.setInstance(null);
        UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();

        // The path is expected leaf first: user, sub, root. It is qualified because its root comes
        // from the qualified store.
        CertificationPath path = manager.getCertificationPath(user);
        assertTrue(path.isComplete());
        assertTrue(path.isQualified());
        assertEquals(Arrays.asList(user, sub, root), path.getPath());
        assertEquals(sub, manager.getIssuerCertificate(user));
        // sub is held through CERTS_KEY, while user was never written to any store.
        assertTrue(manager.findCertificate(sub));
        assertFalse(manager.findCertificate(user));

        // stranger's issuer, otherCa, is in no store, so the manager cannot even find the next
        // certificate.
        try {
            manager.getCertificationPath(stranger);
            fail("path built for a certificate of an unknown CA");
        } catch (UniCertificateStoreManagerException e) {
            assertEquals(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_CERTIFICATE_NOT_FOUND, e.getErrorCode());
        }
        // the foreign CA given with the certificate is still not a trust anchor
        try {
            // With the issuer passed in, the error changes from CERTIFICATE_NOT_FOUND to
            // ROOT_CERTIFICATE_IS_NOT_TRUSTED.
            manager.getCertificationPath(Arrays.asList(otherCa), stranger);
            fail("path built to an untrusted root");
        } catch (UniCertificateStoreManagerException e) {
            assertEquals(PKIErrorCode.UNI_CERTITICATE_STORE_MANAGER_ROOT_CERTIFICATE_IS_NOT_TRUSTED, e.getErrorCode());
        }
    }

    /**
     * Each store gets its own subdirectory of dir holding a single root.cer, so the two stores
     * below do not clash on the file name.
     */
    private File storeDir(String name, X509Certificate cert) throws Exception {
        File d = new File(dir, name);
        d.mkdir();
        FileOutputStream out = new FileOutputStream(new File(d, "root.cer"));
        out.write(cert.getEncoded());
        out.close();
        return d;
    }

    @Test
    public void qualifiedCheckNeedsNonRepudiationAndQualifiedRoot() throws Exception {
        KeyPair qualifiedRootKeys = keys();
        KeyPair rootKeys = keys();
        X509Certificate qualifiedRoot = issue("CN=Qualified Root,C=PL", qualifiedRootKeys, null, qualifiedRootKeys, true, 1);
        X509Certificate root = issue("CN=Plain Root,C=PL", rootKeys, null, rootKeys, true, 2);
        X509Certificate qualified = issue("CN=Jan Kowalski,C=PL", keys(), qualifiedRoot, qualifiedRootKeys, false, 3);
        X509Certificate plain = issue("CN=Anna Nowak,C=PL", keys(), root, rootKeys, false, 4);

        // Unlike the first test, this creates the directory directly.
        dir = Files.createTempDirectory("store").toFile();
        System.setProperty(DefaultUniCertificateStoreManager.QUALIFIED_TRUSTED_CERTS_KEY,
                storeDir("qualified", qualifiedRoot).getPath());
        // The plain root goes into the TRUSTED_CERTS_KEY store, so its paths complete but are not
        // qualified.
        System.setProperty(DefaultUniCertificateStoreManager.TRUSTED_CERTS_KEY, storeDir("trusted", root).getPath());
        UniCertificateStoreManagerFactory.setInstance(null);
        UniCertificateStoreManager manager = UniCertificateStoreManagerFactory.getInstance();

        // Looks the certificate up by subject and serial. qualifiedRoot was issued with serial 1,
        // which is BigInteger.ONE.
        assertEquals(qualifiedRoot, manager.getCertificate(qualifiedRoot.getSubjectX500Principal(), BigInteger.ONE));
        assertEquals(root, manager.getIssuerCertificate(plain));

        // The leaf has only nonRepudiation in its key usage and leads to the qualified root, so
        // both checks pass and checkIsInQualifiedPath throws nothing.
        assertTrue(CertificateUsage.isQualified(qualified));
        assertTrue(manager.getCertificationPath(qualified).isQualified());
        CertificateUsage.checkIsInQualifiedPath(qualified);

        // plain chains to a root held only in the trusted store, so its path is complete but not
        // qualified, and the qualified check reports the distribution-point error.
        CertificationPath plainPath = manager.getCertificationPath(plain);
        assertTrue(plainPath.isComplete());
        assertFalse(plainPath.isQualified());
        try {
            CertificateUsage.checkIsInQualifiedPath(plain);
            fail("qualified check passed under a root not trusted for qualified services");
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.CERTIFICATE_IS_NOT_ISSUED_BY_QUALIFIED_DISTRIBUTION_POINT, e.getErrorCode());
        }
        // The root's key usage is keyCertSign and cRLSign without nonRepudiation, so it fails the
        // key-usage check even though it sits in the qualified store.
        assertFalse(CertificateUsage.isQualified(qualifiedRoot));
        try {
            CertificateUsage.checkIsInQualifiedPath(qualifiedRoot);
            fail("qualified check passed for a certificate not only for non-repudiation");
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, e.getErrorCode());
        }
    }
}
