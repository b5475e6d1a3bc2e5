// Stand-in for the outside certification authority the program trusts (a local test CA), with Bouncy Castle doing the X.509 work.
package standin.pki;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.CRLNumber;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.qualified.ETSIQCObjectIdentifiers;
import org.bouncycastle.asn1.x509.qualified.QCStatement;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * The local CA: a qualified root, the certificates it issued (kept in &lt;dir&gt;) and its
 * revocation list (&lt;dir&gt;/index.txt). Everything the servers answer is computed from this.
 */
public class LocalCa {

    /** Names of the issued certificates; each has NAME.der, NAME.pem, NAME.key.pem and NAME.p12. */
    public static final String CA = "ca";
    public static final String SIGNER = "signer";
    public static final String SIGNER2 = "signer2";
    public static final String REVOKED = "revoked";
    public static final String TSA = "tsa";
    public static final String OCSP = "ocsp";

    public static final char[] P12_PASSWORD = "1234".toCharArray();

    private static final long DAY = 24L * 60 * 60 * 1000;

    private final File dir;
    private final String ocspUrl;
    private final String crlUrl;
    private final String caIssuersUrl;
    private final Map<String, X509Certificate> certs = new LinkedHashMap<String, X509Certificate>();
    private final Map<String, PrivateKey> keys = new LinkedHashMap<String, PrivateKey>();
    /** serial -> entry of index.txt, in issue order. */
    private final Map<BigInteger, IndexEntry> index = new LinkedHashMap<BigInteger, IndexEntry>();
    private final List<String> created = new ArrayList<String>();
    private final SecureRandom random = new SecureRandom();

    static class IndexEntry {
        String name;
        Date revocationDate;
        int reason;
    }

    LocalCa(File dir, String ocspUrl, String crlUrl, String caIssuersUrl) {
        this.dir = dir;
        this.ocspUrl = ocspUrl;
        this.crlUrl = crlUrl;
        this.caIssuersUrl = caIssuersUrl;
    }

    /** Loads the CA material from dir, creating whatever is missing. */
    synchronized void loadOrCreate() throws IOException, GeneralSecurityException {
        dir.mkdirs();
        readIndex();
        try {
            boolean newCa = !load(CA);
            if (newCa) {
                // a new root: whatever an older root issued is dropped and issued again
                index.clear();
                issue(CA);
            }
            for (String name : new String[] {SIGNER, SIGNER2, REVOKED, TSA, OCSP}) {
                if (newCa || !load(name)) {
                    issue(name);
                }
            }
        } catch (GeneralSecurityException e) {
            throw e;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new GeneralSecurityException(e);
        }
        if (index.get(certs.get(REVOKED).getSerialNumber()).revocationDate == null) {
            revoke(certs.get(REVOKED), CRLReason.keyCompromise);
        }
        writeFile("ca.crl", currentCrl());
    }

