/*
 * Gives the RevocationValues element its local name on top of RevocationValuesTypeImpl, which
 * holds the CRL, OCSP and other values and does all parsing and marshalling. Each constructor
 * forwards unchanged to the matching base constructor. The inputs are a DOM node with its context,
 * three plain lists that are wrapped in containers only when non-empty, or three ready-made
 * containers.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.RevocationValues;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the RevocationValues XAdES Data Type.
 * 
 * @see RevocationValues
 */
public class RevocationValuesImpl extends RevocationValuesTypeImpl implements RevocationValues {

  public String getLocalName() {
    return "RevocationValues";
  }

  /**
   * Creates a <code>RevocationValues</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public RevocationValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }

  /**
   * Creates a <code>RevocationValues</code> with the given arguments
   * 
   * @param crlValues
   *          List of <code>CRLValuesType</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param ocspValues
   *          List of <code>OCSPValuesType</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param otherValues
   *          List of <code>OtherValueType</code> elements (<code>null</code> 
   *          or empty values will be ignored)
   * @param id
   *          XML:ID
   */
  public RevocationValuesImpl(List crlValues, List ocspValues, List otherValues, String id) {
    super(crlValues, ocspValues, otherValues, id);
  }

  /**
   * Containers are stored as given. null leaves that part out, while an empty container is kept as
   * a child, unlike with the list constructor.
   */
  public RevocationValuesImpl(CRLValuesImpl crlValues, OCSPValuesImpl ocspValues, OtherValuesImpl otherValues, String id) {
    super(crlValues, ocspValues, otherValues, id);
  }

}
