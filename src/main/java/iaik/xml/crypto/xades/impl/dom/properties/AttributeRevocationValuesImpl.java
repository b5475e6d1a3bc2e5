package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.AttributeRevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * DOM implementation of the {@link AttributeRevocationValues} interface.
 * 
 * @see iaik.xml.crypto.xades.AttributeRevocationValues
 */
public class AttributeRevocationValuesImpl extends RevocationValuesTypeImpl 
    implements AttributeRevocationValues
{

  /**
   * Shares the RevocationValues type; only the element name differs.
   */
  @Override
  public String getLocalName()
  {
    return "AttributeRevocationValues";
  }

  /**
   * Unmarshals an <code>AttributeRevocationValues</code> element from a 
   * specified <code>Node</code>.
   * 
   * @param context the XML signature context.
   * @param node the <code>Node</code> containing the <code>AttributeRevocationValues</code>
   *          XML element to unmarshal.
   * 
   * @throws MarshalException if an unexpected exception occurs during the 
   *           unmarshalling operation.
   */
  public AttributeRevocationValuesImpl(DOMCryptoContext context, Node node) 
    throws MarshalException 
  {
    // The node is unmarshalled by RevocationValuesTypeImpl.
    super(context, node);
  }
  
  /**
   * Creates a new <code>AttributeRevocationValues</code> from the specified parameters.
   * 
   * @param CRLs the list of <code>CRLValue</code> elements of <code>CRLValues</code>.
   * @param OCSPs the list of <code>OCSPValue</code> elements of <code>OCSPValues</code>.
   * @param otherValues the list of <code>OtherValue</code> elements of <code>OtherValues</code>.
   * @param id the ID of the attribute revocation values.
   */
  public AttributeRevocationValuesImpl(List CRLs, List OCSPs, List otherValues, 
      String id) 
  {
    // Takes the bare value lists; the base type wraps them in their container elements.
    super(CRLs, OCSPs, otherValues, id);
  }
  
  /**
   * Creates an instance of this class with the given parameters.
   * 
   * @param CRLValues the <code>CRLValues</code> element.
   * @param OCSPValues the <code>OCSPValues</code> element.
   * @param otherValues the <code>OtherValues</code> element.
   * @param id the ID of the attribute revocation values.
   */
  public AttributeRevocationValuesImpl(
      CRLValuesImpl CRLValues, OCSPValuesImpl OCSPValues, OtherValuesImpl otherValues, 
      String id) 
  {
    // Takes ready-made container elements; how null is treated is decided by the base type.
    super(CRLValues, OCSPValues, otherValues, id);
  }

}
