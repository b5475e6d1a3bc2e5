/*
 * Base class for XAdES lists of certificate identifiers, holding CertIDImpl children in document
 * or caller order. When a list is read from a node, the list field is created before unmarshal, so
 * that putChildStructure can add each CertIDImpl child as it is found. getChildStructures returns
 * them after the base children for marshalling. The list constructor copies a caller's list
 * through Utils.copyList, using CertIDImpl as the element type.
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

/**
 * Common implementation of elements of type CertIDListType, i.e. lists of <code>CertID</code> elements.
 */
public abstract class CertIDListImpl extends XadesDOMStructure {

  /**
   * The <code>CertID</code> elements containing information about each of the certificates referenced in this
   * {@link CertIDListImpl}.
   */
  private List certIDs;


  /**
   * @see iaik.xml.crypto.dom.DOMStructure#putChildStructure(iaik.xml.crypto.dom.DOMStructure)
   */
  protected void putChildStructure(DOMStructure childStructure) throws MarshalException {
    super.putChildStructure(childStructure);
    
    // Children of any other type are handled only by the base class. Duplicate identifiers are all
    // kept.
    if (childStructure instanceof CertIDImpl) {
      certIDs.add((CertIDImpl) childStructure);
    }
  }



  /**
   * @see iaik.xml.crypto.dom.DOMStructure#getChildStructures()
   */
  protected List getChildStructures() {
    List childStructures = super.getChildStructures();
    
    childStructures.addAll(certIDs);

    return childStructures;
  }



  /**
   * Return an unmodifiable List of the <code>CertID</code>s contained in this element.
   * 
   * @return the <code>CertID</code>s.
   */
  public List getCertIDs() {
    // The returned view is read-only but not a snapshot: it reflects the internal list.
    return Collections.unmodifiableList(certIDs);
  }



  /**
   * Class object for CertIDImpl, resolved on first use by the list constructor and then reused.
   */
  static Class cachedCertIDClass;

  /**
   * A missing class is rethrown as the unchecked NoClassDefFoundError, so the constructors need
   * not declare ClassNotFoundException.
   */
  static Class classForName(String className) {
      try {
        return Class.forName(className);
      }
      catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    
  }


  /**
   * Create a <code>CertIDListType</code> representation from the specified node.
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
  protected CertIDListImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    
    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    // The list must exist before unmarshal runs, because putChildStructure adds to it during
    // unmarshal. An element with no CertID children gives an empty list.
    certIDs = new ArrayList();
    unmarshal(context);
    
    if (certIDs == null) {
      throw new MarshalException("The content of element '" + node + "' is not complete.");
    }

  }


  /**
   * Crate a <code>CertIDListType</code> for the given node without unmarshalling it. This constructor is protected
   * because an instance of <code>CertIDListType</code> cannot directly be instantiated.
   * 
   * @param node
   *          the node of this element
   */
  protected CertIDListImpl(Node node){
    super(node);
    certIDs = new ArrayList();
  }


  /**
   * Crate a <code>CertIDListType</code> This constructor is protected because an instance of <code>CertIDListType</code>
   * cannot directly be instantiated.
   * 
   * @param certIDs
   *          the <code>CertID</code> elements to be aggregated with this <code>CertIDListType</code>.
   */
  protected CertIDListImpl(List certIDs) {
    super();
    
    // The caller's list is copied through Utils.copyList, with CertIDImpl as the element type and
    // "certIDs" as the argument name.
    this.certIDs = Utils.copyList(certIDs, cachedCertIDClass != null ? cachedCertIDClass : (cachedCertIDClass = classForName("iaik.xml.crypto.xades.impl.dom.properties.CertIDImpl")), "certIDs", false, false);
  }


  protected CertIDListImpl() {
  }

}
