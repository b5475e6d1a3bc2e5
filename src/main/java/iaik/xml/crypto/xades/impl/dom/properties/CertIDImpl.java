/*
 * Models a XAdES certificate identifier element that pairs a certificate digest (CertDigestImpl)
 * with an issuer/serial pair (IssuerSerialImpl) and may carry a URI attribute. An instance is
 * either read from a DOM node or built by one of three public constructors. When read, unmarshal
 * hands each child to putChildStructure, which stores the two children by type, and the
 * constructor rejects the element if either child is missing. When built from a certificate or an
 * input stream, marshal computes the digest from the stored stream once the element tree exists.
 * validate computes a digest over supplied or dereferenced certificate octets, caches it and
 * compares it with the stored value.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.asn1.structures.Name;
import iaik.utils.RFC2253NameParserException;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.dsig.DigestMethodImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIDereferencerImpl;
import iaik.xml.crypto.utils.URIException;
import iaik.xml.crypto.xades.CertID;
import iaik.xml.crypto.xades.DigestAlgAndValue;
import iaik.xml.crypto.xades.IssuerSerial;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMURIReference;
import javax.xml.crypto.dsig.XMLSignatureException;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Implements the CertID element.
 */
public class CertIDImpl extends XadesDOMStructure implements CertID, DOMURIReference {
  

  /**
   * Digest that validate computes over the certificate octets. It is null until the first validate
   * call and is reused afterwards, so later calls compare against that first result and ignore
   * their data argument.
   */
  private byte[] digestValue;

  
  /**
   * Certificate bytes that marshal digests when the CertDigest child has no value yet. Only the
   * certificate constructor and the input-stream constructor set it, so it is null for
   * unmarshalled instances and for the precomputed-value constructor.
   */
  private InputStream digestInput;


  /**
   * Issuer serial of the certificate for this CertID.
   */
  private IssuerSerialImpl issuerSerial;


  /**
   * Digest algorithm and value child. Every public constructor either sets it or throws, which
   * marshal, validate and getCertDigest rely on.
   */
  private CertDigestImpl certDigest;


  /**
   * Uri to the certificate this CertID refers to.
   */
  private URI uri;


  /* (non-Javadoc)
   * @see iaik.xml.crypto.xades.CertID#validate(javax.xml.crypto.XMLCryptoContext, javax.xml.crypto.Data)
   */
  public boolean validate(XMLCryptoContext context, Data data) throws XMLSignatureException {
    // The context is needed up front because it supplies the URI dereferencer when no data is
    // passed in.
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null.");
    }
    
    if (digestValue == null) {
      // distribute namespace declarations of parent elements
      List nsDeclarations = DOMUtils.distributeNSDeclarations((Element) getNode());
      try {
      
      // With no explicit data, this object itself is handed to the dereferencer as the URI
      // reference, so getURI and getHere supply the reference and its base node.
      if (data == null) {
        data = dereferenceUri(context);
      }
  
      // Only octet data can be digested. Any other Data that the dereferencer returns, such as a
      // node set, is rejected.
      if (data instanceof OctetStreamData) {
        try {
          digestValue = certDigest.calculateDigestValue(((OctetStreamData) data).getOctetStream(), context);
        } catch (IOException e) {
          throw new XMLSignatureException("Failed to calculate certificate digest.", e);
        }
      } else {
        throw new XMLSignatureException("Failed to calculate certificate digest. Digest input must be octets.");
      }
      
      } finally {
        // withdraw all distributed namespace declaration
        DOMUtils.withdrawDistributedNSDeclarations((Element) getNode(), nsDeclarations);
      }
    }
    
