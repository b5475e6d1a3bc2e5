/*
 * Represents a XAdES CRLRef, which pairs a CRLIdentifier with a DigestAlgAndValue over the CRL's
 * encoded bytes. When read from DOM, putChildStructure captures the two children as the base
 * unmarshal visits them. When built in code, the digest value may still be missing; marshal then
 * fills it in. The bytes to digest come from a stored input stream if one was given, or else from
 * dereferencing the identifier's URI through the context's dereferencer. So by the time marshal
 * runs, either a stream or a resolvable URI must be available.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.CRLNumber;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.xades.CRLIdentifier;
import iaik.xml.crypto.xades.CRLRef;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.X509CRL;
import java.util.Date;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Node;

public class CRLRefImpl extends XadesDOMStructure implements CRLRef {
  /**
   * Set only by the constructors that receive the CRL or its bytes. When it is null, marshal falls
   * back to dereferencing the identifier's URI.
   */
  private InputStream digestInputStream;
  
  private DigestAlgAndValueImpl digestAlgAndValue;

  private CRLIdentifierImpl crlIdentifier;

  /**
   * Called for each child structure found during unmarshal. Other structure types are passed to
   * the base class but are not kept here.
   */
  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof DigestAlgAndValueImpl) {
      digestAlgAndValue = (DigestAlgAndValueImpl) structure;
    }
    else if (structure instanceof CRLIdentifierImpl) {
      crlIdentifier = (CRLIdentifierImpl) structure;
    }
  }
  
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    Node here =  super.marshal(context, parent, nextSibling);
    // A digest value that is already present, such as one read from the document, is kept and not
    // recomputed.
    if (digestAlgAndValue.getDigestValue() == null) {
      try {
        InputStream inputStream;
        if (digestInputStream == null) {
          Data data = getDigestInputData(context);
          // Only octet data can be digested, so any other kind of dereference result aborts
          // marshalling.
          if (!(data instanceof OctetStreamData)) {
            throw new MarshalException("Failed to calculate CRL digest. Digest input must be octets.");
          }
          inputStream = ((OctetStreamData) data).getOctetStream();
        }
        else {
          inputStream = digestInputStream;
        }
        // The stream is read to compute the digest with the configured method, and the result is
        // appended through the DigestAlgAndValue child.
        digestAlgAndValue.calculateAndAppendDigestValue(context, inputStream);
      }
      catch (XMLSignatureException e) {
        throw new MarshalException("Failed to calculate CRL digest.", e);
      }
      catch (IOException e) {
        throw new MarshalException("Failed to calculate CRL digest.", e);
      }
    }
    return here;
  }

  public String getLocalName() {
    return "CRLRef";
  }

  public Data getDigestInputData(XMLCryptoContext context) throws XMLSignatureException {
    URIDereferencer uriDereferencer;
    // The context's dereferencer takes priority; if the context has none, a default
    // URIDereferencerImpl is used.
    uriDereferencer = context.getURIDereferencer() != null ? 
        context.getURIDereferencer() : new URIDereferencerImpl();
    if (uriDereferencer == null) {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }
    try {
      // The identifier itself is the URI reference, so its URI attribute and here node drive the
      // lookup.
      return uriDereferencer.dereference(crlIdentifier, context);
    }
    catch (URIReferenceException e) {
      throw new XMLSignatureException("Failed to dereference URI '" + crlIdentifier.getURI() + "'. ", e);
    }
  }

  public DigestAlgAndValue getDigestAlgAndValue() {
    return digestAlgAndValue;
  }
  
  protected List getChildStructures() {
    List list = super.getChildStructures();
    // The digest is added before the identifier, and the identifier is skipped when it is null.
    list.add(digestAlgAndValue);
    if (crlIdentifier != null) {
      list.add(crlIdentifier);
    }
    return list;
  }

  /**
   * @see iaik.xml.crypto.xades.CRLRef#getCRLIdentifier()
   */
  public CRLIdentifier getCRLIdentifier() {
    return crlIdentifier;
  }

  /**
   * Creates a new CRLRefImpl from the interpretation of an element.
   * @param context The DOM context used for reading in the element. 
   * @param node The element on which the contents of the new CRLRefImpl is 
   * to be based.
   */
  public CRLRefImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // After unmarshal, putChildStructure must have captured both children, or the element is
    // rejected as incomplete.
    unmarshal(context);
    if ((crlIdentifier == null) || (digestAlgAndValue == null)) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }

  /**
   * Creates a new CRLRefImpl from a CRL.
   * @param x509CRL
   * @param digestMethod
   * @param uri
   */
  public CRLRefImpl(X509CRL x509CRL, DigestMethodImpl digestMethod, String uri) {
    String issuer;
    Date issuerTime;
    BigInteger number = null;
    if (x509CRL == null) {
      throw new NullPointerException("Argument 'x509CRL' must not be null");
    }
    try {
      // CRLIdentifierImpl later parses this DN text as RFC 2253; if that fails, its
      // IllegalArgumentException passes through this constructor uncaught.
      issuer = x509CRL.getIssuerDN().toString();
      // The CRL's thisUpdate time becomes the identifier's issue time.
      issuerTime = x509CRL.getThisUpdate();
      iaik.x509.X509CRL iaikX509CRL;
      if (x509CRL instanceof iaik.x509.X509CRL) {
        iaikX509CRL = (iaik.x509.X509CRL) x509CRL;
      }
      else {
        // A CRL object from another provider is re-parsed from its encoding so that the IAIK
        // extension API can read the CRL number.
        iaikX509CRL = new iaik.x509.X509CRL(x509CRL.getEncoded());
      }
      CRLNumber extension = (CRLNumber) iaikX509CRL.getExtension(iaik.x509.extensions.CRLNumber.oid);
      // Without a CRLNumber extension the number stays null, and the identifier then writes no
      // Number element.
      if (extension != null) {
        number = extension.getCRLNumber();
      }
      crlIdentifier = new CRLIdentifierImpl(issuer, issuerTime, number, uri); 
      // Keeping the encoded CRL lets marshal digest it directly, without dereferencing the URI.
      digestInputStream = new ByteArrayInputStream(x509CRL.getEncoded());
    }
    catch (X509ExtensionInitException e) {
      throw new IllegalArgumentException("Argument 'x509CRL' invalid. " + e.getMessage());
    }
    catch (CRLException e) {
      throw new IllegalArgumentException("Argument 'x509CRL' invalid. " + e.getMessage());
    }
    // This check comes after the CRL processing, so an invalid CRL is reported before a missing
    // digest method.
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
  }

  /**
   * 
   * @param crlIdentifier
   * @param digestAlgAndValue
   */
  public CRLRefImpl(CRLIdentifierImpl crlIdentifier, DigestAlgAndValueImpl digestAlgAndValue) {
    // No stream is stored by this constructor. If the given digestAlgAndValue has no value,
    // marshal must dereference the identifier's URI to compute one.
    if (crlIdentifier == null) {
      throw new NullPointerException("Argument 'crlIdentifier' must not be null.");
    }
    this.crlIdentifier = crlIdentifier;
    if (digestAlgAndValue == null) {
      throw new NullPointerException("Argument 'digestAlgAndValue' must not be null.");
    }
    this.digestAlgAndValue = digestAlgAndValue;
  }

  /**
   * Create a new CRLRefImpl.
   * @param crlIdentifier
   * @param digestMethod
   * @param digestInputStream
   */
  public CRLRefImpl(CRLIdentifierImpl crlIdentifier, DigestMethodImpl digestMethod, InputStream digestInputStream) {
    if (crlIdentifier == null) {
      throw new NullPointerException("Argument 'crlIdentifier' must not be null.");
    }
    this.crlIdentifier = crlIdentifier;
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    this.digestAlgAndValue = new DigestAlgAndValueImpl(digestMethod);
    if (digestInputStream == null) {
      throw new NullPointerException("Argument 'digestInputStream' must not be null.");
    }
    // marshal reads this stream whenever the digest value is still null at that point.
    this.digestInputStream = digestInputStream;
  }

}
