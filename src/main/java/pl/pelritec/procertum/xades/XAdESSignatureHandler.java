/*
 * Builds XAdES signatures over one or more data sources, in enveloped, enveloping or detached
 * form, and also loads existing signature documents so they can be countersigned, searched for
 * objects, have their enveloped content extracted or be written out. When signing, the constructor
 * picks the DOM that hosts the signature. addReference then turns each data source into
 * References, and where needed XMLObjects, DataObjectFormats and dereferencer entries.
 * buildSignature assembles SignedInfo, KeyInfo and QualifyingProperties, and signAndValidate signs
 * into the shared document and re-reads the signature from the DOM to check its value. The
 * document field is the state every later call reads or mutates. TransformWrapper makes XPath
 * Filter 2 selections fail when they match nothing.
 */
package pl.pelritec.procertum.xades;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.TransformImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.xades.DataObjectFormat;
import iaik.xml.crypto.xades.Identifier;
import iaik.xml.crypto.xades.ObjectIdentifier;
import iaik.xml.crypto.xades.QualifyingPropertiesFactory;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.dom.DOMExtensionContext;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.NoSuchMechanismException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.EncoderException;
import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

import pl.pelritec.procertum.ObjectID;
import pl.pelritec.procertum.SignProperties;
import pl.pelritec.procertum.certificatestoremanager.CertificationPath;
import pl.pelritec.procertum.exception.PKIErrorCode;
import pl.pelritec.procertum.exception.PKIException;
import pl.pelritec.procertum.internal.CommonProperties;
import pl.pelritec.procertum.tst.UniTSTException;
import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;
import pl.pelritec.procertum.util.Base64;
import pl.pelritec.procertum.util.CryptoContextUtil;
import pl.pelritec.procertum.util.DOMUtil;
import pl.pelritec.procertum.util.FileReferenceDataSource;
import pl.pelritec.procertum.util.ReferenceDataSource;
import pl.pelritec.procertum.util.URLReferenceDataSource;
import pl.pelritec.procertum.util.internet.MIMEUtils;
import pl.pelritec.procertum.util.internet.MimetypesFileTypeMap;
import pl.pelritec.procertum.util.policy.XAdESPolicyInfo;

/**
 * Klasa odpowiedzialna za wykonywanie operacji na podpisach XAdES
 */
class XAdESSignatureHandler {

    private static final Logger LOG = LoggerFactory.getLogger(XAdESSignatureHandler.class);
    
    /**
     * Set once in the static initializer. signAndValidate reads it to turn on reference caching
     * and to hand debugStream to the signing and validation contexts.
     */
    @SuppressWarnings("unused")
    protected static boolean debugEnabled = false;
    
    /**
     * Defaults to standard output. The static initializer swaps it for a file stream only when a
     * non-blank debug file name is configured.
     */
    @SuppressWarnings("unused")
    protected static OutputStream debugStream = System.out;
    
    static {
        // Runs once when the class is loaded, so later changes to the property have no effect.
        // BooleanUtils.toBoolean accepts "true", "on" or "yes" in any case, and anything else,
        // including the default "false", gives false.
        debugEnabled = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug", "false"));
        String debugFileName = CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.debug.filename", "");
        // A blank or missing file name keeps the default standard output stream.
        if (!StringUtils.isBlank(debugFileName)) {
            try {
                debugStream = new FileOutputStream(debugFileName);
            } catch (FileNotFoundException ex) {
                // If the file can't be opened, the error is only logged and debugStream stays on
                // standard output, so class loading still succeeds.
                LOG.error("", ex);
            }
        }
    }
    
    /**
     * The DOM that signatures are signed into, or parsed from. Each constructor sets it, signing
     * and countersigning change it in place, and writeDocument serializes it.
     */
    private Document document = null;
    /**
     * Gives the digest algorithm, certificate identifier type, signature format and signer
     * declaration to the builders below, so it must be set before any reference is created.
     */
    private SignProperties signProperties = null;
    
    /**
     * The leading underscore makes the value usable as an XML ID, which can't start with a digit,
     * while a UUID string may. Example: "_3f2a...".
     */
    private String generateId() {
        return "_" + UUID.randomUUID().toString();
    }
    
    /**
     * The URI "#Object" + objectIndex + signatureId must equal the Id that addReference gives the
     * matching XMLObject. For example, objectIndex 2 and signatureId "_ab" give "#Object2_ab" and
     * the Reference Id is built from "Reference" + referenceIndex. The Type is left null.
     */
    private Reference createEnvelopingReference(
                                            String signatureId,
                                            int objectIndex,
                                            int referenceIndex) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // A new factory and provider instance is obtained on every call; no factory is kept
        // between calls.
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        List<Transform> transforms = new ArrayList<Transform>();

