// Entry point of the stand-ins for the outside PKI (local CA, smart card token, TSA, OCSP responder, CRL distribution point), all on 127.0.0.1.
package standin.pki;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Creates (or reuses) a local PKI in a directory and optionally serves it.
 * <pre>
 * java -cp CLASSES:bcprov.jar:bcpkix.jar:bcutil.jar standin.pki.LocalPki DIR [--serve]
 * </pre>
 * In-process: {@code LocalPki pki = LocalPki.start(dir); ... pki.stop();}
 * <p>
 * Files in DIR: NAME.der / NAME.pem / NAME.key.pem (PKCS#8) / NAME.p12 (password 1234) for
 * NAME = ca, signer (qualified), signer2 (not qualified), revoked (qualified, revoked), tsa, ocsp;
 * index.txt (the CA's revocation list), ca.crl (CRL at the last start), token/softhsm2.conf and
 * token/tokens (SoftHSM2 token "test", PIN 1234, keys+certs "signer" id 01 and "signer2" id 02),
 * trusted/qualified/ca.pem (qualified trusted root), trusted/certs/{tsa,ocsp}.pem (other accepted
 * certificates) and localpki.properties (the settings pointing the program at all of this).
 */
public class LocalPki {

    /** The TSA's port; OCSP and CRL take the two after it (system property standin.pki.port moves all three). */
    public static final int TSA_PORT = Integer.getInteger("standin.pki.port", 8318);
    public static final int OCSP_PORT = TSA_PORT + 1;
    public static final int CRL_PORT = TSA_PORT + 2;

    public static final String TSA_URL = "http://127.0.0.1:" + TSA_PORT + "/";
    public static final String OCSP_URL = "http://127.0.0.1:" + OCSP_PORT + "/";
    public static final String CRL_URL = "http://127.0.0.1:" + CRL_PORT + "/ca.crl";
    public static final String CA_CERT_URL = "http://127.0.0.1:" + CRL_PORT + "/ca.crt";

    /** Settings keys of the certificate store manager (DefaultUniCertificateStoreManager). */
    public static final String TRUSTED_CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.trustedCerts";
    public static final String QUALIFIED_TRUSTED_CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.qualifiedTrustedCerts";
    public static final String CERTS_KEY = "pl.pelritec.procertum.certificatestoremanager.certs";
    public static final String TSA_ADDRESS_KEY = "pl.pelritec.procertum.tst.tsaServerAddress";

    private final File dir;
    private final LocalCa ca;
    private final SoftHsmToken token;
    private final Properties settings = new Properties();
    private TsaServer tsa;
    private OcspServer ocsp;
    private CrlServer crl;

    private LocalPki(File dir) {
        this.dir = dir.getAbsoluteFile();
        this.ca = new LocalCa(this.dir, OCSP_URL, CRL_URL, CA_CERT_URL);
        this.token = new SoftHsmToken(this.dir);
    }

    /** Creates whatever is missing in dir (reusing what a previous run left) without serving. */
    public static LocalPki create(File dir) throws Exception {
        LocalPki pki = new LocalPki(dir);
        pki.build();
        return pki;
    }

    /** Creates or reuses the PKI in dir and starts the TSA, OCSP and CRL servers. */
    public static LocalPki start(File dir) throws Exception {
        LocalPki pki = create(dir);
        pki.serve();
        return pki;
    }

    private void build() throws Exception {
        ca.loadOrCreate();
        if (!token.exists()) {
            token.create(new String[] {LocalCa.SIGNER, LocalCa.SIGNER2}, new String[] {"01", "02"},
                new File[] {file(LocalCa.SIGNER + ".key.pem"), file(LocalCa.SIGNER2 + ".key.pem")},
                new File[] {file(LocalCa.SIGNER + ".der"), file(LocalCa.SIGNER2 + ".der")});
            ca.getCreated().add("token " + SoftHsmToken.LABEL + " (" + token.getConfigFile() + ")");
        }
        File qualified = new File(dir, "trusted/qualified");
        File others = new File(dir, "trusted/certs");
        qualified.mkdirs();
        others.mkdirs();
        copy(LocalCa.CA + ".pem", qualified);
        copy(LocalCa.TSA + ".pem", others);
        copy(LocalCa.OCSP + ".pem", others);
        settings.setProperty(QUALIFIED_TRUSTED_CERTS_KEY, qualified.getPath());
        settings.setProperty(CERTS_KEY, others.getPath());
        settings.setProperty(TSA_ADDRESS_KEY, TSA_URL);
        Writer w = new FileWriter(file("localpki.properties"));
        try {
            w.write("# Settings pointing the program at the local PKI in " + dir + "\n");
            for (Map.Entry<Object, Object> e : new TreeMap<Object, Object>(settings).entrySet()) {
                w.write(e.getKey() + "=" + e.getValue() + "\n");
            }
        } finally {
            w.close();
        }
    }

    private void copy(String name, File toDir) throws IOException {
        Files.copy(file(name).toPath(), new File(toDir, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private File file(String name) {
        return new File(dir, name);
    }

    private void serve() throws Exception {
        try {
            tsa = new TsaServer(TSA_PORT, ca.getCertificate(LocalCa.TSA), ca.getPrivateKey(LocalCa.TSA),
                ca.getCertificate(LocalCa.CA));
            tsa.start();
            ocsp = new OcspServer(OCSP_PORT, ca);
            ocsp.start();
            crl = new CrlServer(CRL_PORT, ca);
            crl.start();
        } catch (Exception e) {
            stop();
            throw e;
        }
    }

    /** Stops the servers (the files stay). */
    public void stop() {
        if (tsa != null) {
            tsa.stop();
        }
        if (ocsp != null) {
            ocsp.stop();
        }
        if (crl != null) {
            crl.stop();
        }
        tsa = null;
        ocsp = null;
        crl = null;
    }

    /** Sets the settings of localpki.properties as JVM system properties (they win over the file). */
    public void installSystemProperties() {
        for (String key : settings.stringPropertyNames()) {
            System.setProperty(key, settings.getProperty(key));
        }
    }

    /** Revokes a certificate of this CA now; OCSP and the CRL answer it as revoked from then on. */
    public void revoke(X509Certificate cert, int reason) throws IOException {
        ca.revoke(cert, reason);
    }

    public File getDirectory() {
        return dir;
    }

    public Properties getSettings() {
        return settings;
    }

    public X509Certificate getCaCertificate() {
        return ca.getCertificate(LocalCa.CA);
    }

    public PrivateKey getCaKey() {
        return ca.getPrivateKey(LocalCa.CA);
    }

    /** The qualified signer (keyUsage nonRepudiation only, QC statements); on the token as "signer" id 01. */
    public X509Certificate getSignerCertificate() {
        return ca.getCertificate(LocalCa.SIGNER);
    }

    public PrivateKey getSignerKey() {
        return ca.getPrivateKey(LocalCa.SIGNER);
    }

    /** The non-qualified signer (digitalSignature, keyEncipherment); on the token as "signer2" id 02. */
    public X509Certificate getSigner2Certificate() {
        return ca.getCertificate(LocalCa.SIGNER2);
    }

    public PrivateKey getSigner2Key() {
        return ca.getPrivateKey(LocalCa.SIGNER2);
    }

    /** A qualified signer certificate the CA has revoked (keyCompromise). */
    public X509Certificate getRevokedCertificate() {
        return ca.getCertificate(LocalCa.REVOKED);
    }

    public PrivateKey getRevokedKey() {
        return ca.getPrivateKey(LocalCa.REVOKED);
    }

    public X509Certificate getTsaCertificate() {
        return ca.getCertificate(LocalCa.TSA);
    }

    public X509Certificate getOcspCertificate() {
        return ca.getCertificate(LocalCa.OCSP);
    }

    public String getTsaUrl() {
        return TSA_URL;
    }

    public String getOcspUrl() {
        return OCSP_URL;
    }

    public String getCrlUrl() {
        return CRL_URL;
    }

    /** softhsm2.conf of the token; set SOFTHSM2_CONF to it before loading {@link #getPkcs11Module()}. */
    public File getTokenConfig() {
        return token.getConfigFile();
    }

    public String getPkcs11Module() {
        return SoftHsmToken.MODULE;
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2 || (args.length == 2 && !"--serve".equals(args[1]))) {
            System.err.println("usage: java standin.pki.LocalPki DIR [--serve]");
            System.exit(2);
        }
        LocalPki pki = create(new File(args[0]));
        if (pki.ca.getCreated().isEmpty()) {
            System.out.println("Reused the local PKI in " + pki.dir);
        } else {
            System.out.println("Created in " + pki.dir + ":");
            for (String s : pki.ca.getCreated()) {
                System.out.println("  " + s);
            }
        }
        for (String name : new String[] {LocalCa.CA, LocalCa.SIGNER, LocalCa.SIGNER2, LocalCa.REVOKED, LocalCa.TSA, LocalCa.OCSP}) {
            X509Certificate c = pki.ca.getCertificate(name);
            System.out.println(String.format("  %-8s %s.{der,pem,key.pem,p12}  serial %s  %s", name, name,
                c.getSerialNumber().toString(16), c.getSubjectX500Principal()));
        }
        System.out.println("  index.txt (revocation list), ca.crl, localpki.properties, trusted/qualified, trusted/certs");
        System.out.println("  token: SOFTHSM2_CONF=" + pki.getTokenConfig() + " module " + SoftHsmToken.MODULE
            + " label " + SoftHsmToken.LABEL + " PIN " + SoftHsmToken.USER_PIN);
        System.out.println("Settings (localpki.properties):");
        for (String key : new TreeMap<Object, Object>(pki.settings).keySet().toArray(new String[0])) {
            System.out.println("  " + key + "=" + pki.settings.getProperty(key));
        }
        if (args.length == 2) {
            pki.serve();
            System.out.println("Serving: TSA " + TSA_URL + "  OCSP " + OCSP_URL + "  CRL " + CRL_URL + "  (Ctrl-C to stop)");
            Thread.currentThread().join();
        }
    }
}
