package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * XAdES enveloped signature made through UniXAdES, validated with the JDK's XML signature API.
 */
public class XAdESEnvelopedSignTest {

    private static void markIds(Element e) {
        if (e.hasAttribute("Id")) {
            e.setIdAttribute("Id", true);
        }
        NodeList children = e.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            if (children.item(i) instanceof Element) {
                markIds((Element) children.item(i));
            }
        }
    }

    @Test
    public void envelopedSignatureValidatesWithJdk() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        KeyPair kp = kpg.generateKeyPair();
        X500Name name = new X500Name("CN=XAdES Signer,O=Test,C=PL");
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(11),
                new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 86400000L),
                name, kp.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(false));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
        X509Certificate cert = new JcaX509CertificateConverter().getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));

        File trusted = File.createTempFile("trusted", ".cer");
        trusted.deleteOnExit();
        FileOutputStream fos = new FileOutputStream(trusted);
        fos.write(cert.getEncoded());
        fos.close();
        System.setProperty("pl.pelritec.procertum.certificatestoremanager.trustedCerts", trusted.getAbsolutePath());

        byte[] xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><doc><item>1</item></doc>".getBytes("UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        UniXAdESFactory.getInstance().sign(cert, kp.getPrivate(), out,
                new Reference(false, SignatureType.ENVELOPED, new File("doc.xml").toURI(), new ByteArrayInputStream(xml)));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        assertEquals("doc", doc.getDocumentElement().getLocalName());
        markIds(doc.getDocumentElement());
        NodeList sigs = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        assertEquals(1, sigs.getLength());

        DOMValidateContext ctx = new DOMValidateContext(kp.getPublic(), sigs.item(0));
        // the program signs with RSA-SHA1, which the JDK refuses under secure validation
        ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
        XMLSignature signature = XMLSignatureFactory.getInstance("DOM", "XMLDSig").unmarshalXMLSignature(ctx);
        assertTrue(signature.validate(ctx));
        assertTrue(signature.getSignedInfo().getReferences().size() >= 2);
    }
}
