/*
 * Adds XAdES qualifying properties to a DOM XML signature. On unmarshal or construction it finds
 * the QualifyingProperties inside a ds:Object and keeps it in qualifyingProperties_. generateCore
 * does the signing work in a fixed order: manifest references, ordinary SignedInfo references,
 * data object time stamps, the SignedProperties reference, the signature value, and then counter
 * signatures and unsigned time stamps. After signing, the public append methods extend the
 * signature with unsigned properties. Each one checks its arguments, the context type and the
 * state, then uses ensureUnsignedSignatureProperties to create the missing QualifyingProperties,
 * UnsignedProperties and UnsignedSignatureProperties levels. Each time stamp appender inserts its
 * element and then produces the stamp while DOMUtils has distributed the signature element's
 * namespace declarations.
 */
package iaik.xml.crypto.xades.impl.dom;

import iaik.xml.crypto.dsig.ManifestImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.dsig.XMLSignatureImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;
import iaik.xml.crypto.xades.AttributeCertificateRefs;
import iaik.xml.crypto.xades.AttributeRevocationRefs;
import iaik.xml.crypto.xades.AttributeRevocationValues;
import iaik.xml.crypto.xades.CertificateValues;
import iaik.xml.crypto.xades.CompleteCertificateRefs;
import iaik.xml.crypto.xades.CompleteRevocationRefs;
import iaik.xml.crypto.xades.CounterSignature;
import iaik.xml.crypto.xades.QualifyingProperties;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;
import iaik.xml.crypto.xades.RevocationValues;
import iaik.xml.crypto.xades.SigAndRefsTimeStamp;
import iaik.xml.crypto.xades.SignatureTimeStamp;
import iaik.xml.crypto.xades.SignedDataObjectProperties;
import iaik.xml.crypto.xades.UnsignedDataObjectProperty;
import iaik.xml.crypto.xades.UnsignedProperties;
import iaik.xml.crypto.xades.UnsignedSignatureProperties;
import iaik.xml.crypto.xades.XAdESSignature;
import iaik.xml.crypto.xades.XMLExtendContext;
import iaik.xml.crypto.xades.impl.dom.properties.ArchiveTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttrAuthoritiesCertValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.AttributeRevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CertificateValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteCertificateRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CompleteRevocationRefsImpl;
import iaik.xml.crypto.xades.impl.dom.properties.CounterSignatureImpl;
import iaik.xml.crypto.xades.impl.dom.properties.QualifyingPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RefsOnlyTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.RevocationValuesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SigAndRefsTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.SignatureTimeStampImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedDataObjectPropertyImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedPropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.UnsignedSignaturePropertiesImpl;
import iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl;
import iaik.xml.crypto.xades.timestamp.TimeStampProcessor;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * XML signature whose qualifying properties are cached in qualifyingProperties_. Both
 * constructors, unmarshal and appendQualifyingProperties set that cache, and generateCore and the
 * append methods read it.
 */
