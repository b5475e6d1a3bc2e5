package iaik.xml.crypto.alg.transform;

import iaik.utils.Base64InputStream;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Node;

/**
 * This is an implementation of the TransformService that is able to transform data
 * for the "http://www.w3.org/2000/09/xmldsig#base64" algorithm.
 * 
 */

public class Base64TransformService extends TransformServiceImpl {

  /**
   * Transforms the specified Data. If <code>data</code> is an
   * <code>OctetStreamData</code> then takes its content and base64 decodes it.
   * Otherwise the data is treated as <code>NodeSetData</code> and the values
   * of its text nodes are concatenated and base64 decoded.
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
  public Data transform(Data data, XMLCryptoContext xc) throws TransformException {
    // Octet input is passed through undecoded as the raw stream; node-set input is first reduced
    // to the text of its text nodes.
    InputStream octetStream;
    if (data instanceof OctetStreamData) {
      octetStream = ((OctetStreamData) data).getOctetStream();
    } else {
      // Anything that is not OctetStreamData is cast to NodeSetData, so any other Data type fails
      // here with a ClassCastException.
      Iterator it = ((NodeSetData) data).iterator();
      Node node;
      Vector v = new Vector();
      try {
        while (it.hasNext()) {
          node = (Node) it.next();
          // Only TEXT_NODE entries count; element, attribute and comment nodes in the set add
          // nothing to the encoded input.
          if (node.getNodeType() == Node.TEXT_NODE) {
            String s = node.getNodeValue();
            if (s != null) {
              // Each text node becomes its own stream in document order, so base64 split over
              // several text nodes, e.g. "QU" and "JD", is read as one run "QUJD".
              v.add(new ByteArrayInputStream(s.getBytes("ASCII")));
            }
          }

        }
        // With no text nodes the enumeration is empty and the sequence stream is at end at once,
        // so decoding yields zero bytes.
        octetStream = new SequenceInputStream(v.elements());
      } catch (UnsupportedEncodingException e) {
        // Only getBytes("ASCII") can throw this; it is wrapped so callers see a
        // TransformException.
        throw new TransformException(e);
      }
    }
    // Decoding is lazy: bad base64 only shows up when the returned stream is read, not in this
    // method.
    return new OctetStreamData(new Base64InputStream(octetStream, true));
  }

  /**
   * Sets the transform parameters. The base64 algorithm accepts no parameters.
   * 
   * @param params
   *            a list of transform specific parameters, in the correct order.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if the list is not empty.
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // Any non-empty list is rejected; the message shows the list's class, not the offending
    // parameter.
    if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '"
          + params.getClass().getName() + "' not supported by " + this.getClass().getName()
          + ".");
    }
  }

  /**
   * Sets the transform parameter spec. The base64 algorithm accepts no parameters.
   * 
   * @param params
   *            the parameter spec.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if <code>params</code> is not <code>null</code>.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // Only null is accepted; any spec object, even an empty one, is rejected.
    if (params != null) {
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '"
          + params.getClass().getName() + "' not supported by " + this.getClass().getName()
          + ".");
    }
  }

  /**
   * Returns the TransformParameterSpec for this Transform. For the
   * "http://www.w3.org/2000/09/xmldsig#base64" algorithm, this method will always
   * return <code>null</code>.
   * 
   * @return <code>null</code> since there are no specific parameters for
   *         this TransformService.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return null;
  }

  /**
   * Returns the AlgorithmParameters for this Transform. The base64 algorithm
   * does not have AlgorithmParamters. This method with always return an empty
   * list.
   * 
   * @return an empty list, since there are no AlgorithmParamaters for this
   *         Transform.
   */
  public List getAlgorithmParameters() {
    // no algorithm parameters for Base64
    return new ArrayList();
  }
}
