/*
 * Runs UniETSI from UniETSIFactory end to end with the shipped policy resources and a LocalPki
 * that serves as the CA and the time-stamping authority. The PKI is started once per class, its
 * settings are installed as system properties and the store manager singleton is reset. Each test
 * configures the instance through etsi(policy), produces signatures into byte arrays with sign,
 * counterSign or counterSignQualified, and then checks them three ways: with openssl cms -verify
 * against the CA file, with Bouncy Castle parsing and verification, and with UniETSI's own
 * validate and getSignatures. The openssl executable must be on the path.
 */
package pl.pelritec.procertum.etsi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import iaik.asn1.ASN1;
import iaik.asn1.ObjectID;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import pl.pelritec.pki.electronicsignaturepolicies.SignaturePolicy;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.SignatureInfo;
import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import standin.pki.LocalPki;

/**
 * CAdES signatures made, counter-signed, validated and listed through UniETSIFactory with the
 * shipped policies and the local PKI (CA as qualified trusted root, TSA), checked with openssl.
 */
public class UniETSIPkiTest {

    /**
     * Content signed in every test and written as the detached content for openssl. indexOf also
     * looks for it inside implicit signatures.
     */
    static final byte[] DATA = "Dokument do podpisu CAdES".getBytes(StandardCharsets.UTF_8);

    private static LocalPki pki;

    /**
     * The store manager is reset after the PKI's properties are installed so that it picks up the
     * local CA.
     */
    @BeforeClass
    public static void startPki() throws Exception {
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        pki.installSystemProperties();
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    /**
     * Clears each property the PKI set and resets the store manager, so later test classes do not
     * inherit this CA.
     */
    @AfterClass
    public static void stopPki() {
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
    }

    /** A UniETSI set up the way the applet does it: shipped policy and content.filename. */
    private static UniETSI etsi(String policy) throws Exception {
        // The policy is read from the classpath under policy/ and the stream is closed whether or
        // not setSignaturePolicy succeeds.
        UniETSI etsi = UniETSIFactory.getInstance();
        InputStream is = UniETSIPkiTest.class.getClassLoader().getResourceAsStream("policy/" + policy);
        try {
            etsi.setSignaturePolicy(is);
        } finally {
            is.close();
        }
        SignProperties props = new SignProperties();
        props.put("content.filename", "dokument.txt");
        etsi.setSignProperties(props);
        return etsi;
    }

    /**
     * The qualified flag chooses between signQualified and sign. The signature is written to
     * memory and returned as bytes.
     */
    private static byte[] sign(UniETSI etsi, boolean qualified, X509Certificate cert, PrivateKey key, SignatureType type)
            throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (qualified) {
            etsi.signQualified(new ByteArrayInputStream(DATA), cert, key, type, out);
        } else {
            etsi.sign(new ByteArrayInputStream(DATA), cert, key, type, out);
        }
        return out.toByteArray();
    }

    private static byte[] opensslVerify(byte[] signed, boolean detached) throws Exception {
        return opensslVerify(signed, detached, pki);
    }

    /** openssl cms -verify against the local CA (DATA is the detached content); returns the verified content. */
    static byte[] opensslVerify(byte[] signed, boolean detached, LocalPki pki) throws Exception {
        // -binary keeps the content bytes unchanged, -CAfile makes the local CA the trust anchor
        // and -out receives the verified content, which callers compare with DATA.
        File dir = Files.createTempDirectory("cms").toFile();
        try {
            File in = new File(dir, "sig.der");
            File content = new File(dir, "content");
            File out = new File(dir, "out");
            Files.write(in.toPath(), signed);
            Files.write(content.toPath(), DATA);
            List<String> cmd = new ArrayList<String>(Arrays.asList("openssl", "cms", "-verify", "-binary", "-inform", "DER",
                    "-in", in.getPath(), "-CAfile", new File(pki.getDirectory(), "ca.pem").getPath(),
                    "-out", out.getPath()));
            // A detached signature carries no content, so the DATA file is supplied with -content.
            if (detached) {
                cmd.addAll(Arrays.asList("-content", content.getPath()));
            }
            // stderr is merged into stdout so that openssl's messages appear in the failure text.
            // All output is read before waitFor.
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("openssl cms -verify failed: " + output, 0, p.waitFor());
            return Files.readAllBytes(out.toPath());
        } finally {
            // The temporary directory is deleted even when verification fails.
            FileUtils.deleteQuietly(dir);
        }
    }