public class XAdESSignatureImpl extends XMLSignatureImpl implements XAdESSignature {

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dsig.XMLSignatureImpl#unmarshal(javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  public void unmarshal(DOMCryptoContext context) throws MarshalException {
    // findQualifyingProperties scans objects_, so it can only run after the superclass has
    // unmarshalled the element. The result is null when no ds:Object holds a
    // QualifyingPropertiesImpl.
    super.unmarshal(context);
    qualifyingProperties_ = findQualifyingProperties();
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#getQualifyingPropertiesReferences()
   */
  public List getQualifyingPropertiesReferences() {
    return null;
  }

  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.XAdESSignature#getQualifyingProperties()
   */
  public QualifyingProperties getQualifyingProperties() {
    // Returns the cached instance without searching again. It is null until a QualifyingProperties
    // has been found or appended.
    return qualifyingProperties_;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.dsig.XMLSignatureImpl#generateCore(javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  protected void generateCore(DOMCryptoContext context) throws MarshalException, XMLSignatureException {
    // generate the references of all manifests first
    for (Iterator i = objects_.iterator(); i.hasNext();) {
      // Manifest references are digested before any SignedInfo reference. A SignedInfo reference
      // that covers a ds:Manifest then digests it with its DigestValues already filled in.
      XMLObject xmlObject = (XMLObject) i.next();
      for (Iterator iter = xmlObject.getContent().iterator(); iter.hasNext();) {
        Object o = iter.next();
        // Only ManifestImpl content is processed here; all other object content,
        // QualifyingProperties included, is left for the later steps.
        if (o instanceof ManifestImpl) {
          ((ManifestImpl) o).generateReferences(context);
        }
      }
    }
    // generate all references except the xades:SignedProperties reference
    ReferenceImpl signedPropertiesRef = null;
    int i = 1;
    for (Iterator iter = signedInfo_.getReferences().iterator(); iter.hasNext(); i++) {
      // The cast assumes every SignedInfo reference is a ReferenceImpl; any other type fails with
      // ClassCastException.
      ReferenceImpl reference = (ReferenceImpl) iter.next();
      // the xades:SignedProperties reference is generated after the data object time stamps
      if ("http://uri.etsi.org/01903#SignedProperties".equals(reference.getType())) {
        // This reference is held back because its digest must cover the SignedProperties after the
        // data object time stamps have been written into them. Generating it now would digest
        // content that still changes.
        signedPropertiesRef = reference;
      } else {
        // Every reference of another type is generated here, in SignedInfo order.
        reference.generateReference(context);
      }
    }

    // produce and append the data object time stamps
    SignedDataObjectProperties sdop = null;
    // The assignment inside the condition sets sdop only when QualifyingProperties,
    // SignedProperties and SignedDataObjectProperties all exist. If any level is missing, no data
    // object time stamp is produced.
    if (qualifyingProperties_ != null && qualifyingProperties_.getSignedProperties() != null
        && ((sdop = qualifyingProperties_.getSignedProperties().getSignedDataObjectProperties()) != null)) {
      // AllDataObjectsTimeStamps are produced before IndividualDataObjectsTimeStamps, following
      // the order in which they are added to this list.
      List dataObjectTimeStamps = new ArrayList();
      dataObjectTimeStamps.addAll(sdop.getAllDataObjectsTimeStamps());
      dataObjectTimeStamps.addAll(sdop.getIndividualDataObjectsTimeStamps());

      int j = 1;
      for (Iterator iterator = dataObjectTimeStamps.iterator(); iterator.hasNext(); j++) {
        // Each entry must be an XAdESTimeStampImpl, otherwise the cast throws.
        XAdESTimeStampImpl ts = (XAdESTimeStampImpl) iterator.next();
        // Runs after the ordinary references are generated and before the SignedProperties
        // reference. The stamps are therefore in the DOM when SignedProperties is digested.
        ts.produceAndAppendTimeStamp(context);
      }
    }

    // Null when no SignedInfo reference has the SignedProperties type; in that case nothing more
    // is digested.
    if (signedPropertiesRef != null) {
      signedPropertiesRef.generateReference(context);
    }

    // The signature value is computed only once every reference digest is in place. The unsigned
    // properties that follow are created after it because they work on the finished signature.
    selectKeyAndGenerateSignature(context);

    // add UnsignedProperties, i.e. CounterSignatures, Timestamps (signature, Refs(Only), Archive)
    if (qualifyingProperties_ != null) {
      // Each level of the chain may be missing, and a missing level skips all unsigned work below
      // it.
      UnsignedProperties up = qualifyingProperties_.getUnsignedProperties();
      if (up != null) {
        UnsignedSignatureProperties usp = up.getUnsignedSignatureProperties();
        // Counter signatures are signed before any time stamp is produced, so the stamps that
        // follow are produced with them already in place.
        if (usp != null) {
          // sign the CounterSignature(s)
          for (Iterator iter = usp.getCounterSignatures().iterator(); iter.hasNext();) {
            ((CounterSignatureImpl) iter.next()).sign(context);
          }

          // produce and append all timestamps
          List xadesTimeStamps = new ArrayList();
          // Signature time stamps come first, then getRefsTimeStamps, then archive time stamps.
          // Archive time stamps are last because in XAdES they cover the earlier unsigned
          // properties.
          xadesTimeStamps.addAll(usp.getSignatureTimeStamps());
          xadesTimeStamps.addAll(usp.getRefsTimeStamps());
          xadesTimeStamps.addAll(usp.getArchiveTimeStamps());
          for (Iterator iter = xadesTimeStamps.iterator(); iter.hasNext();) {
            ((XAdESTimeStampImpl) iter.next()).produceAndAppendTimeStamp(context);
          }
        }
      }
    }
  }

