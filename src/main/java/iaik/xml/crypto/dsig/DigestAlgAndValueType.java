/*
 * Pairs a digest algorithm with its digest value for elements of this schema type, keeping both as
 * child structures next to whatever the superclass tracks. When read from DOM, putChildStructure
 * sorts the incoming method and value children into the two fields; when built in code, a
 * constructor takes the method and either a known value or an empty value holder. In the empty
 * case the caller must marshal first and then call calculateAndAppendDigestValue, which hashes the
 * given content with the stored method and writes the result into the DigestValue element that
 * already exists. getChildStructures lists the method before the value.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMStructure;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

/**
 * Abstract super class for elements of type <code>DigestAlgAndValueType</code>. It
 * specifies the type of the <code>DigestMethod</code> and <code>DigestValue</code>
 * elements in the recommendation.
 */
abstract public class DigestAlgAndValueType extends DOMStructure {

  // *******************************************************
  // *                Protected Data
  // *******************************************************

  /**
   * Digest method.
   */
  protected DigestMethodImpl digestMethod_;

  /**
   * Digest value.
   */
  protected DigestValueImpl digestValue_;

  // *******************************************************
  // *                 XMLStructure
  // *******************************************************

  /**
   * Registers the specified <code>DOMStructure</code> as a
   * child of this <code>DigestAlgAndValueType</code>.
   * The implemented method handles the proper setting of the signature part, which has been
   * encapsulated by the new <code>XMLStructure</code>.
   *
   * @param xmlStructure the <code>XMLStructure</code> object to register as a
   *                     child
   * @throws MarshalException if a rule of the schema is concerned by the new child
   * @see #getChildStructures()
   */
  protected void putChildStructure(DOMStructure xmlStructure) throws MarshalException {
    // The superclass registers the child first; the child is then matched against the two slots,
    // and any other kind of child is left to the superclass alone.
    super.putChildStructure(xmlStructure);

    // A second child of the same kind replaces the earlier one in its field.
    if (xmlStructure instanceof DigestMethod) {
      digestMethod_ = (DigestMethodImpl) xmlStructure;
      return;
    }
    else if (xmlStructure instanceof DigestValueImpl) {
      digestValue_ = (DigestValueImpl) xmlStructure;
      return;
    }
  }

  /**
   * Returns a list of the nested child structures.
   *
   * @return a list of {@link javax.xml.crypto.XMLStructure}s
   */
  protected List getChildStructures() {
    // Starts from the superclass list and appends to it, so the superclass children come first.
    List childs = super.getChildStructures();

    // - DigestMethod
    if (digestMethod_ != null) {
      // The method is added before the value, and a missing one is simply skipped rather than
      // leaving a gap.
      childs.add(digestMethod_);
    }

    // - DigestValue
    if (digestValue_ != null) {
      childs.add(digestValue_);
    }

    return childs;
  }

  // *******************************************************
  // *       DigestAlgAndValue (java specific methods)
  // *******************************************************

  /**
   * Returns the digest value included in the <code>DigestValue</code> element of this
   * <code>DigestAlgAndValue</code> type. This method can be used to
   * retrieve the value to compare with the result of the {@link #calculateDigestValue calculateDigestValue()}
   * method, after obtaining the digest input content from an external source.
   *
   * @return the digest value included in the <code>DigestValue</code> element, which is a
   *         copy of the internal array.
   */
  public byte[] getDigestValue() {
    // Null when there is no value holder, and also when the holder was created empty and nothing
    // has been appended yet; otherwise DigestValueImpl returns a copy, so changing the result does
    // not change the stored digest.
    return digestValue_ != null ? digestValue_.getDigestValue() : null;
  }

  /**
   * Returns the digest method algorithm for this <code>DigestAlgAndValue</code> type.
   *
   * @return the digest method used for this <code>DigestAlgAndValue</code> type.
   */
  public DigestMethod getDigestMethod() {
    return digestMethod_;
  }

  /**
   * Calculates the digest value for this <code>DigestAlgAndValue</code> object. This
   * method must be called to complete the <code>DigestAlgAndValue</code> object before
   * invoking the <code>marshal</code> method if the digest value has not been specified.
   *
   * @param content stream containing the content to be digested.
   * @param xc the <code>XMLCryptoContext</code>
   * @return the calculated digest value
   * @throws IOException if an error occurs reading the stream or writing its digest
   * @throws XMLSignatureException if the digest value could not be calculated.
   */
  public byte[] calculateDigestValue(InputStream content, XMLCryptoContext xc) throws IOException, XMLSignatureException {
    // Delegates to the stored method, which reads the stream to its end and resets its digest
    // afterwards; the context argument is not passed on.
    return digestMethod_.calculateDigestValue(content);
  }

  /**
   * Completes the <code>DigestAlgAndValue</code> object by adding the calculated digest value
   * to the <code>DigestValue</code> element. The supplied <code>XMLCryptoContext</code> must
   * contain a pointer to the <code>Document</code> to which the <code>DigestValue</code> element
   * belongs.
   *
   * @param xc the <code>XMLCryptoContext</code>
   * @param content stream containing the content to be digested.
   * @throws MarshalException if the digest value could not be marshalled.
   */
  public void calculateAndAppendDigestValue(DOMCryptoContext xc, InputStream content) throws IOException, XMLSignatureException, MarshalException {
    // Appending happens at most once: if a value is already present, whether given to the
    // constructor or read from DOM, the content is not read and nothing changes. For example, an
    // object built with a method and a byte array makes this call a no-op.
    if (digestValue_.getDigestValue() == null) {
      byte[] digestedData = calculateDigestValue(content, xc);
      // appendValue throws MarshalException unless the DigestValue element has already been
      // marshalled, which is why the call order must be marshal first, then this method.
      digestValue_.appendValue(xc, digestedData);
    }
  }

  // *******************************************************
  // *                 Constructors
  // *******************************************************

  /**
   * Creates a new <code>DigestAlgAndValueType</code> from the specified element.
   *
   * @param element the element carrying the XML content for this object.
   * @throws MarshalException if the structure of the element did not match
   *                          the schema.
   */
  protected DigestAlgAndValueType(Node element) throws MarshalException {
    // Both fields stay null until the children are registered through putChildStructure.
    super(element);
  }

  /**
   * Creates a new <code>DigestAlgAndValueType</code> with the specified <code>DigestMethod</code>
   * and <code>DigestValue</code> values.
   *
   * @param digestMethod the digest method
   * @param digestValue the digest value, which is stored for further processing
   */
  protected DigestAlgAndValueType(DigestMethodImpl digestMethod, byte[] digestValue) {
    // Both arguments are required; a null digestMethod fails before digestValue is even checked.
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }
    digestMethod_ = digestMethod;
    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null");
    }
    // The value holder copies the array, so later changes to the caller's array do not alter the
    // stored digest.
    digestValue_ = new DigestValueImpl(digestValue);
  }

  /**
   * Creates a new <code>DigestAlgAndValueType</code> with the specified <code>DigestMethod</code>
   * value. The digest value must be calculated and appended via the
   * <tt>calculateAndAppendDigestValue</tt> method after marshalling.
   *
   * @param digestMethod the digest method
   */
  protected DigestAlgAndValueType(DigestMethodImpl digestMethod) {
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null");
    }
    digestMethod_ = digestMethod;
    // An empty holder carries no value, which is what lets calculateAndAppendDigestValue fill it
    // in after marshalling.
    digestValue_ = new DigestValueImpl();
  }

}
