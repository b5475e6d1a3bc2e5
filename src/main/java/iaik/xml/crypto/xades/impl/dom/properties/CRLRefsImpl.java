/*
 * Collects the CRLRef entries of a XAdES CRLRefs element, either gathered while a DOM element is
 * unmarshalled or taken from a list the caller supplies. It passes them to the base class as child
 * structures for marshalling, and getCRLRefs exposes them read-only.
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

public class CRLRefsImpl extends XadesDOMStructure {

  private List crlRefs;
  
  protected void putChildStructure(DOMStructure structure) throws MarshalException {
    super.putChildStructure(structure);
    if (structure instanceof CRLRefImpl) {
      // Only CRLRefImpl children are kept in the list; all structures still reach the base class
      // first.
      crlRefs.add(structure);
    }
  }

  public String getLocalName() {
    return "CRLRefs";
  }
 
  protected List getChildStructures() {
    List list =  super.getChildStructures();
    list.addAll(crlRefs);
    return list;
  }

  /**
   * @return the crlRefs in an unmodifiable collection.
   */
  public List getCRLRefs() {
    // The returned view reflects the internal list but rejects changes made through it.
    return Collections.unmodifiableList(crlRefs);
  }
  
  /**
   * Creates a new CRLRefsImpl from the interpretation of an element.
   * @param context The DOM context used for reading in the element. 
   * @param node    The element on which the contents of this new CRLRefsImpl are to be based.
   */
  public CRLRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }
    // The list must exist before unmarshal, because putChildStructure adds each CRLRef to it. An
    // element with no CRLRef children yields an empty list rather than an error.
    crlRefs = new ArrayList();
    unmarshal(context);
    if (crlRefs == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }
  }
  
  /**
   * Creates a new CRLRefsImpl.
   * @param crlRefs
   */
  public CRLRefsImpl(List crlRefs) {
    // Entries are taken through Utils.copyList, with CRLRefImpl given as the expected element
    // type.
    this.crlRefs = Utils.copyList(crlRefs, CRLRefImpl.class, "crlRefs", false, false);
  }
  
}
