package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.filter.impl.dsig.SubtreeSieve;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * This is an implementation of the TransformService that is able to transform the
 * "http://www.w3.org/2000/09/xmldsig#enveloped-signature" algorithm.
 * 
 */
public class EnvelopedSignatureTransformService extends TransformServiceImpl {

  /**
   * Transforms the specified Data by removing the subtree of the enveloping
   * Signature element from the node set.
   * 
   * @param data
   *            data to be transformed.
   * @param xc
   *            cryptographic context containing data and configuration
   *            information for the transformation.
   * @return transformed data.
   * @throws TransformException
   *             if the transformation fails.
   */
  public Data transform(Data inData, XMLCryptoContext xc) throws TransformException {
    // Octet input needs parsing because the signature is removed by node identity, not by bytes.
    Iterator it;
    if (inData instanceof OctetStreamData) {
      // load the stream and parse it into XML nodes.
      it = parse((OctetStreamData) inData);
    } else if (inData instanceof NodeSetData) {
      it = ((NodeSetData) inData).iterator();
    } else {
      throw new ClassCastException("The data type is not compatible with this "
          + getClass().getName() + ".");
    }

    // Walks up from the Transform element to the nearest enclosing ds:Signature element;
    // transformNode_ must have been set by init or marshalParams first.
    Node n = transformNode_;
    while (n != null) {
      if ("http://www.w3.org/2000/09/xmldsig#".equals(n.getNamespaceURI())
          && "Signature".equals(n.getLocalName())) {
        break;
      }
      n = n.getParentNode();
    }
    // The transform is only meaningful inside a Signature; a detached Transform element has no
    // such ancestor.
    if (n == null) {
      throw new TransformException("Cannot find enveloped signature node.");
    }
    // The sieve drops the whole Signature subtree from the node set; all other nodes pass through.
    SubtreeSieve sieve = new SubtreeSieve(it, n);
    return new DOMNodeSetData(sieve);
  }

  /**
   * Sets the transform parameters. For
   * http://www.w3.org/2000/09/xmldsig#enveloped-signature no parameters are required.
   * If there are parameters, an exception will be thrown.
   * 
   * @param params
   *            a list of transform specific parameters, in the correct order.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if the list is not empty.
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // The message names only the first of any extra parameters.
    if (params.size() > 0) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameters '"
          + params.get(0) + "' not supported by Transform " + this.getAlgorithm() + ".");
    }
  }

  /**
   * Sets the transform parameter spec. No parameters are accepted.
   * 
   * @param params
   *            the parameter spec.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if <code>params</code> is not <code>null</code>.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '"
          + params.getClass().getName() + "' not supported by Transform "
          + this.getAlgorithm() + ".");
    }
  }

  /**
   * Returns the TransformParameterSpec for this Transform. For
   * "http://www.w3.org/2000/09/xmldsig#enveloped-signature", this method will always return
   * <code>null</code>.
   * 
   * @return <code>null</code> since there are no specific parameters for
   *         this TransformService.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  /**
   * Returns the AlgorithmParameters for this Transform. For
   * "http://www.w3.org/2000/09/xmldsig#enveloped-signature", this method will always return
   * an empty list.
   * 
   * @return an empty list, since there are no AlgorithmParamaters for this
   *         Transform.
   */
  public List getAlgorithmParameters() {
    return Collections.EMPTY_LIST;
  }
}