        LOG.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");
        // Inclusive canonicalization with comments, so comment nodes inside the enveloped object
        // are part of the digest.
        transforms.add(sigFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec) null));
        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);

        return sigFactory.newReference(
                "#Object" + objectIndex + signatureId,
                sigFactory.newDigestMethod(digestAlgorithm, null),
                transforms,
                null,
                SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
    }
    
    /**
     * Produces the same Reference as createEnvelopingReference: the same URI pattern, the same
     * c14n-with-comments transform and the same Id. addReference uses it for binary data, whose
     * object holds one Base64 text node.
     */
    private Reference createEnvelopingReferenceCopy(
                                            String signatureId,
                                            int objectIndex,
                                            int referenceIndex) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        
        List<Transform> transforms = new ArrayList<Transform>();

        LOG.debug("Tworzenie referencji dla podpisu typu: ENVELOPING");
        transforms.add(sigFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec) null));
        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);

        return sigFactory.newReference(
                "#Object" + objectIndex + signatureId,
                sigFactory.newDigestMethod(digestAlgorithm, null),
                transforms,
                null,
                SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
    }    
    
    
    /**
     * An empty URI selects the whole document that contains the signature. In the default mode the
     * enveloped-signature transform removes the signature, and its URI is also used as the
     * Reference Type. In enhanced mode an XPath filter excludes ds:Signature subtrees and the Type
     * stays null.
     */
    private Reference createEnvelopedReference(
                                            String filteringExpression, 
                                            String signatureId,
                                            int referenceIndex) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Any Throwable, checked or not, is rethrown unchanged through sneakyThrow, so callers get
        // the original exception type rather than a wrapper.
        try {
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        LOG.debug("Tworzenie referencji dla podpisu typu: ENVELOPED");
        
        // Zamiast transformaty enveloped-signature mozna uzyc filtra XPath wykluczajacego elementy ds:Signature
        boolean enhancedEnvelopeTransform = BooleanUtils.toBoolean(CommonProperties.getInstance().getProperty("pl.pelritec.procertum.xades.useEnhancedEnvelopedTransform", "false"));
        
        Transform envelopedTransform = null;
        String envelopedTransformUri = null;
        if (enhancedEnvelopeTransform) {
            // The XPath 1.0 filter keeps only nodes that are not inside any ds:Signature, so
            // existing signatures and the new one are left out of the digest. The expression
            // depends on the "ds" prefix.
            envelopedTransform = factory.newTransform("http://www.w3.org/TR/1999/REC-xpath-19991116", 
                new XPathFilterParameterSpec("not(ancestor-or-self::ds:Signature)"));
        } else {
            envelopedTransformUri = "http://www.w3.org/2000/09/xmldsig#enveloped-signature";
            envelopedTransform = factory.newTransform(envelopedTransformUri, (TransformParameterSpec) null);
        }

        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);
        // With no filtering expression, the reference carries just the single enveloped transform
        // and covers the whole document apart from signatures.
        if (filteringExpression == null) {
            return factory.newReference(
                    "",
                    factory.newDigestMethod(digestAlgorithm, null),
                    Collections.nCopies(1, envelopedTransform),
                    envelopedTransformUri,
                    SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        }
        List<Transform> transforms = new ArrayList<Transform>();
        transforms.add(envelopedTransform);
        // The filter-2 transform is added only in enhanced mode. In the default mode a filtering
        // expression has no effect here and the reference still covers the whole document.
        if (enhancedEnvelopeTransform) {
        
            // przyjmuje ze filtrujace wyrazenie XPATH zawiera odwołanie do przestrzeni nazw DSIGa poprzez standardowy prefix ds:
            List<XPathType> xpaths = new ArrayList<XPathType>();
            // Prefixes in the expression are bound from the namespace declarations collected from
            // the hosting document. INTERSECT keeps only the nodes the expression selects from
            // what the enveloped filter passed.
            xpaths.add(new XPathType(filteringExpression,
                XPathType.Filter.INTERSECT,
                DOMUtil.getNameSpaceMap(document)));
            XPathFilter2ParameterSpec xpathParameters = new XPathFilter2ParameterSpec(xpaths);
            // Wraps the standard XPath Filter 2 transform so that an empty node-set result raises
            // an error instead of being digested.
            Transform transform = new TransformWrapper(factory.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", xpathParameters)) {
                @Override
                protected Data transformOutput(Data d) throws TransformException {

                    DOMNodeSetData domND = (DOMNodeSetData) d;
                    if (!domND.iterator().hasNext()) {
                        // For example, an expression naming an element that doesn't occur in the
                        // document stops the signing here, rather than producing a signature over
                        // no content.
                        throw new TransformException("Empty XPath evaluation result.");
                    }
                    return d;
                }
            };

            transforms.add(transform);
        }
        return factory.newReference(
                    "",
                    factory.newDigestMethod(digestAlgorithm, null),
                    transforms,
                    envelopedTransformUri,
                    SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * fileName becomes the Reference URI, and addReference registers the same string with the
     * DataSourceUriDereferencer so the data can be resolved while signing. With no filter the
     * whole file is digested after canonicalization. With a filter, only the selected nodes are
     * digested.
     */
    private Reference createDetachedReference(
                                            String fileName, 
                                            String filteringExpression, 
                                            String signatureId,
                                            int referenceIndex, 
                                            Document signedDoc) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // As in createEnvelopedReference, every failure is rethrown as it is, without wrapping.
        try {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);
        List<Transform> transforms = new ArrayList<Transform>();
        // Whole-file signing: the only transform is c14n with comments, applied to the
        // dereferenced XML.
        if (filteringExpression == null) {
            // podpisywany cały dokument - bez żadnych transformat (tylko canonicalization)
            LOG.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis całego pliku XML");
            transforms.add(sigFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec) null));
            return sigFactory.newReference(
                    fileName,
                    sigFactory.newDigestMethod(digestAlgorithm, null),
                    transforms,
                    null,
                    SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        }
        // podpisywane elementy dokumentu XML określone wyrażeniem XPath - tworzenie transformaty
        LOG.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis elementów dokumentu XML określonych wyrażeniem XPath");
        List<XPathType> xpaths = new ArrayList<XPathType>();
        // When a parsed signed document is given, its namespace declarations supply the prefix
        // bindings for the expression. Otherwise the XPathType is built without any bindings.
        if(null == signedDoc) {
            xpaths.add(new XPathType(filteringExpression, XPathType.Filter.INTERSECT));
        } else {
            xpaths.add(new XPathType(filteringExpression, XPathType.Filter.INTERSECT, DOMUtil.getNameSpaceMap(signedDoc)));
        }
        XPathFilter2ParameterSpec xpathParameters = new XPathFilter2ParameterSpec(xpaths);
        
        // Same empty-result guard as in the enveloped case. It applies only while this process
        // runs the transform, during signing and the immediate validation.
        Transform transform = new TransformWrapper(sigFactory.newTransform("http://www.w3.org/2002/06/xmldsig-filter2", xpathParameters)) {
            @Override
            protected Data transformOutput(Data d) throws TransformException {

                DOMNodeSetData domND = (DOMNodeSetData) d;
                if (!domND.iterator().hasNext()) {
                    throw new TransformException("Empty XPath evaluation result.");
                }
                return d;
            }
        };
        transforms.add(transform);
        // Canonicalization comes after the filter, so the selected node set is turned into octets
        // before the digest.
        transforms.add(sigFactory.newTransform("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", (TransformParameterSpec) null));
        return sigFactory.newReference(
                    fileName,
                    sigFactory.newDigestMethod(digestAlgorithm, null),
                    transforms,
                    null,
                    SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }
    
    /**
     * No transforms are set, so the digest is computed over the raw bytes the dereferencer returns
     * for fileName.
     */
    private Reference createBinaryDetachedReference(String fileName, String signatureId, int referenceIndex) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        LOG.debug("Tworzenie referencji dla podpisu typu: DETACHED. Podpis pliku z danymi binarnymi");
        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);
        return sigFactory.newReference(fileName, sigFactory.newDigestMethod(digestAlgorithm, null), null, null, 
                SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        
    }
    
    
    /**
     * Tworzenie referencji dla kontrasygnowanej sygnatury.
     * Tworzona referencja ma typ: http://uri.etsi.org/01903#CountersignedSignature
     * 
     * @param counterSignedSignature kontrasygnowana sygnatura
     * @param signatureId indentyfikator (prefix).
     * @param referenceIndex numer referencji
     * @return Zwraca utworzoną referencję
     * @throws NoSuchAlgorithmException Generowane gdy zastosowano nieprawidłowy algorytm niezbędny do utworzenia referencji
     * @throws InvalidAlgorithmParameterException Generowane gdy zastosowano nieprawidłowy parametr niezbędny do utworzenia referencji
     */
    private Reference createCountersignReference(
                                            XAdESSignature counterSignedSignature,
                                            String signatureId,
                                            int referenceIndex) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // The URI points at the Id of the countersigned signature's SignatureValue element, which
        // addCountersignature checks is not blank before calling this. The ETSI
        // CountersignedSignature type marks the reference for verifiers.
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        LOG.debug("Tworzenie referencji dla kontrasygnaty");
        String digestAlgorithm = SignatureUtil.getDigestAlgorithmUri(signProperties);
        return sigFactory.newReference(
                "#" + counterSignedSignature.getSignatureValue().getId(),
                sigFactory.newDigestMethod(digestAlgorithm, null),
                null,
                "http://uri.etsi.org/01903#CountersignedSignature",
                SignatureUtil.buildElementId("Reference" + referenceIndex, signatureId));
        
    }
    
    
    
    /**
     * For one data source, this works out a file name and MIME type, builds a description and
     * ObjectIdentifier when a file name is known, then, by signature type, appends References, and
     * XMLObjects or dereferencer entries, to the shared lists. References are numbered
     * references.size() + 1 and objects objects.size() + 1, so Ids keep counting across all data
     * sources of one signature. objectIndex is the source's 1-based position in the constructor.
     */
    private void addReference(ReferenceDataSource dataSource,
                              int objectIndex,
                              String signatureId,
                              List<Reference> references,
                              List<XMLObject> objects,
                              List<DataObjectFormat> dataObjectFormats,
                              DataSourceUriDereferencer uriDereferencer) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, XPathExpressionException, IOException, SAXException, ParserConfigurationException, EncoderException, TransformException, DecoderException {
        XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
        String filteringExpression = dataSource.getElementsToSign();
        boolean isBinary = dataSource.isBinary();
        Reference reference = null;
        
        boolean objectIdentifierSupported = true;

        String filename = null;
        // Starting MIME type for binary data. Non-binary data is changed to text/xml just below,
        // and URL or file sources overwrite both with a value looked up from the file name.
        String mimeType = "aplication/octet-stream";
        String dataObjectDescription = null;
        ObjectIdentifier objectIdentifier = null;
        if (!isBinary) {
            mimeType = "text/xml";
        }
        // URL and file sources supply their own name, and the MIME type is looked up from that
        // name's extension.
        if( dataSource instanceof URLReferenceDataSource ) {
            filename = ((URLReferenceDataSource) dataSource).getName();
            mimeType = MimetypesFileTypeMap.getContentType(filename);
        } else if( dataSource instanceof FileReferenceDataSource ) {
            filename = ((FileReferenceDataSource) dataSource).getName();
            mimeType = MimetypesFileTypeMap.getContentType(filename);
        } else {
            // For other sources, the reference URI counts as a file name only when it is
            // non-blank, is not a fragment and contains a dot. For example, "my%20report.pdf"
            // becomes "my report.pdf", while "#data" or "payload" give no file name and therefore
            // no DataObjectFormat.
            String referenceURI = dataSource.getReferenceURI();
            if( null != referenceURI && !referenceURI.trim().equals("") && !referenceURI.trim().startsWith("#")
                    && referenceURI.indexOf('.') != -1) {
                // URLCodec turns %XX sequences and '+' into characters. A malformed escape throws
                // DecoderException, which the constructor wraps in a PKIException. The MIME lookup
                // on the next line uses the undecoded URI.
                filename = new URLCodec("UTF-8").decode(referenceURI);
                mimeType = MimetypesFileTypeMap.getContentType(referenceURI);
            }
        }

        // Only sources with a known file name get a description and an ObjectIdentifier, so only
        // they get a DataObjectFormat in the switch below.
        if (null != filename) {
            dataObjectDescription = MIMEUtils.createMimeContentDescription(filename, mimeType, "");
            List<String> qualifiers = new ArrayList<String>();
            // The qualifier and identifier URIs are fixed strings, so every file gets the same
            // ObjectIdentifier whatever its name or type. Only the description built from the file
            // name and MIME type varies.
            qualifiers.add("http://www.vendor.example/OIDAsURI/signedFile.pdf");
            objectIdentifier = SignatureUtil.getFactory().newObjectIdentifier(
                    "http://www.vendor.example/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1",
                    Identifier.Qualifier.OID_AS_URI,
                    "Opis formatu dokumentu oraz jego pełna nazwa",
                    qualifiers);
        }
        
        switch(dataSource.getSignatureType()) {
            case ENVELOPED:
                // The Reference is numbered after all references already collected. For example,
                // the first source gives Reference1, and an enveloped second source after one
                // detached reference gives Reference2.
                reference = createEnvelopedReference(filteringExpression, signatureId, references.size() + 1);
                references.add(reference);

                if (objectIdentifierSupported && null != dataObjectDescription) {
                    // The DataObjectFormat's object reference is "#" plus this Reference's Id,
                    // which ties the description to exactly this reference.
                    dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectDescription, mimeType, "#" + reference.getId(), objectIdentifier));
                 }
                break;
            case ENVELOPING:
                // The object Id index continues after the objects already added by earlier
                // sources, so Ids stay unique within the signature and match the "#Object<n><id>"
                // URI of the reference.
                int currentObjectIndex = objects.size() + 1;

                // Binary enveloping data is read fully and Base64-encoded into one text node
                // inside an Object with base64 Encoding. writeSignedContent checks that Encoding
                // attribute to decode it again.
                if (isBinary) {
                    reference = createEnvelopingReferenceCopy(signatureId, currentObjectIndex, references.size() + 1);
                    references.add(reference);
                    objects.add(sigFactory.newXMLObject(
                            Collections.nCopies(1, new DOMStructure(document.createTextNode(Base64.encode(dataSource.getInputStream())))),
                    "Object" + currentObjectIndex + signatureId, null, "http://www.w3.org/2000/09/xmldsig#base64"));
                
                    if (objectIdentifierSupported && null != dataObjectDescription) {
                        dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectDescription, mimeType, "#" + reference.getId(), objectIdentifier));
                    }
                    break;
                }

                // Non-binary enveloping data must be well-formed XML; a parse error propagates out
                // of this method.
                Document xmlDoc = DOMUtils.parse(dataSource.getInputStream());
                // With no filter, every top-level child of the parsed document, including comments
                // or processing instructions at that level, goes into one Object, so the whole
                // document is signed through a single reference.
                if (null == filteringExpression) {
                    reference = createEnvelopingReference(signatureId, currentObjectIndex, references.size() + 1);
                    references.add(reference);
                    List<DOMStructure> objectIdentifierDom = new ArrayList<DOMStructure>();
                    NodeList nodes = xmlDoc.getChildNodes();
                    for (int i=0; i<nodes.getLength(); i++) {
                        objectIdentifierDom.add(new DOMStructure(nodes.item(i)));
                    }
                    // The Object's MimeType is always text/xml here, even when the file-name
                    // lookup gave a different mimeType for the DataObjectFormat.
                    String objectMimeTyp = "text/xml";
                    objects.add(sigFactory.newXMLObject(objectIdentifierDom, "Object" + currentObjectIndex + signatureId, objectMimeTyp, null));
                    if (objectIdentifierSupported && null != dataObjectDescription) {
                        dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectDescription, mimeType, "#" + reference.getId(), objectIdentifier));
                     }
                    break;
                }

                // Namespace declarations are redistributed onto the elements before nodes are
                // selected and moved into separate Objects.
                DOMUtils.distributeNSDeclarations(xmlDoc.getDocumentElement());
                XPath xpath = XPathFactory.newInstance().newXPath();
                xpath.setNamespaceContext(DOMUtil.getNamespaceContext(xmlDoc));
                // Lista wezlow wybranych wyrazeniem XPath; kazdy trafia do osobnego obiektu
                NodeList nodeList = (NodeList) xpath.evaluate(filteringExpression, xmlDoc, XPathConstants.NODESET);
                // No matching node is an error, with the same message as the XPath transforms use,
                // so an empty selection fails the same way for every signature type.
                if (nodeList.getLength() != 0) {
                    for (int i = 0; i < nodeList.getLength(); i++) {
                        // Each selected node gets its own reference and Object, with matching
                        // indexes. For example, three matches with both lists empty give
                        // Reference1 to Reference3 pointing at Object1 to Object3.
                        reference = createEnvelopingReference(signatureId, currentObjectIndex, references.size() + 1);
                        references.add(reference);
                        Node node = nodeList.item(i);
                        if (node instanceof Element) {
                            Element el = (Element) node;
                            // A prefixed element that doesn't declare its own prefix gets an
                            // explicit xmlns declaration, so the prefix stays bound once the
                            // element sits under ds:Object.
                            if (el.getPrefix() != null) {
                                if (!el.hasAttribute("xmlns:" + el.getPrefix())) {
                                    el.setAttributeNS("http://www.w3.org/2000/xmlns/", "xmlns:" + el.getPrefix(), el.getNamespaceURI());
                                }
                            }
                        }

                        objects.add(sigFactory.newXMLObject(
                                    Collections.nCopies(1, new DOMStructure(node)),
                                    "Object" + currentObjectIndex + signatureId, "text/xml", null));
                        // Incremented only after the Object is created, so the next node's
                        // reference and Object get the next shared index.
                        ++currentObjectIndex;

                        if (objectIdentifierSupported && null != dataObjectDescription) {
                            dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectDescription, mimeType, "#" + reference.getId(), objectIdentifier));
                        }
                    }
                    
                } else {
                    throw new TransformException("Empty XPath evaluation result.");
                }
                break;
            case DETACHED:
                // The data source must supply a non-null reference URI. The literal
                // "DetachedReference" gets the source's position appended, so several such sources
                // stay distinct. For example, the third source becomes "DetachedReference_3".
                String fileNameRef = dataSource.getReferenceURI();
                String schemaXAdESORG = "DetachedReference";
                if (fileNameRef.equals(schemaXAdESORG)) {
                    fileNameRef = fileNameRef + "_" + objectIndex;
                }
                else fileNameRef = dataSource.getReferenceURI();


                // Binary detached data is referenced with no transforms, so its raw bytes are
                // digested.
                if (isBinary) {
                    reference = createBinaryDetachedReference(fileNameRef, signatureId, references.size() + 1);
                    references.add(reference);
                    
                } 
                else {
                    Document signedDoc = null;
                    // Without a filter the stream is not read here; the dereferencer supplies the
                    // data while signing.
                    if(null == filteringExpression) {
                        reference = createDetachedReference(fileNameRef, filteringExpression, signatureId, references.size() + 1, null);
                    }  else {
                            // With a filter the source is parsed only to collect namespace
                            // declarations for the XPath transform. The signed data itself still
                            // comes through the dereferencer.
                            signedDoc = DOMUtils.parse(dataSource.getInputStream());
                            reference = createDetachedReference(fileNameRef, filteringExpression, signatureId, references.size() + 1, signedDoc);
                            signedDoc = null;
                    }                    
                    references.add(reference);
                }

                    // This description step runs for both binary and XML detached sources, tied to
                    // the single reference just created.
                    if (objectIdentifierSupported && null != dataObjectDescription) {
                        dataObjectFormats.add(SignatureUtil.createDataObjectFormat(dataObjectDescription, mimeType, "#" + reference.getId(), objectIdentifier));
                    }

                // The key must be exactly the URI written into the reference, including any suffix
                // added above, or the dereferencer can't find the data while signing.
                uriDereferencer.putSource(fileNameRef, dataSource);
                break;
            default:
                break;
        }
        // The signer declaration is added once for every data source, tied to the last reference
        // this call created. A source that produced several enveloping references links it only to
        // the final one.
        String signersDeclaration = this.signProperties.getProperty("pl.pelritec.procertum.sign.signer.declaration");
        if (StringUtils.isNotBlank(signersDeclaration)) {
            dataObjectFormats.add(SignatureUtil.createSignersDeclarationFormat(signersDeclaration, reference));
        }
    }
    
    
    /**
     * Only ENVELOPED content is parsed, because the signature is inserted into that document.
     * Enveloping and detached signatures get a new, empty Document and the content stream is not
     * read. Any other type returns null.
     */
    private Document parseDocument(SignatureType signatureType, InputStream content, boolean isContentBinary) throws IOException, PKIException {
        try {
            DocumentBuilderFactory dFactory = DocumentBuilderFactory.newInstance();
            // Namespace awareness is needed, because the XML signature code finds ds and xades
            // elements by namespace URI.
            dFactory.setNamespaceAware(true);
            // blokada zewnetrznych encji i DTD
            dFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            // setFeature throws ParserConfigurationException when the parser doesn't recognise a
            // feature name. That turns into a PKIException below and no document is created.
            dFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

            Document doc = null;
            switch(signatureType) {
                case ENVELOPED:
                    doc = dFactory.newDocumentBuilder().parse(content);
                    break;
                case ENVELOPING:
                if(isContentBinary) {
                    doc = dFactory.newDocumentBuilder().newDocument();
                    // The created element is not appended, so the Document has no root element.
                    // signAndValidate handles that by using the Document node itself as the
                    // signing parent.
                    doc.createElement("Signatures");
                } else {
                    doc = dFactory.newDocumentBuilder().newDocument();
                    doc.createElement("Signatures");
                }
                break;
                case DETACHED:
                    doc = dFactory.newDocumentBuilder().newDocument();
                    doc.createElement("Signatures");
                    break;
                default:
                    break;
            }
            return doc;
            
        } catch (ParserConfigurationException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (SAXException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * The QualifyingProperties Object comes first, then the data Objects. The signature Id and
     * SignatureValue Id are both built from signatureId, and a later countersignature refers to
     * the SignatureValue Id. Passing null objects and formats, as addCountersignature does, gives
     * a signature with no data Objects.
     */
    private XAdESSignature buildSignature(String signatureId,
                           boolean counterSignature,
                           CertificationPath certPath,
                           XMLSignaturePolicy signaturePolicy,
                           List<Reference> references,
                           List<XMLObject> objects,
                           List<DataObjectFormat> dataObjectFormats /* opisy obiektow */) throws PKIException {
        
        try {
            LOG.debug("Budowanie podpisu");
            XMLSignatureFactory sigFactory = XMLSignatureFactory.getInstance("DOM", new XSecProvider());
            XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
        
            // The value is trimmed and upper-cased, so " certificate " becomes "CERTIFICATE"
            // before it reaches createKeyInfo.
            String keyType = signProperties.getProperty("pl.pelritec.procertum.xades.certificateIdentifierType", "CERTIFICATE").trim().toUpperCase();
        
            SignedInfo signedInfo = SignatureUtil.createSignedInfo(signProperties, counterSignature, policyInfo, signatureId, references);
            KeyInfo keyInfo = SignatureUtil.createKeyInfo(signProperties, policyInfo, signatureId, certPath, keyType);
        
            List<XMLObject> signatureObjects = new ArrayList<XMLObject>();
            // The comparison is exact and case-sensitive. Any value other than "XAdES" leaves out
            // QualifyingProperties and gives a plain XML signature.
            if(signProperties.getProperty("pl.pelritec.procertum.xades.xmlSignatureFormat", "XAdES").equals("XAdES")) {
                signatureObjects.add(sigFactory.newXMLObject(
                                        Collections.nCopies(1, SignatureUtil.createQualifyingProperties(signProperties, policyInfo, certPath, dataObjectFormats, signatureId)), null, null, null));
            }
            if(null != objects ) {
                signatureObjects.addAll(objects);
            }
        
            // The cast depends on the XSecProvider factory returning XAdESSignature instances.
            return (XAdESSignature) sigFactory.newXMLSignature(
                                                    signedInfo,
                                                    keyInfo,
                                                    signatureObjects,
                                                    SignatureUtil.buildElementId("Signature", signatureId),
                                                    SignatureUtil.buildElementId("SignatureValue", signatureId));
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchMechanismException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (ParserConfigurationException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Dodawanie kontrasygnaty do sygnatury.
     * 
     * @param signature Rozpatrywana sygnatura
     * @param certPath certyfikacja
     * @param privateKey klucz prywatny
     * @param signaturePolicy polityka
     * @param qualified czy podpis jest kwalifikowany
     * @throws PKIException
     */
    private void addCountersignature(
                            XAdESSignature signature, 
                            CertificationPath certPath, 
                            PrivateKey privateKey, 
                            XMLSignaturePolicy signaturePolicy, 
                            boolean qualified) throws PKIException {
        // Checked before anything is created or changed, because the countersignature reference is
        // a fragment pointing at this SignatureValue Id.
        if (StringUtils.isBlank(signature.getSignatureValue().getId())) {
            throw new IllegalArgumentException("Can't add countersignature to signature without Id attribute in SignatureValue element");
        }
        try {
            LOG.debug("Kontrasygnowanie sygnatury od id: {}", signature.getId());
            QualifyingPropertiesFactory qpfactory = QualifyingPropertiesFactory.getInstance("DOM", new XSecProvider());
            // A fresh Id keeps the countersignature's element Ids from colliding with those of the
            // signature being countersigned.
            String contSignatureId = generateId();
            List<Reference> references = new ArrayList<Reference>();
            references.add(createCountersignReference(signature, contSignatureId, 1));
            // The countersignature is built with counterSignature set to true and with its single
            // CountersignedSignature reference and no Objects.
            XAdESSignature counterSignature = buildSignature(contSignatureId, true, certPath, signaturePolicy, references, null, null);
            
            DOMExtensionContext ectx = new DOMExtensionContext();
            ectx.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
            ectx.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            // The countersignature is attached inside the target signature before it is signed, so
            // signing and the validation lookup by Id both happen at its final place in the
            // document.
            signature.appendCounterSignature(qpfactory.newCounterSignature(counterSignature), ectx);
            
            // No base URI and no dereferencer are given, since the only reference is a
            // same-document fragment. The same extension context is passed, so a counter-sign
            // context is used.
            signAndValidate(counterSignature, null, privateKey, certPath.getTargetCertificate().getPublicKey(), signaturePolicy, null, ectx);
            
            XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
            // The timestamp is added only after signing, when a signature value exists, and only
            // if the policy requires the timestamp token property.
            if (policyInfo.isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
                SignatureUtil.addSignatureTimeStamp(document, counterSignature, contSignatureId, signaturePolicy, qualified, signProperties);
            }
            LOG.debug("Kontrasygnowanie sygnatury Id: " + signature.getId() + " zakończone");
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) { 
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (InvalidAlgorithmParameterException ex) { 
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XMLSignatureException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XPathExpressionException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * 
     * Podpisuje daną sygnaturę i przeprowadza jej walidację
     * 
     * @param signature podpisywana sygnatura
     * @param baseURI bazowe URI dla referencji wziętych z innego źródła niż bezpośrenio od włąściciela sygnaturki
     * @param privateKey klucz prywatny służący do podpisywania
     * @param publicKey klucz publiczny służący do walidacji
     * @param signaturePolicy polityka
     * @param uriDereferencer dereferencer dla referencji zewnetrznych
     * @param ectx kontekst rozszerzeń
     * @throws UniXAdESVerifyException
     * @throws PKIException
     */
    private void signAndValidate(XAdESSignature signature, 
                                 String baseURI,
                                 PrivateKey privateKey,
                                 PublicKey publicKey,
                                 XMLSignaturePolicy signaturePolicy,
                                 URIDereferencer uriDereferencer,
                                 DOMExtensionContext ectx)
                                 throws UniXAdESVerifyException, PKIException {
        // Signs into the shared document, then finds the signature element again by Id, unmarshals
        // it fresh and validates only the SignatureValue against SignedInfo using the public key.
        // Reference digests are not re-checked here. A mismatch throws UniXAdESVerifyException.
        // Signing and marshal errors are logged and wrapped in PKIException.
        try {
            LOG.debug("Podpisywanie sygnatury Id: " + signature.getId());
            
            Element root = document.getDocumentElement();
            DOMSignContext signContext = null;
            if(null != ectx) {
                LOG.debug("Przekazano ExtensionContext, tworzymy przy jego pomocy CounterSignContext");
                // The root is null for the empty document that parseDocument creates for
                // enveloping and detached signatures, so the Document node is used instead.
                if(null == root) {
                    signContext = CryptoContextUtil.createCounterSignContext(ectx, privateKey, document, document);
                } else {
                    signContext = CryptoContextUtil.createCounterSignContext(ectx, privateKey, root, root);
                }
            } else {
                LOG.debug("Nie przekazano ExtensionContext, tworzymy nowy SignContext");
                if(null == root) {
                    signContext = CryptoContextUtil.createSignContext(privateKey, document, document);
                } else {
                    signContext = CryptoContextUtil.createSignContext(privateKey, root, root);
                }
            }
            signContext.putNamespacePrefix("http://www.w3.org/2000/09/xmldsig#", "ds");
            signContext.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "xades");
            // The constructor passes ".", and countersigning passes null.
            signContext.setBaseURI(baseURI);
            if(null != uriDereferencer) {
                signContext.setURIDereferencer(uriDereferencer);
            }
            // javax.xml.crypto.dsig.cacheReference is the standard property that keeps
            // dereferenced and digested reference data. It is set to true only in debug mode.
            signContext.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
            if (debugEnabled) {
                signContext.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }
            
            LOG.info("Generowanie sygnatury");
            signature.sign(signContext);
            LOG.info("Generowanie sygnatury zakończone");
            
            LOG.info("Walidacja wartości sygnatury");
            // szukanie elementu Signature z podpisywana sygnatura
            
            LOG.debug("Szukanie w dokumencie podpisu elementu walidowanej sygnatury id: " + signature.getId());
            // Looking the signature up in the DOM, rather than reusing the in-memory object, means
            // validation sees the signature as it was actually marshalled.
            SignatureUtil.SignatureNode node = SignatureUtil.findSignatureById(signature.getId(), document);
            // tworzenie kontekstu walidacji
            DOMValidateContext valCtx = CryptoContextUtil.createValidateContext(
                                                                publicKey, 
                                                                node.getElement(), 
                                                                node.getElement());
            valCtx.putNamespacePrefix("http://uri.etsi.org/01903/v1.3.2#", "");
            valCtx.setDefaultNamespacePrefix("");
            valCtx.setProperty("javax.xml.crypto.dsig.cacheReference", debugEnabled);
            if (debugEnabled) {
                valCtx.setProperty("iaik.xml.crypto.debug.OutputStream", debugStream);
            }

            // odtworzenie sygnatury ze znalezionego elementu
            LOG.debug("Odtwarzanie walidowanej sygnature ze znalezionego elementu");
            XAdESSignature parsedSignature = (XAdESSignature) XMLSignatureFactory.getInstance("DOM", new XSecProvider()).unmarshalXMLSignature(valCtx);

            LOG.debug("Rozpoczęcie operacji walidowania sygnatury");
            // Only the cryptographic value is checked here. A false result means the freshly
            // written signature value doesn't verify with the certificate's public key.
            if (!parsedSignature.getSignatureValue().validate(valCtx)) {
                LOG.debug("Walidacja wartości sygnatury nie powiodła się");
                throw new UniXAdESVerifyException(PKIErrorCode.UNI_XADES_VERIFY_VALUE_VALIDATION_FAILED, parsedSignature.getId());
            }

            LOG.debug("Walidacja wartości sygnatury wykonana");
            LOG.info("Walidacja wartości sygnatury zakończona");
            
        } catch (XMLSignatureException ex) {
            LOG.error("", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (MarshalException ex) {
            LOG.error("", ex);
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Konstruktor do tworzenia nowego podpisu
     * 
     * @param signatureId
     * @param content podpisywany dokument
     * @param certPath certyfikacja użytkownika
     * @param privateKey klucz prywatny
     * @param signaturePolicy polityka
     * @param qualified czy podpis jest kwalifikowany
     * @param signProperties 
     * @param dataSources źródło danych
     * @throws PKIException
     * @throws UniTSTException
     * @throws IOException
     */
    public XAdESSignatureHandler(String signatureId, byte[] content, CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy signaturePolicy, 
            boolean qualified, SignProperties signProperties, ReferenceDataSource... dataSources)
             throws IOException, UniTSTException, PKIException {
        // signProperties is set before anything else, because the reference and signature builders
        // read it.
        this.signProperties = signProperties;
        // One Id is shared by all references and Objects of this signature, so their Ids stay
        // consistent with each other.
        String signId = generateId();
        // wyszukanie pierwszego zrodla typu ENVELOPED, w przeciwnym razie brane jest pierwsze zrodlo
        int enveloped_id=-1;
        // The first ENVELOPED source hosts the signature; if there is none, the first source does.
        // At least one data source is required. For example, [DETACHED, ENVELOPED, ENVELOPED]
        // picks index 1.
        for(int strumien_numer = 0;strumien_numer<dataSources.length;strumien_numer++){
            if (SignatureType.ENVELOPED == dataSources[strumien_numer].getSignatureType()){
                enveloped_id=strumien_numer;
                break;
            }
        }
        if (enveloped_id==-1) enveloped_id=0;
        // For an enveloped host, the hosting source's stream is consumed here. Its addReference
        // call builds an empty-URI reference and reads that stream again only when a filtering
        // expression is set without enhanced mode.
        document = parseDocument(dataSources[enveloped_id].getSignatureType(), dataSources[enveloped_id].getInputStream(), dataSources[enveloped_id].isBinary());
        try{
            List<Reference> references = new ArrayList<Reference>();
            List<XMLObject> objects = new ArrayList<XMLObject>();
            List<DataObjectFormat> dataObjectFormats = new ArrayList<DataObjectFormat>();
            // The 1-based position of each source is used only to make "DetachedReference" URIs
            // unique.
            int index = 1;
            // One dereferencer is shared by all sources. addReference fills it with detached
            // entries and signAndValidate uses it while signing.
            DataSourceUriDereferencer uriDereferencer = new DataSourceUriDereferencer();
            for (ReferenceDataSource dataSource : dataSources) {
                addReference(dataSource, index, signId, references, objects, dataObjectFormats, uriDereferencer);
                ++index;
            }
            // buildSignature always gets false here. The caller's qualified flag only reaches the
            // timestamp step below.
            XAdESSignature signature = buildSignature(signId, false, certPath, signaturePolicy, references, objects, dataObjectFormats);
            // The public key for the immediate validation comes from the target certificate of the
            // same path whose private key signs.
            signAndValidate(signature, ".", privateKey, certPath.getTargetCertificate().getPublicKey(), signaturePolicy, uriDereferencer, null);
        
            XAdESPolicyInfo policyInfo = new XAdESPolicyInfo(signaturePolicy);
            // Added after signing, because the timestamp covers the signature value that signing
            // produces.
            if (policyInfo.isUnsignedPropertyRequired(ObjectID.timeStampToken)) {
                SignatureUtil.addSignatureTimeStamp(document, signature, signId, signaturePolicy, qualified, signProperties);
            }
        } catch (InvalidAlgorithmParameterException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (NoSuchAlgorithmException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (XPathExpressionException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (SAXException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (ParserConfigurationException ex) {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (EncoderException ex) {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (DecoderException ex) {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (TransformException ex) {
                throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    /**
     * Konstruktor do parsowania podpisu
     * 
     * @param stream strumień danych podpisu
     * @param signProperties 
     * @throws PKIException
     */
    public XAdESSignatureHandler(InputStream stream, SignProperties signProperties) throws IOException, PKIException {
        // Only parses the stream into the shared document; no signature is validated or
        // unmarshalled until a later call.
        try {
            this.signProperties = signProperties;
            this.document = SignatureUtil.parseSignature(stream);
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (SAXException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (ParserConfigurationException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }
    
    /**
     * Dodawanie kontrasygnat do wszystkich sygnatur
     * 
     * @param certPath certyfikacja
     * @param privateKey klucz prywatny
     * @param signaturePolicy polityka
     * @param qualified czy podpis jest kwalifikowany
     * @throws UniTSTException
     * @throws PKIException
     * @throws UniXAdESException
     */
    public void countersignAll(CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy signaturePolicy, boolean qualified)
            throws UniTSTException, UniXAdESException, PKIException {
        // Signatures are unmarshalled with flag false. A document without signatures is an error.
        // Each signature is countersigned in list order, and a failure partway leaves earlier
        // countersignatures in the document.
        try {
            List<XAdESSignature> signatures = SignatureUtil.unmarshalSignatures(document, false);
            if (0 == signatures.size()) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ELEMENT_NOT_FOUND);
            }
            for (XAdESSignature signature : signatures) {
                addCountersignature(signature, certPath, privateKey, signaturePolicy, qualified);
            }
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }

    /**
     * Tworzenie kontrasygnaty
     * 
     * @param signatureId identyfikator podpisu
     * @param certPath certyfikacja
     * @param privateKey klucz prywatny
     * @param signaturePolicy polityka
     * @param qualified czy podpis jest kwalifikowany
     * @throws UniTSTException
     * @throws UniXAdESException
     * @throws PKIException
     */
    public void countersign(String signatureId, CertificationPath certPath, PrivateKey privateKey, XMLSignaturePolicy signaturePolicy, boolean qualified)
            throws UniTSTException, UniXAdESException, PKIException {
        try {
            List<XAdESSignature> signatures = SignatureUtil.unmarshalSignatures(document, false);
            // A missing Id throws UniXAdESException naming the Id, before the document is changed.
            XAdESSignature signature = SignatureUtil.findSignatureInList(signatures, signatureId);
            if (signature == null) {
                throw new UniXAdESException(PKIErrorCode.UNI_XADES_SIGNATURE_ID_NOT_FOUND, signatureId);
            }
            addCountersignature(signature, certPath, privateKey, signaturePolicy, qualified);     
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } 
    }
    
    /**
     * 
     * Zwraca podpisy zawarte w dokumencie
     * @return Podpisy
     * @throws PKIException
     */
    public List<XAdESSignature> getSignatures(boolean validate) throws PKIException {
        // Each call unmarshals the current document again, so the result reflects any
        // countersignatures added since.
        try {
            return SignatureUtil.unmarshalSignatures(document, true);
        } catch (MarshalException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
            
    }
    
    
    
    /**
     * Odnalezienie obiektu sygnatury.
     * Jako identyfikator przyjmuje id z "#" lub tez bez "#"
     * 
     * @param signature obiekt sygnatury
     * @param objectId identyfikator
     * @return Obiekt
     * 
     */
    public XMLObject findObject(XAdESSignature signature , String objectId) {
        // A single leading "#" is removed, so "#Object1_ab" and "Object1_ab" match the same
        // Object. The comparison is exact. Objects without an Id are skipped, and a signature with
        // no Objects gives null.
        if (objectId.startsWith("#")) {
            objectId = objectId.substring(1);
        }
        List<?> objects = signature.getObjects();
        if(null != objects) {
            for (Object o : objects) {
                XMLObject xmlo = (XMLObject) o;
                if (null != xmlo.getId() && xmlo.getId().equals(objectId)) {
                    return xmlo;
                }
            }
        }
        return null;
    }
    
    /**
     * 
     * Przeszukuje wszystkie obiekty ze wszystkich podpisów dokumentu
     * 
     * @param objectId identyfikator
     * @return Obiekt
     */
    public XMLObject findObject(String objectId) throws PKIException {
        // Signatures are searched in the order getSignatures returns them, and the first matching
        // Object wins.
        if (objectId.startsWith("#")) {
            objectId = objectId.substring(1);
        }
        for (XAdESSignature signature : getSignatures(false)) {
            XMLObject xmlo = findObject(signature, objectId);
            if (null != xmlo) {
                return xmlo;
            }
        }
        return null;
    }
    
    /**
     * 
     * Pobiera dane oryginalnego dokumentu
     * 
     * @param dataStream Strumień walidowanego dokumentu
     * @throws PKIException
     * @throws IOException
     */
    public void writeSignedContent( OutputStream dataStream) throws IOException, PKIException{
        // Only the first signature is used. Its references with no Type or the Object type must
        // include exactly one "#" reference and no empty or external URI. References of other
        // types, such as SignedProperties, are ignored. For example, "#Object1_ab" (no Type)
        // together with a SignedProperties reference selects the first.
        List<XAdESSignature> signatures = getSignatures(true);

        if (0 == signatures.size()) {
            throw new IllegalArgumentException("Signature does not contain any Signature element");
        }

        XAdESSignature signature = signatures.get(0);

        List<?> references = signature.getSignedInfo().getReferences();
        if (null == references || 0 == references.size()) {
            throw new IllegalArgumentException("Signature does not contain any reference");
        }

        Reference xmlReference = null;
        for (Object o : references) {
            Reference reference = (Reference) o;
            if (null == reference.getType() || reference.getType().equals("http://www.w3.org/2000/09/xmldsig#Object")) {
                if (null == reference.getURI()) {
                    throw new IllegalArgumentException("Reference must not contain unspecified URI");
                } else if (reference.getURI().equals("")) {
                    throw new IllegalArgumentException("Signature must not contain reference of type: ENVELOPED");
                } else if (reference.getURI().startsWith("#")) {
                    if (null != xmlReference) {
                        throw new IllegalArgumentException("Signature must not contain more than one references to internal XMLObject element");
                    }
                    xmlReference = reference;
                } else {
                    throw new IllegalArgumentException("Signature must not contain reference to DETACHED data");
                }
            }
        }

        if (null == xmlReference) {
            throw new IllegalArgumentException("Signature does not contain any reference to internal XMLObject element");
        }
        
        // The Object is searched across all signatures, not just the first, using the URI with its
        // "#".
        XMLObject object = findObject(xmlReference.getURI());

        if (null == object) {
            throw new IllegalArgumentException("Can not find XMLObject element");
        }
        
        try{
            // The cast requires the DOM implementation of XMLObject, which this provider's
            // unmarshalling is expected to supply.
            Node objectNode = ((DOMStructure)object).getNode();
            // An Object without child elements holds text, and only its first child's text is
            // written. With base64 Encoding it is decoded to bytes. Otherwise the text is written
            // in the document's declared XML encoding, and Commons IO uses the platform default
            // when that is null. XML content is serialized node by node.
            if (!DOMUtil.hasElementNodes(objectNode)) {
                String enc = ((Element) objectNode).getAttribute("Encoding");
                if ("http://www.w3.org/2000/09/xmldsig#base64".equals(enc)) {
                    Base64.decode(objectNode.getFirstChild().getTextContent(), dataStream);
                } else {
                    IOUtils.write(objectNode.getFirstChild().getTextContent(), dataStream, document.getXmlEncoding());
                }
            } else {
                DOMUtil.serializeNodeListToStream(objectNode.getChildNodes(), dataStream);
            }
       } catch (TransformerException e) {
            throw new PKIException(e, PKIErrorCode.EXTERNAL_EXCEPTION, e.getClass().getName());
        }
    }
    
    /**
     * Zapisywanie dokumentu do strumienia.
     * 
     * 
     * @param sink Strumień docelowy
     * @throws PKIException
     */
    public void writeDocument(OutputStream sink) throws PKIException {
        try {
            // Writes the current document, including every signature and countersignature added to
            // it.
            SignatureUtil.writeSignature(document, sink);
            
        } catch (ParserConfigurationException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        } catch (TransformerException ex) {
            throw new PKIException(ex, PKIErrorCode.EXTERNAL_EXCEPTION, ex.getClass().getName());
        }
    }







/**
 * 
 * Implementacja interfejsu Transform korzystająca z dekoratora.
 * Metody transformInput i transformOutput są wywoływane podczas uruchamiania metody bazowej.
 * Powinny być zaimplementowane aby umożliwiały uzyskanie oczekiwanego stanu wejścia i wyjścia.
 * Implementacja może pozostawić metodę pustą ustawiając w metodzie tylko return d
 * 
 */
    private static class TransformWrapper extends TransformImpl {
        
        /**
         * Must be a TransformImpl, or the constructor's cast throws ClassCastException. All
         * behaviour other than the two hooks is forwarded to it.
         */
        private TransformImpl delegate;
        
        /**
         * Metoda wywoływana podczas transformacji wejściowej
         * 
         * @param d
         * @throws TransformException 
         * @return
         */
        @SuppressWarnings("unused")
        protected Data transformInput(Data d) throws TransformException {
            // Default hook that returns the input unchanged. This file's subclasses override only
            // transformOutput.
            return d;
        }
        /**
         * Metoda wywoływana podczas transformacji wyjściowej
         * 
         * @param d
         * @throws TransformException 
         * @return
         */
        @SuppressWarnings("unused")
        protected Data transformOutput(Data d) throws TransformException {
            return d;
        }
        
        /**
         * Konstruktor obiektu
         * 
         * @param delegate dekorowany obiekt
         */
        public TransformWrapper(Transform delegate) {
            // The cast limits wrapping to provider TransformImpl instances.
            this.delegate = (TransformImpl) delegate;
        }
        
        /**
         * Pobranie parametrów transformaty
         * 
         * @return parametry
         */
        @Override
        public AlgorithmParameterSpec getParameterSpec() {
            return delegate.getParameterSpec();
        }

        /**
         * Transformacja danych
         * 
         * @param d dane
         * @param context kontekst
         * @param stream strumień wyjściowy
         * @return zmienione dane
         * @throws TransformException
         */
        @Override
        public Data transform(Data d, XMLCryptoContext context, OutputStream stream) throws TransformException {
            // The input hook runs first, then the delegate, then the output hook, so an output
            // check sees the delegate's real result.
            d = transformInput(d);
            return transformOutput(delegate.transform(d, context, stream));
        }

        /**
         * Transformacja danych
         * 
         * @param d dane
         * @param context kontekst
         * @return zmienione dane
         * @throws TransformException
         */
        @Override
        public Data transform(Data d, XMLCryptoContext context) throws TransformException {
            // Same order as the stream variant, for calls made without an output stream.
            d = transformInput(d);
            return transformOutput(delegate.transform(d, context));
        }

        /**
         * Pobranie algorytmu obiektu
         * 
         * @return URI algorytmu
         */
        @Override
        public String getAlgorithm() {
            return delegate.getAlgorithm();
        }

        /**
         * Walidacja obsługi funkcji przez obiekt
         *
         * @return status obsługi
         */
        @Override
        public boolean isFeatureSupported(String feature) {
            return delegate.isFeatureSupported(feature);
        }

        /**
         * @return nazwa lokalna dekorowanego obiektu
         */
        @Override
        public String getLocalName() {
            return delegate.getLocalName();
        }



        /**
         * @return przestrzeń nazw dekorowanego obiektu
         */
        @Override
        public String getNamespace() {
            return delegate.getNamespace();
        }



        @Override
        public TransformService getTransformService() {
            return delegate.getTransformService();
        }

        @Override
        public Node marshal(DOMCryptoContext dCtx, Node node, Node node0) throws MarshalException {
            // Marshalling is delegated, so the signature records only the standard algorithm and
            // parameters. The wrapper's empty-result check isn't written into the XML, and other
            // verifiers don't apply it.
            return delegate.marshal(dCtx, node, node0);
        }

        @Override
        public String toString() {
            return delegate.toString();
        }
    }
    /**
     * The cast to T is erased, so the original Throwable, even a checked one, is thrown without
     * wrapping. The RuntimeException return type lets callers write "throw sneakyThrow(e)" to
     * satisfy the compiler. The method never actually returns.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
        throw (T) t;
    }

}