    private boolean load(String name) throws IOException, GeneralSecurityException {
        File certFile = new File(dir, name + ".der");
        File keyFile = new File(dir, name + ".key.pem");
        if (!certFile.isFile() || !keyFile.isFile()) {
            return false;
        }
        X509Certificate cert;
        InputStream in = new FileInputStream(certFile);
        try {
            cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        } finally {
            in.close();
        }
        PemReader reader = new PemReader(new FileReader(keyFile));
        PemObject pem;
        try {
            pem = reader.readPemObject();
        } finally {
            reader.close();
        }
        PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pem.getContent()));
        certs.put(name, cert);
        keys.put(name, key);
        if (!CA.equals(name) && !index.containsKey(cert.getSerialNumber())) {
            IndexEntry e = new IndexEntry();
            e.name = name;
            index.put(cert.getSerialNumber(), e);
            writeIndex();
        }
        return true;
    }

    private void issue(String name) throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048, random);
        KeyPair kp = kpg.generateKeyPair();
        Date now = new Date();
        Date notBefore = new Date(now.getTime() - DAY);
        JcaX509ExtensionUtils utils = new JcaX509ExtensionUtils();
        BigInteger serial = new BigInteger(63, random).add(BigInteger.ONE);
        X500Name subject;
        X509CertificateHolder holder;

        if (CA.equals(name)) {
            subject = new X500Name("CN=Local Qualified Root CA,O=Local Test PKI,C=PL");
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(subject, serial, notBefore,
                new Date(now.getTime() + 20 * 365 * DAY), subject, kp.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
            b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(kp.getPublic()));
            holder = b.build(signer(kp.getPrivate()));
        } else {
            X509Certificate ca = certs.get(CA);
            KeyUsage ku;
            ExtendedKeyUsage eku = null;
            boolean ekuCritical = false;
            boolean qualified = false;
            if (SIGNER.equals(name)) {
                subject = new X500Name("CN=Jan Kwalifikowany,SERIALNUMBER=PNOPL-80010112345,O=Local Test PKI,C=PL");
                ku = new KeyUsage(KeyUsage.nonRepudiation);
                qualified = true;
            } else if (REVOKED.equals(name)) {
                subject = new X500Name("CN=Anna Odwolana,SERIALNUMBER=PNOPL-80010154321,O=Local Test PKI,C=PL");
                ku = new KeyUsage(KeyUsage.nonRepudiation);
                qualified = true;
            } else if (SIGNER2.equals(name)) {
                subject = new X500Name("CN=Piotr Zwykly,O=Local Test PKI,C=PL");
                ku = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.keyEncipherment);
                eku = new ExtendedKeyUsage(new KeyPurposeId[] {KeyPurposeId.id_kp_emailProtection, KeyPurposeId.id_kp_clientAuth});
            } else if (TSA.equals(name)) {
                subject = new X500Name("CN=Local Time Stamping Authority,O=Local Test PKI,C=PL");
                ku = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
                eku = new ExtendedKeyUsage(KeyPurposeId.id_kp_timeStamping);
                ekuCritical = true;
            } else if (OCSP.equals(name)) {
                subject = new X500Name("CN=Local OCSP Responder,O=Local Test PKI,C=PL");
                ku = new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation);
                eku = new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning);
            } else {
                throw new IllegalArgumentException(name);
            }
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(ca, serial, notBefore,
                new Date(now.getTime() + 5 * 365 * DAY), subject, kp.getPublic());
            b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
            b.addExtension(Extension.keyUsage, true, ku);
            if (eku != null) {
                b.addExtension(Extension.extendedKeyUsage, ekuCritical, eku);
            }
            b.addExtension(Extension.subjectKeyIdentifier, false, utils.createSubjectKeyIdentifier(kp.getPublic()));
            b.addExtension(Extension.authorityKeyIdentifier, false, utils.createAuthorityKeyIdentifier(ca));
            if (qualified) {
                ASN1EncodableVector qcs = new ASN1EncodableVector();
                qcs.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcCompliance));
                qcs.add(new QCStatement(ETSIQCObjectIdentifiers.id_etsi_qcs_QcSSCD));
                b.addExtension(Extension.qCStatements, false, new DERSequence(qcs));
            }
            if (OCSP.equals(name)) {
                b.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
            } else {
                AccessDescription[] ads = new AccessDescription[] {
                    new AccessDescription(AccessDescription.id_ad_ocsp,
                        new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)),
                    new AccessDescription(AccessDescription.id_ad_caIssuers,
                        new GeneralName(GeneralName.uniformResourceIdentifier, caIssuersUrl))};
                b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(ads));
                DistributionPointName dpn = new DistributionPointName(
                    new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, crlUrl)));
                b.addExtension(Extension.cRLDistributionPoints, false,
                    new CRLDistPoint(new DistributionPoint[] {new DistributionPoint(dpn, null, null)}));
            }
            holder = b.build(signer(keys.get(CA)));
        }

        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(holder);
        certs.put(name, cert);
        keys.put(name, kp.getPrivate());
        writeFile(name + ".der", cert.getEncoded());
        writePem(name + ".pem", cert);
        writePem(name + ".key.pem", new PemObject("PRIVATE KEY", kp.getPrivate().getEncoded()));
        writeP12(name, cert, kp.getPrivate());
        if (!CA.equals(name)) {
            IndexEntry e = new IndexEntry();
            e.name = name;
            index.put(serial, e);
            writeIndex();
        }
        created.add(name + " (" + subject + ", serial " + serial.toString(16) + ")");
    }

    private void writeP12(String name, X509Certificate cert, PrivateKey key) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null, null);
        Certificate[] chain = CA.equals(name) ? new Certificate[] {cert} : new Certificate[] {cert, certs.get(CA)};
        ks.setKeyEntry(name, key, P12_PASSWORD, chain);
        OutputStream out = new FileOutputStream(new File(dir, name + ".p12"));
        try {
            ks.store(out, P12_PASSWORD);
        } finally {
            out.close();
        }
    }

    static ContentSigner signer(PrivateKey key) throws Exception {
        return new JcaContentSignerBuilder("SHA256withRSA").build(key);
    }

    void writeFile(String name, byte[] data) throws IOException {
        Files.write(new File(dir, name).toPath(), data);
    }

    void writePem(String name, X509Certificate cert) throws IOException {
        JcaPEMWriter w = new JcaPEMWriter(new FileWriter(new File(dir, name)));
        try {
            w.writeObject(cert);
        } finally {
            w.close();
        }
    }

    /** Writes a PKCS#8 key as "PRIVATE KEY", the form softhsm2-util --import and openssl read. */
    void writePem(String name, PemObject pem) throws IOException {
        PemWriter w = new PemWriter(new FileWriter(new File(dir, name)));
        try {
            w.writeObject(pem);
        } finally {
            w.close();
        }
    }

    // ------------------------------------------------------------------ revocation list

    private void readIndex() throws IOException {
        File f = new File(dir, "index.txt");
        if (!f.isFile()) {
            return;
        }
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.US_ASCII)) {
            String[] p = line.trim().split("\t");
            if (p.length < 4 || line.startsWith("#")) {
                continue;
            }
            IndexEntry e = new IndexEntry();
            e.name = p[3];
            if ("R".equals(p[1])) {
                e.revocationDate = new Date(Long.parseLong(p[2]));
                e.reason = p.length > 4 ? Integer.parseInt(p[4]) : CRLReason.unspecified;
            }
            index.put(new BigInteger(p[0], 16), e);
        }
    }

    private void writeIndex() throws IOException {
        Writer w = new FileWriter(new File(dir, "index.txt"));
        try {
            w.write("# serial(hex)\tV|R\trevocationTimeMillis\tname\treason\n");
            for (Map.Entry<BigInteger, IndexEntry> me : index.entrySet()) {
                IndexEntry e = me.getValue();
                w.write(me.getKey().toString(16) + "\t" + (e.revocationDate == null ? "V\t-" : "R\t" + e.revocationDate.getTime())
                    + "\t" + e.name + (e.revocationDate == null ? "" : "\t" + e.reason) + "\n");
            }
        } finally {
            w.close();
        }
    }

    /** Marks a certificate issued by this CA as revoked now (reason: a CRLReason value). */
    public synchronized void revoke(X509Certificate cert, int reason) throws IOException {
        IndexEntry e = index.get(cert.getSerialNumber());
        if (e == null || !cert.getIssuerX500Principal().equals(certs.get(CA).getSubjectX500Principal())) {
            throw new IllegalArgumentException("not issued by this CA: " + cert.getSubjectX500Principal());
        }
        e.revocationDate = new Date((System.currentTimeMillis() / 1000) * 1000);
        e.reason = reason;
        writeIndex();
    }

    /** Revocation entry of an issued serial, or null when the CA never issued it. */
    synchronized IndexEntry entry(BigInteger serial) {
        return index.get(serial);
    }

    /** The CA's current CRL (DER), signed now, valid one day. */
    public synchronized byte[] currentCrl() throws IOException {
        try {
            X509Certificate ca = certs.get(CA);
            // A new CRL is built and signed at every call, and each fetch from CrlServer gets
            // different bytes. Its thisUpdate is the moment of the call and its CRL number is that
            // moment in milliseconds. A CA that publishes CRLs on a schedule serves the same CRL
            // until its next issue.
            Date now = new Date();
            X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(ca.getSubjectX500Principal().getEncoded()), now);
            b.setNextUpdate(new Date(now.getTime() + DAY));
            for (Map.Entry<BigInteger, IndexEntry> me : index.entrySet()) {
                if (me.getValue().revocationDate != null) {
                    b.addCRLEntry(me.getKey(), me.getValue().revocationDate, me.getValue().reason);
                }
            }
            b.addExtension(Extension.authorityKeyIdentifier, false, new JcaX509ExtensionUtils().createAuthorityKeyIdentifier(ca));
            b.addExtension(Extension.cRLNumber, false, new CRLNumber(BigInteger.valueOf(now.getTime())));
            return b.build(signer(keys.get(CA))).getEncoded();
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    // ------------------------------------------------------------------ accessors

    public X509Certificate getCertificate(String name) {
        return certs.get(name);
    }

    public PrivateKey getPrivateKey(String name) {
        return keys.get(name);
    }

    public PublicKey getPublicKey(String name) {
        return certs.get(name).getPublicKey();
    }

    List<String> getCreated() {
        return created;
    }
}
