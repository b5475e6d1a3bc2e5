/*
 * Represents an XML Signature element, either built fresh from a SignedInfo, KeyInfo and object
 * list, or read from an existing DOM node. Signing marshals the element if needed and temporarily
 * distributes namespace declarations. It then fills manifest digests, then SignedInfo digests,
 * selects a key and appends the signature value bytes. Validation checks the SignedInfo references
 * and then the signature value through the key selected from the context. Results are cached in
 * the validated_ flags of this object and of the inner SignatureValueImpl. The inner
 * SignatureValueImpl holds the value bytes and calls back into the outer instance for key
 * selection.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.KeySelectorImpl;
import iaik.xml.crypto.utils.Utils;

import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XMLSignature implementation.
 * 
 */
public class XMLSignatureImpl extends XmldsigDOMStructure implements XMLSignature
{

  /**
   * Indicates whether the signature is valid.
   */
  protected boolean valid_ = true;

  /**
   * The calculated signature value bytes.
   */
  protected byte[] calculatedSignatureValue_;

  /**
   * The key selector result.
   * 
   * @see javax.xml.crypto.KeySelector
   */
  protected KeySelectorResult keySelectorResult_;

  /** List of XMLObjects that belong to the signature */
  protected List objects_;

  /**
   * The KeyInfo that is applied to the signature.
   * 
   * @see javax.xml.crypto.dsig.keyinfo.KeyInfo
   */
  protected KeyInfo keyInfo_;

  /** The signature value */
  protected SignatureValueImpl signatureValue_;

  /** The SignedInfo of the signature */
  protected SignedInfoImpl signedInfo_;

  /**
   * Id of the Signature.
   */
  protected String id_;

  /**
   * Constant indicating the object's state after the signature is
   * unmarshalled or signed.
   */
  public static final int STATE_SIGNED = 4;

  /**
   * Returns false when no value bytes are present; otherwise SignedInfo verifies a cloned copy of
   * the stored bytes against the given key.
   */
  protected boolean validateSignatureValue( XMLValidateContext validationContext, Key key )
    throws XMLSignatureException
  {
    // Check the signature
    if( signatureValue_.getValue() != null ) {
      return signedInfo_.validateSignatureValue( validationContext, signatureValue_.getValue(), key );
    }
    return false;
  }

  /**
   * Once true, validate and validateCore return the cached valid_ without checking again, so a
   * later call with a different context or key selector gets the same answer.
   */
  protected boolean validated_ = false;

  /**
   * A missing SignedInfo or SignatureValue throws rather than returning false. Because the flags
   * are combined with non-short-circuit &=, the signature value is checked even when a reference
   * already failed.
   */
  protected boolean validateCore( XMLValidateContext validationContext )
    throws XMLSignatureException
  {
    if( !validated_ ) {

      // Validate SignedInfo

      boolean valid = true;

      if( signedInfo_ == null ) {
        throw new XMLSignatureException( 
          "Reference Validation failed, SignedInfo element is missing" );
      }
      else {
        // Validate the references
        boolean referencesValid = signedInfo_.validateReferences( validationContext );
        valid &= referencesValid;

        // Check the signature
        if( signatureValue_ == null ) {
          throw new XMLSignatureException( 
            "Signature Validation failed, SignatureValue element is missing" );
        }
        else {
          valid &= selectKeyAndValidateSignature( validationContext );
        }
      }

      valid_ = valid;
      // Reached only when no exception was thrown, so a failed attempt leaves the object
      // unvalidated and a later call runs the checks again.
      validated_ = true;
    }

    return valid_;
  }

  /**
   * The list returned by distributeNSDeclarations must be handed back to
   * withdrawDistributedNSDeclarations so the element's declarations are restored after
   * validateCore.
   */
  public boolean validate( XMLValidateContext validationContext )
    throws XMLSignatureException
  {
    if( !validated_ ) {
      // Namespace declarations are distributed for the time of the validation
      List addedNSDecls = DOMUtils.distributeNSDeclarations( (Element)getNode() );
      try {
        // validate structure
        valid_ = validateCore( validationContext );
      }
      finally {
        // Now here the declaration should be put back
        DOMUtils.withdrawDistributedNSDeclarations( (Element)getNode(), addedNSDecls );
      }
    }
    return valid_;
  }

