package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPathParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.XPathFilterParameterSpec;

import org.w3c.dom.Node;

/**
 * This is an implementation of the TransformService that is able to transform an
 * XPath node in "http://www.w3.org/2000/09/xmldsig#".
 * 
 */
public class XPathTransformService extends TransformServiceImpl {

  /** 
   * The XPathFilterParameterSpec.
   */
  XPathFilterParameterSpec spec_;

  /**
   * Holds the parsed XPath element, whose node is handed to the sieve as the context for the
   * expression.
   */
  XPathParameterImpl param_;

  /**
   * Transforms the specified Data. If <code>data</code> is an
   * <code>OctetStreamData</code> it is parsed first. The resulting node set is
   * filtered with the XPath expression of the XPathFilterParameterSpec.
   * 
   * @param data
   *            data to be transformed.
   * @param xc
   *            cryptographic context containing data and configuration
   *            information for the transformation.
   * @return a DOMNodeData containing all the nodes that pass the specified
   *         filter.
   * @throws TransformException
   *             if the transformation fails.
   */
  public Data transform(Data inData, XMLCryptoContext xc) throws TransformException {
   Iterator it;
    if (inData instanceof OctetStreamData) {
      it = parse((OctetStreamData) inData);
    } else if (inData instanceof NodeSetData) {
      it = ((NodeSetData) inData).iterator();
    } else {
      throw new ClassCastException("The data type is not compatible with this "
          + getClass().getName() + ".");
    }

    // When the transform was set up from a spec alone, param_ is null and the sieve gets no
    // context node.
    Node node = null;
    if (param_ != null) {
      node = param_.getNode();
    }
    XPathSieve f;
    try {
      f = new XPathSieve(
          it,
          spec_.getXPath(),
          node,
          spec_.getNamespaceMap(),
          (DOMCryptoContext) xc);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(f);
  }

  /**
   * Sets the transform parameters. Exactly one XPathParameterImpl is required.
   * 
   * @param params
   *            a list of transform specific parameters, in the correct order.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if the parameters are missing or not supported.
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Exactly one XPathParameterImpl is required; both an empty list and any other list are
    // rejected.
    if (params.size() == 1 && params.get(0) instanceof XPathParameterImpl) {
      param_ = (XPathParameterImpl) params.get(0);
      spec_ = new XPathFilterParameterSpec(param_.getXpath());
    } else if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameters not supported by CanonicalizationMethod "
              + this.getAlgorithm() + ".");
    } else {
      throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm()
          + " requires parameters.");
    }
  }

  /**
   * Initializes this Transform with the specified parameters.
   * 
   * @param params
   *            the parameters.
   * @throws InvalidAlgorithmParameterException
   *             if <code>params</code> is <code>null</code>.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params == null) {
      throw new InvalidAlgorithmParameterException("Transform " + this.getAlgorithm()
          + " requires parameters.");
    }
    // A spec of another type causes a ClassCastException, which the caller turns into an
    // InvalidAlgorithmParameterException.
    spec_ = (XPathFilterParameterSpec) params;
  }

  /**
   * Returns the XPathFilterParameterSpec for this Transform.
   * 
   * @return the XPathFilterParameterSpec.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * Returns the AlgorithmParameters for this Transform, created from the
   * XPathFilterParameterSpec if not set yet.
   * 
   * @return a list containing the XPathParameterImpl.
   */
  public List getAlgorithmParameters() {
    // Builds the parameter from the spec once and reuses it; spec_ must be non-null at this point.
    if (param_ == null) {
      param_ = new XPathParameterImpl(spec_.getXPath(), spec_.getNamespaceMap());
    }
    // A new one-element list is returned on every call, but it always holds the same parameter
    // object.
    List params = new ArrayList(1);
    params.add(param_);
    return params;
  }
}
