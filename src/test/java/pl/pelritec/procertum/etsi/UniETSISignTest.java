package pl.pelritec.procertum.etsi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.DERUTF8String;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.CMSAttributes;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

/**
 * CAdES-EPES signing through UniETSI, checked with Bouncy Castle.
 */
public class UniETSISignTest {

    private static final byte[] DATA = "Dane do podpisu CAdES".getBytes();

    private static ASN1Encodable seq(ASN1Encodable... items) {
        ASN1EncodableVector v = new ASN1EncodableVector();
        for (ASN1Encodable i : items) {
            v.add(i);
        }
        return new DERSequence(v);
    }

    /** Minimal ETSI TR 102 272 policy: BES attributes plus signingTime and sigPolicyId. */
    private static byte[] policy() throws Exception {
        ASN1Encodable revReq = seq(new ASN1Enumerated(4));
        ASN1Encodable signerRules = seq(
                seq(new ASN1ObjectIdentifier("1.2.840.113549.1.9.3"), new ASN1ObjectIdentifier("1.2.840.113549.1.9.4"),
                        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12"), new ASN1ObjectIdentifier("1.2.840.113549.1.9.5"),
                        new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.15")),
                seq(),
                new DERTaggedObject(true, 0, new ASN1Enumerated(1)),
                new DERTaggedObject(true, 1, new ASN1Enumerated(1)));
        ASN1Encodable commonRules = seq(
                new DERTaggedObject(true, 0, seq(signerRules, seq(seq()))),
                new DERTaggedObject(true, 1, seq(seq(), seq(revReq, new DERTaggedObject(true, 0, revReq)))));
        ASN1Encodable validationPolicy = seq(seq(new ASN1GeneralizedTime(new Date(0))), commonRules, seq());
        ASN1Encodable info = seq(new ASN1ObjectIdentifier("1.2.3.4.5.6"), new ASN1GeneralizedTime(new Date(0)),
                new GeneralNames(new GeneralName(GeneralName.dNSName, "policy.example.com")),
                new DERUTF8String("test"), validationPolicy);
        byte[] hash = MessageDigest.getInstance("SHA-1").digest(info.toASN1Primitive().getEncoded("DER"));
        return seq(new AlgorithmIdentifier(new ASN1ObjectIdentifier("1.3.14.3.2.26")), info, new DEROctetString(hash))
                .toASN1Primitive().getEncoded("DER");
    }

    @Test
    public void implicitSignatureVerifiesWithBouncyCastle() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=Test Signer,O=Test,C=PL");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(7),
                new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L),
                name, kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        // the signer certificate is its own trusted root for the certificate store
        File trusted = File.createTempFile("trusted", ".cer");
        trusted.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(trusted);
        fos.write(cert.getEncoded());
        fos.close();
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.trustedCerts", trusted.getAbsolutePath());

        UniETSI etsi = UniETSIFactory.getInstance();
        etsi.setSignaturePolicy(new ByteArrayInputStream(policy()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        etsi.sign(new ByteArrayInputStream(DATA), cert, kp.getPrivate(), SignatureType.IMPLICIT, out);

        CMSSignedData signed = new CMSSignedData(out.toByteArray());
        assertEquals(new String(DATA), new String((byte[]) signed.getSignedContent().getContent()));
        assertEquals(1, signed.getSignerInfos().size());
        SignerInformation si = signed.getSignerInfos().getSigners().iterator().next();
        assertTrue(si.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        AttributeTable attrs = si.getSignedAttributes();
        assertNotNull(attrs.get(CMSAttributes.contentType));
        assertNotNull(attrs.get(CMSAttributes.messageDigest));
        assertNotNull(attrs.get(CMSAttributes.signingTime));
        assertNotNull(attrs.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.12")));
        assertNotNull(attrs.get(new ASN1ObjectIdentifier("1.2.840.113549.1.9.16.2.15")));
    }
}