  /**
   * Only element children are examined; text and comment nodes are skipped, and a null list
   * changes nothing. SignatureValue is matched by local name alone and built directly as the inner
   * class because it needs this outer instance. Other children go through
   * DOMStructure.getInstance, and null results from it are ignored.
   */
  protected void unmarshalStructures( NodeList nodes, DOMCryptoContext context )
    throws MarshalException
  {
    if( nodes == null ) {
      return;
    }

    for( int i = 0; i < nodes.getLength(); i++ ) {
      Node node = nodes.item( i );

      if( node.getNodeType() == Node.ELEMENT_NODE ) {
        if( node.getLocalName().equals( "SignatureValue" ) ) {
          signatureValue_ = new SignatureValueImpl( context, node );
        }
        else {
          DOMStructure structure = DOMStructure.getInstance( node, context );
          if( structure != null ) {
            putChildStructure( structure );
          }
        }
      }
    }
  }

  protected void unmarshalAttributes( NamedNodeMap attributes, DOMCryptoContext context )
    throws MarshalException
  {
    super.unmarshalAttributes( attributes, context );
    // The Id attribute is read after the superclass has processed the attributes, and is kept in
    // id_ for later marshalling.
    id_ = unmarshalIDAttribute( attributes, context, "Id" );
  }

  /**
   * Context defaults are applied before parsing. Setting state_ to STATE_SIGNED (4) means a later
   * sign call skips the state_ < STATE_MARSHALED marshalling step.
   */
  public void unmarshal( DOMCryptoContext context )
    throws MarshalException
  {
    assureDefaults( context );
    // call super method
    super.unmarshal( context );

    state_ = STATE_SIGNED;
  }

  /**
   * The sign-over option is honoured only when the property holds Boolean.TRUE, not a string such
   * as "true". The context must be a DOMSignContext, otherwise the cast throws ClassCastException.
   */
  public void sign( XMLSignContext signContext )
    throws XMLSignatureException, MarshalException
  {
    DOMSignContext context = (DOMSignContext)signContext;
    // Check if signature should be generated over parent element
    Object signOverParentProperty = context.getProperty( "iaik.xml.crypto.dsig.sign-over" );
    boolean signOverParent = Boolean.TRUE.equals( signOverParentProperty );

    if( signOverParent ) {
      // Clearing the marshalling caches is paired with calculateAndMarshalSignatureValue resetting
      // the stored value under the same property, so signing can run again over the parent.
      clearMarshalling();
    }

    // not yet marshalled
    if( state_ < STATE_MARSHALED ) {
      // Marshalling happens only if state_ is still below STATE_MARSHALED; the element is inserted
      // under the context's parent before its next sibling.
      marshal( context, context.getParent(), context.getNextSibling() );
    }

    List addedNSDecls = DOMUtils.distributeNSDeclarations( (Element)getNode() );
    // generate hashes, build structures
    context.put( context, addedNSDecls );
    try {
      generateCore( context );
    }
    finally {
      // Now here the declaration should be put back
      DOMUtils.withdrawDistributedNSDeclarations( (Element)getNode(), addedNSDecls );
    }

    state_ = STATE_SIGNED;
  }

  /**
   * Skipped when the SignatureValue's validated_ flag is set. Its valid_ starts true and is only
   * ever ANDed, so one failed check keeps it false. A KeySelectorException from key selection
   * becomes an XMLSignatureException.
   */
  protected boolean selectKeyAndValidateSignature( XMLValidateContext validationContext )
    throws XMLSignatureException
  {
    if( !signatureValue_.validated_ ) {
      try {
        selectKey( validationContext, KeySelector.Purpose.VERIFY );
      }
      catch( KeySelectorException ex ) {
        throw new XMLSignatureException( "Signature Validation failed, ", ex );
      }

      if( keySelectorResult_ == null ) {
        throw new XMLSignatureException( "Signature Validation failed, the given KeySelector "
          + "returned no valid key" );
      }
      else {
        signatureValue_.valid_ &= validateSignatureValue( validationContext,
          keySelectorResult_.getKey() );
      }
    }
    return signatureValue_.valid_;
  }

