/*
 * Models the SignedInfo element: a canonicalization method, a signature method, one or more
 * references and an optional Id. Signing and validating both go through canonicalize. It passes
 * the element's DOM node through the canonicalization transform, wraps the octet result in a
 * CachedInputStream and hands that stream to the signature method; the cached stream later backs
 * getCanonicalizedData. generateReferences and validateReferences delegate to each ReferenceImpl
 * in list order. canonicalize reads getNode(), so it depends on the element's DOM node being
 * present, whether unmarshalled or marshalled.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dom.XmldsigDOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.filter.impl.CachedInputStream;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * <p>Implementation of {@link javax.xml.crypto.dsig.SignedInfo SignedInfo} interface.
 * </p>
 * <p>The SignedInfo element is canonicalized (c14n) before it is signed or validated;
 * the canonicalized representation of the element is cached and
 * returned by {@link #getCanonicalizedData()}.</p>
 */
public class SignedInfoImpl extends XmldsigDOMStructure  implements SignedInfo {
    protected CanonicalizationMethod canonicalizationMethod_;
    protected SignatureMethodImpl signatureMethod_;
    // List of Reference
    protected List references_;
    protected String id_;
    /**
     * Replaced by every canonicalize call; null until a signature value has been calculated or
     * validated.
     */
    protected CachedInputStream cachedCanonicalizedData_;
    static Class referenceImplClass;

