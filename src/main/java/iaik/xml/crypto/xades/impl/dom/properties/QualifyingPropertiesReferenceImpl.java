/*
 * Models a QualifyingPropertiesReference element as a ReferenceType with its own namespace and
 * local name. Both constructors first build the structure, through unmarshal or the base
 * constructor, which receives null as its third argument. They then ask isFeatureSupported about
 * FEATURE and throw a RuntimeException when it answers false. getTransforms throws whatever
 * transforms were supplied.
 */
package iaik.xml.crypto.xades.impl.dom.properties;

import iaik.xml.crypto.dsig.ReferenceType;
import iaik.xml.crypto.xades.QualifyingPropertiesReference;

import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Node;

public class QualifyingPropertiesReferenceImpl extends ReferenceType implements QualifyingPropertiesReference {

  public static final String FEATURE = "http://uri.etsi.org/01903/v1.3.2##QualifyingPropertiesReference";

  /**
   * FEATURE itself is answered with false, and every other feature name is answered by
   * ReferenceType. A null feature throws NullPointerException from equals.
   */
  public boolean isFeatureSupported(String feature) {
    if (feature.equals(QualifyingPropertiesReferenceImpl.FEATURE)) {
      return false;
    } else {
      return super.isFeatureSupported(feature);
    }
  }

  public List getTransforms() {
    throw new RuntimeException("QualifyingPropertiesReference Transforms are not defined in http://uri.etsi.org/01903/v1.3.2#");
  }

  public String getNamespace() {
    return "http://uri.etsi.org/01903/v1.3.2#";
  }

  public String getLocalName() {
    return "QualifyingPropertiesReference";
  }
  

  public QualifyingPropertiesReferenceImpl(DOMCryptoContext context, Node node) throws MarshalException{
    super(node);

    if (context == null){
      throw new NullPointerException("Argument 'context' must not be null");
    }
    
    // The feature check comes after unmarshal, so a parse failure surfaces as MarshalException
    // before the feature test runs.
    unmarshal(context);
    
    if (!isFeatureSupported(FEATURE)) {
      throw new RuntimeException("Not Supported");
    }
    
  }
  
  /**
   * Creates a new <code>QualifyingPropertiesReferenceImpl</code> from the given
   * arguments.
   * 
   * @param uri
   *          specifies the target signature of the QualifyingPropertiesReference
   *          element. This argument may be <code>null</code>.
   * @param transforms
   *          <code>List</code> of <code>Transform</code> objects. This argument
   *          may be <code>null</code>
   * @param id
   *          for the <code>Reference</code> used later on in the Target attribute.
   *          This argument may be <code>null</code>.
   * @throws RuntimeException if the feature is not supported.
   */
  public QualifyingPropertiesReferenceImpl(String uri, List transforms, String id) {
    super(uri, transforms, null, id);
    // The same feature test as the DOM constructor, applied after the base class has stored uri,
    // transforms and id.
    if (!isFeatureSupported(FEATURE)) {
      throw new RuntimeException("Not Supported");
    }
  }

}
