package iaik.xml.crypto.alg.transform;

import iaik.xml.crypto.dsig.spec.ExcC14NParameterImpl;
import iaik.xml.filter.impl.dsig.CanonInputStream;
import iaik.xml.filter.impl.dsig.Canonicalizer;

import java.security.InvalidAlgorithmParameterException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.ExcC14NParameterSpec;

public class C14NTransformService extends TransformServiceImpl implements
    CanonicalizationMethod {

  private boolean withComments_;

  private boolean exclusive_;

  private boolean c14n11_;

  private ExcC14NParameterImpl param_;

  private ExcC14NParameterSpec spec_;

  private boolean initialized_ = false;

  /**
   * Transforms the specified Data. If <code>data</code> is an
   * <code>OctetStreamData</code> then takes its content and parses it. Input data
   * can also be of type <code>NodeSetData</code>.
   * 
   * @param data
   *            data to be transformed.
   * @param xc
   *            cryptographic context containing data and configuration
   *            information for the transformation.
   * @return an octet stream containing the canonicalized XML.
   * @throws TransformException
   *             if the transformation fails.
   */
  public Data transform(Data inData, XMLCryptoContext xc) throws TransformException {
    // The flags are set up lazily on first use when no setParameterSpec call has run init already.
    if (!initialized_) {
      init(getAlgorithm());
    }

    Iterator it;
    if (inData instanceof OctetStreamData) {
      // Octet input is parsed into a whole document and walked node by node.
      it = parse((OctetStreamData) inData);
    } else if (inData instanceof NodeSetData) {
      it = ((NodeSetData) inData).iterator();
    } else {
      // Data that is neither octets nor a node set gets a ClassCastException rather than a
      // TransformException.
      throw new ClassCastException("The data type is not compatible with this "
          + getClass().getName() + ".");
    }

    List prefixes = null;
    // The inclusive prefix list is used only by the exclusive algorithms; any spec kept for
    // inclusive ones is ignored here.
    if (exclusive_ && spec_ != null) {
      prefixes = spec_.getPrefixList();
    }
    // Canonicalization also runs lazily: errors in the node walk surface when the returned stream
    // is read.
    CanonInputStream cis = new CanonInputStream(new Canonicalizer(it, withComments_,
        exclusive_, c14n11_, prefixes));
    return new OctetStreamData(cis);
  }

  /**
   * Sets the transform parameters. Only exclusive algorithms accept a single
   * ExcC14NParameterImpl.
   * 
   * @param params
   *            a list of transform specific parameters, in the correct order.
   * 
   * @throws InvalidAlgorithmParameterException
   *             if the parameters are not supported.
   */
  protected void setParameterSpec(List params) throws InvalidAlgorithmParameterException {
    // init runs first so exclusive_ reflects the algorithm before the parameter check below.
    init(getAlgorithm());
    // One ExcC14NParameterImpl is accepted only for the exclusive algorithms; an empty list is
    // accepted for all.
    if (exclusive_ && params.size() == 1 && params.get(0) instanceof ExcC14NParameterImpl) {
      param_ = (ExcC14NParameterImpl) params.get(0);
      spec_ = new ExcC14NParameterSpec(param_.getPrefixList());
    } else if (params.size() != 0) {
      throw new InvalidAlgorithmParameterException(
          "AlgorithmParameters not supported by CanonicalizationMethod " + this.getAlgorithm()
              + ".");
    }
  }

  /**
   * Initializes this CanonicalizationMethodService with the specified parameters.
   * 
   * @param params
   *            the parameters (can be <code>null</code>).
   * @throws InvalidAlgorithmParameterException
   *             if the parameters are inappropriate for this
   *             CanonicalizationMethodService.
   */
  protected void setParameterSpec(AlgorithmParameterSpec params)
      throws InvalidAlgorithmParameterException {
    init(getAlgorithm());
    // Only an ExcC14NParameterSpec is accepted; any other spec type is rejected below.
    if (exclusive_ && params instanceof ExcC14NParameterSpec) {
      spec_ = (ExcC14NParameterSpec) params;
    } else if (params != null) {
      throw new InvalidAlgorithmParameterException("AlgorithmParameterSpec '"
          + params.getClass().getName() + "' not supported by CanonicalizationMethod "
          + this.getAlgorithm() + ".");
    }
  }

  /**
   * Checks canonicalization algorithm, and initialize some internal
   * variables.
   * 
   * @param algorithm
   *            the canonicalization algorithm.
   */
  private void init(String algorithm) {
    // An algorithm URI matching none of these leaves all three flags as they were (false on a
    // fresh object) yet still marks the object initialized.
    if ("http://www.w3.org/2006/12/xml-c14n11".equals(algorithm)) {
      c14n11_ = true;
      exclusive_ = false;
      withComments_ = false;
    } else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments"
        .equals(algorithm)) {
      c14n11_ = false;
      exclusive_ = false;
      withComments_ = true;
    } else if ("http://www.w3.org/TR/2001/REC-xml-c14n-20010315"
        .equals(algorithm)) {
      c14n11_ = false;
      exclusive_ = false;
      withComments_ = false;
    } else if ("http://www.w3.org/2006/12/xml-c14n11#WithComments"
        .equals(algorithm)) {
      c14n11_ = true;
      exclusive_ = false;
      withComments_ = true;
    } else if ("http://www.w3.org/2001/10/xml-exc-c14n#"
        .equals(algorithm)) {
      c14n11_ = false;
      exclusive_ = true;
      withComments_ = false;
    } else if ("http://www.w3.org/2001/10/xml-exc-c14n#WithComments"
        .equals(algorithm)) {
      c14n11_ = false;
      exclusive_ = true;
      withComments_ = true;
    }
    initialized_ = true;
  }

  /**
   * Returns the CanonicalizationMethodParameterSpec for this Transform. For the
   * CacnonicalizationMethods, this method will return for exclusive algorithms a
   * ExcC14NParameterSpec. For non-exclusive algorithms returns
   * <code>null</code>.
   * 
   * @return ExcC14NParameterSpec for exclusive CacnonicalizationMethods,
   *         <code>null</code> for non-exclusive algorithms.
   */
  public AlgorithmParameterSpec getParameterSpec() {
    // May be null for exclusive algorithms too when no parameters were given.
    return spec_;
  }

  /**
   * Returns the AlgorithmParameters for this Transform. For the
   * CacnonicalizationMethods, this method will return for exclusive algorithms
   * list containing ExcC14NParameterImpl with a (optional) prefix list. For
   * non-exclusive algorithms returns an empty list.
   * 
   * @return a list containing a ExcC14NParameterImpl for exclusive
   *         CacnonicalizationMethods, an empty list for non-exclusive
   *         algorithms.
   */
  public List getAlgorithmParameters() {
    // A list with one parameter is returned whenever a spec is present; otherwise the shared,
    // immutable empty list.
    if (spec_ != null) {
      List params = new ArrayList(1);
      if (param_ == null) {
        // The parameter is built from the spec only once and then reused on later calls.
        param_ = new ExcC14NParameterImpl(spec_.getPrefixList());
      }
      params.add(param_);
      return params;
    }
    return Collections.EMPTY_LIST;
  }

}