    static Class loadClass(String name) {
      try {
        return Class.forName(name);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * Order is canonicalization method, then signature method, then references, matching the child
     * order of SignedInfo; unset members are left out.
     */
    protected List getChildStructures() {
        List children = super.getChildStructures();
        if(canonicalizationMethod_ != null)
            children.add(canonicalizationMethod_);

        if(signatureMethod_ != null)
            children.add(signatureMethod_);

        if(!references_.isEmpty())
            children.addAll(references_);

        return children;
    }

    public String getId(){
        return id_;
    }

    /**
     * <p>Returns the local name.</p>
     */
    public String getLocalName() {
        return "SignedInfo";
    }

    protected Attr marshalIDAttribute(DOMCryptoContext context, Element element){
        super.marshalIDAttribute(context, element);

        // Without an Id no attribute is created and null is returned.
        if(id_ != null){
            Attr idAttr = element.getOwnerDocument().createAttributeNS("", "Id") ;
            idAttr.setValue(id_);
            return idAttr;
        } else {
            return null;
        }
    }

    protected void putChildStructure(DOMStructure child) throws MarshalException {
        super.putChildStructure(child);

        // A later child of the same kind replaces an earlier canonicalization or signature method,
        // while every Reference is appended in document order; other children reach only the
        // superclass.
        if(child instanceof CanonicalizationMethodImpl){
            canonicalizationMethod_ = (CanonicalizationMethodImpl)child;
            return;
        } else if(child instanceof SignatureMethodImpl){
            signatureMethod_ = (SignatureMethodImpl)child;
            return;
        } else if(child instanceof Reference){
            references_.add(child);
            return;
        }
    }

  /**
   * Returns the <code>SignatureMethodImpl</code>
   * @return the <code>SignatureMethodImpl</code>
   */
    public SignatureMethod getSignatureMethod() {
        return signatureMethod_;
    }

    public List getReferences() {
        return Collections.unmodifiableList(references_);
    }

    protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException{
        super.unmarshalAttributes(attrs, context);

        id_ = unmarshalIDAttribute(attrs, context, "Id");
    }

    public InputStream getCanonicalizedData() {
     // Null until calculateSignatureValue or validateSignatureValue has run; after that each call
     // returns a fresh stream over the cached bytes, so the data can be read repeatedly.
     return (cachedCanonicalizedData_ == null) ? null : new ByteArrayInputStream(cachedCanonicalizedData_.getCachedBytes());
    }

    /**
    * <p>Returns the <code>CanonicalizationMethod</code> used
    * on the <code>SignedInfoImpl</code> before generating the signature.</p>
    * @return the CanonicalizationMethod
    */
    public CanonicalizationMethod getCanonicalizationMethod() {
        return canonicalizationMethod_;
    }

    /**
    * <p>Creates a new SignedInfoImpl instance from information in
    * a DOM node that complies with the schema definition.</p>
    * <p>This method is used during the unmarshalling and parsing of a XML Signature.</p>
    * @param context
    * @param node a DOM node
    * @throws MarshalException if no information can be retrieved
    */
    public SignedInfoImpl(DOMCryptoContext context, Node node) throws MarshalException {
        super(node);
        if(context == null)
            throw new NullPointerException("Argument 'context' must not be null.");

        // Created before unmarshal so putChildStructure can append references to it.
        references_ = new ArrayList();

        unmarshal(context);

        // All three parts are mandatory; for example, a SignedInfo with both methods but no
        // Reference fails here.
        if( (canonicalizationMethod_ == null) ||
            (signatureMethod_        == null) ||
            (references_.isEmpty()))
            throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

    /**
    * Creates a new SignedInfoImpl object.
    * @param canonicalizationMethod must not be <code>null</code>
    * @param signatureMethod must not be <code>null</code>
    * @param references List of <code>ReferenceImpl</code>
    * @param id may be <code>null</code>
    */
    public SignedInfoImpl(
        CanonicalizationMethod canonicalizationMethod,
        SignatureMethodImpl signatureMethod,
        List references,
        String id
    ) {
        // The canonicalization method is checked first, so when both methods are null the message
        // names canonicalizationMethod.
        if(canonicalizationMethod == null)
            throw new NullPointerException("Argument 'canonicalizationMethod' must not be null.");

        this.canonicalizationMethod_ = canonicalizationMethod;

        if(signatureMethod == null)
            throw new NullPointerException("Argument 'signatureMethod' must not be null.");

        this.signatureMethod_ = signatureMethod;

        // References are checked against ReferenceImpl, which is loaded on first use;
        // generateReferences and validateReferences later cast every entry to ReferenceImpl.
        this.references_ = Utils.copyList(references, (referenceImplClass == null) ?
            referenceImplClass = loadClass("iaik.xml.crypto.dsig.ReferenceImpl") : referenceImplClass,
            "references", false, false);

        this.id_ = id;
    }

	/**
	 * Generates each reference in list order; the first failure propagates, and later references
	 * are not generated.
	 */
	public void generateReferences(DOMCryptoContext context) throws MarshalException, XMLSignatureException {
	    for(Iterator iter = references_.iterator(); iter.hasNext();)
			((ReferenceImpl)iter.next()).generateReference(context);

	}

  protected InputStream canonicalize(XMLCryptoContext context) throws XMLSignatureException {
      DOMNodeSetData dnsData = new DOMNodeSetData(new Traverser(getNode(), true, true));
      Data data;
      try {
          // The result must be OctetStreamData, or the cast below throws ClassCastException.
          data = canonicalizationMethod_.transform(dnsData, context);
      } catch(TransformException e) {
          throw new XMLSignatureException("Canonicalizing SignedInfo failed.", e);
      }

      // Wrapping the octet stream lets getCanonicalizedData return the cached bytes after the
      // signature method has consumed them.
      cachedCanonicalizedData_ = new CachedInputStream(((OctetStreamData)data).getOctetStream());

      return cachedCanonicalizedData_;
  }

  public byte[] calculateSignatureValue(XMLCryptoContext context, Key key) throws XMLSignatureException {
      // Canonicalizes anew on every call, replacing the cached data, and signs the resulting
      // stream; I/O failures become XMLSignatureException.
      InputStream data = canonicalize(context);

      try {
          return signatureMethod_.calculateSignatureValue(key, data);
      } catch(IOException e) {
          throw new XMLSignatureException(e);
      }
  }

  public boolean validateSignatureValue(XMLCryptoContext context, byte[] signatureValue, Key key) throws XMLSignatureException {
      // Same canonicalization as for signing, so the checked bytes match those that were signed
      // for an unchanged element.
      InputStream data = canonicalize(context);

      try {
          return signatureMethod_.validateSignatureValue(key, signatureValue, data);
      } catch(IOException e) {
          throw new XMLSignatureException(e);
      }

  }

  public boolean validateReferences(XMLValidateContext context) throws XMLSignatureException {
      boolean status = true;

      // The non-short-circuit &= validates every reference even after one fails: with three
      // references where the first fails, status becomes false but the second and third are still
      // validated.
      for(Iterator iter = references_.iterator(); iter.hasNext();)
          status &= ((ReferenceImpl)iter.next()).validateReference(context);

      return status;
  }
}
