/*
 * Represents a Transform element by pairing an algorithm URI with a TransformService that does the
 * work; transform, getParameterSpec and toString all delegate to service_. To find the service, it
 * asks XSecProvider for a delegation provider under "TransformService." plus the URI. If one is
 * named, the DOM service is requested from that provider, otherwise from any installed provider.
 * The constructors differ in when the service is initialised: with a parameter spec at once, from
 * a parsed element right after unmarshalling, and with a DOM parameter structure only inside
 * marshal, once the parameter nodes sit under the Transform element.
 */
package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.alg.transform.TransformServiceImpl;
import iaik.xml.crypto.dom.DOMStructure;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Iterator;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <p>Implementation of {@link javax.xml.crypto.dsig.Transform Transform} interface.
 * </p>
 */
public class TransformImpl extends DOMStructure implements Transform {

  /**
   * Always set by the value constructors; the DOM constructor sets it only when an Algorithm
   * attribute is present.
   */
  protected URI algorithm_;
  /**
   * Set only by the constructor taking DOM parameters; when non-null, marshal copies these nodes
   * in instead of asking the service to write parameters.
   */
  protected javax.xml.crypto.dom.DOMStructure params_;
  protected TransformService service_;

  protected TransformImpl() { }

  protected TransformImpl(Node elem) {
      super(elem);
  }

  /**
   * Left empty: child elements are not turned into structures here; parameters are read by the
   * service when the DOM constructor calls service_.init(this, context).
   */
  protected void unmarshalStructures(NodeList childs, DOMCryptoContext context) throws MarshalException{

  }

  protected void unmarshalAttributes(NamedNodeMap attrs, DOMCryptoContext context) throws MarshalException{
      super.unmarshalAttributes(attrs, context);

      // Algorithm
      Attr algorithmAttr = (Attr)attrs.getNamedItemNS(null, "Algorithm");

      // A missing attribute leaves algorithm_ unset; an invalid URI becomes a MarshalException
      // rather than a URIException.
      if(algorithmAttr != null){
          String algorithmURI = algorithmAttr.getValue();

          try {
              algorithm_ = new URI(algorithmURI);
          } catch(URIException e) {
              throw new MarshalException("The algorithm URI '" + algorithmURI + "' is not RFC 2396 compliant." );
          }
      }
  }

  public Data transform(
    Data data,
    XMLCryptoContext xc,
    OutputStream os
  ) throws TransformException {
    // Both transform forms pass straight to the service; this one also hands over the OutputStream
    // for the service to write its result to.
    return service_.transform(data, xc, os);
  }

  public Data transform(Data data, XMLCryptoContext xc) throws TransformException {
    return service_.transform(data, xc);
  }

  public String toString() {
    return ("TransformService: " + service_.getAlgorithm()+"\n"
      +"MechanismType: "+service_.getMechanismType()
      +" Provider: "+service_.getProvider().getName() +""
      + "\n" + service_.getClass().getName() );
  }

  protected void marshalAttributes(DOMCryptoContext context, Element element) throws MarshalException {
      super.marshalAttributes(context, element);

      Document doc = DOMUtils.getOwnerDocument(element);

      // Algorithm attribute
      Attr algorithmAttr = doc.createAttributeNS("", "Algorithm") ;
      // Relies on algorithm_ being set, which the value constructors guarantee.
      algorithmAttr.setValue( algorithm_.toString() );
      element.setAttributeNodeNS(algorithmAttr);
  }

  public Node marshal(DOMCryptoContext context, Node parent, Node nextSibling) throws MarshalException {
    super.marshal(
        context,
        parent,
        nextSibling
    );

    // Without DOM parameters the service writes its own parameters under the new element.
    if(params_ == null) {
        service_.marshalParams(this, context);
    } else {
        // Starts at the parameter node and also takes every sibling after it, so all nodes from
        // that point on end up under the Transform element.
        Node child = params_.getNode();
        Document doc = DOMUtils.getOwnerDocument(parent);

        do {
            // appending moves the node, so remember its sibling first
            Node next = child.getNextSibling();
            // Nodes of the same document are moved; nodes of another document are deep-copied via
            // importNode, and the originals stay where they were.
            if(child.getOwnerDocument() == doc)
                getNode().appendChild(child);
            else
                getNode().appendChild(doc.importNode(child, true));
            child = next;
        } while(child != null);

        try {
            // The service is initialised only now, once the parameter nodes sit under this
            // element; a rejected parameter becomes a MarshalException.
            service_.init(this, context);
        } catch(InvalidAlgorithmParameterException e) {
            throw new MarshalException(e);
        }
    }

    return getNode();
  }

  public TransformService getTransformService() {
      return service_;
  }
  public AlgorithmParameterSpec getParameterSpec() {
    return service_.getParameterSpec();
  }

  public String getNamespace() {
      return "http://www.w3.org/2000/09/xmldsig#";
  }

