/*
 * Concrete CertRefs element. All list handling is inherited from CertIDListImpl, and this class
 * only supplies the local name and passes on its three constructors. The node-only constructor
 * binds a node without reading it. The context constructor unmarshals and collects the CertID
 * children. The list constructor copies caller-supplied CertIDImpl objects.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.xades.CertRefs;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implements the CertRefs element.
 */
public class CertRefsImpl extends CertIDListImpl implements CertRefs {

  /**
   * Pooled locale name of this element.
   */
  private static final String LOCAL_NAME = "CertRefs";


  /**
   * Returns the local name of this element.
   */
  public String getLocalName() {
    return LOCAL_NAME;
  }


  /**
   * Create a <code>CertRefs</code> element for the specified node without unmarshalling it.
   * 
   * @param node
   *          the node of this element
   */
  public CertRefsImpl(Node node){
    // Binds the node without reading its content, so no CertID children are collected here.
    super(node);
  }


  /**
   * Create a <code>CertRefs</code> element from the specified node.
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
  public CertRefsImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(context, node);
  }


  /**
   * Create a <code>CertRefs</code> element.
   * 
   * @param certIDs
   *          a List of <code>CertID</code>s referring to the referenced certificates.
   */
  public CertRefsImpl(List certIDs) {
    super(certIDs);
  }
}
