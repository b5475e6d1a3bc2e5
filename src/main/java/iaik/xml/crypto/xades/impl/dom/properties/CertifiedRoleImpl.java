/*
 * Represents the XAdES CertifiedRole element, which wraps one attribute certificate. It works
 * through the hooks of EncapsulatedPKIDataType. setEncodedPKIValue decodes incoming bytes into an
 * AttributeCertificate during unmarshalling, and getEncodedPKIValue supplies its encoding when
 * marshalling. Only a null encoding or the DER or BER encoding identifiers are accepted. The field
 * is set nowhere else, so the unmarshalling constructor can tell from a null field that nothing
 * was decoded.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.x509.attr.AttributeCertificate;
import iaik.xml.crypto.xades.CertifiedRole;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * This class implements CertifiedRole.
 */
public class CertifiedRoleImpl extends EncapsulatedPKIDataType implements CertifiedRole {

  /**
   * Local name of this element.
   */
  private static final String LOCAL_NAME = "CertifiedRole";
  
  
  
  /**
   * The attribute certificate contained in this certified role.
   */
  private AttributeCertificate attributeCertificate;


  /**
   * @see EncapsulatedPKIDataType#setEncodedPKIValue(java.io.InputStream, java.lang.String)
   */
  protected void setEncodedPKIValue(InputStream encodedValue, String encoding) throws MarshalException {
    // A null encoding counts as the default and is parsed like the two identifiers. The same
    // AttributeCertificate parser is used for DER and for BER input. Any other identifier fails.
    if (encoding == null || encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER") || encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      try {
        // Both parse errors and stream errors become MarshalException, keeping the original
        // exception as the cause.
        attributeCertificate = new AttributeCertificate(encodedValue);
      } catch(CertificateException e) {
        throw new MarshalException("Failed to decode attribute certificate, " + e.getMessage(), e);
      } catch (IOException e) {
        throw new MarshalException("Failed to decode attribute certificate, " + e.getMessage(), e);
      }
    } else {
      throw new MarshalException("Failed to decode attribute certificate, encoding mechanism '" + encoding + "' is not supported");
    }
  }



  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    return LOCAL_NAME;
  }


  /**
   * @see EncapsulatedPKIDataType#getEncodedPKIValue(java.lang.String)
   */
  protected InputStream getEncodedPKIValue(String encoding) throws MarshalException {
    // For either accepted identifier, the output bytes are whatever getEncoded returns.
    if (encoding == null || encoding.equals("http://uri.etsi.org/01903/v1.2.2#DER") || encoding.equals("http://uri.etsi.org/01903/v1.2.2#BER")) {
      try {
        return new ByteArrayInputStream(attributeCertificate.getEncoded());
      } catch (CertificateEncodingException e) {
        throw new MarshalException("Failed to encode attribute certificate, " + e.getMessage(), e);
      }
    } else {
      throw new MarshalException("Failed to encode attribute certificate, encoding mechanism '" + encoding + "' is not supported");
    }
  }
  
  

  /**
   * @see iaik.xml.crypto.xades.CertifiedRole#getAttributeCertificate()
   */
  public byte[] getAttributeCertificate() {
    try {
      // Returns the encoding that getEncoded produces on each call. An encoding failure becomes an
      // unchecked RuntimeException that carries only the message.
      return attributeCertificate.getEncoded();
    } catch (CertificateEncodingException e) {
      throw new RuntimeException(e.getMessage());
    }
  }

  
  
  /**
   * Create a <code>CertifiedRoleImpl</code> representation from the specified node.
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
  public CertifiedRoleImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // attributeCertificate is set only through setEncodedPKIValue, so a null after unmarshal means
    // no encoded value was decoded.
    unmarshal(context);
    
    // check whether attribute certificate is present, otherwise content of this element does not satisfy the
    // schema definition
    if (attributeCertificate == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  
  
  /**
   * Crate a <code>CertifiedRoleImpl</code> with the given attribute certificate and the encoding used for this
   * <code>CertifiedRoleImpl</code>.
   * 
   * @param attributeCertificate
   *          the attribute certificate that is to be encapsulated by this <code>CertifiedRoleImpl</code>
   * @param id
   *          the value of the <code>Id</code> attribute identifying this <code>CertifiedRoleImpl</code> element - may
   *          be <code>null</code> if this attribute is not used.
   * @param encoding
   *          the identifier of the encoding mechanism for this <code>CertifiedRoleImpl</code> - may be <code>null</code>
   *          for the default encoding mechanism
   */
  public CertifiedRoleImpl(AttributeCertificate attributeCertificate, String id, String encoding) {
    // The base class takes the id and encoding first, and the certificate is null-checked
    // afterwards.
    super(id, encoding);
    
    if (attributeCertificate == null) {
      throw new NullPointerException("Argument 'attributeCertificate' must not be null");
    }
    this.attributeCertificate = attributeCertificate;
  }

}