    /**
     * Asserts that there is exactly one top-level signer and returns it.
     */
    private static SignerInformation onlySigner(CMSSignedData signed) {
        assertEquals(1, signed.getSignerInfos().size());
        return signed.getSignerInfos().getSigners().iterator().next();
    }

    /** The policy's mandated signed and unsigned attributes are on the signer. */
    private static void assertPolicyAttributes(SignerInformation si, String policyFile) throws Exception {
        // Parses the policy with the IAIK ASN.1 classes and walks down to its signer rules. Each
        // mandated attribute OID is converted to a Bouncy Castle OID through its dotted string and
        // must appear among the signer's signed or unsigned attributes respectively.
        InputStream is = UniETSIPkiTest.class.getClassLoader().getResourceAsStream("policy/" + policyFile);
        SignaturePolicy policy = new SignaturePolicy(new ASN1(is).toASN1Object());
        is.close();
        SignerRules rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
                .getSignerAndVerifierRules().getSignerRules();
        for (Object oid : rules.getMandatedSignedAttr().getObjectsIDs()) {
            assertNotNull(oid.toString(), si.getSignedAttributes().get(new ASN1ObjectIdentifier(((ObjectID) oid).getID())));
        }
        for (Object oid : rules.getMandatedUnsignedAttr().getObjectsIDs()) {
            assertNotNull(oid.toString(), si.getUnsignedAttributes().get(new ASN1ObjectIdentifier(((ObjectID) oid).getID())));
        }
    }

    /**
     * The signer2 certificate is used for plain signatures. An explicit signature has no embedded
     * content, so getSignedContent returns null.
     */
    @Test
    public void signImplicitAndExplicitVerifyWithOpenssl() throws Exception {
        X509Certificate cert = pki.getSigner2Certificate();
        byte[] implicit = sign(etsi("cades.spol"), false, cert, pki.getSigner2Key(), SignatureType.IMPLICIT);
        assertArrayEquals(DATA, opensslVerify(implicit, false));
        assertPolicyAttributes(onlySigner(new CMSSignedData(implicit)), "cades.spol");

        byte[] explicit = sign(etsi("cades.spol"), false, cert, pki.getSigner2Key(), SignatureType.EXPLICIT);
        assertEquals(null, new CMSSignedData(explicit).getSignedContent());
        assertArrayEquals(DATA, opensslVerify(explicit, true));
        assertPolicyAttributes(onlySigner(new CMSSignedData(explicit)), "cades.spol");
    }

    /**
     * The signer certificate is the one accepted for qualified signing.
     * refusedSignaturesAndSigners shows signer2 being refused.
     */
    @Test
    public void signQualifiedImplicitAndExplicitVerifyWithOpenssl() throws Exception {
        X509Certificate cert = pki.getSignerCertificate();
        byte[] implicit = sign(etsi("cades.spol"), true, cert, pki.getSignerKey(), SignatureType.IMPLICIT);
        assertArrayEquals(DATA, opensslVerify(implicit, false));
        assertPolicyAttributes(onlySigner(new CMSSignedData(implicit)), "cades.spol");

        byte[] explicit = sign(etsi("cades.spol"), true, cert, pki.getSignerKey(), SignatureType.EXPLICIT);
        assertEquals(null, new CMSSignedData(explicit).getSignedContent());
        assertArrayEquals(DATA, opensslVerify(explicit, true));
        assertPolicyAttributes(onlySigner(new CMSSignedData(explicit)), "cades.spol");
    }

