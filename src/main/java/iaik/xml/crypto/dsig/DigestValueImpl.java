/*
 * Holds the raw bytes of a digest value element and moves them between a byte array and the
 * element's content. Unmarshalling reads the bytes from the element, marshalling writes them back
 * when present, and appendValue fills in bytes after the element has been marshalled empty, so
 * that a digest can be computed once the surrounding structure exists. The byte-array constructor
 * and getDigestValue copy the array, while appendValue keeps the array it is given.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.XmldsigDOMStructure;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A DigestValue implementation.
 *
 */
public class DigestValueImpl extends XmldsigDOMStructure {

  // *******************************************************
  // *                Protected Data
  // *******************************************************

  /**
   * The digest value included in the <code>DigestValue</code> element.
   */
  protected byte[] value_;

  // *******************************************************
  // *                 XMLStructure
  // *******************************************************

  /**
   * Unmarshals the <code>DigestValue</code>
   *
   * @throws MarshalException if the element could not be unmarshalled
   */
  protected void unmarshalElement(DOMCryptoContext context, Element element) throws MarshalException {
    // The superclass processes the element first; the bytes are then taken from the element
    // content by getBytesFromElement.
    super.unmarshalElement(context, element);

    value_ = getBytesFromElement(element);
  }

  /**
   * Marshals the <code>DigestValue</code> element and appends it to the specified <code>Node</code>.
   *
   * @param context the <code>XMLCryptoContext</code>
   * @param parentNode the parent <code>Node</code> for the XML
   *        structure after which this XML structure must be inserted.
   * @param sibling the <code>Node</code> after which this XML structure must
   *        be inserted. May be <code>null</code> if it should be the first
   *        child of the parent.
   * @return the <code>Element</code>
   * @throws MarshalException if an error occurs while marshalling the
   *                          element.
   */
  protected Element marshalElement(DOMCryptoContext context, Node parentNode, Node sibling) throws MarshalException {
    // Creating the element and placing it under parentNode after sibling is left to the
    // superclass.
    Element element = super.marshalElement(context, parentNode, sibling);

    // With no value yet, the element is left empty so that appendValue can fill it later.
    if (value_ != null) {
      addBytesToElement(element, value_, context);
    }

    return element;
  }

  /**
   * Retrieves the name of the element type handled by this implementation
   *
   * @return the name of the element type
   */
  public String getLocalName() {
    return "DigestValue";
  }

  // *******************************************************
  // *                 DigestValue
  // *******************************************************

  /**
   * Returns the digest value included in the <code>DigestValue</code>
   * element.
   *
   * @return the digest value included in the <code>DigestValue</code>
   * element (a clone of the internal array).
   */
  public byte[] getDigestValue() {
    // A copy is returned so callers cannot change the stored digest; null means no value is
    // present yet.
    return value_ != null ? value_.clone() : null;
  }

  /**
   * Appends the specified digest value to the already marshalled
   * <code>DigestValue</code> element.
   *
   * @param context the <code>DOMCryptoContext</code>
   * @param digestedData the digested data to append (must no be <code>null</code>)
   * @throws MarshalException if the element has not been marshalled yet, a value has
   *         already been appended, or the digestedData can not be marshalled
   */
  public void appendValue(DOMCryptoContext context, byte[] digestedData) throws MarshalException {
    // A state below STATE_MARSHALED means this structure has not been marshalled, so there is no
    // element to write into yet.
    if (state_ < STATE_MARSHALED) {
      throw new MarshalException("Element hasn't been marshaled yet.");
    }

    // Only one value may ever be written: a value set by a constructor or by unmarshalling also
    // counts, so appendValue succeeds only while value_ is still null, as with an instance made by
    // the no-argument constructor.
    if (value_ != null) {
      throw new MarshalException("Digest value has already been appended.");
    }

    // The field is set before the element is written to, so if addBytesToElement throws, value_
    // stays set and any later call is refused.
    value_ = digestedData;
    // getNode gives the element created during marshalling, which is why the state check above
    // must pass first.
    addBytesToElement((Element) getNode(), digestedData, context);
  }

  // *******************************************************
  // *                Constructors
  // *******************************************************

  /**
   * Creates a new <code>DigestValueImpl</code> from the specified element.
   *
   * @param context the current {@link DOMCryptoContext}.
   * @param element the element carrying the XML content for this object.
   * @throws MarshalException if the structure of the element did not match
   *                          the schema.
   */
  public DigestValueImpl(DOMCryptoContext context,
                         Node element)
      throws MarshalException {
    super(element);
    // The context is checked only after the superclass constructor, which must run first;
    // unmarshal then fills value_ from the element.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null");
    unmarshal(context);
  }

  /**
   * Creates a new <code>DigestValueImpl</code> with a specified digest value.
   *
   * @param value the digest value
   */
  public DigestValueImpl(byte[] value) {
    // Copies the array so that later changes by the caller do not affect the stored digest; a null
    // argument fails with NullPointerException.
    this.value_ = new byte[value.length];
    System.arraycopy(value, 0, this.value_, 0, value.length);
  }

  /**
   * Creates a new <code>DigestValueImpl</code>.
   */
  public DigestValueImpl() {
  }


}
