/*
 * Represents a RefsOnlyTimeStamp element. It reuses XAdESTimeStampImpl for content, parsing and
 * marshalling, and changes only the element name and which reference kinds it accepts. The four
 * accepts methods all return true, so complete and attribute references to both certificates and
 * revocation data are accepted. Construction either parses a DOM node with a non-null context, or
 * passes the includes, canonicalization method, id and EncapsulatedTimeStamp Id to the base
 * class.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.CanonicalizationMethodImpl;
import iaik.xml.crypto.xades.RefsOnlyTimeStamp;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

/**
 * Implementation of the RefsOnlyTimeStamp XAdES Data Type.
 * 
 * @see RefsOnlyTimeStamp
 */
public class RefsOnlyTimeStampImpl extends XAdESTimeStampImpl implements RefsOnlyTimeStamp {

  /**
   * Returns the name of the local part of the TimeStamp element.
   * @return <code>RefsOnlyTimeStamp</code> element.
   */
  public String getLocalName() {
    return "RefsOnlyTimeStamp";
  }

  /**
   * Answers true for complete revocation references. The three methods below do the same for the
   * other kinds, so none of the four kinds is refused by this type.
   */
  @Override
  boolean acceptsCompleteRevocationRefs() {
    return true;
  }

  @Override
  boolean acceptsCompleteCertificateRefs() {
    return true;
  }
  
  @Override
  boolean acceptsAttributeRevocationRefs() {
    return true;
  }
  
  @Override
  boolean acceptsAttributeCertificateRefs() {
    return true;
  }  

  /**
   * Creates a <code>XadesDOMStructure</code> from the specified
   * <code>DOMCryptoContext</code and DOM <code>Node</code>.
   * @param context the XML crypto context of the DOM node
   * @param node DOM node to create the XML object from
   * @throws MarshalException if creating failed
   * @throws NullPointerException if <code>context</code> is <code>null</code>.
   */
  public RefsOnlyTimeStampImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);

    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // Runs only after the base class holds the node and the context has passed the null check.
    unmarshal(context);
  }
  
  
  /** Creates a new RefsOnlyTimeStamp.
   * @param includes <code>Include</code> elements. May be <code>null</code>
   * @param canonicalizationMethod <code>&lt;ds:CanonicalizationMethod '/&gt;
   * element</code>. This may be <code>null</code>
   * @param id the XML:ID value
   * @param tokenId the Id of the <code>EncapsulatedTimeStamp</code> element. May be <code>null</code>
   */
  public RefsOnlyTimeStampImpl(List includes,
                               CanonicalizationMethodImpl canonicalizationMethod,
                               String id,
                               String tokenId) {
    
    // No argument checks happen here. Null includes or a null canonicalization method go on
    // unchanged to the base constructor.
    super(includes, canonicalizationMethod, id, tokenId);
    
  }

}