  /**
   * Selects the signing key and calculates and marshals the signature value.
   * 
   * @param context The <code>DOMCryptoContext</code> used for signing
   * @throws MarshalException if the signature value could not be marshalled
   * @throws XMLSignatureException if the KeySelector could not find a valid
   *           key
   */
  protected void selectKeyAndGenerateSignature( DOMCryptoContext context )
    throws MarshalException, XMLSignatureException
  {
    try {
      selectKey( context, KeySelector.Purpose.SIGN );
    }
    catch( KeySelectorException ex ) {
      throw new XMLSignatureException( "Signature Generation failed. " + ex.getMessage(), ex );
    }
    // selectKey throws whenever the selector returns null, so only the key inside the result needs
    // a null check here.
    Key key = keySelectorResult_.getKey();
    if( key == null ) {
      throw new XMLSignatureException( "Signature Generation failed. "
        + "The given KeySelector returned no valid key." );
    }

    calculateAndMarshalSignatureValue( context, key );
  }

  /**
   * The selector receives keyInfo_, which may be null, the purpose and the SignedInfo's signature
   * method. The result is kept in keySelectorResult_, which getKeySelectorResult also returns. On
   * a null result from a KeySelectorImpl, its non-empty fail reason replaces the generic message.
   */
  protected void selectKey( XMLCryptoContext context, KeySelector.Purpose purpose )
    throws KeySelectorException, XMLSignatureException
  {
    KeySelector keySelector = context.getKeySelector();
    if( keySelector == null ) {
      throw new XMLSignatureException( "Failed to select key. No KeySelector provided in XMLCryptoContext." );
    }
    keySelectorResult_ = keySelector.select( keyInfo_, purpose, signedInfo_.getSignatureMethod(),
      context );
    if( keySelectorResult_ == null ) {
      String failReason = "KeySelector returned 'null'.";
      if( keySelector instanceof KeySelectorImpl ) {
        String keySelectorFailReason = ((KeySelectorImpl)keySelector).getFailReason();
        if( keySelectorFailReason != null && !(keySelectorFailReason.equals( "" )) ) {
          failReason = keySelectorFailReason;
        }
      }
      throw new XMLSignatureException( "Failed to select key: " + failReason );
    }
  }

  /**
   * Stores an unmarshalled child structure in the matching field.
   * 
   * @see #unmarshalStructures
   */
  protected void putChildStructure( DOMStructure structure )
    throws MarshalException
  {
    // The superclass hook runs first, then the structure is stored by the first matching
    // interface. A second SignedInfo, SignatureValue or KeyInfo replaces the earlier one.
    // XMLObjects are appended in document order, so objects_ must already exist when this runs.
    // The casts require the implementation classes, not just the interfaces.
    super.putChildStructure( structure );

    if( structure instanceof SignedInfo ) {
      signedInfo_ = (SignedInfoImpl)structure;
      return;
    }
    if( structure instanceof SignatureValue ) {
      signatureValue_ = (SignatureValueImpl)structure;
      return;
    }
    if( structure instanceof KeyInfo ) {
      keyInfo_ = (KeyInfo)structure;
      return;
    }
    if( structure instanceof XMLObject ) {
      objects_.add( structure );
      return;
    }
  }

  /**
   * Overrides super's method to create the Id attribute if an Id is set.
   * 
   * @param context The <code>DOMCryptoContext</code>.
   * @param elem The <code>Element</code> whose document creates the attribute.
   * @return The Id attribute if an Id is set. Otherwise, the method
   *         returns <code>null</code>.
   */
  protected Attr marshalIDAttribute( DOMCryptoContext context, Element elem )
  {
    // The superclass result is discarded. The attribute is created without a namespace and
    // returned rather than attached; without an Id the method returns null.
    super.marshalIDAttribute( context, elem );

    // Id
    if( id_ != null ) {
      Attr idAttr = elem.getOwnerDocument().createAttributeNS( "", "Id" );
      idAttr.setValue( id_ );
      return idAttr;
    }
    return null;
  }

