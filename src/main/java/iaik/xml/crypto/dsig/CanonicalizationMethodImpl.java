package iaik.xml.crypto.dsig;

import iaik.xml.crypto.XSecProvider;
import iaik.xml.crypto.utils.URI;
import iaik.xml.crypto.utils.URIException;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Node;

/**
 * The default implementation of the <code>CanonicalizationMethod</code>
 * interface. The underlying <code>TransformService</code> is instantiated
 * with the mechanism type set to <i>DOM</i>.
 * @see DOMStructure
 * @see TransformImpl
 */
public class CanonicalizationMethodImpl extends TransformImpl
  implements CanonicalizationMethod {

  public static final String C14n11_INCLUSIVE_WITH_COMMENTS =
    "http://www.w3.org/2006/12/xml-c14n11#WithComments";

  public static final String C14n11_INCLUSIVE =
    "http://www.w3.org/2006/12/xml-c14n11";

  /**
   * @see iaik.xml.crypto.dsig.TransformImpl#getLocalName()
   */
  public String getLocalName() {
    return "CanonicalizationMethod";
  }

  /**
   * Constructs an <code>CanonicalizationMethod</code> from the given DOM node.
   * @param node the corresponding Element in the W3C DOM
   * @param context the XMLCryptoContext
   * @throws MarshalException if the transformation cannot be unmarshalled
   */
  public CanonicalizationMethodImpl(
    final DOMCryptoContext context,
    final Node node) throws MarshalException {

    // The node must be stored before unmarshal(context) reads the Algorithm attribute, because
    // algorithm_ is needed to look up the service.
    super(node);

    if (context == null) {
      throw new NullPointerException("Argument 'context' must not be null");
    }

    unmarshal(context);
    if (algorithm_ == null) {
      throw new MarshalException("The CanonicalizationMethod element has no Algorithm attribute.");
    }

    try {
      // see whether delegation was requested
      final String serviceName =
        "TransformService." + algorithm_.toString();
      final String providerName = XSecProvider.getDelegationProvider(serviceName);

      if (providerName != null) {
        // delegate to the requested provider
        service_ = TransformService
          .getInstance(algorithm_.toString(), "DOM", providerName);
      } else {
        service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
      }

      // The service is initialised from this unmarshalled element, so it can read its parameters
      // from the DOM.
      service_.init(this, context);
    } catch (final NoSuchProviderException e) {
      // Provider, algorithm and parameter failures are all wrapped in MarshalException, since they
      // arise while reading a document.
      throw new MarshalException(e);
    } catch (final NoSuchAlgorithmException e) {
      throw new MarshalException(e);
    } catch (final InvalidAlgorithmParameterException e) {
      throw new MarshalException(e);
    }
  }

  /**
   * Constructs an <code>CanonicalizationMethod</code> for creating signatures.
   * @param algorithm the algorithm
   * @param params the parameter spec
   * @throws InvalidAlgorithmParameterException if the parameter are invalid
   * @throws NoSuchAlgorithmException if the algorithm could not be instantiated
   */
  public CanonicalizationMethodImpl(
    final String algorithm,
    final TransformParameterSpec params)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {

    // Tests for null. Empty parameters are OK.
    if (algorithm == null) {
      throw new NullPointerException("Argument 'algorithm' must not be null.");
    }

    try {
      algorithm_ = new URI(algorithm);
    } catch (final URIException e) {
      throw new NoSuchAlgorithmException(
        "Algorithm URI '" + algorithm + "' is not RFC 2396 compliant.");
    }

    // check for delegation mechanism
    final String serviceName =
      "TransformService." + algorithm_.toString();
    final String providerName =
      XSecProvider.getDelegationProvider(serviceName);

    // An unknown delegation provider is reported as NoSuchAlgorithmException, so callers see the
    // same exception as for an unsupported algorithm.
    if (providerName != null) {
      try {
        // delegate to the requested provider
        service_ = TransformService
          .getInstance(algorithm_.toString(), "DOM", providerName);
      } catch (final NoSuchProviderException e) {
        throw new NoSuchAlgorithmException(
          "Delegation to non existing provider: " + e.getMessage());
      }
    } else {
      service_ = TransformService.getInstance(algorithm_.toString(), "DOM");
    }

    // Unlike the DOM constructor, the service here is initialised from the given spec; a null spec
    // is passed through as is.
    service_.init(params);
  }

  /**
   * Constructs an <code>CanonicalizationMethod</code> for creating
   * signatures.
   * @param algorithm the algorithm
   * @param params the parameter spec
   * @throws InvalidAlgorithmParameterException if the parameter are invalid
   * @throws NoSuchAlgorithmException if the algorithm could not be instantiated
   */
  public CanonicalizationMethodImpl(
    final String algorithm,
    final DOMStructure params)
    throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    super(algorithm, params);
    // The superclass may yield a service that is not a canonicalization algorithm; such a service
    // is rejected, so only CanonicalizationMethod services are accepted.
    if (!(service_ instanceof CanonicalizationMethod)) {
      throw new NoSuchAlgorithmException(
        "Cannot find algorithm '" + algorithm_.toString()
          + "' for mechanism type 'DOM'.");
    }
  }
}