    /**
     * The cades_t.spol policy adds a signature time-stamp. The token is taken from the
     * id_aa_signatureTimeStampToken attribute and validated against the TSA certificate. Its
     * message imprint must equal the digest of this signer's signature value, computed with the
     * imprint's own algorithm.
     */
    @Test
    public void signatureTimeStampFromTsaCoversSignatureValue() throws Exception {
        byte[] signed = sign(etsi("cades_t.spol"), true, pki.getSignerCertificate(), pki.getSignerKey(),
                SignatureType.IMPLICIT);
        assertArrayEquals(DATA, opensslVerify(signed, false));
        SignerInformation si = onlySigner(new CMSSignedData(signed));
        assertPolicyAttributes(si, "cades_t.spol");

        Attribute ts = si.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
        TimeStampToken token = new TimeStampToken(new CMSSignedData(ts.getAttrValues().getObjectAt(0)
                .toASN1Primitive().getEncoded()));
        token.validate(new JcaSimpleSignerInfoVerifierBuilder().build(pki.getTsaCertificate()));
        String alg = token.getTimeStampInfo().getMessageImprintAlgOID().getId();
        assertArrayEquals(MessageDigest.getInstance(alg).digest(si.getSignature()),
                token.getTimeStampInfo().getMessageImprintDigest());
        // the program's own validation checks the time-stamp as well
        UniETSIFactory.getInstance().validate(new ByteArrayInputStream(signed), null);
    }

    /** "-1" as the applet passes it: with one signature, the counter-signatures go on that signature. */
    @Test
    public void counterSignaturesOfLastSignatureVerifyOverItsValue() throws Exception {
        // Signer2 signs once and then counter-signs. The signer certificate adds a qualified
        // counter-signature, and both counter-signatures target the only signature through "-1".
        byte[] signed = sign(etsi("cades.spol"), false, pki.getSigner2Certificate(), pki.getSigner2Key(),
                SignatureType.IMPLICIT);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi("cades.spol").counterSign(new ByteArrayInputStream(signed), "-1", pki.getSigner2Certificate(),
                pki.getSigner2Key(), out);
        byte[] counterSigned = out.toByteArray();
        out = new ByteArrayOutputStream();
        etsi("cades.spol").counterSignQualified(new ByteArrayInputStream(counterSigned), "-1",
                pki.getSignerCertificate(), pki.getSignerKey(), out);
        byte[] both = out.toByteArray();
        assertArrayEquals(DATA, opensslVerify(both, false));

        SignerInformation si = onlySigner(new CMSSignedData(both));
        // Counter-signing leaves the top-level signature value unchanged.
        assertArrayEquals(onlySigner(new CMSSignedData(signed)).getSignature(), si.getSignature());
        List<SignerInformation> counters = new ArrayList<SignerInformation>(si.getCounterSignatures().getSigners());
        assertEquals(2, counters.size());
        // The two counter-signers have different serials, and the loop uses this to pick each
        // one's certificate.
        assertFalse(counters.get(0).getSID().getSerialNumber().equals(counters.get(1).getSID().getSerialNumber()));
        for (SignerInformation cs : counters) {
            X509Certificate cert = cs.getSID().getSerialNumber().equals(pki.getSignerCertificate().getSerialNumber())
                    ? pki.getSignerCertificate() : pki.getSigner2Certificate();
            // BC checks the counter-signature's messageDigest against the digest of the parent's signature value
            assertTrue(cs.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
            byte[] digest = ((ASN1OctetString) cs.getSignedAttributes().get(CMSAttributes.messageDigest)
                    .getAttrValues().getObjectAt(0)).getOctets();
            // The test expects each counter-signature's messageDigest to be the SHA-256 digest of
            // the parent signature value.
            assertArrayEquals(MessageDigest.getInstance("SHA-256").digest(si.getSignature()), digest);
        }
        // the program's own validation and listing see the counter-signatures too
        UniETSI etsi = UniETSIFactory.getInstance();
        // The validate call without content succeeds because the signature is implicit.
        // getSignatures lists one signature carrying both counter-signatures.
        etsi.validate(new ByteArrayInputStream(both), null);
        List<SignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(both));
        assertEquals(1, infos.size());
        assertEquals(2, infos.get(0).getCounterSignatures().size());
    }

    /**
     * An implicit signature is validated with a null content stream, while an explicit one needs
     * DATA passed in.
     */
    @Test
    public void validateTypeAndListOfOwnSignatures() throws Exception {
        UniETSI etsi = etsi("cades.spol");
        byte[] implicit = sign(etsi, false, pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.IMPLICIT);
        byte[] explicit = sign(etsi, false, pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.EXPLICIT);

        etsi.validate(new ByteArrayInputStream(implicit), null);
        etsi.validate(new ByteArrayInputStream(explicit), new ByteArrayInputStream(DATA));
        assertEquals(SignatureType.IMPLICIT, etsi.getSignatureType(new ByteArrayInputStream(implicit)));
        assertEquals(SignatureType.EXPLICIT, etsi.getSignatureType(new ByteArrayInputStream(explicit)));

        List<SignatureInfo> infos = etsi.getSignatures(new ByteArrayInputStream(implicit));
        assertEquals(1, infos.size());
        assertEquals(pki.getSigner2Certificate(), infos.get(0).getCertificate());
        assertEquals(0, infos.get(0).getCounterSignatures().size());
        // a SignedData carrying only certificates has no signatures
        assertEquals(0, etsi.getSignatures(new ByteArrayInputStream(certificatesOnly())).size());
    }

