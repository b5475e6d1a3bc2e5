package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttrAuthoritiesCertValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link AttrAuthoritiesCertValues} interface.
 * 
 * @see iaik.xml.crypto.xades.AttrAuthoritiesCertValues
 */
public class AttrAuthoritiesCertValuesImpl extends CertificateValuesTypeImpl
    implements AttrAuthoritiesCertValues
{

  /**
   * This local name is the only difference from the certificate values base type; content handling
   * is inherited.
   */
  @Override
  public String getLocalName()
  {
    return "AttrAuthoritiesCertValues";
  }

  /**
   * Unmarshals an <code>AttrAuthoritiesCertValues</code> element from a 
   * specified <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>AttrAuthoritiesCertValues</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public AttrAuthoritiesCertValuesImpl(DOMCryptoContext context, Node node) 
    throws MarshalException 
  {
    // Parsing and validation of the children are left entirely to CertificateValuesTypeImpl.
    super(context, node);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param content the list of <code>CertificateValues</code> elements.
   * @param id the ID of <code>AttrAuthoritiesCertValues</code> element.
   */
  public AttrAuthoritiesCertValuesImpl(List content, String id) {
    // The list and id are passed through unchanged, so any checks on them are those of the base
    // type.
    super(content, id);
  } 

}
