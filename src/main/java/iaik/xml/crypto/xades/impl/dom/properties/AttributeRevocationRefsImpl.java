package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link AttributeRevocationRefs} interface.
 * 
 * @see iaik.xml.crypto.xades.AttributeRevocationRefs
 */
public class AttributeRevocationRefsImpl extends CompleteRevocationRefsTypeImpl
    implements AttributeRevocationRefs
{

  /**
   * Shares the CompleteRevocationRefs type; only the element name differs, so marshalled output
   * uses this name.
   */
  @Override
  public String getLocalName()
  {
    return "AttributeRevocationRefs";
  }

  /**
   * Unmarshals an <code>AttributeRevocationRefs</code> element from a specified
   * <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>AttributeRevocationRefs</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public AttributeRevocationRefsImpl(DOMCryptoContext context, Node node) 
    throws MarshalException 
  {
    // The node is unmarshalled by CompleteRevocationRefsTypeImpl.
    super(context, node);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param CRLRefs the list of <code>CRLRef</code> elements of <code>CRLRefs</code>.
   * @param OCSPRefs the list of <code>OCSPRef</code> elements of <code>OCSPRefs</code>.
   * @param otherRefs the list of <code>OtherRef</code> elements of <code>OtherRefs</code>.
   * @param id the ID of the attribute revocation refs.
   */
  public AttributeRevocationRefsImpl(List CRLRefs, List OCSPRefs, List otherRefs, String id) {
    // Takes the bare entry lists; the base type builds the CRLRefs, OCSPRefs and OtherRefs
    // containers.
    super(CRLRefs, OCSPRefs, otherRefs, id);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param CRLRefs the <code>CRLRefs</code> element.
   * @param OCSPRefs the <code>OCSPRefs</code> element.
   * @param otherRefs the <code>OtherRefs</code> element.
   * @param id the ID of the attribute revocation refs.
   */
  public AttributeRevocationRefsImpl(CRLRefsImpl CRLRefs, OCSPRefsImpl OCSPRefs, OtherRefsImpl otherRefs, String id) {
    // Takes ready-made container elements; which of them may be null is decided by the base type.
    super(CRLRefs, OCSPRefs, otherRefs, id);
  }

}
