/*
 * Shared set-up and checks for the XAdES tests. startPki runs once per subclass: it starts the
 * local PKI, installs its settings as system properties, and clears the certificate store manager
 * instance and the CRL cache. stopPki stops the PKI, deletes its directory and undoes each of
 * these. Tests then call service to build a configured signer, parse its output with Id attributes
 * registered, and validate every Signature element with the JDK through assertValidWithJdk.
 * assertBesProperties counts the signed properties across the whole document.
 */
package pl.pelritec.procertum.xades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.FileUtils;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import pl.pelritec.procertum.certificatestoremanager.UniCertificateStoreManagerFactory;
import pl.pelritec.procertum.crl.UniCRLFactory;
import standin.pki.LocalPki;

/**
 * Shared set-up of the XAdES tests: the PKI stand-in, and checks of a signature document with the
 * JDK's own XML signature implementation.
 */
public abstract class XAdESTestSupport {

    /**
     * XAdES 1.3.2 namespace; every property lookup in the tests uses it.
     */
    static final String XADES_NS = "http://uri.etsi.org/01903/v1.3.2#";

    static LocalPki pki;

    @BeforeClass
    public static void startPki() throws Exception {
        pki = LocalPki.start(Files.createTempDirectory("pki").toFile());
        pki.installSystemProperties();
        UniCertificateStoreManagerFactory.setInstance(null);
        // the shared CRL cache may hold lists of another test's CA under the same address
        UniCRLFactory.getInstance().resetCRLs();
    }

    @AfterClass
    public static void stopPki() throws Exception {
        pki.stop();
        FileUtils.deleteQuietly(pki.getDirectory());
        // Clears every property the PKI settings name, which includes the TSA address the errors
        // test overrides.
        for (String key : pki.getSettings().stringPropertyNames()) {
            System.clearProperty(key);
        }
        UniCertificateStoreManagerFactory.setInstance(null);
        UniCRLFactory.getInstance().resetCRLs();
    }

    /** A service set up as the applet sets it: policy file, commitment type and key name. */
    static UniXAdES service(String policy) throws Exception {
        UniXAdES xades = UniXAdESFactory.getInstance();
        xades.setSignaturePolicy(XAdESTestSupport.class.getClassLoader().getResourceAsStream(policy));
        // With these entries the output carries a CommitmentTypeIndication and a KeyName of
        // signer-key, as the form tests check.
        xades.getSignProperties().put("pl.pelritec.procertum.sign.commitmentTypeIndication", "PROOF_OF_ORIGIN");
        xades.getSignProperties().put("pl.pelritec.procertum.unixades.keyName", "signer-key");
        return xades;
    }

    static Document parse(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required because all lookups use getElementsByTagNameNS, which
        // matches nothing in a document parsed without it.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
        // Without a schema the parser knows no ID attributes; registering each Id lets the JDK
        // resolve same-document references such as #id.
        markIds(doc.getDocumentElement());
        return doc;
    }

    /**
     * Depth-first walk over element children only; text and other nodes are skipped.
     */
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

    static NodeList signatures(Document doc) {
        return doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
    }

    /**
     * Validates every signature (counter-signatures too) of the document with the JDK, taking the
     * key from the certificate in KeyInfo; detached data is served by URI from the given map.
     * Returns the certificates that signed, in document order.
     */
    static List<X509Certificate> assertValidWithJdk(Document doc, final Map<String, byte[]> detached) throws Exception {
        NodeList sigs = signatures(doc);
        assertTrue("no signature", sigs.getLength() > 0);
        // The DOM mechanism of the XMLDSig provider, the JDK's built-in implementation.
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", "XMLDSig");
        // Kept so that every URI not found in the map falls back to standard resolution.
        final URIDereferencer standard = factory.getURIDereferencer();
        List<X509Certificate> signers = new ArrayList<X509Certificate>();
        for (int i = 0; i < sigs.getLength(); i++) {
            // A one-element array lets the anonymous selector hand the certificate back, since
            // captured locals must be effectively final. A new array is made for each signature.
            final X509Certificate[] signer = new X509Certificate[1];
            DOMValidateContext ctx = new DOMValidateContext(new KeySelector() {
                public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method,
                        XMLCryptoContext context) throws KeySelectorException {
                    for (Object info : keyInfo.getContent()) {
                        if (info instanceof X509Data) {
                            for (Object o : ((X509Data) info).getContent()) {
                                // The first certificate found wins; any further certificates in
                                // X509Data are ignored.
                                if (o instanceof X509Certificate && signer[0] == null) {
                                    signer[0] = (X509Certificate) o;
                                }
                            }
                        }
                    }
                    if (signer[0] == null) {
                        throw new KeySelectorException("no certificate in KeyInfo");
                    }
                    final PublicKey key = signer[0].getPublicKey();
                    return new KeySelectorResult() {
                        public Key getKey() {
                            return key;
                        }
                    };
                }
            }, sigs.item(i));
            // the program signs with RSA-SHA1, which the JDK refuses under secure validation
            ctx.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
            ctx.setURIDereferencer(new URIDereferencer() {
                public Data dereference(URIReference ref, XMLCryptoContext c) throws URIReferenceException {
                    // The map key is compared with the raw URI attribute, for example doc.xml. A
                    // null map sends every reference, including same-document ones, to the
                    // standard dereferencer.
                    if (detached != null && detached.containsKey(ref.getURI())) {
                        return new OctetStreamData(new ByteArrayInputStream(detached.get(ref.getURI())));
                    }
                    return standard.dereference(ref, c);
                }
            });
            XMLSignature signature = factory.unmarshalXMLSignature(ctx);
            // validate returns false when the signature value or any reference digest does not
            // match.
            assertTrue("signature " + i + " does not validate", signature.validate(ctx));
            // signer[0] was filled by the key selector during validate, so the list follows
            // signature order.
            signers.add(signer[0]);
        }
        return signers;
    }

    /**
     * The XAdES-BES properties of a signature made by the program; a data object format is written
     * for data with a file name only.
     */
    static void assertBesProperties(Document doc, boolean named, boolean commitment) {
        // Counts run over the whole document rather than one signature, so exactly one SigningTime
        // means exactly one set of signed properties overall.
        assertEquals(1, doc.getElementsByTagNameNS(XADES_NS, "SigningTime").getLength());
        assertEquals(1, doc.getElementsByTagNameNS(XADES_NS, "SigningCertificate").getLength());
        // named only requires at least one data object format, not a particular count.
        assertEquals(named, doc.getElementsByTagNameNS(XADES_NS, "DataObjectFormat").getLength() > 0);
        assertEquals(commitment ? 1 : 0, doc.getElementsByTagNameNS(XADES_NS, "CommitmentTypeIndication").getLength());
        if (commitment) {
            // PROOF_OF_ORIGIN names the XAdES proof-of-origin commitment type
            assertEquals("http://uri.etsi.org/01903/v1.2.2#ProofOfOrigin", ((Element) doc
                .getElementsByTagNameNS(XADES_NS, "CommitmentTypeId").item(0))
                .getElementsByTagNameNS(XADES_NS, "Identifier").item(0).getTextContent().trim());
        }
    }
}
