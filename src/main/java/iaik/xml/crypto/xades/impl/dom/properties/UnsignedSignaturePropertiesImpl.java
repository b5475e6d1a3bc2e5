/*
 * Models the unsigned signature properties element: counter-signatures, several kinds of
 * time-stamp, certificate and revocation references, certificate and revocation values, and an
 * optional Id. Every child is recorded in children_, whose order is the marshalling order.
 * putChildStructure also files each child into a typed list or a single-valued field, chosen by
 * class and local name. The getters read those typed fields, while getChildStructures and
 * getPreviousSiblingsOf answer from children_. An object is built by unmarshalling a DOM node,
 * from a full set of parts, or empty from an id. After that, the append methods add children one
 * at a time and marshal each at once when state_ is at least STATE_MARSHALED.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class UnsignedSignaturePropertiesImpl extends XadesDOMStructure implements
        UnsignedSignatureProperties {
    static Class cachedClass;
    /**
     * Holds the repeatable children in the order they were added. Each entry is also recorded in
     * children_.
     */
    protected List counterSignatures_;
    protected List signatureTimeStamps_;
    /**
     * Holds both RefsOnlyTimeStamp and SigAndRefsTimeStamp structures in one list, in arrival
     * order.
     */
    protected List refsTimeStamps_;
    protected List archiveTimeStamps_;
    /**
     * Holds the single-valued children, each null when absent. Each append method for these kinds
     * throws if its field is already set.
     */
    protected CompleteCertificateRefsImpl completeCertificateRefs_;
    protected CompleteRevocationRefsImpl completeRevocationRefs_;
    protected AttributeCertificateRefsImpl attributeCertificateRefs_;
    protected AttributeRevocationRefsImpl attributeRevocationRefs_;
    protected CertificateValuesImpl certificateValues_;
    protected RevocationValuesImpl revocationValues_;
    /**
     * These two are typed as interfaces, but the shown code only ever assigns Impl instances to
     * them.
     */
    protected AttrAuthoritiesCertValues attrAuthoritiesCertValues_;
    protected AttributeRevocationValues attributeRevocationValues_;
    protected String id_;
   
    /**
     * Contains all given child structures in the
     * same order in which they are to be marshalled.
     */
    protected StructureList children_;

    /**
     * Builds the same kind of empty-namespace Id attribute as the sibling classes, taking the
     * document straight from element. It returns null when no id is set.
     */
    protected Attr marshalIDAttribute(DOMCryptoContext domCryptoContext,
            Element element) {
        super.marshalIDAttribute(domCryptoContext, element);
        if (id_ != null) {
            Attr attr = element.getOwnerDocument().createAttributeNS("",
                    "Id");
            attr.setValue(id_);
            return attr;
        }
        return null;
    }

    public String getId() {
        return id_;
    }

    /**
     * All four list getters return read-only views over the live lists, so later appends show
     * through.
     */
    public List getCounterSignatures() {
        return Collections.unmodifiableList(counterSignatures_);
    }

    public List getArchiveTimeStamps() {
        return Collections.unmodifiableList(archiveTimeStamps_);
    }

    public List getSignatureTimeStamps() {
        return Collections.unmodifiableList(signatureTimeStamps_);
    }

    public List getRefsTimeStamps() {
        return Collections.unmodifiableList(refsTimeStamps_);
    }

    /**
     * Delegates to StructureList with children_, so the result depends on the order in which
     * children were recorded, not on the typed fields.
     */
    public List getPreviousSiblingsOf(DOMStructure domstructure) {
        return StructureList.getPreviousSiblings(children_, domstructure);
    }

    public CompleteCertificateRefs getCompleteCertificateRefs() {
        return completeCertificateRefs_;
    }

    public CompleteRevocationRefs getCompleteRevocationRefs() {
        return completeRevocationRefs_;
    }

    public AttributeCertificateRefs getAttributeCertificateRefs() {
        return attributeCertificateRefs_;
    }

    public AttributeRevocationRefs getAttributeRevocationRefs() {
        return attributeRevocationRefs_;
    }

    public CertificateValues getCertificateValues() {
        return certificateValues_;
    }

    public RevocationValues getRevocationValues() {
        return revocationValues_;
    }

    public AttrAuthoritiesCertValues getAttrAuthoritiesCertValues() {
        return attrAuthoritiesCertValues_;
    }

    public AttributeRevocationValues getAttributeRevocationValues() {
        return attributeRevocationValues_;
    }
    
    /**
     * Marshalling order therefore comes from children_ alone. The typed fields serve only the
     * getters and the duplicate checks.
     */
    protected List getChildStructures() {
        return children_.getList();
    }

    protected void unmarshalAttributes(NamedNodeMap namednodemap,
            DOMCryptoContext domCryptoContext) throws MarshalException {
        id_ = unmarshalIDAttribute(namednodemap, domCryptoContext, "Id");
        super.unmarshalAttributes(namednodemap, domCryptoContext);
    }

    /**
     * Loads a class by name and turns a missing class into NoClassDefFoundError with the same
     * message.
     */
    static Class class$(String s) {
        return loadClass(s);
    }

    /** Class object of DOMStructure, resolved on first use by StructureList. */
    static Class domStructureClass;

    /** Same as class$, under the name StructureList uses. */
    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw new NoClassDefFoundError(classnotfoundexception.getMessage());
        }
    }

    protected void putChildStructure(DOMStructure domstructure)
            throws MarshalException {
        // Every structure reaches the superclass and children_ before the typed sorting. children_
        // therefore also keeps kinds that match none of the branches below.
        super.putChildStructure(domstructure);
        StructureList.addElementTo(children_, domstructure);
        // The chain stops at the first match. Where one class extends another, the order of the
        // instanceof tests decides the field, and a later structure of a single-valued kind
        // replaces the earlier one. CompleteCertificateRefsImpl and AttributeCertificateRefsImpl
        // are accepted only under their own local names, and otherwise fall through to the later
        // tests.
        if (domstructure instanceof CounterSignatureImpl) {
            counterSignatures_.add(domstructure);
        } else if (domstructure instanceof XAdESTimeStampImpl) {
            // All time-stamps share XAdESTimeStampImpl, so the local name picks the list. For
            // example, a structure named SigAndRefsTimeStamp lands in refsTimeStamps_, while one
            // with none of the four names stays only in children_.
            if (domstructure.getLocalName().equals("SignatureTimeStamp"))
                signatureTimeStamps_.add(domstructure);
            else if (domstructure.getLocalName().equals("ArchiveTimeStamp"))
                archiveTimeStamps_.add(domstructure);
            else if (domstructure.getLocalName().equals("RefsOnlyTimeStamp")
                    || domstructure.getLocalName().equals("SigAndRefsTimeStamp")) {
                refsTimeStamps_.add(domstructure);
            }
        } else if (domstructure instanceof CompleteCertificateRefsImpl
                && domstructure.getLocalName().equals("CompleteCertificateRefs"))
            completeCertificateRefs_ = (CompleteCertificateRefsImpl) domstructure;
        else if (domstructure instanceof AttributeCertificateRefsImpl
                && domstructure.getLocalName().equals("AttributeCertificateRefs"))
            attributeCertificateRefs_ = (AttributeCertificateRefsImpl) domstructure;
        else if (domstructure instanceof CompleteRevocationRefsTypeImpl) {
            // Both revocation-ref kinds share CompleteRevocationRefsTypeImpl, and the subclass
            // test picks the field. Any other subtype is recorded only in children_.
            if (domstructure instanceof CompleteRevocationRefsImpl)
                completeRevocationRefs_ = (CompleteRevocationRefsImpl) domstructure;
            else if (domstructure instanceof AttributeRevocationRefsImpl)
                attributeRevocationRefs_ = (AttributeRevocationRefsImpl) domstructure;
        } else if (domstructure instanceof AttrAuthoritiesCertValuesImpl)
            attrAuthoritiesCertValues_ = (AttrAuthoritiesCertValuesImpl) domstructure;
        else if (domstructure instanceof CertificateValuesImpl)
            certificateValues_ = (CertificateValuesImpl) domstructure;
        else if (domstructure instanceof AttributeRevocationValuesImpl)
            attributeRevocationValues_ = (AttributeRevocationValuesImpl) domstructure;
        else if (domstructure instanceof RevocationValuesImpl)
            revocationValues_ = (RevocationValuesImpl) domstructure;
    }

    public String getLocalName() {
        return "UnsignedSignatureProperties";
    }

    public void appendSignatureTimeStamp(SignatureTimeStampImpl signatureTimeStamp, 
            DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        // Repeatable kinds have no duplicate check. Each is registered first and then, when state_
        // is at least STATE_MARSHALED, marshalled at once under getNode() with a null sibling.
        putChildStructure(signatureTimeStamp);
        if (state_>=STATE_MARSHALED)
            signatureTimeStamp.marshal(domCryptoContext, getNode(), null);
    }
    
    public void appendCounterSignature(CounterSignatureImpl counterSignature, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        putChildStructure(counterSignature);
        if (state_>=STATE_MARSHALED)
            counterSignature.marshal(domCryptoContext, getNode(), null);
        
    }
    
    public void appendRefsOnlyTimeStamp(RefsOnlyTimeStampImpl refsOnlyTimeStamp, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        putChildStructure(refsOnlyTimeStamp);
        if (state_>=STATE_MARSHALED)
            refsOnlyTimeStamp.marshal(domCryptoContext, getNode(), null);
    }
    
    public void appendSigAndRefsTimeStamp(SigAndRefsTimeStampImpl sigAndRefsTimeStamp, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        putChildStructure(sigAndRefsTimeStamp);
        if (state_>=STATE_MARSHALED)
            sigAndRefsTimeStamp.marshal(domCryptoContext, getNode(), null);
    }

    /**
     * Single-valued kinds throw XMLSignatureException when their field is already set. Because the
     * test reads the field, it also catches a child that arrived by unmarshalling or through a
     * constructor.
     */
    public void appendCompleteCertificateRefs(CompleteCertificateRefsImpl completeCertificateRefs,
            DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (completeCertificateRefs_ != null)
            throw new XMLSignatureException("CompleteCertificateRefs element is already present");
        putChildStructure(completeCertificateRefs);
        if (state_>=STATE_MARSHALED)
            completeCertificateRefs.marshal(domCryptoContext, getNode(), null);
    }

    /**
     * Only completeRevocationRefs_ is checked. An AttributeRevocationRefsImpl shares the same base
     * class, but it is tracked and guarded in its own field.
     */
    public void appendCompleteRevocationRefs(CompleteRevocationRefsImpl completeRevocationRefs, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (completeRevocationRefs_ != null) 
            throw new XMLSignatureException("<CompleteRevocationRefs> element is already present");
        putChildStructure(completeRevocationRefs);
        if (state_>=STATE_MARSHALED)
            completeRevocationRefs.marshal(domCryptoContext, getNode(), null);
    }

    public void appendCertificateValues(CertificateValuesImpl certificateValues,
            DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (certificateValues_ != null)
            throw new XMLSignatureException("CertificateValues element is already present");
        putChildStructure(certificateValues);
        if (state_>=STATE_MARSHALED)
            certificateValues.marshal(domCryptoContext, getNode(), null);
    }

    public void appendRevocationValues(RevocationValuesImpl revocationValues, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (revocationValues_ != null)
            throw new XMLSignatureException("RevocationValues element is already present");
        putChildStructure(revocationValues);
        if (state_>=STATE_MARSHALED)
            revocationValues.marshal(domCryptoContext, getNode(), null);
        revocationValues_ = revocationValues;
    }

    /**
     * This guard is separate from revocationValues_, so both kinds of revocation values can be
     * present together.
     */
    public void appendAttributeRevocationValues(AttributeRevocationValuesImpl attributeRevocationValues, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (attributeRevocationValues_ != null)
            throw new XMLSignatureException("AttributeRevocationValues element is already present");
        putChildStructure(attributeRevocationValues);
        if (state_>=STATE_MARSHALED)
            attributeRevocationValues.marshal(domCryptoContext, getNode(), null);
        attributeRevocationValues_ = attributeRevocationValues;
    }

    public void appendAttributeCertificateRefs(AttributeCertificateRefsImpl attributeCertificateRefs, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (attributeCertificateRefs_ != null)
            throw new XMLSignatureException("AttributeCertificateRefs element is already present");
        putChildStructure(attributeCertificateRefs);
        if (state_>=STATE_MARSHALED)
            attributeCertificateRefs.marshal(domCryptoContext, getNode(), null);
    }

    public void appendAttributeRevocationRefs(AttributeRevocationRefsImpl attributeRevocationRefs, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (attributeRevocationRefs_ != null)
            throw new XMLSignatureException("AttributeRevocationRefs element is already present");
        putChildStructure(attributeRevocationRefs);
        if (state_>=STATE_MARSHALED)
            attributeRevocationRefs.marshal(domCryptoContext, getNode(), null);
    }

    /**
     * The guard uses attrAuthoritiesCertValues_, the field that putChildStructure tests before
     * certificateValues_.
     */
    public void appendAttributeAuthorityCertificateValues(AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        if (attrAuthoritiesCertValues_ != null)
            throw new XMLSignatureException("AttrAuthoritiesCertValues element is already present");
        putChildStructure(attrAuthoritiesCertValues);
        if (state_>=STATE_MARSHALED)
            attrAuthoritiesCertValues.marshal(domCryptoContext, getNode(), null);
        attrAuthoritiesCertValues_ = attrAuthoritiesCertValues;
    }

    /**
     * Any number of archive time-stamps may be appended, since no duplicate check is made.
     */
    public void appendArchiveTimeStamp(ArchiveTimeStampImpl archiveTimeStamp, DOMCryptoContext domCryptoContext) throws MarshalException, XMLSignatureException {
        putChildStructure(archiveTimeStamp);
        if (state_>=STATE_MARSHALED)
            archiveTimeStamp.marshal(domCryptoContext, getNode(), null);
    }

    public UnsignedSignaturePropertiesImpl(DOMCryptoContext domCryptoContext,
            Node node) throws MarshalException {
        super(node);
        // putChildStructure writes into these lists and into children_, so all of them are created
        // before the context check and the call to unmarshal.
        counterSignatures_ = new ArrayList();
        signatureTimeStamps_ = new ArrayList();
        refsTimeStamps_ = new ArrayList();
        archiveTimeStamps_ = new ArrayList();
        children_ = new StructureList(this);
        if (domCryptoContext == null)
            throw new NullPointerException("Argument 'context' must not be null");
        else {
            unmarshal(domCryptoContext);
            return;
        }
    }

    public UnsignedSignaturePropertiesImpl(List counterSignatures,
            List signatureTimeStamps,
            CompleteCertificateRefsImpl completeCertificateRefs,
            CompleteRevocationRefsImpl completeRevocationRefs,
            AttributeCertificateRefsImpl attributeCertificateRefs,
            AttributeRevocationRefsImpl attributeRevocationRefs,
            List refsTimeStamps, 
            CertificateValuesImpl certificateValues,
            RevocationValuesImpl revocationValues,
            AttrAuthoritiesCertValuesImpl attrAuthoritiesCertValues,
            AttributeRevocationValuesImpl attributeRevocationValues,
            List archiveTimeStamps, String id) {
        // children_ is filled in a fixed order: counter-signatures, signature time-stamps, the
        // four ref structures, refs time-stamps, certificate values, revocation values,
        // attribute-authority values, attribute revocation values, and archive time-stamps. That
        // fixed order becomes the marshalling order.
        counterSignatures_ = new ArrayList();
        signatureTimeStamps_ = new ArrayList();
        refsTimeStamps_ = new ArrayList();
        archiveTimeStamps_ = new ArrayList();
        children_ = new StructureList(this);

        // A non-null list becomes the field itself, with no copy, and all its items are added to
        // children_. A null list keeps the fresh empty one.
        if (counterSignatures != null) {
            counterSignatures_ = counterSignatures;
            StructureList.addAllElementsTo(children_, counterSignatures_);
        } 
        
        if (signatureTimeStamps != null) {
            signatureTimeStamps_ = signatureTimeStamps;
            StructureList.addAllElementsTo(children_, signatureTimeStamps_);
        }
        // Single structures go straight into their fields and into children_ without passing
        // through putChildStructure. No duplicate check or local-name test applies, and null
        // arguments are passed to StructureList as given.
        completeCertificateRefs_ = completeCertificateRefs;
        StructureList.addElementTo(children_, completeCertificateRefs_);
        completeRevocationRefs_ = completeRevocationRefs;
        StructureList.addElementTo(children_, completeRevocationRefs_);
        attributeCertificateRefs_ = attributeCertificateRefs;
        StructureList.addElementTo(children_, attributeCertificateRefs_);
        attributeRevocationRefs_ = attributeRevocationRefs;
        StructureList.addElementTo(children_, attributeRevocationRefs_);

        if (refsTimeStamps != null) {
            refsTimeStamps_ = refsTimeStamps;
            StructureList.addAllElementsTo(children_, refsTimeStamps_);
        }
        
        certificateValues_ = certificateValues;
        StructureList.addElementTo(children_, certificateValues_);
        revocationValues_ = revocationValues;
        StructureList.addElementTo(children_, revocationValues);
        attrAuthoritiesCertValues_ = attrAuthoritiesCertValues;
        StructureList.addElementTo(children_, (DOMStructure) attrAuthoritiesCertValues_);
        attributeRevocationValues_ = attributeRevocationValues;
        StructureList.addElementTo(children_, (DOMStructure) attributeRevocationValues_);

        if (archiveTimeStamps != null) {
            archiveTimeStamps_ = archiveTimeStamps;
            StructureList.addAllElementsTo(children_, archiveTimeStamps_);
        }
        id_ = id;
    }

    /**
     * Starts with every list empty, every single-valued field null and children_ ready, so the
     * append methods can fill it in any order. The relative order of the appends becomes the
     * marshalling order.
     */
    public UnsignedSignaturePropertiesImpl(String id) {
        counterSignatures_ = new ArrayList();
        signatureTimeStamps_ = new ArrayList();
        refsTimeStamps_ = new ArrayList();
        archiveTimeStamps_ = new ArrayList();
        id_ = id;
        children_ = new StructureList(this);
    }
    
}
