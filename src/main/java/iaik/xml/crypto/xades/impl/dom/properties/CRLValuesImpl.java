/*
 * Collects the EncapsulatedCRLValue entries of a XAdES CRLValues element, gathered during
 * unmarshal or supplied as a list. It returns them to the base class as child structures, and
 * getCRLValues exposes them read-only.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.Utils;
import iaik.xml.crypto.xades.dom.XadesDOMStructure;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class CRLValuesImpl extends XadesDOMStructure {

  private List crlValues;
  
  { crlValues = new ArrayList(); }

  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    // Only EncapsulatedCRLValueImpl children are kept; all structures still reach the base class
    // first.
    if (structure instanceof EncapsulatedCRLValueImpl) {
      crlValues.add(structure);
    }
  }

  public String getLocalName() {
    return "CRLValues";
  }
 
  protected List getChildStructures() {
    List list =  super.getChildStructures();
    // The values are added after whatever the base class returns, in the order they were stored.
    list.addAll(crlValues);
    return list;
  }

  /**
   * @return the crlValues in an unmodifiable collection
   */
  public List getCRLValues() {
    return Collections.unmodifiableList(crlValues);
  }
  
  /**
   * Creates a new CRLValuesImpl from the interpretation of an element.
   * @param context The DOM context used for reading in the element. 
   * @param node    The element on which the contents of the new CRLValuesImpl is to be based.
   */
  public CRLValuesImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // An element with no EncapsulatedCRLValue children leaves the list empty rather than failing.
    unmarshal(context);
    if (crlValues == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  /**
   * Creates a new CRLValuesImpl.
   * @param crlValues
   */
  public CRLValuesImpl(List crlValues) {
    // Entries are taken through Utils.copyList, with EncapsulatedCRLValueImpl given as the
    // expected element type.
    this.crlValues = Utils.copyList(crlValues, EncapsulatedCRLValueImpl.class, "crlValues", false, false);
  }
  
  
}
