package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeCertificateRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link AttributeCertificateRefs} interface.
 * 
 * @see iaik.xml.crypto.xades.AttributeCertificateRefs
 */
public class AttributeCertificateRefsImpl extends CompleteCertificateRefsTypeImpl 
    implements AttributeCertificateRefs
{

  /**
   * The element name is all that sets this apart from CompleteCertificateRefs, which shares the
   * same type.
   */
  @Override
  public String getLocalName()
  {
    return "AttributeCertificateRefs";
  }

  /**
   * Unmarshals an <code>AttributeCertificateRefs</code> element from a 
   * specified <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>AttributeCertificateRefs</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public AttributeCertificateRefsImpl(DOMCryptoContext context, Node node) 
    throws MarshalException 
  {
    // Unmarshalling is done entirely by the shared CompleteCertificateRefs type implementation.
    super(context, node);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param content the list of <code>CertRef</code> elements.
   * @param id the ID of <code>AttributeCertificateRefs</code> element.
   */
  public AttributeCertificateRefsImpl(List content, String id) {
    // The content list is handed to the base type unchanged.
    super(content, id);
  }

}
