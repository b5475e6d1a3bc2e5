package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMCryptoContext;
import iaik.xml.crypto.dsig.spec.AlgorithmParameterImpl;
import iaik.xml.crypto.utils.DOMUtils;
import iaik.xml.filter.impl.dsig.Traverser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * This is an abstract base class for implementation of TransformServices.
 *  
 */
public abstract class TransformServiceImpl extends TransformService {

  /**
   * The Transform element this service belongs to; set by init(XMLStructure, ...) or marshalParams
   * and used by subclasses to find context nodes.
   */
  protected Node transformNode_;

  /**
   * Transforms the specified Data by calling transform(Data, XMLCryptoContext).
   * If the result is an octet stream, it is written to the supplied output
   * stream and <code>null</code> is returned; otherwise the result is returned.
   * 
   * @param data
   *            data to be transformed.
   * @param xc
   *            cryptographic context containing data and configuration
   *            information for the transformation.
   * @param stream
   *            the output stream
   * @return transformed data or <code>null</code> if the output stream has
   *         been used.
   * @throws TransformException
   *             if the transformation fails.
   */
  public Data transform(Data data, XMLCryptoContext xc, OutputStream stream)
      throws TransformException {
    // Octet results are copied into the stream and null is returned; node-set results are returned
    // without writing anything.
    Data output = transform(data, xc);
    if (output instanceof OctetStreamData) {
      InputStream is = ((OctetStreamData) output).getOctetStream();
      try {
        // Copies in 1 KiB chunks; the input stream is not closed here and the output stream is not
        // flushed.
        byte[] b = new byte[1024];
        int length;
        while ((length = is.read(b)) != -1) {
          stream.write(b, 0, length);
        }
      } catch (IOException e) {
        throw new TransformException(e);
      }
    } else {
      return output;
    }
    return null;
  }

  /**
   * Sets the transform parameters. Concrete implementations must implement
   * this method.
   * 
   * @param params
   *            a list of transform specific parameters, in the correct order.
   * 
   * @throws InvalidAlgorithmParameterException
   */
  protected abstract void setParameterSpec(List params)
      throws InvalidAlgorithmParameterException;

  /**
   * Sets the transform parameter spec. Concrete implementations must implement
   * this method.
   * 
   * @param params
   *            the parameter spec.
   * 
   * @throws InvalidAlgorithmParameterException
   */
  protected abstract void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException;

  /**
   * Parses the given input stream into XML nodes forming a document. All
   * namespace declarations are distributed to the nodes that need them.
   * 
   * @param isData
   *            the input stream to be parsed.
   * @return an iterator for all parsed nodes.
   * @throws TransformException
   *             if the stream cannot be parsed successfully.
   */
  protected Iterator parse(OctetStreamData isData) throws TransformException {
    Document doc;
    try {
      // The parsed document is used only as a node source; the three Boolean flags are passed
      // unchanged to DOMUtils.parse.
      doc = DOMUtils.parse(isData.getOctetStream(), new Boolean(true), new Boolean(true),
          new Boolean(false), null, null);
    } catch (ParserConfigurationException e) {
      throw new TransformException(e);
    } catch (IOException e) {
      throw new TransformException(e);
    } catch (SAXException e) {
      throw new TransformException(e);
    }
    // Copies namespace declarations down to the nodes that need them, so nodes taken out of
    // context can still be canonicalized correctly.
    DOMUtils.distributeNSDeclarations(doc.getDocumentElement());
    // Traverser walks the whole document from its root.
    return new Traverser(doc, true, true);
  }