  /**
   * Goes through all ds:Objects and checks whether it is a XAdESQualifyingProperties element.
   * 
   * @return a QualifyingPropertiesImpl object or null if no XAdESQualifyingProperties was found
   */
  protected QualifyingPropertiesImpl findQualifyingProperties() {
    // find QualifyingProperties child of any ds:Object
    for (Iterator objIter = objects_.iterator(); objIter.hasNext();) {
      // Every ds:Object is cast to XMLObjectImpl and every content item to XMLStructure; another
      // type throws ClassCastException.
      for (Iterator iter = ((XMLObjectImpl) objIter.next()).getContent().iterator(); iter.hasNext();) {
        XMLStructure childStructure = (XMLStructure) iter.next();
        if (childStructure instanceof QualifyingPropertiesImpl) {
          // The first match in list order is returned, and any further QualifyingProperties are
          // ignored.
          return (QualifyingPropertiesImpl) childStructure;
        }
      }
    }
    // Reached when objects_ is empty or no content item is a QualifyingPropertiesImpl.
    return null;
  }

  /**
   * Ensures that UnsignedSignatureProperties is set as child of UnsignedProperties, as child of QualifyingProperties
   * 
   * @return the UnsignedSignatureProperties instance that has been set before
   * @throws XMLSignatureException
   * @throws MarshalException
   */
  protected UnsignedSignaturePropertiesImpl ensureUnsignedSignatureProperties(DOMCryptoContext context)
      throws XMLSignatureException, MarshalException {
    // if no QualifyingProperties no UnsignedProperties can be there as well => create one
    if (qualifyingProperties_ == null) {
      // appendQualifyingProperties either sets qualifyingProperties_ or throws, so the dereference
      // on the next line cannot meet null.
      appendQualifyingProperties(context);
    }
    // The cast requires the stored UnsignedProperties to be an UnsignedPropertiesImpl.
    UnsignedPropertiesImpl up = (UnsignedPropertiesImpl) qualifyingProperties_.getUnsignedProperties();
    if (up == null) {
      // An empty UnsignedProperties with all three children null is created and then attached
      // under QualifyingProperties in the DOM.
      up = new UnsignedPropertiesImpl(null, null, null);
      qualifyingProperties_.appendUnsignedProperties(up, context);
    }
    UnsignedSignaturePropertiesImpl usp = (UnsignedSignaturePropertiesImpl) up.getUnsignedSignatureProperties();
    if (usp == null) {
      // Same pattern one level down: an empty UnsignedSignatureProperties is created and attached
      // under UnsignedProperties.
      usp = new UnsignedSignaturePropertiesImpl(null);
      up.appendUnsignedSignatureProperties(usp, context);
    }
    // Levels that already exist are reused, so repeated calls return the same instance and never
    // add duplicate elements.
    return usp;
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendValidationValues(iaik.xml.crypto.xades.
   * CertificateValues, iaik.xml.crypto.xades.RevocationValues, iaik.xml.crypto.xades.AttrAuthoritiesCertValues,
   * iaik.xml.crypto.xades.AttributeRevocationValues, iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendValidationValues(CertificateValues certificateValues, RevocationValues revocationValues,
      AttrAuthoritiesCertValues attrAuthoritiesCertValues,
      AttributeRevocationValues attributeRevocationValues, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    // At least one value container is required, and every non-null one is appended on its own.
    if (certificateValues == null && revocationValues == null && attrAuthoritiesCertValues == null && attributeRevocationValues == null) {
      throw new NullPointerException("At least one of \"certificateValues\", \"revocationValues\", "
          + "\"attrAuthoritiesCertValues\" and \"attributeRevocationValues\" must not be null.");
    }
    // instanceof is false for null, so a null context is rejected here with MarshalException
    // rather than NullPointerException.
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // Unsigned properties may only be added once state_ reaches STATE_SIGNED, which the messages
    // tie to a signed signature.
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before validation values can be appended.");
    }
    // The QualifyingProperties chain is created only after all checks pass, so a rejected call
    // leaves the DOM unchanged.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    if (certificateValues != null) {
      // Elements are appended in this order: certificate values, revocation values, attribute
      // authority certificate values, attribute revocation values.
      usp.appendCertificateValues((CertificateValuesImpl) certificateValues, (DOMCryptoContext) context);
    }
    if (revocationValues != null) {
      usp.appendRevocationValues((RevocationValuesImpl) revocationValues, (DOMCryptoContext) context);
    }
    if (attrAuthoritiesCertValues != null) {
      usp.appendAttributeAuthorityCertificateValues((AttrAuthoritiesCertValuesImpl) attrAuthoritiesCertValues, (DOMCryptoContext) context);
    }
    if (attributeRevocationValues != null) {
      usp.appendAttributeRevocationValues((AttributeRevocationValuesImpl) attributeRevocationValues, (DOMCryptoContext) context);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendValidationRefsTimeStamp(iaik.xml.crypto.xades.SigAndRefsTimeStamp,
   * iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendValidationRefsTimeStamp(SigAndRefsTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    // Checks run in this order: null arguments, DOM context, TimeStampProcessor, signed state. The
    // first one that fails decides which exception is thrown.
    if (timeStamp == null) {
      throw new NullPointerException("Argument \"timeStamp\" must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // The processor is looked up under this key in the context. A missing entry is null, which is
    // not a TimeStampProcessor, so it is rejected the same way as a wrong type.
    if (!((context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor")) instanceof TimeStampProcessor)) {
      throw new XMLSignatureException("TimeStampProcessor must be put into XMLCryptoContext");
    }
    // STATE_SIGNED is required because the stamp is produced over an existing signature.
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before a SigAndRefsTimeStamp can be appended.");
    }
    // The SigAndRefsTimeStamp element is appended to the tree before its time stamp value is
    // produced below.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    usp.appendSigAndRefsTimeStamp((SigAndRefsTimeStampImpl) timeStamp, (DOMCryptoContext) context);

    // produce the time stamp while the namespace declarations are distributed, then withdraw them
    List pns = DOMUtils.distributeNSDeclarations((Element) getNode());
    // The finally block withdraws the distributed declarations even when producing the stamp
    // throws. This leaves the signature element's declarations as they were.
    try {
      ((SigAndRefsTimeStampImpl) timeStamp).produceAndAppendTimeStamp((DOMCryptoContext) context);
    } finally {
      // pns is the list returned by distributeNSDeclarations, which the withdraw call needs to
      // undo exactly those declarations.
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), pns);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendValidationRefsTimeStamp(iaik.xml.crypto.xades.RefsOnlyTimeStamp,
   * iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendValidationRefsTimeStamp(RefsOnlyTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    // Overload for RefsOnlyTimeStamp; the compile-time type of the argument chooses between this
    // method and the SigAndRefsTimeStamp one.
    if (timeStamp == null) {
      throw new NullPointerException("Argument \"timeStamp\" must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // The same context key and TimeStampProcessor type are required as for the other time stamp
    // appenders.
    if (!((context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor")) instanceof TimeStampProcessor)) {
      throw new XMLSignatureException("TimeStampProcessor must be put into XMLCryptoContext");
    }
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before a RefsOnlyTimeStamp can be appended.");
    }
    // The RefsOnlyTimeStamp element is appended first, then filled while namespace declarations
    // are distributed.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    usp.appendRefsOnlyTimeStamp((RefsOnlyTimeStampImpl) timeStamp, (DOMCryptoContext) context);

    // produce the time stamp while the namespace declarations are distributed, then withdraw them
    List pns = DOMUtils.distributeNSDeclarations((Element) getNode());
    // The try/finally guarantees the withdraw step runs whether or not production succeeds.
    try {
      ((RefsOnlyTimeStampImpl) timeStamp).produceAndAppendTimeStamp((DOMCryptoContext) context);
    } finally {
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), pns);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendValidationRefs(iaik.xml.crypto.xades. CompleteCertificateRefs,
   * iaik.xml.crypto.xades.CompleteRevocationRefs, iaik.xml.crypto.xades.AttributeCertificateRefs,
   * iaik.xml.crypto.xades.AttributeRevocationRefs, iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendValidationRefs(CompleteCertificateRefs completeCertificateRefs,
      CompleteRevocationRefs completeRevocationRefs, AttributeCertificateRefs attributeCertificateRefs,
      AttributeRevocationRefs attributeRevocationRefs, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    // At least one reference container is required; any combination of nulls is accepted as long
    // as one is set.
    if (completeCertificateRefs == null && completeRevocationRefs == null && attributeCertificateRefs == null && attributeRevocationRefs == null) {
      throw new NullPointerException("At least one of \"completeCertificateRefs\", \"completeRevocationRefs\", "
          + "\"attributeCertificateRefs\" and \"attributeRevocationRefs\" must not be null.");
    }
    // Unlike appendValidationValues, a null context is rejected here with NullPointerException
    // before the DOM type check.
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // No TimeStampProcessor is needed because references are only appended and nothing is time
    // stamped.
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before validation data references can be appended.");
    }
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    if (completeCertificateRefs != null) {
      // Appended in this order: complete certificate refs, complete revocation refs, attribute
      // certificate refs, attribute revocation refs.
      usp.appendCompleteCertificateRefs((CompleteCertificateRefsImpl) completeCertificateRefs, (DOMCryptoContext) context);
    }
    if (completeRevocationRefs != null) {
      usp.appendCompleteRevocationRefs((CompleteRevocationRefsImpl) completeRevocationRefs, (DOMCryptoContext) context);
    }
    if (attributeCertificateRefs != null) {
      usp.appendAttributeCertificateRefs((AttributeCertificateRefsImpl) attributeCertificateRefs, (DOMCryptoContext) context);
    }
    if (attributeRevocationRefs != null) {
      usp.appendAttributeRevocationRefs((AttributeRevocationRefsImpl) attributeRevocationRefs, (DOMCryptoContext) context);
    }
  }

  /**
   * Builds the QualifyingProperties and UnsignedProperties levels as
   * ensureUnsignedSignatureProperties does, but ends at UnsignedDataObjectProperties instead of
   * UnsignedSignatureProperties.
   */
  public void appendUnsignedDataObjectProperty(UnsignedDataObjectProperty property, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    if (qualifyingProperties_ == null) {
      // appendQualifyingProperties still needs a non-null context and at least STATE_MARSHALED,
      // and it throws otherwise.
      appendQualifyingProperties((DOMCryptoContext) context);
    }
    UnsignedPropertiesImpl up = (UnsignedPropertiesImpl) qualifyingProperties_.getUnsignedProperties();
    if (up == null) {
      up = new UnsignedPropertiesImpl(null, null, null);
      qualifyingProperties_.appendUnsignedProperties(up, (DOMCryptoContext) context);
    }
    UnsignedDataObjectPropertiesImpl udop = (UnsignedDataObjectPropertiesImpl) up.getUnsignedDataObjectProperties();
    // When no container exists, it is created already holding the property and appended in one
    // step, so the property is not appended a second time.
    if (udop == null) {
      List p = new ArrayList();
      p.add(property);
      udop = new UnsignedDataObjectPropertiesImpl(p, null);
      up.appendUnsignedDataObjectProperties(udop, (DOMCryptoContext) context);
    } else {
      // Otherwise the property, which must be an UnsignedDataObjectPropertyImpl, is added to the
      // existing container.
      udop.appendUnsignedDataObjectProperty((UnsignedDataObjectPropertyImpl) property, (DOMCryptoContext) context);
    }
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendSignatureTimeStamp(iaik.xml.crypto.xades.SignatureTimeStamp,
   * iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendSignatureTimeStamp(SignatureTimeStamp signatureTimeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    if (signatureTimeStamp == null) {
      throw new NullPointerException("Argument \"signatureTimeStamp\" must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // The stamp is produced inside this call, so a TimeStampProcessor must be present in the
    // context before anything is appended.
    if (!((context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor")) instanceof TimeStampProcessor)) {
      throw new XMLSignatureException("TimeStampProcessor must be put into XMLCryptoContext");
    }
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before a SignatureTimeStamp can be appended.");
    }
    // Missing QualifyingProperties levels are created only after every check has passed.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    usp.appendSignatureTimeStamp((SignatureTimeStampImpl) signatureTimeStamp, (DOMCryptoContext) context);

    // produce the time stamp while the namespace declarations are distributed, then withdraw them
    List pns = DOMUtils.distributeNSDeclarations((Element) getNode());
    // Production runs between distributing and withdrawing the namespace declarations, and the
    // finally block always withdraws them.
    try {
      ((SignatureTimeStampImpl) signatureTimeStamp).produceAndAppendTimeStamp((DOMCryptoContext) context);
    } finally {
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), pns);
    }
  }

  /**
   * Appends the QualifyingProperties object to the signature where only the mandatory Target attribute will be set.
   * 
   * @param context
   *          XML marshalling context (see {@link DOMCryptoContext DOMCryptoContext}).
   * 
   * @throws XMLSignatureException
   *           if appending goes wrong
   * @throws MarshalException
   *           if data could not be marshalled successfully
   * 
   */
  protected void appendQualifyingProperties(DOMCryptoContext context) throws XMLSignatureException,
      MarshalException {
    // An explicit check, because the DOM work below would otherwise fail at a later and less clear
    // point.
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    // The QualifyingProperties is written into the signature's DOM node, which only exists once
    // the signature has been marshaled.
    if (state_ < STATE_MARSHALED) {
      throw new XMLSignatureException(
          "QualifyingProperties can only be appended after the signature has been marshaled");
    }
    // check whether an Id has already been set. add it for target attribute, if possible
    if (id_ == null) {
      // create some random Id
      id_ = new StringBuffer("Signature-").append(Utils.randomId(5)).toString();
      // set it in dom
      Attr a = marshalIDAttribute(context, (Element) getNode());
      ((Element)getNode()).setAttributeNodeNS(a);
    }
    
    // generate instances
    qualifyingProperties_ = new QualifyingPropertiesImpl(null, null, new StringBuffer("#").append(id_)
        .toString(), null);
    // Target is "#" followed by the signature Id; for example, Id "Sig1" gives Target "#Sig1".
    // This is why a missing Id is generated and written on the signature element first.
    List qualProps = new ArrayList();
    qualProps.add(qualifyingProperties_);
    // The new QualifyingProperties is the only content of a fresh ds:Object; the other constructor
    // arguments are null.
    XMLObjectImpl xml = new XMLObjectImpl(qualProps, null, null, null);
    putChildStructure(xml);
    // generate DOM
    xml.marshal(context, this.getNode(), null);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendCounterSignature(iaik.xml.crypto.xades. CounterSignature,
   * iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendCounterSignature(CounterSignature counterSignature, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    // Null checks come before the DOM type check, so a null context gives NullPointerException
    // rather than MarshalException.
    if (counterSignature == null) {
      throw new NullPointerException("Argument \"counterSignature\" must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // The signed state is required before a counter signature is added to the unsigned properties.
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before a CounterSignature can be appended.");
    }
    // The counter signature is appended as given; no sign call is made in this method.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    usp.appendCounterSignature((CounterSignatureImpl) counterSignature, (DOMCryptoContext) context);
  }

  /*
   * (non-Javadoc)
   * 
   * @see iaik.xml.crypto.xades.XAdESSignature#appendArchiveTimeStamp(iaik.xml.crypto.xades.ArchiveTimeStamp,
   * iaik.xml.crypto.xades.XMLExtendContext)
   */
  public void appendArchiveTimeStamp(ArchiveTimeStamp timeStamp, XMLExtendContext context)
      throws XMLSignatureException, MarshalException {
    if (timeStamp == null) {
      throw new NullPointerException("Argument \"timeStamp\" must not be null.");
    }
    if (context == null) {
      throw new NullPointerException("Argument \"context\" must not be null.");
    }
    if (!(context instanceof DOMCryptoContext)) {
      throw new MarshalException("Element supports the DOM marshal mechanism only.");
    }
    // Archive time stamps also need the TimeStampProcessor in the context, because the stamp is
    // produced inside this call.
    if (!((context.get("iaik.xml.crypto.xades.timestamp.TimeStampProcessor")) instanceof TimeStampProcessor)) {
      throw new XMLSignatureException("TimeStampProcessor must be put into XMLCryptoContext");
    }
    if (state_ < STATE_SIGNED) {
      throw new XMLSignatureException(
          "The XAdESSignature has to be signed before a ArchiveTimeStamp can be appended.");
    }
    // The ArchiveTimeStamp element is placed under UnsignedSignatureProperties before its value is
    // produced.
    UnsignedSignaturePropertiesImpl usp = ensureUnsignedSignatureProperties((DOMCryptoContext) context); // usp not
                                                                                                         // null
    usp.appendArchiveTimeStamp((ArchiveTimeStampImpl) timeStamp, (DOMCryptoContext) context);

    // produce the time stamp while the namespace declarations are distributed, then withdraw them
    List pns = DOMUtils.distributeNSDeclarations((Element) getNode());
    // The declarations are withdrawn in the finally block, whether or not production throws.
    try {
      ((ArchiveTimeStampImpl) timeStamp).produceAndAppendTimeStamp((DOMCryptoContext) context);
    } finally {
      DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), pns);
    }
  }

  /**
   * Creates a {@link iaik.xml.crypto.xades.XAdESSignature XAdESSignature} object by unmarshalling an XML signature
   * from the given Node.
   * 
   * @param context
   *          the XML marshalling context
   * @param node
   *          the Node containing the XML signature (usually this is the Node of the root element "Signature").
   * 
   * @throws MarshalException
   *           in case of a problem during unmarshalling
   */
  public XAdESSignatureImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The node is passed to the superclass before the context is checked, so a null context is
    // only rejected after that call.
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    // objects_ starts as an empty list before unmarshal runs, so the scan in
    // findQualifyingProperties has a list to iterate.
    objects_ = new ArrayList();
    // The unmarshal override runs here, after field initialisation, so the qualifyingProperties_
    // value it sets is kept.
    unmarshal(context);
  }

  /**
   * Constructs a new XAdESSignature. This Constructor
   * corresponds to the {#iaik.xml.crypto.dsig.XMLSignatureImpl#XMLSignatureImpl(SignedInfoImpl,
   * KeyInfo, List, String, String) XMLSignatureImpl} constructor. The difference is that the qualifyingProperties_ member
   * variable is set to the object list item which contains an QualifyingProperties object.
   * 
   * @param signedInfo
   *          SignedInfo of the signature.
   * @param keyInfo
   *          KeyInfo of the signature.
   * @param objects
   *          list of objects of the signature.
   * @param id
   *          ID attribute of the signature.
   * @param sigValueId
   *          ID attribute of the signature value.
   */
  public XAdESSignatureImpl(SignedInfoImpl signedInfo, KeyInfo keyInfo, List objects, String id,
      String sigValueId) {
    super(signedInfo, keyInfo, objects, id, sigValueId);
    // Scans the objects list handed to the superclass, so a QualifyingProperties already placed in
    // a ds:Object is picked up without marshalling.
    qualifyingProperties_ = findQualifyingProperties();
  }

  /**
   * The explicit null initialiser runs right after the superclass constructor returns and before
   * each constructor body. Values set at the end of either constructor therefore survive, while a
   * value set during the superclass constructor would be reset to null.
   */
  protected QualifyingPropertiesImpl qualifyingProperties_ = null;

}