  protected void marshalAttributes( DOMCryptoContext context, Element parent )
    throws MarshalException
  {
    super.marshalAttributes( context, parent );

    Document doc = DOMUtils.getOwnerDocument( parent );

    // If the dsig property holds a non-String value, the cast throws before the XAdES property is
    // read, so both stay null. If only the XAdES property is not a String, the dsig value is kept.
    String schemaLocationDsig = null, schemaLocationXades = null;
    try {
      schemaLocationDsig = (String)context.getProperty( "iaik.xml.crypto.dsig.schema-instance" );
      schemaLocationXades = (String)context.getProperty( "iaik.xml.crypto.xades.schema-instance" );
    }
    catch( ClassCastException ex ) {
    }
    if( (schemaLocationDsig != null && schemaLocationDsig.length() > 0)
      || (schemaLocationXades != null && schemaLocationXades.length() > 0) )
    {
      String xsiURI = "http://www.w3.org/2001/XMLSchema-instance";
      // An existing prefix for the XML Schema instance namespace is reused; otherwise "xsi" is
      // registered in the context so the declaration and attribute name agree.
      String xsiPrefix = context.getNamespacePrefix( xsiURI, null );
      if( xsiPrefix == null || xsiPrefix.length() < 1 ) {
        context.putNamespacePrefix( xsiURI, "xsi" );
        xsiPrefix = "xsi";
      }
      DOMUtils.createNSDeclAttribute( context, parent, xsiURI );

      Attr schemaLocAttr = doc.createAttributeNS( xsiURI, xsiPrefix + ":schemaLocation" );
      String schemaLocationValue = "";
      if( schemaLocationDsig != null ) {
        schemaLocationValue = "http://www.w3.org/2000/09/xmldsig# " + schemaLocationDsig;
      }
      schemaLocationValue = schemaLocationValue + (schemaLocationValue.length() > 0 ? " " : "");
      if( schemaLocationXades != null ) {
        schemaLocationValue = schemaLocationValue
          + "http://uri.etsi.org/01903/v1.3.2# " + schemaLocationXades;
      }

      schemaLocAttr.setValue( schemaLocationValue );
      parent.setAttributeNodeNS( schemaLocAttr );
    }
  }

  /**
   * Context defaults are applied before the superclass builds the element and its children.
   */
  public Node marshal( DOMCryptoContext context, Node parent, Node next )
    throws MarshalException
  {
    assureDefaults( context );
    return super.marshal( context, parent, next );
  }

  /**
   * Returns the <code>SignedInfo</code>.
   * 
   * @return the <code>SignedInfo</code> (never <code>null</code>)
   */
  public SignedInfo getSignedInfo()
  {
    return signedInfo_;
  }

  /**
   * Returns the <code>SignatureValue</code>.
   * 
   * @return the <code>SignatureValue</code> (never <code>null</code>)
   */
  public SignatureValue getSignatureValue()
  {
    return signatureValue_;
  }

  /**
   * Returns the list of signature <code>Object</code>s.
   * 
   * @return an unmodifiable list of signature <code>Object</code>s
   */
  public List getObjects()
  {
    // The view is read-only but not a copy, so later additions to objects_ show through it.
    return Collections.unmodifiableList( objects_ );
  }

  /**
   * @see javax.xml.crypto.XMLStructure#getLocalName()
   */
  public String getLocalName()
  {
    return "Signature";
  }

  public KeySelectorResult getKeySelectorResult()
  {
    return keySelectorResult_;
  }

  /**
   * Returns the <code>KeyInfo</code>.
   * 
   * @return the <code>KeyInfo</code>, or <code>null</code> if not specified
   */
  public KeyInfo getKeyInfo()
  {
    return keyInfo_;
  }

  /**
   * Returns the Id attribute
   * 
   * @return the Id attribute.
   */
  public String getId()
  {
    return id_;
  }

  /**
   * Returns the child structures of this signature.
   * 
   * @return a list of DOMStructures that are the children of this structure.
   * @see XmldsigDOMStructure#getChildStructures()
   */
  protected List getChildStructures()
  {
    // Children are appended after the superclass entries in the order the XML Signature schema
    // requires: SignedInfo, SignatureValue, KeyInfo, then each Object.
    List childStructures = super.getChildStructures();

    if( signedInfo_ != null ) {
      childStructures.add( signedInfo_ );
    }

    if( signatureValue_ != null ) {
      childStructures.add( signatureValue_ );
    }

    if( keyInfo_ != null ) {
      childStructures.add( keyInfo_ );
    }

    if( !objects_.isEmpty() ) {
      childStructures.addAll( objects_ );
    }
    return childStructures;
  }

  /**
   * Manifest digests inside Objects are produced before the SignedInfo references, so any
   * SignedInfo reference covering an Object digests content whose manifest digests are already
   * filled in. The signature value comes last because it is computed over SignedInfo, which
   * carries the digests.
   */
  protected void generateCore( DOMCryptoContext context )
    throws MarshalException, XMLSignatureException
  {
    // generate the references of manifests contained in the objects
    Iterator iterator = objects_.iterator();
    while( iterator.hasNext() ) {
      XMLObject signatureObject = (XMLObject)iterator.next();
      List structures = signatureObject.getContent();
      Iterator structIterator = structures.iterator();
      while( structIterator.hasNext() ) {
        Object structure = structIterator.next();
        if( structure instanceof ManifestImpl ) {
          ManifestImpl manifest = (ManifestImpl)structure;
          manifest.generateReferences( context );
        }
      }
    }

    // generate the references of the SignedInfo
    signedInfo_.generateReferences( context );

    // select key and compute the signature value
    selectKeyAndGenerateSignature( context );
  }