  /**
   * Marshals algorithm specific parameters (if defined) to the Transform XML
   * element. Parses the supplied Structure and stores the transform node
   * reference.
   * 
   * @param parent
   *            structure to parse for get the transform node reference.
   * @param xc
   *            the crypto context.
   * @throws <code>MarshalException</code>
   *             if marshalling fails.
   */
  public void marshalParams(XMLStructure parent, XMLCryptoContext xc)
      throws MarshalException {
    // Both the standard and the library's own DOMStructure are accepted; any other structure type
    // is rejected with a ClassCastException.
    if (parent instanceof DOMStructure) {
      transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
      transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException("The parent type is not compatible with this "
          + getClass().getName() + ".");
    }
    // A default context stands in when the caller passes none; the cast below needs a
    // DOMCryptoContext.
    if (xc == null) {
      xc = new DOMCryptoContext();
    }

    AlgorithmParameterImpl aparam;
    List params = getAlgorithmParameters();
    for (Iterator it = params.iterator(); it.hasNext();) {
      aparam = (AlgorithmParameterImpl) it.next();
      // The parent structure is only set when parent is the library's DOMStructure.
      if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
        aparam.setParentStructure((iaik.xml.crypto.dom.DOMStructure) parent);
      }
      // Each parameter is appended as a child of the Transform element in list order.
      aparam.marshal((javax.xml.crypto.dom.DOMCryptoContext) xc, transformNode_, null);
    }

  }

  /**
   * Returns the AlgorithmParameters for this Transform.
   * 
   * @return the list of AlgorithmParameters of this Transform.
   */
  public abstract List getAlgorithmParameters();

  /**
   * Returns <code>false</code> since there are no DOM specific features defined
   * for Transforms.
   * 
   * @param feature
   *            the feature to be tested.
   * @return <code>false</code> since there are no DOM specific features
   *         defined for Transforms.
   */
  public boolean isFeatureSupported(String feature) {
    return false;
  }

  /**
   * Initializes this Transform with the specified parameters.
   * 
   * @param params
   *            the parameters (can be <code>null</code>).
   * 
   * @throws InvalidAlgorithmParameterException
   *             if the parameters are inappropriate for this Transform.
   */
  public void init(TransformParameterSpec params)
      throws InvalidAlgorithmParameterException {
    // A ClassCastException from a subclass cast is turned into the checked exception the API
    // declares.
    try {
      setParameterSpec(params);
    } catch (ClassCastException e) {
      // With a null spec a ClassCastException can't come from it, so params is non-null here.
      throw new InvalidAlgorithmParameterException("TransformParameterSpec '"
          + params.getClass().getName() + "' not supported by Transform "
          + this.getAlgorithm() + " (" + this.getClass().getName() + ").");
    }
  }

  /**
   * Initializes this Transform with the specified XML structure and crypto
   * context.
   * 
   * @param parent
   *            the parent structure.
   * @param xc
   *            the crypto context.
   * 
   * @throws <code>InvalidAlgorithmParameterException</code> if the
   *         parameters are inappropriate for this Transform.
   */

  public void init(XMLStructure parent, XMLCryptoContext xc)
      throws InvalidAlgorithmParameterException {
    if (parent instanceof DOMStructure) {
      transformNode_ = ((DOMStructure) parent).getNode();
    } else if (parent instanceof iaik.xml.crypto.dom.DOMStructure) {
      transformNode_ = ((iaik.xml.crypto.dom.DOMStructure) parent).getNode();
    } else {
      throw new ClassCastException(
          "The parent type is not compatible with this Transform ("
              + this.getClass().getName() + ").");
    }
    if (xc == null) {
      xc = new DOMCryptoContext();
    }

    List params = new ArrayList();
    try {
      // Each element child of the Transform element becomes one parameter; text and comment
      // children are skipped.
      org.w3c.dom.Node child = transformNode_.getFirstChild();
      while (child != null) {
        if (child.getNodeType() == Node.ELEMENT_NODE) {
          // find the right class for the given NodeType
          params.add(iaik.xml.crypto.dom.DOMStructure.getInstance(child,
              (javax.xml.crypto.dom.DOMCryptoContext) xc));
        }
        child = child.getNextSibling();
      }
    } catch (MarshalException e) {
      // Only the message is kept; the MarshalException cause is dropped.
      throw new InvalidAlgorithmParameterException(e.getMessage());
    }

    try {
      setParameterSpec(params);
    } catch (ClassCastException e) {
      // The message names the list's class, not the element type that failed.
      throw new InvalidAlgorithmParameterException("AlgorithmParameter '"
          + params.getClass().getName() + "' not supported by Transform "
          + this.getAlgorithm() + " (" + this.getClass().getName() + ").");
    }
  }
}
