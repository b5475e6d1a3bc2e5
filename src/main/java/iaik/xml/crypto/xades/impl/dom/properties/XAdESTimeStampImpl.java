/*
 * Base for XAdES time-stamp properties: it holds the Include references, an optional
 * canonicalization method and at most one EncapsulatedTimeStamp, and it builds the octet stream
 * that the time-stamp covers. That stream comes from the dereferenced and canonicalized includes.
 * With no includes, it comes from canonicalized earlier siblings in the unsigned signature
 * properties, picked by accepts* hooks that subclasses override. produceAndAppendTimeStamp sends
 * the stream to the TimeStampProcessor found in the context and adds the returned token as a
 * child, while validate rebuilds the same stream and checks the token's hash over it. Both can
 * keep a copy of the bytes when the context asks for caching.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.XAdESTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.crypto.xades.impl.dom.XAdESSignatureImpl;
import iaik.xml.crypto.xades.timestamp.TSPTimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampException;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;
import iaik.xml.crypto.xades.timestamp.TimeStampToken;
import iaik.xml.crypto.xades.timestamp.TimeStampTokenException;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * This abstract class implements {@link javax.xml.crypto.XMLStructure XMLStructure}
 * for the all XAdES time-stamps. Its extensions represents XAdES time-stamps.
 */
public abstract class XAdESTimeStampImpl extends XadesDOMStructure implements XAdESTimeStamp {

    /**
     * Set either by unmarshalling a child or by produceAndAppendTimeStamp. Once it is set,
     * putChildStructure refuses a second one and production is skipped.
     */
    protected EncapsulatedTimeStampImpl encTS_;
    /**
     * Never null after either constructor. When empty, the time-stamp input is built from previous
     * siblings instead.
     */
    protected List includes_;
    protected String id_;
    protected CanonicalizationMethodImpl canonicalizationMethod_;
    /**
     * Id given to a newly produced EncapsulatedTimeStamp. On unmarshalling it is taken from the
     * existing one.
     */
    protected String tokenId_;
    /**
     * Holds VALID, INVALID or UNKNOWN; any value other than UNKNOWN makes validate return the
     * stored answer without recomputing it.
     */
    protected int validationStatus_ = -1;
    /**
     * Filled only when the context property javax.xml.crypto.dsig.cacheReference is Boolean TRUE,
     * and read back by getTimeStampInputStream.
     */
    protected CachedInputStream cachedTimeStampInput_;

    /**
     * Values of validationStatus_. The field starts at UNKNOWN, so the first validate call does
     * the work.
     */
    protected static final int VALID = 1;
    protected static final int INVALID = 0;
    protected static final int UNKNOWN = -1;

    /**
     * Loaded on first use by the list-copying constructor and kept for later instances.
     */
    static Class includeClass;

    public boolean validate(XMLCryptoContext context) throws XMLSignatureException {
        if(!(context instanceof DOMValidateContext)) {
            throw new XMLSignatureException("Only DOM XML marshaling mechanism supported");
        }
        // The result is computed once. With no EncapsulatedTimeStamp the status stays UNKNOWN, so
        // the call returns false and a later call tries again.
        if(validationStatus_ == UNKNOWN) {
            Document document = getNode().getOwnerDocument();
            //need to make all namespace declarations available for validation
            List dist = DOMUtils.distributeNSDeclarations(document.getDocumentElement());
            // The finally block withdraws the namespace declarations spread onto the document
            // element, so the document is restored even when building the input or checking the
            // hash throws.
            try {

            if (encTS_!= null) {
                TimeStampToken iaikToken = encTS_.getTimeStampToken();

                InputStream includesInput = buildIncludesInput((DOMCryptoContext) context);
                //cache the inputstream if demanded
                Object cacheObj = context.getProperty("javax.xml.crypto.dsig.cacheReference");
                // Caching is on only for a Boolean TRUE value; a missing property or a value of
                // any other type leaves it off.
                boolean cache = (cacheObj instanceof Boolean)? ((Boolean)cacheObj).booleanValue() : false;
                if (cache){
                    // The caching stream wraps the includes input, so the bytes the hash was
                    // checked against can be read again through getTimeStampInputStream.
                    cachedTimeStampInput_ = new CachedInputStream(includesInput);
                    includesInput = cachedTimeStampInput_;
                }
                try {
                    // The token checks its hash against the rebuilt input: true maps to VALID and
                    // false to INVALID. A token error becomes an XMLSignatureException and leaves
                    // the status at UNKNOWN.
                    validationStatus_ = iaikToken.validateHashValue(new OctetStreamData(includesInput)) ? VALID : INVALID;
                } catch (TimeStampTokenException e) {
                    throw new XMLSignatureException("Failed to validate time-stamp, " + e.getMessage(), e);
                }
            } else {
                validationStatus_ = UNKNOWN;
            }

            } finally {
                //removing distributed declarations from document
                DOMUtils.withdrawDistributedNSDeclarations(document.getDocumentElement(), dist);
            }

        }
        return validationStatus_ == VALID;
    }


    protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
        // unmarshal Id
        id_ = unmarshalIDAttribute(attributes, context, "Id");
        super.unmarshalAttributes(attributes, context);
    }

    protected void putChildStructure(DOMStructure newElement) throws MarshalException {
        // The superclass registers the child first. It is then sorted into includes,
        // canonicalization method or encapsulated token, and any other type is rejected with a
        // RuntimeException.
        super.putChildStructure(newElement);
        if (newElement instanceof IncludeImpl) {
            includes_.add(newElement);
        } else if (newElement instanceof CanonicalizationMethodImpl) {
            canonicalizationMethod_ = (CanonicalizationMethodImpl) newElement;
        } else if(newElement instanceof EncapsulatedTimeStampImpl) {
            if(encTS_ != null) {
                throw new RuntimeException("Currently only one EncapsulatedTimeStamp supported");
            }
            encTS_ = (EncapsulatedTimeStampImpl) newElement;
            //set the id of the token
            tokenId_ = encTS_.getId();
        } else {
            throw new RuntimeException("Currently only one EncapsulatedTimeStamp supported");
        }
    }

    /**
     * Produces a time-stamp token for the given input.
     * The <code>TimeStampProcessor</code> taken from the specified context is
     * used to create the token.
     *
     * @param octetStream input for producing the time-stamp
     * @param context    DOM signing context
     * @throws javax.xml.crypto.MarshalException
     *          thrown if no <code>TimeStampProcessor</code> is provided in the context
     * @throws TimeStampException thrown if the time-stamp token generation fails
     */
    public TimeStampToken produceTimeStamp(OctetStreamData octetStream, DOMCryptoContext context) throws MarshalException, TimeStampException {
        // The processor is looked up with get under this key, not with getProperty. A missing
        // entry, or an entry of another type, fails with MarshalException.
        Object obj = context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor");
        if (!(obj instanceof TimeStampProcessor)) {
            throw new MarshalException("Failed to produce time-stamp, no TimeStampProcessor provided in context.");
        }
        TimeStampProcessor tsp = (TimeStampProcessor) obj;
        return tsp.timeStamp(octetStream);
    }

    /**
     * Produces a time-stamp token and appends the <code>EncapsulatedTimeStamp</code> element to the document.
     * The <code>TimeStampProcessor</code> taken from the specified context is
     * used to create the time-stamp token.
     *
     * @param context DOM signing context
     * @throws javax.xml.crypto.MarshalException
     *          thrown if the marshalling fails
     */
    public void produceAndAppendTimeStamp(final DOMCryptoContext context) throws MarshalException, XMLSignatureException {
        // Does nothing once a token is present, so a second call does not add another
        // EncapsulatedTimeStamp.
        if(encTS_ == null) {
            InputStream timeStampInput = buildIncludesInput(context);
            //cache the inputstream if demanded
            Object cacheObj = context.getProperty("javax.xml.crypto.dsig.cacheReference");
            boolean cache = (cacheObj instanceof Boolean)? ((Boolean)cacheObj).booleanValue() : false;
            if (cache){
                cachedTimeStampInput_ = new CachedInputStream(timeStampInput);
                timeStampInput = cachedTimeStampInput_;
            }

            TimeStampToken timeStamp;

            try {
                timeStamp = produceTimeStamp(new OctetStreamData(timeStampInput), context);
            } catch (TimeStampException e) {
                throw new XMLSignatureException("Failed to produce time-stamp, " + e.getMessage(), e);
            }
            // Only a TSPTimeStampToken can be wrapped in an EncapsulatedTimeStampImpl here; other
            // token types fail before anything is added.
            if(!(timeStamp instanceof TSPTimeStampToken)) {
                throw new MarshalException("TimeStampToken of type '" + timeStamp.getClass().getName() + "' is not supported");
            }

            // putChildStructure must run first because it sets encTS_, which the next line
            // marshals beneath this element's node with the DER encoding URI.
            putChildStructure(new EncapsulatedTimeStampImpl((TSPTimeStampToken)timeStamp, tokenId_, "http://uri.etsi.org/01903/v1.2.2#DER"));
            encTS_.marshal(context, getNode(), null);
        }

    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element signatureElement) {
        super.marshalIDAttribute(context, signatureElement);
        if (id_ != null) {
            // The new Attr is returned, not set on signatureElement, so the caller attaches it.
            // With no Id the result is null.
            Attr attrId = signatureElement.getOwnerDocument().createAttributeNS("", "Id");
            attrId.setValue(id_);
            return attrId;
        } else {
            return null;
        }
    }

    public String getTokenId() {
        return tokenId_;
    }

    public TimeStampToken getTimeStampToken() {
        return encTS_ != null ? encTS_.getTimeStampToken() : null;
    }

    public InputStream getTimeStampInputStream() {
        // Each call returns a fresh stream over the cached bytes, so they can be read many times.
        // The result is null when caching was off or no input was built.
        return cachedTimeStampInput_ == null ?  null : new ByteArrayInputStream(cachedTimeStampInput_.getCachedBytes());
    }


    /**
     * Concatenates the parts in a fixed order that the hash depends on: for a
     * SigAndRefsTimeStampImpl the canonicalized SignatureValue comes first, then each Include in
     * list order.
     */
    InputStream buildIncludesInput(DOMCryptoContext context) throws XMLSignatureException {

        //no includes were found, default behavior is to calculate over all previous siblings
        //of this time stamp
        if(includes_.isEmpty()) {
            return buildPreviousSiblingsInput(context);
        }

        //build the stream of time-stamp's input
        Vector v = new Vector();
        Transform canonMeth;
        try {
            // The method is fetched before any include is dereferenced, so an unknown algorithm
            // fails before any stream is built.
            canonMeth = getCanonicalizationMethod();
        } catch (NoSuchAlgorithmException e) {
            throw new XMLSignatureException(e);
        }

        //add the SignatureValue element if time-stamp is a Sig-and-RefsTimeStamp
        if(this instanceof SigAndRefsTimeStampImpl) {
            InputStream signatureValueElement = canonicalizeTargetSignatureValueElement(context);
            v.add(signatureValueElement);
        }

        for (Iterator it = includes_.iterator(); it.hasNext();) {
            IncludeImpl include = (IncludeImpl) it.next();
            Data transformedData;
            try {
                // Dereferenced data that is already octets is used as it is. Any other data is
                // canonicalized, so every part added to v is an OctetStreamData stream.
                transformedData = include.dereference(context);
                if(!(transformedData instanceof OctetStreamData)) {
                    transformedData = canonMeth.transform(transformedData, (XMLCryptoContext) context);
                }
            } catch (URIReferenceException e) {
                throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
            } catch (TransformException e) {
                throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
            }
            v.add(((OctetStreamData)transformedData).getOctetStream());
        }
        // SequenceInputStream reads the parts in the order they were added, giving one continuous
        // input.
        return new SequenceInputStream(v.elements());
    }

    protected XAdESSignatureImpl getTargetSignature(DOMCryptoContext context) throws XMLSignatureException {
        // Walks up from this property to its QualifyingProperties, and from there to the signature
        // that holds them.
        return (XAdESSignatureImpl) getParentSignatureOf(getParentQualifyingPropertiesOf(this));
    }

    public List getIncludes() {
        // Callers get a read-only view, and Include children added later through putChildStructure
        // still show through it.
        return Collections.unmodifiableList(this.includes_);
    }


    /**
     * Default input when there are no includes: the canonicalized SignatureValue if
     * includesSignatureValue says so, then each earlier sibling that the accepts* hooks admit, in
     * list order.
     */
    InputStream buildPreviousSiblingsInput(DOMCryptoContext context) throws XMLSignatureException {

        Vector v = new Vector();
        XAdESSignatureImpl signature = getTargetSignature(context);
        UnsignedSignaturePropertiesImpl uSP = (UnsignedSignaturePropertiesImpl) signature.getQualifyingProperties()
                .getUnsignedProperties().getUnsignedSignatureProperties();
        // Only siblings before this time-stamp in the list are taken, so properties placed after
        // it never enter its input.
        List previousSiblings = uSP.getPreviousSiblingsOf(this);

        int countCounterSignatures = 0;
        int countSignatureTimeStamps = 0;
        int countCompleteCertificateRefs = 0;
        int countCompleteRevocationRefs = 0;
        int countAttributeCertificateRefs = 0;
        int countAttributeRevocationRefs = 0;
        int countArchiveTimeStamps = 0;
        int countCertificateValues = 0;
        int countRevocationValues = 0;
        int countAttributeRevocationValues = 0;
        int countAttrAuthoritiesCertValues = 0;
        int countSigAndRefsTimeStamps = 0;
        int countRefsOnlyTimeStamps = 0;

        //add the SignatureValue element if this kind of time-stamp covers it
        if(includesSignatureValue()) {
            InputStream signatureValueElement = canonicalizeTargetSignatureValueElement(context);
            v.add(signatureValueElement);
        }

        //add the counter-signatures and alike
        for (Iterator it = previousSiblings.iterator(); it.hasNext();) {
            // Once one type matches, shouldProcess stops the later tests, so each sibling is added
            // at most once even if several hooks accept it.
            boolean shouldProcess = false;
            DOMStructure signatureElement = (DOMStructure) it.next();

            // Counter-Signature
            if (!shouldProcess && acceptsCounterSignatures()
                    && signatureElement instanceof CounterSignatureImpl) {
                shouldProcess = true;
                countCounterSignatures++;
            }
            //SignatureTimeStamp
            if (!shouldProcess && acceptsSignatureTimeStamps()
                    && signatureElement instanceof SignatureTimeStampImpl) {
                shouldProcess = true;
                countSignatureTimeStamps++;
            }
            //CompleteCertificateRefs
            if (!shouldProcess && acceptsCompleteCertificateRefs()
                    && signatureElement instanceof CompleteCertificateRefsImpl
                    && signatureElement.getLocalName().equals("CompleteCertificateRefs")) {
                // Besides the class, the local name must match, so an instance of this class with
                // a different local name is not taken by this test.
                shouldProcess = true;
                countCompleteCertificateRefs++;
            }
            //CompleteRevocationRefs
            if (!shouldProcess && acceptsCompleteRevocationRefs()
                    && signatureElement instanceof CompleteRevocationRefsImpl
                    && signatureElement.getLocalName().equals("CompleteRevocationRefs")) {
                shouldProcess = true;
                countCompleteRevocationRefs++;
            }
            //AttributeCertificateRefs
            if (!shouldProcess && acceptsAttributeCertificateRefs()
                    &&  signatureElement instanceof AttributeCertificateRefsImpl
                    && signatureElement.getLocalName().equals("AttributeCertificateRefs")) {
                shouldProcess = true;
                countAttributeCertificateRefs++;
            }
            //AttributeRevocationRefs
            if (!shouldProcess && acceptsAttributeRevocationRefs()
                    &&  signatureElement instanceof AttributeRevocationRefsImpl
                    && signatureElement.getLocalName().equals("AttributeRevocationRefs")) {
                shouldProcess = true;
                countAttributeRevocationRefs++;
            }
            //CertificateValues
            if (!shouldProcess && acceptsCertificateValues()
                    && signatureElement instanceof CertificateValuesImpl
                    && signatureElement.getLocalName().equals("CertificateValues")) {
                shouldProcess = true;
                countCertificateValues++;
            }
            //RevocationValues
            if (!shouldProcess && acceptsRevocationValues()
                    && signatureElement instanceof RevocationValuesImpl
                    && signatureElement.getLocalName().equals("RevocationValues")) {
                shouldProcess = true;
                countRevocationValues++;
            }
            //AttrAuthoritiesCertValues
            if (!shouldProcess && acceptsAttrAuthoritiesCertValues()
                    && signatureElement instanceof AttrAuthoritiesCertValuesImpl
                    && signatureElement.getLocalName().equals("AttrAuthoritiesCertValues")) {
                shouldProcess = true;
                countAttrAuthoritiesCertValues++;
            }
            //AttributeRevocationValues
            if (!shouldProcess && acceptsAttributeRevocationValues()
                    && signatureElement instanceof AttributeRevocationValuesImpl
                    && signatureElement.getLocalName().equals("AttributeRevocationValues")) {
                shouldProcess = true;
                countAttributeRevocationValues++;
            }
            // archive time-stamp
            if (!shouldProcess && acceptsArchiveTimeStamps()
                    && signatureElement instanceof ArchiveTimeStampImpl) {
                shouldProcess = true;
                countArchiveTimeStamps++;
            }
            // sig-and-refs time-stamp
            if (!shouldProcess && acceptsSigAndRefsTimeStamps()
                    && signatureElement instanceof SigAndRefsTimeStampImpl) {
                shouldProcess = true;
                countSigAndRefsTimeStamps++;
            }
            // refs-only time-stamp
            if (!shouldProcess && acceptsRefsOnlyTimeStamps()
                    && signatureElement instanceof RefsOnlyTimeStampImpl) {
                shouldProcess = true;
                countArchiveTimeStamps++;
            }

            if(shouldProcess) {
                // Each sibling that is taken must already have a DOM node; without one, a
                // NullPointerException naming the element is thrown.
                if(signatureElement.getNode() == null) {
                    throw new NullPointerException(signatureElement.getLocalName() + " not yet (un)marshalled");
                }
                //add the canonicalized element to the input
                try {
                    // Every sibling is canonicalized with this time-stamp's own method, by default
                    // inclusive canonicalization, over the node set the Traverser yields from the
                    // sibling's node.
                    Transform canonMeth = getCanonicalizationMethod();
                    Data canonicalizedCounterSignature = canonMeth.transform(
                            new DOMNodeSetData(new Traverser(signatureElement.getNode(),true, true)),
                            (XMLCryptoContext) context);
                    v.add(((OctetStreamData)canonicalizedCounterSignature).getOctetStream());
                } catch (TransformException e) {
                    throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
                } catch (NoSuchAlgorithmException e) {
                    throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
                }
            }
        }
        return new SequenceInputStream(v.elements());
    }

    public String getId() {
        return id_;
    }

    protected List getChildStructures() {
        // This class's children follow the superclass ones in the order includes, canonicalization
        // method, encapsulated token, and absent optional parts are left out.
        List childStructures = super.getChildStructures();

        childStructures.addAll(includes_);
        if (canonicalizationMethod_ != null) {
            childStructures.add(canonicalizationMethod_);
        }
        if (encTS_ != null) {
            childStructures.add(encTS_);
        }
        return childStructures;
    }

    public CanonicalizationMethod getCanonicalizationMethod() throws NoSuchAlgorithmException {
        if (canonicalizationMethod_ == null) {
            // With no CanonicalizationMethod child, a new inclusive canonicalization service for
            // DOM is returned; this throws NoSuchAlgorithmException if no such service is
            // available.
            return (CanonicalizationMethod) TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
        } else {
            return canonicalizationMethod_;
        }
    }

    /**
     * Hooks for buildPreviousSiblingsInput, overridden by subclasses. In this class only
     * acceptsCompleteCertificateRefs returns true, so the default input holds
     * CompleteCertificateRefs siblings alone and no SignatureValue.
     */
    boolean includesSignatureValue() {
        return false;
    }

    boolean acceptsSignatureTimeStamps() {
        return false;
    }

    boolean acceptsSigAndRefsTimeStamps() {
        return false;
    }

    boolean acceptsRevocationValues() {
        return false;
    }

    boolean acceptsRefsOnlyTimeStamps() {
        return false;
    }

    boolean acceptsCounterSignatures() {
        return false;
    }

    boolean acceptsCompleteRevocationRefs() {
        return false;
    }

    boolean acceptsCompleteCertificateRefs() {
        return true;
    }

    boolean acceptsCertificateValues() {
        return false;
    }

    boolean acceptsAttributeRevocationValues() {
        return false;
    }

    boolean acceptsAttributeRevocationRefs() {
        return false;
    }

    boolean acceptsAttributeCertificateRefs() {
        return false;
    }

    boolean acceptsAttrAuthoritiesCertValues() {
        return false;
    }

    boolean acceptsArchiveTimeStamps() {
        return false;
    }

    static Class loadClass(String className) {
        try {
            // A missing class is turned into NoClassDefFoundError, an unchecked error, so callers
            // need not handle a checked exception.
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected InputStream canonicalizeTargetSignatureValueElement(DOMCryptoContext context) throws XMLSignatureException {
        //find the SignatureValue
        Element signatureElement = (Element) getTargetSignature(context).getNode();
        // The first SignatureValue in the XML Signature namespace under the target signature's
        // element is used. Its canonical octet stream is returned as one part of the time-stamp
        // input.
        NodeList nl = signatureElement.getElementsByTagNameNS(XMLSignature.XMLNS, "SignatureValue");
        Node signatureValueElement = nl.item(0);
        try {
            Data canon = getCanonicalizationMethod().transform(
                    new DOMNodeSetData(new Traverser(signatureValueElement, true, true)),
                    (XMLCryptoContext) context);
            return ((OctetStreamData)canon).getOctetStream();
        } catch (TransformException e) {
            throw new XMLSignatureException("Failed to canonicalize the SignatureValue. " + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            throw new XMLSignatureException("Failed to canonicalize the SignatureValue. " + e.getMessage(), e);
        }
    }


    protected XAdESTimeStampImpl(Node node) {
        super(node);
        // Starts with an empty include list so that putChildStructure can add Include children
        // while unmarshalling.
        includes_ = new ArrayList();
    }

    protected XAdESTimeStampImpl(List includes, CanonicalizationMethodImpl canonicalizationMethod, String id, String tokenId) {
        // The includes are copied through Utils.copyList with the Include class, which is loaded
        // on first use and kept in includeClass for later calls.
        includes_ = Utils.copyList(includes,
                includeClass != null ? includeClass :
                (includeClass = loadClass("iaik.xml.crypto.xades.Include")), "includes", true, true);
        canonicalizationMethod_ = canonicalizationMethod;
        id_ = id;
        // tokenId_ is handed to the EncapsulatedTimeStamp that produceAndAppendTimeStamp creates
        // later.
        tokenId_ = tokenId;
    }
}