  /**
   * A missing class surfaces as NoClassDefFoundError, an unchecked Error, so callers such as
   * assureDefaults declare no checked exception.
   */
  static Class classForName( String fullClassName )
  {
    try {
      return Class.forName( fullClassName );
    }
    catch( ClassNotFoundException ex ) {
      throw new java.lang.NoClassDefFoundError( ex.getMessage() );
    }
  }

  /**
   * The signature bytes are computed from SignedInfo with the selected key, then written into the
   * already marshalled SignatureValue element.
   */
  protected void calculateAndMarshalSignatureValue( DOMCryptoContext context, Key key )
    throws MarshalException, XMLSignatureException
  {
    byte[] signatureValue = signedInfo_.calculateSignatureValue( context, key );

    // Check if signature should be generated over parent element
    boolean signOverParent = Boolean.TRUE.equals( context
      .getProperty( "iaik.xml.crypto.dsig.sign-over" ) );

    // With sign-over on a DOMSignContext, the old value is dropped first; otherwise appendValue
    // would throw because a value is already present.
    if( signOverParent && context instanceof DOMSignContext ) {
      /*
       * Reset the value such that it can be appended again
       */
      signatureValue_.value_ = null;
    }

    signatureValue_.appendValue( context, signatureValue );
  }

  /**
   * The Class object is looked up once and cached in a static field. Defaults are set only for
   * contexts that are not iaik DOMCryptoContext instances.
   */
  protected void assureDefaults( XMLCryptoContext context )
  {
    Class domContextClass = (domCryptoContextClass != null) ? domCryptoContextClass
      : (domCryptoContextClass = classForName( "iaik.xml.crypto.dom.DOMCryptoContext" ));
    if( !domContextClass.isAssignableFrom( context.getClass() ) ) {
      iaik.xml.crypto.dom.DOMCryptoContext.setDefaultsIfNotSet( context );
    }
  }

  /**
   * Sets only the node and leaves objects_, signedInfo_ and the other fields null, so a subclass
   * must fill them before marshalling or signing.
   */
  protected XMLSignatureImpl( Node node )
    throws MarshalException
  {
    super( node );
  }

  /**
   * Creates <code>XMLSignature</code> from {@link DOMCryptoContext}
   * (un-marshalling an existing <code>XMLSignature</code>).
   * 
   * @see #validate(XMLValidateContext)
   * @see XMLSignatureImpl#selectKeyAndValidateSignature
   */
  public XMLSignatureImpl( DOMCryptoContext context, Node node )
    throws MarshalException
  {
    // objects_ is created before unmarshal because putChildStructure appends XMLObjects to it. A
    // signature lacking SignedInfo or SignatureValue is rejected with a MarshalException.
    super( node );
    if( context == null ) {
      throw new NullPointerException( "Argument 'context' must not be null." );
    }
    objects_ = new ArrayList();
    // call unmarshal which uses this class' unmarshalAttributes
    unmarshal( context );

    if( signedInfo_ == null || signatureValue_ == null ) {
      throw new MarshalException( "The content of element '" + node + "' is not complete." );
    }
  }

  /**
   * Creates <code>XMLSignature</code> (marshalling a new one).
   * 
   * @param list <code>List</code> of new <code>XMLObject</code>s, which is
   *          copied into an internal list.
   */
  public XMLSignatureImpl( SignedInfoImpl signedInfo, KeyInfo keyInfo, List list, String id,
    String signatureValueId )
  {
    // Starts an unsigned signature whose SignatureValue carries only its Id. The bytes are
    // appended later in sign, after marshalling. The object list is copied against XMLObjectImpl,
    // loaded lazily into the static cache.
    if( signedInfo == null ) {
      throw new NullPointerException( "Argument 'signedInfo' must not be null." );
    }
    signedInfo_ = signedInfo;
    keyInfo_ = keyInfo;
    objects_ = Utils.copyList( list, (xmlObjectImplClass != null)
      ? xmlObjectImplClass
      : (xmlObjectImplClass = classForName( "iaik.xml.crypto.dsig.XMLObjectImpl" )), "objects",
      true, true );
    id_ = id;
    signatureValue_ = new SignatureValueImpl( signatureValueId );
  }

