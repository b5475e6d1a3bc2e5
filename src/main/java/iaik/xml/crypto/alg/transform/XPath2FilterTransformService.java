package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dom.DOMNodeSetData;
import iaik.xml.crypto.dsig.spec.XPath2ParameterImpl;
import iaik.xml.filter.impl.dsig.XPathException;
import iaik.xml.filter.impl.dsig.XPathFilter2Sieve;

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
import javax.xml.crypto.dsig.spec.XPathFilter2ParameterSpec;
import javax.xml.crypto.dsig.spec.XPathType;

/**
 * This is an implementation of the TransformService that is able to transform
 * an XPathFilter2 node in "http://www.w3.org/2002/06/xmldsig-filter".
 * 
 */
public class XPath2FilterTransformService extends TransformServiceImpl {

  private List params_;
  
  /** 
   * The XPathFilter2ParameterSpec.
   */
  private XPathFilter2ParameterSpec spec_;

  /**
   * Transforms the specified Data. If <code>data</code> is an
   * <code>OctetStreamData</code> it is parsed first. The resulting node set is
   * filtered with the XPath expressions of the XPathFilter2ParameterSpec.
   * 
   * @param data
   *            data to be transformed.
   * @param xc
   *            cryptographic context containing data and configuration
   *            information for the transformation.
   * @return a DOMNodeData containing all the nodes that pass the specefied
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

    // Collects the DOM node of each parameter, in the same order as the spec's XPath list, so the
    // sieve can match each expression with its node.
    List nodes = new ArrayList();
    XPath2ParameterImpl param;
    // getAlgorithmParameters rebuilds the parameters from spec_ if params_ is unset, so spec_ must
    // be non-null before this runs.
    for (Iterator pit = getAlgorithmParameters().iterator(); pit.hasNext();) {
      param = (XPath2ParameterImpl) pit.next();
      nodes.add(param.getNode());
    }
    XPathFilter2Sieve f;
    try {
      f = new XPathFilter2Sieve(it, spec_.getXPathList(), nodes,
          (DOMCryptoContext) xc);
    } catch (XPathException e) {
      throw new TransformException(e);
    }
    return new DOMNodeSetData(f);
  }

  /**
   * Builds the XPathFilter2ParameterSpec from the given XPath2ParameterImpl list.
   * 
   * @param params
   * @throws InvalidAlgorithmParameterException
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    XPathType xtype;
    XPath2ParameterImpl aparam;
    String xpath;
    XPathType.Filter f;

    // Each parameter becomes one XPathType, keeping list order, which decides the order in which
    // the filters apply.
    List xpaths = new ArrayList();
    for (Iterator it = params.iterator(); it.hasNext();) {
      try {
        aparam = (XPath2ParameterImpl) it.next();
      } catch (ClassCastException e) {
        throw new InvalidAlgorithmParameterException(
            "Invalid AlgorithmParameter supplied for " + this.getClass().getName() + ".");
      }

      xpath = aparam.getXpath();
      String filterStr = aparam.getFilter();

      // The filter name must match exactly, in lower case; anything else, including null, is
      // rejected.
      if ("intersect".equals(filterStr)) {
        f = XPathType.Filter.INTERSECT;
      } else if ("subtract".equals(filterStr)) {
        f = XPathType.Filter.SUBTRACT;
      } else if ("union".equals(filterStr)) {
        f = XPathType.Filter.UNION;
      } else {
        throw new InvalidAlgorithmParameterException(
            "Invalid AlgorithmParameter supplied for "
                + this.getAlgorithm()
                + ". Filter must be one of 'intersect', 'subtract', 'union'");
      }
      xtype = new XPathType(xpath, f);
      xpaths.add(xtype);
    }
    // An empty list is passed straight on; whether an empty XPath list is accepted is left to the
    // spec constructor.
    spec_ = new XPathFilter2ParameterSpec(xpaths);
    // The original list is kept so marshalling reuses these parameters and their nodes.
    params_ = params;
  }

  /**
   * Sets the XPathFilter2ParameterSpec.
   * 
   * @param params
   */
  protected void setParameterSpec(AlgorithmParameterSpec params) {
    // A wrong spec type throws ClassCastException, which init(TransformParameterSpec) turns into
    // an InvalidAlgorithmParameterException; params_ is cleared so it is rebuilt from the new
    // spec.
    spec_ = (XPathFilter2ParameterSpec) params;
    params_ = null;
  }

  /**
   * Returns the XPathFilter2ParameterSpec for this Transform.
   * 
   * @return the XPathFilter2ParameterSpec.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    return spec_;
  }

  /**
   * Returns the AlgorithmParameters for this Transform, created from the
   * XPathFilter2ParameterSpec if not set yet.
   * 
   * @return a list of XPath2ParameterImpl.
   */
  public List getAlgorithmParameters() {
    // params_ is built from the spec only once; spec_ must not be null at this point.
    if (params_ == null) {
      List xpathlist = spec_.getXPathList();
      Iterator it = xpathlist.iterator();
      params_ = new ArrayList(xpathlist.size());
      XPathType param;
      while (it.hasNext()) {
        param = (XPathType) it.next();
        params_.add(new XPath2ParameterImpl(param));
      }
    }
    return params_;
  }
}