    /** A SignedData without signers (openssl crl2pkcs7 with the CA certificate only). */
    private static byte[] certificatesOnly() throws Exception {
        // The temporary file is removed even when openssl fails.
        File out = File.createTempFile("certs", ".p7b");
        try {
            Process p = new ProcessBuilder("openssl", "crl2pkcs7", "-nocrl", "-certfile",
                    new File(pki.getDirectory(), "ca.pem").getPath(), "-outform", "DER", "-out", out.getPath())
                    .redirectErrorStream(true).start();
            String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertEquals("openssl crl2pkcs7 failed: " + output, 0, p.waitFor());
            return Files.readAllBytes(out.toPath());
        } finally {
            out.delete();
        }
    }

    @Test
    public void refusedSignaturesAndSigners() throws Exception {
        UniETSI etsi = etsi("cades.spol");
        // a non-qualified certificate is refused for a qualified signature
        try {
            // signer2's certificate is not limited to nonRepudiation, so signQualified refuses it
            // with that error code.
            sign(etsi, true, pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.IMPLICIT);
            fail("non-qualified certificate accepted");
        } catch (PKIException e) {
            assertEquals(PKIErrorCode.CERTIFICATE_IS_NOT_FOR_NON_REPUDIATION, e.getErrorCode());
        }
        // a tampered content no longer validates
        byte[] signed = sign(etsi, false, pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.IMPLICIT);
        byte[] tampered = signed.clone();
        // Finds the first place DATA occurs in the implicit signature's encoding. Flipping the low
        // bit of its first byte changes the content without changing any length, so the data still
        // parses but no longer validates.
        int at = indexOf(tampered, DATA);
        tampered[at] ^= 1;
        try {
            etsi.validate(new ByteArrayInputStream(tampered), null);
            fail("tampered signature validated");
        } catch (UniETSIException e) {
            assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR, e.getErrorCode());
        }
        // other content than the signed one for an explicit signature
        byte[] explicit = sign(etsi, false, pki.getSigner2Certificate(), pki.getSigner2Key(), SignatureType.EXPLICIT);
        try {
            // The explicit signature is checked over other bytes than DATA and must fail with the
            // same verification error as tampering.
            etsi.validate(new ByteArrayInputStream(explicit), new ByteArrayInputStream("inne".getBytes()));
            fail("explicit signature validated over other content");
        } catch (UniETSIException e) {
            assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_VERIFICATION_ERROR, e.getErrorCode());
        }
        // data that is no signature can be neither listed nor counter-signed
        try {
            // Plain bytes that are not a SignedData are rejected with SIGNATURE_NOT_SIGNED by both
            // listing and counter-signing.
            etsi.getSignatures(new ByteArrayInputStream(DATA));
            fail("plain data listed as signatures");
        } catch (UniETSIException e) {
            assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, e.getErrorCode());
        }
        try {
            etsi.counterSign(new ByteArrayInputStream(DATA), "-1", pki.getSigner2Certificate(), pki.getSigner2Key(),
                    new ByteArrayOutputStream());
            fail("plain data counter-signed");
        } catch (UniETSIException e) {
            assertEquals(PKIErrorCode.UNI_ETSI_SIGNATURE_NOT_SIGNED, e.getErrorCode());
        }
    }

    /**
     * A simple search that compares a copied slice at every offset and returns the first match or
     * -1. For example, a 10-byte array and a 3-byte part are compared at offsets 0 through 7.
     */
    private static int indexOf(byte[] data, byte[] part) {
        for (int i = 0; i + part.length <= data.length; i++) {
            if (Arrays.equals(Arrays.copyOfRange(data, i, i + part.length), part)) {
                return i;
            }
        }
        return -1;
    }
}