  /**
   * Lazily filled Class caches shared by all instances, used by assureDefaults and the marshalling
   * constructor.
   */
  static Class domCryptoContextClass, xmlObjectImplClass;

  /**
   * Inner class implementation of <code>SignatureValue</code> interface.
   */
  protected class SignatureValueImpl extends XmldsigDOMStructure implements SignatureValue
  {

    /**
     * Starts true and is only ANDed with check results, so it stays false after any failed check.
     */
    protected boolean valid_ = true;

    protected boolean validated_ = false;

    /** The signature value bytes */
    protected byte[] value_;

    protected String id_;

    /**
     * Delegates to the outer signature's key selection and value check. The SignatureValue
     * element's namespace declarations are distributed for the duration and then withdrawn.
     */
    public boolean validate( XMLValidateContext validationContext )
      throws XMLSignatureException
    {
      if( !validated_ ) {
        // Namespace declarations are distributed for the time of the validation
        List addedNSDecls = DOMUtils.distributeNSDeclarations( (Element)getNode() );

        try {
          valid_ &= XMLSignatureImpl.this.selectKeyAndValidateSignature( validationContext );
        }
        finally {
          DOMUtils.withdrawDistributedNSDeclarations( (Element)getNode(), addedNSDecls );
        }
      }
      return valid_;
    }

    protected void unmarshalElement( DOMCryptoContext context, Element elem )
      throws MarshalException
    {
      super.unmarshalElement( context, elem );

      // The raw bytes are taken from the element's content after the superclass has processed the
      // element.
      value_ = getBytesFromElement( elem );
    }

    protected void unmarshalAttributes( NamedNodeMap attributes, DOMCryptoContext context )
      throws MarshalException
    {
      super.unmarshalAttributes( attributes, context );
      // Id
      id_ = unmarshalIDAttribute( attributes, context, "Id" );
    }

    protected Attr marshalIDAttribute( DOMCryptoContext context, Element elem )
    {
      super.marshalIDAttribute( context, elem );

      // Id
      if( id_ != null ) {
        Attr idAttr = elem.getOwnerDocument().createAttributeNS( "", "Id" );
        idAttr.setValue( id_ );
        return idAttr;
      }
      return null;
    }

    protected Element marshalElement( DOMCryptoContext context, Node parentNode, Node refChild )
      throws MarshalException
    {
      // Writes bytes only when a value exists; a newly built signature has none at marshal time
      // and gets them through appendValue.
      Element elem = super.marshalElement( context, parentNode, refChild );

      if( value_ != null ) {
        addBytesToElement( elem, value_, context );
      }

      return elem;
    }

    /**
     * @return a copy of the signature value, or <code>null</code> if not set.
     */
    public byte[] getValue()
    {
      // The clone keeps callers from altering the stored bytes.
      return value_ != null ? value_.clone() : null;
    }

    /**
     * @see javax.xml.crypto.XMLStructure#getLocalName()
     */
    public String getLocalName()
    {
      return "SignatureValue";
    }

    public String getId()
    {
      return id_;
    }

    /**
     * Requires a marshalled element and no earlier value; the second condition makes a repeated
     * sign fail unless value_ was reset. The array is stored as given, not copied, and is also
     * written into the element.
     */
    public void appendValue( DOMCryptoContext context, byte[] value )
      throws MarshalException
    {
      // not yet marshalled
      if( state_ < STATE_MARSHALED ) {
        throw new MarshalException( "Element hasn't been marshaled yet" );
      }

      if( value_ != null ) {
        throw new MarshalException( "Digest value has already been appended" );
      }
      value_ = value;
      addBytesToElement( (Element)getNode(), value, context );
    }

    /**
     * The byte array is kept by reference without copying.
     */
    public SignatureValueImpl( byte[] value, String id )
    {
      value_ = value;
      id_ = id;
    }

    /**
     * Reads value and Id from the node; the context must not be null.
     */
    public SignatureValueImpl( DOMCryptoContext context, Node node )
      throws MarshalException
    {
      super( node );
      if( context == null ) {
        throw new NullPointerException( "Argument 'context' must not be null." );
      }
      unmarshal( context );
    }

    public SignatureValueImpl( String id )
    {
      // Only the Id is set; value_ stays null until appendValue runs during signing.
      id_ = id;
    }
  }

}