    // A stored digest value of null gives false rather than an exception. Otherwise the two
    // digests must match byte for byte, including length.
    return certDigest.getDigestValue() != null ? Arrays.equals(certDigest.getDigestValue(), digestValue) : false;
  }
  
  

  protected void unmarshalAttributes(NamedNodeMap attributes, DOMCryptoContext context) throws MarshalException {
    super.unmarshalAttributes(attributes, context);
    
    // The URI attribute is looked up with no namespace, so only an unqualified URI attribute
    // counts. An invalid value is turned into a MarshalException.
    Attr attr = (Attr) attributes.getNamedItemNS(null, "URI");
    // URI attribute is optional
    if (attr != null) {
      String value = attr.getValue();
      try {
        uri = new URI(value);
      } catch (URIException x) {
        throw new MarshalException("URI reference '" + value + "' is RFC 2396 complaint. " + x.getMessage());
      }
    }
  }



  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    
    // Children are recognised by their runtime type. Any other child is handled only by the base
    // class. If a type appears twice, the later child replaces the earlier one.
    if (childStructure instanceof CertDigestImpl) {
      certDigest = (CertDigestImpl) childStructure;
    } else if (childStructure instanceof IssuerSerialImpl) {
      issuerSerial = (IssuerSerialImpl) childStructure;
    }
  }



  /**
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshalAttributes(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Element)
   */
  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
    super.marshalAttributes(context, element);
    
    // URI
    if (uri != null) {
      Document doc = DOMUtils.getOwnerDocument(element);
      // The empty namespace creates an unqualified attribute, which matches the no-namespace
      // lookup in unmarshalAttributes, so the value is read back after a round trip.
      Attr uriAttr = doc.createAttributeNS("", "URI");
      uriAttr.setValue(uri.toString());
      element.setAttributeNodeNS(uriAttr);
    }
  }
  
  

  /**
   * @see iaik.xml.crypto.xades.dom.XadesDOMStructure#marshal(javax.xml.crypto.dom.DOMCryptoContext, org.w3c.dom.Node, org.w3c.dom.Node)
   */
  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    // The base class marshals the element and its children first. The digest is computed
    // afterwards, and only when the CertDigest child still has no value.
    Node cert = super.marshal(context, parent, nextSibling);
    
    if (certDigest.getDigestValue() == null) {
      // Unmarshalled instances and the precomputed-value constructor have no digestInput. For
      // them, a CertDigest without a value ends in the exception below. Checked and I/O failures
      // are both wrapped as MarshalException.
      if (digestInput != null) {
        try {
          certDigest.calculateAndAppendDigestValue(context, digestInput);
        } catch (XMLSignatureException e) {
          throw new MarshalException("Failed to calculate certificate digest.", e);
        } catch (IOException e) {
          throw new MarshalException("Failed to calculate certificate digest.", e);
        }
      } else {
        throw new MarshalException("Failed to get input for digest calculation.");
      }
    }

    return cert;
  }
  


  /**
   * @see javax.xml.crypto.URIReference#getType()
   */
  public String getType() {
    // No Type attribute is supported, so the type is always null.
    return null;
  }



  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    // The element is written as "Cert", not as "CertID".
    return "Cert";
  }



  /* (non-Javadoc)
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    // CertDigest is added before IssuerSerial, and each is added only when it is set.
    List childStructures = super.getChildStructures();
    
    if (certDigest != null) {
      childStructures.add(certDigest);
    }
    
    if (issuerSerial != null) {
      childStructures.add(issuerSerial);
    }

    return childStructures;
  }

  
  
  /**
   * @see javax.xml.crypto.dom.DOMURIReference#getHere()
   */
  public Node getHere() {
    // The element's own node serves as the here node that the dereferencer uses to resolve
    // same-document references.
    return getNode();
  }



  /* (non-Javadoc)
   * @see javax.xml.crypto.URIReference#getURI()
   */
  public String getURI() {
    // Returns null when the element has no URI attribute.
    String ret = null;
    if (uri != null) {
      ret = uri.toString();
    }

    return ret;
  }



  /**
   * Dereferences the URI of this <code>CertID</code>.
   * 
   * @param context
   *          the <code>XMLCrytoContext</code> to be used
   * @return the dereferenced URI
   * @throws XMLSignatureException
   *           if the URI cannot be dereferenced
   */
  private Data dereferenceUri(XMLCryptoContext context) throws XMLSignatureException {
    URIDereferencer dereferencer;

    // A dereferencer set on the context takes precedence. Otherwise a new URIDereferencerImpl is
    // created for each call.
    if (context.getURIDereferencer() != null) {
      dereferencer = context.getURIDereferencer();
    } else {
      dereferencer = new URIDereferencerImpl();
    }

    if (dereferencer == null) {
      throw new XMLSignatureException("No URIDereferencer set in provider");
    }

    try {
      // A URIReferenceException is rethrown as XMLSignatureException, with the URI in the message.
      return dereferencer.dereference(this, context);
    } catch (URIReferenceException e) {
      throw new XMLSignatureException("Failed to dereference URI '" + getURI() + "'. ", e);
    }
  }



  /**
   * @see iaik.xml.crypto.xades.CertID#getCertDigest()
   */
  public DigestAlgAndValue getCertDigest() {
    return certDigest;
  }



  /**
   * @see iaik.xml.crypto.xades.CertID#getIssuerSerial()
   */
  public IssuerSerial getIssuerSerial() {
    return issuerSerial;
  }


  /**
   * Create a <code>CertID</code> element from the specified node.
   * 
   * @param context
   *          the <code>DOMCryptoContext</code> to unmarshal this element from
   * @param node
   *          the node to unmarshal
   * @throws MarshalException
   *           if an error occurs during unmarshalling
   * @throws NullPointerException
   *           if <code>context</code> is <code>null</code>
   */
  public CertIDImpl(DOMCryptoContext context, Node node) throws MarshalException {
    // The base class binds the node. unmarshal then reads the attributes and children through the
    // overridden hooks, and only after that can the completeness check below see the captured
    // children.
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    unmarshal(context);
    
    // check whether CertDigest and IssuerSerial are present, otherwise content of this element does not satisfy the
    // schema definition
    if (certDigest == null || issuerSerial == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }



  /**
   * Create a <code>CertID</code> element.
   * 
   * @param uri
   *          the reference to the X509 certificate - may be null if certificate is embedded into XML document!
   * @param certificate
   *          the X509 certificate the <code>CertID</code> refers to
   * @param digestMethod
   *          the digest method to be used for the cert digest
   * @throws NullPointerException
   *           if <code>certificate</code> is <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>uri</code> is not RFC 2396 compliant, if encoding according to RFC2253 for the value of the
   *           IssuerName field failed or if the certificate could not be encoded or decoded
   */
  public CertIDImpl(String uri, X509Certificate certificate, DigestMethodImpl digestMethod) {
    // The URI is parsed first, so an invalid URI fails before the certificate is looked at.
    this(uri);
    
    if (certificate == null) {
      throw new NullPointerException("Argument 'certificate' must not be null.");
    }
    
    iaik.x509.X509Certificate iaikCert;
    // The issuer name must come from the IAIK certificate class, because its issuer DN is cast to
    // Name to get the RFC 2253 string. Other X509Certificate implementations are re-parsed from
    // their encoding, and encoding or decoding errors become IllegalArgumentException.
    if (certificate instanceof iaik.x509.X509Certificate) {
      iaikCert = (iaik.x509.X509Certificate) certificate;
    } else {
      try {
        iaikCert = new iaik.x509.X509Certificate(certificate.getEncoded());
      } catch (CertificateEncodingException e) {
        throw new IllegalArgumentException("Failed to encode given X509 certificate. " + e.getMessage());
      } catch (CertificateException e) {
        throw new IllegalArgumentException("Failed to decode given X509 certificate. " + e.getMessage());
      }
    }
    
    // IssuerName
    String rfc2253Name;
    try {
      rfc2253Name = ((Name) iaikCert.getIssuerDN()).getRFC2253String();
    } catch (RFC2253NameParserException e) {
      throw new IllegalArgumentException("Failed to encode IssuerName according to RFC 2253. " + e.getMessage());
    }
    
    // SerialNumber
    BigInteger serialNumber = certificate.getSerialNumber();
    
    // Issuer + Serial
    issuerSerial = new IssuerSerialImpl(rfc2253Name, serialNumber);
    
    // cert digest
    try {
      // The whole certificate encoding is buffered here and digested only later, when marshal
      // runs.
      digestInput = new ByteArrayInputStream(certificate.getEncoded());
    } catch (CertificateEncodingException e) {
      throw new IllegalArgumentException("Failed to encode given X509 certificate, " + e.getMessage());
    }
    certDigest = new CertDigestImpl(digestMethod);
  }



  /**
   * Create a <code>CertID</code> element.
   * 
   * @param uri
   *          the reference to the X509 certificate - may be null if certificate is embedded into XML document!
   * @param issuerSerial
   *          the <code>IssuerSerial</code> of the certificate the <code>CertID</code> refers to
   * @param digestMethod
   *          the digest method to be used for the cert digest
   * @param digestInput
   *          the input to be used for the cert digest
   * @throws NullPointerException
   *           if <code>issuerSerial</code>, <code>digestMethod</code> or <code>digestInput</code> are
   *           <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>uri</code> is not RFC 2396 compliant
   */
  public CertIDImpl(String uri, IssuerSerialImpl issuerSerial, DigestMethodImpl digestMethod, InputStream digestInput) {
    // The stream is only stored here. It is read during marshal, and only if the digest value is
    // still missing at that point.
    this(uri);
    
    if (issuerSerial == null) {
      throw new NullPointerException("Argument 'issuerSerial' must not be null.");
    }
    this.issuerSerial = issuerSerial;
    
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    
    certDigest = new CertDigestImpl(digestMethod);
    
    if (digestInput == null) {
      throw new NullPointerException("Argument 'digestInput' must not be null.");
    }
    this.digestInput = digestInput;
  }



  /**
   * Create a <code>CertID</code> element.
   * 
   * @param uri
   *          the reference to the X509 certificate - may be null if certificate is embedded into XML document!
   * @param digestMethod
   *          the digest method to be used for the cert digest
   * @param digestValue
   *          the already calculated digest value
   * @param issuerSerial
   *          the <code>IssuerSerial</code> of the certificate the <code>CertID</code> refers to
   * @throws NullPointerException
   *           if <code>digestMethod</code>, <code>digestValue</code> or <code>issuerSerial</code> are
   *           <code>null</code>
   * @throws IllegalArgumentException
   *           if <code>uri</code> is not RFC 2396 compliant
   */
  public CertIDImpl(String uri, DigestMethodImpl digestMethod, byte[] digestValue, IssuerSerialImpl issuerSerial) {
    // The digest value is already known, so no digestInput is kept and marshal has nothing to
    // compute.
    this(uri);
    
    if (digestMethod == null) {
      throw new NullPointerException("Argument 'digestMethod' must not be null.");
    }
    
    if (digestValue == null) {
      throw new NullPointerException("Argument 'digestValue' must not be null.");
    }
    certDigest = new CertDigestImpl(digestMethod, digestValue);
    
    if (issuerSerial == null) {
      throw new NullPointerException("Argument 'issuerSerial' must not be null.");
    }
    this.issuerSerial = issuerSerial;
  }



  /**
   * A null uri leaves the field null, which means no URI attribute is written and getURI returns
   * null.
   */
  private CertIDImpl(String uri) {
    if (uri != null) {
      try {
        this.uri = new URI(uri);
      } catch (URIException e) {
        throw new IllegalArgumentException("Argument 'uri' is not RFC 2396 complaint. " + e.getMessage());
      }
    }
  }

}