  public String getLocalName() {
      return "Transform";
  }

  public String getAlgorithm() {
    return algorithm_.toString();
  }

  /**
   * Clears the marshalling state of the algorithm parameters
   * as well as of this structure.
   */
  protected void clearMarshalling(){
    // Requires the service to be a TransformServiceImpl; each algorithm parameter structure is
    // cleared before this structure itself.
    for(Iterator iter = ((TransformServiceImpl)service_).getAlgorithmParameters().iterator(); iter.hasNext();){
      DOMStructure.clearMarshalling((DOMStructure)iter.next());
    }

    super.clearMarshalling();
  }

  /**
  * Creates a new TransformImpl for the given algorithm URI, initialized
  * with the given parameter spec.
  */
  public TransformImpl(
    String algorithm,
    TransformParameterSpec spec
  ) throws
    InvalidAlgorithmParameterException,
    NoSuchAlgorithmException
  {
    if(algorithm == null)
        throw new NullPointerException("Argument 'algorithm' must not be null.");

    // A malformed URI is reported as NoSuchAlgorithmException, since this constructor does not
    // declare URIException.
    try {
        algorithm_ = new URI(algorithm);
    } catch(URIException e) {
        throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant." );
    }
    // A configured delegation provider is used exclusively: if it is not installed,
    // NoSuchProviderException is rethrown as NoSuchAlgorithmException and no other provider is
    // tried.
    String delegationProvider = XSecProvider.getDelegationProvider("TransformService."+algorithm_.toString());
    if (delegationProvider != null){
        try {
            service_=TransformService.getInstance(algorithm_.toString(),"DOM",delegationProvider);
        } catch(NoSuchProviderException e){
            throw new NoSuchAlgorithmException("Delegation to provider " + delegationProvider+" failed: "+e.getMessage());
        }
    } else {
        service_=TransformService.getInstance(algorithm_.toString(),"DOM");
    }
    // Initialised immediately with the spec, so an unsuitable spec surfaces as
    // InvalidAlgorithmParameterException from this constructor.
    service_.init(spec);
  }

  /**
  * Creates a new TransformImpl for the given algorithm URI, taking
  * the parameters as a DOM structure that is added when marshalling.
  */
  public TransformImpl(
    String algorithm,
    javax.xml.crypto.dom.DOMStructure params
  ) throws
    InvalidAlgorithmParameterException,
    NoSuchAlgorithmException
  {
    if(algorithm == null)
        throw new NullPointerException("Argument 'algorithm' must not be null.");

    try {
        algorithm_ = new URI(algorithm);
    } catch(URIException e) {
        throw new NoSuchAlgorithmException("Algorithm URI '" + algorithm + "' is not RFC 2396 compliant." );
    }
    String delegationProvider = XSecProvider.getDelegationProvider("TransformService."+algorithm_.toString());
    if (delegationProvider != null){
        try {
            service_=TransformService.getInstance(algorithm_.toString(),"DOM",delegationProvider);
        } catch(NoSuchProviderException e){
            throw new NoSuchAlgorithmException("Delegation to provider " + delegationProvider+" failed: "+e.getMessage());
        }
    } else {
        service_=TransformService.getInstance(algorithm_.toString(),"DOM");
    }
    // The service stays uninitialised until marshal runs with these parameters.
    params_=params;
  }

  /**
  * Creates a new TransformImpl instance from information in
  * a DOM node that complies with the schema definition.
  * <p>This method is used during the unmarshalling and parsing of a XML Signature.</p>
  * @param context The associated unmarshal context for this operation.
  * @param node a DOM node
  * @exception MarshalException if no information can be retrieved
  */
  public TransformImpl(DOMCryptoContext context, Node node) throws MarshalException {
    super(node);
    if(context == null)
        throw new NullPointerException("Argument 'context' must not be null");
    // Reads the Algorithm attribute first, since the service lookup below needs algorithm_.
    unmarshal(context);
    if(algorithm_ == null)
        throw new MarshalException("The Transform element has no Algorithm attribute.");

    try {
        String algUri = algorithm_.toString();
        String delegation = XSecProvider.getDelegationProvider("TransformService."+algUri);
        if (delegation != null){
            try {
                service_=TransformService.getInstance(algorithm_.toString(),"DOM",delegation);
            } catch(NoSuchProviderException e){
                throw new NoSuchAlgorithmException("Delegation to provider " + delegation+" failed: "+e.getMessage());
            }
        } else {
            service_ = TransformService.getInstance(algorithm_.toString(),"DOM");
        }
        // The service reads its parameters from this parsed element; lookup and parameter errors
        // both end as MarshalException.
        service_.init(this, context);
    } catch(NoSuchAlgorithmException e) {
        throw new MarshalException(e);
    } catch(InvalidAlgorithmParameterException e) {
        throw new MarshalException(e);
    }
  }

}
