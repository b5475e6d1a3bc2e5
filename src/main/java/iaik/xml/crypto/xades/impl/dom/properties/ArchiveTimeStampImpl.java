package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.dsig.ReferenceImpl;
import iaik.xml.crypto.dsig.SignedInfoImpl;
import iaik.xml.crypto.dsig.XMLObjectImpl;
import iaik.xml.crypto.dsig.keyinfo.KeyInfoImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.ArchiveTimeStamp;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.InputStream;
import java.io.SequenceInputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link ArchiveTimeStamp} interface.
 * 
 * @see iaik.xml.crypto.xades.ArchiveTimeStamp
 */
public class ArchiveTimeStampImpl extends XAdESTimeStampImpl
    implements ArchiveTimeStamp
{
  
  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#buildIncludesInput(javax.xml.crypto.dom.DOMCryptoContext)
   */
  @Override
  InputStream buildIncludesInput(DOMCryptoContext context)
    throws XMLSignatureException
  {
    // The parts are concatenated in a fixed order: references, SignedInfo, SignatureValue,
    // KeyInfo, earlier properties or includes, then the unreferenced Object elements. Changing the
    // order changes the time-stamped octets.
    Vector inputs = new Vector();
    // include the input of all references, including those to SignedProperties
    inputs.add(AllDataObjectsTimeStampImpl.buildTimeStampInput(this, false, context));
    
    // get the XML structure of the parent signature
    QualifyingPropertiesImpl qProps =
        XadesDOMStructure.getParentQualifyingPropertiesOf(this);
    // The casts expect the DOM implementations; another SignedInfo or KeyInfo implementation
    // causes a ClassCastException.
    Node signedInfoNode =
        ((SignedInfoImpl) qProps.getTargetSignature().getSignedInfo()).getNode();
    
    // canonicalize ds:SignedInfo
    Data sigData = null;
    try {
      sigData = getCanonicalizationMethod().transform(
          new DOMNodeSetData(new Traverser(signedInfoNode, true, true)), context);
    } catch (NoSuchAlgorithmException e) {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    } catch (TransformException e) {
      throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
    }
    
    // Canonicalization output is taken to be an octet stream.
    inputs.add(((OctetStreamData)sigData).getOctetStream());
    
    inputs.add(canonicalizeTargetSignatureValueElement(context));
    
    // canonicalize ds:KeyInfo, if present (it is optional)
    KeyInfoImpl keyInfo = (KeyInfoImpl) qProps.getTargetSignature().getKeyInfo();
    if (keyInfo != null) {
      Node keyInfoNode = keyInfo.getNode();
      
      Data keyData = null;
      try {
        keyData = getCanonicalizationMethod().transform(
            new DOMNodeSetData(new Traverser(keyInfoNode, true, true)), context);
      } catch (NoSuchAlgorithmException e) {
        throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
      } catch (TransformException e) {
        throw new XMLSignatureException("Failed to build time-stamp input. " + e.getMessage(), e);
      }
      
      inputs.add(((OctetStreamData)keyData).getOctetStream());
    }
    
    // With no Include elements the preceding unsigned properties are used instead.
    if (includes_.isEmpty())
      // no includes: add the input of the preceding properties
      inputs.add(super.buildPreviousSiblingsInput(context));
    else
      // canonicalize and add content of <Include> elements
      inputs.add(super.buildIncludesInput(context));
    
    // collect the ds:Object elements of the signature
    List allSignedObjects = new ArrayList();
    // The copy keeps the signature's own object list unchanged while entries are removed below.
    for (Iterator iter = getTargetSignature(context).getObjects().iterator(); iter.hasNext();)
      allSignedObjects.add(iter.next());
    
    // replace each object by its node
    for (ListIterator i = allSignedObjects.listIterator(); i.hasNext();)
      i.set(((XMLObjectImpl)i.next()).getNode());
    
    // remove the covered object that contains this property completely
    Node rootNode = qProps.getNode().getParentNode(); // object to exclude
    // The Object holding these qualifying properties is left out of the trailing part; if it is
    // not among the signature's objects, the time-stamp does not belong to this signature.
    if (!allSignedObjects.remove(rootNode))
      throw new XMLSignatureException("ArchiveTimestamp is not inside the " +
          "covered Signature");
    
    // remove all objects covered by a reference
    List allReferences =
        getTargetSignature(context).getSignedInfo().getReferences();
    
    // Falls back to the default dereferencer so raw dereferencing works without a context
    // dereferencer.
    URIDereferencer mainDereferencer = context.getURIDereferencer();
    if (null == mainDereferencer)
      mainDereferencer = new URIDereferencerImpl();
    
    for (ListIterator iter = allReferences.listIterator(); iter.hasNext();)
    {
      ReferenceImpl ref = (ReferenceImpl) iter.next();
      Data dereferencedData = null;
      Data transformedData = null;
      try {
        // Both the untransformed and the transformed result are needed: the first for the
        // SignedProperties check, the second for object removal.
        dereferencedData = mainDereferencer.dereference(ref, context);
        transformedData = ref.dereference(context);
      } catch (URIReferenceException e) {
        throw new XMLSignatureException("Could not dereference", e);
      } catch (TransformException e) {
        throw new XMLSignatureException("Could not transform", e);
      }
      
      // check for correct signed properties reference ...
      if (ref.getType() != null && ref.getType().equals("http://uri.etsi.org/01903#SignedProperties")) {
        // check if the uri points to the signed properties of this qualifying properties
        Node referenceNode = (Node) ((DOMNodeSetData)dereferencedData).iterator().next(); 
        // The SignedProperties reference must resolve to exactly this qualifying properties'
        // SignedProperties node, compared by identity.
        Node signedPropertiesNode = ((SignedPropertiesImpl)qProps.getSignedProperties()).getNode();
        // the uri in the reference should return the signed properties element 
        if (referenceNode != signedPropertiesNode)
          throw new XMLSignatureException(
              "ds:Reference with type=http://uri.etsi.org/01903#SignedProperties" + 
              "does not reference SignedProperties"); 
        // got the correct node, but is it in the signature we validate? 
        Node objNode = signedPropertiesNode.getParentNode();
        // Walks up to the enclosing ds:Object. There is no null guard, so a SignedProperties node
        // outside any Object ends in a NullPointerException.
        while (!objNode.getLocalName().equals("Object") || 
            !objNode.getNamespaceURI().equals("http://www.w3.org/2000/09/xmldsig#")) 
          objNode = objNode.getParentNode();
        // if this qualifying properties belongs to the signature, that contains 
        // the reference, rootNode and objNode should be equal
        if (rootNode != objNode)
          throw new XMLSignatureException(
              "ds:Reference with type=http://uri.etsi.org/01903#SignedProperties" + 
              "references SignedProperties not in the signature");  
      } // done, reference to SignedProperties in Object 
      
      // Transformed node sets take precedence; the raw dereference result is used only when the
      // transformed data is not a node set. Octet data removes no objects.
      if (transformedData instanceof DOMNodeSetData) {
        for (Iterator iter2 = ((DOMNodeSetData)transformedData).iterator();
            iter2.hasNext();)
        {
          Object n = iter2.next();
          // Only the Object nodes themselves match here, since the list holds Object nodes and not
          // their descendants.
          int pos = allSignedObjects.indexOf(n);
          if (pos != -1)
            allSignedObjects.remove(pos);
        }
        // process all objects referenced in transformed data 
      } else if (dereferencedData instanceof DOMNodeSetData) {
        for (Iterator iter2 = ((DOMNodeSetData)dereferencedData).iterator();
            iter2.hasNext();)
        {
          Object n = iter2.next();
          int pos = allSignedObjects.indexOf(n);
          if (pos != -1)
            allSignedObjects.remove(pos);
        }
        // process all objects referenced in non transformed data 
      }
    }
    
    Data data = null;
    
    // Each remaining Object, in document order from the signature, is canonicalized separately and
    // appended.
    for (Iterator iter = allSignedObjects.iterator(); iter.hasNext();)
    {
      Node obj = (Node) iter.next();
      try
      {
        data = getCanonicalizationMethod().transform(
            new DOMNodeSetData(new Traverser(obj, true, true)),
            context);
      }
      catch (NoSuchAlgorithmException e)
      {
        throw new XMLSignatureException("Could not canonicalize", e);
      }
      catch (TransformException e)
      {
        throw new XMLSignatureException("Could not canonicalize", e);
      }
      inputs.add(((OctetStreamData)data).getOctetStream());
    }
    return new SequenceInputStream(inputs.elements());
  }

  @Override
  public String getLocalName()
  {
    return "ArchiveTimeStamp";
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsSignatureTimeStamps()
   */
  @Override
  boolean acceptsSignatureTimeStamps()
  {
    // Archive time-stamps accept every kind of preceding property, so each accepts method returns
    // true.
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsSigAndRefsTimeStamps()
   */
  @Override
  boolean acceptsSigAndRefsTimeStamps()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsRevocationValues()
   */
  @Override
  boolean acceptsRevocationValues()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsRefsOnlyTimeStamps()
   */
  @Override
  boolean acceptsRefsOnlyTimeStamps()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsCounterSignatures()
   */
  @Override
  boolean acceptsCounterSignatures()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsCompleteRevocationRefs()
   */
  @Override
  boolean acceptsCompleteRevocationRefs()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsCompleteCertificateRefs()
   */
  @Override
  boolean acceptsCompleteCertificateRefs()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsCertificateValues()
   */
  @Override
  boolean acceptsCertificateValues()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsAttributeRevocationValues()
   */
  @Override
  boolean acceptsAttributeRevocationValues()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsAttributeRevocationRefs()
   */
  @Override
  boolean acceptsAttributeRevocationRefs()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsAttributeCertificateRefs()
   */
  @Override
  boolean acceptsAttributeCertificateRefs()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsAttrAuthoritiesCertValues()
   */
  @Override
  boolean acceptsAttrAuthoritiesCertValues()
  {
    return true;
  }

  /*
   * @see iaik.xml.crypto.xades.impl.dom.properties.XAdESTimeStampImpl#acceptsArchiveTimeStamps()
   */
  @Override
  boolean acceptsArchiveTimeStamps()
  {
    return true;
  }

  /**
   * Unmarshals an <code>ArchiveTimeStamp</code> element from a specified
   * <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>ArchiveTimeStamp</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public ArchiveTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The context check follows the super call, as in the other timestamp constructors.
    super(node);
    if (context == null)
      throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param includes the list of {@link ReferenceImpl} instances with TS
   *          related references. 
   * @param canonicalizationMethod the canonicalization method to compute 
   *          the token validation data. 
   * @param id the ID of the <code>ArchiveTimeStamp</code> element.
   * @param tokenId the Id of the <code>EncapsulatedTimeStamp</code> element,
   *          may be <code>null</code>.
   */
  public ArchiveTimeStampImpl(
      List includes, CanonicalizationMethodImpl canonicalizationMethod, String id, String tokenId)
  {
    // Unlike AllDataObjectsTimeStamp, explicit includes are allowed here.
    super(includes, canonicalizationMethod, id, tokenId);
  }

}
