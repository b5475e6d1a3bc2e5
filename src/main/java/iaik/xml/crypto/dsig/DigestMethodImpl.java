/*
 * Represents the digest algorithm element of an XML signature and does the hashing for it with a
 * JCA MessageDigest. Both constructors obtain that MessageDigest from the algorithm value held by
 * the superclass, so an unknown algorithm fails at construction: it is wrapped in MarshalException
 * when read from DOM, or thrown directly when built in code. The same digest object is reused by
 * every call to calculateDigestValue, which resets it after each use.
 */
package iaik.xml.crypto.dsig;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidParameterSpecException;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;

import org.w3c.dom.Node;

/**
 * DigestMethod implementation.
 * Implementation of DigestMethod type, which
 * contains an optional sequence of algorithm-specific parameters and an
 * Algorithm attribute that identifies the digest algorithm to be applied to the signed
 * object.
 * This identifies the digest algorithm to be applied to the data being
 * signed (<code>Reference</code>), to the <code>SignedInfo</code> element or to the
 * <code>Manifest</code> element.
 */
public class DigestMethodImpl extends AlgorithmMethodImpl
                              implements DigestMethod {

  // *******************************************************
  // *                Protected Data
  // *******************************************************

  /**
   * MessageDigest used to calculate digest values.
   */
  protected MessageDigest digest_;

  // *******************************************************
  // *                 XMLStructure
  // *******************************************************

  /**
   * Retrieves the XMLSignature URI
   *
   * @return the namespace of this type
   */
  public String getNamespace() {
    // The XML Signature namespace, fixed for every instance.
    return "http://www.w3.org/2000/09/xmldsig#";
  }

  /**
   * Retrieves the name of the element type handled by this implementation
   *
   * @return the name of the element type
   */
  public String getLocalName() {
    return "DigestMethod";
  }

  // *******************************************************
  // *                 DigestMethod
  // *******************************************************

  /**
   * Calculates the digest value based upon the given input stream
   *
   * @param input stream of data to be hashed
   * @return the digest value
   */
  public byte[] calculateDigestValue(InputStream input) throws IOException {
    // Reads in chunks of 1024 bytes until read returns -1; a 2500-byte stream is fed as 1024, 1024
    // and 452 bytes, and an empty stream yields the digest of zero bytes. The stream is not closed
    // here.
    byte[] buffer = new byte[1024];
    int length;
    digest_.reset();
    while ((length = input.read(buffer)) != -1) {
      digest_.update(buffer, 0, length);
    }
    // digest() completes the hash; the explicit reset afterwards leaves the object ready for the
    // next call.
    byte[] digestValue = digest_.digest();
    digest_.reset();
    return digestValue;
  }

  // *******************************************************
  // *                 Constructors
  // *******************************************************

  /**
   * Creates a new <code>DigestMethodImpl</code> from the specified element.
   *
   * @param context the current {@link DOMCryptoContext}.
   * @param element the element carrying the XML content for this object.
   * @throws MarshalException if the structure of the element did not match
   *                          the schema.
   */
  public DigestMethodImpl(DOMCryptoContext context,
                          Node element) throws MarshalException {
    super(element);
    // The context is checked only after the superclass constructor because Java requires super
    // first; unmarshal then fills algorithm_ and params_ from the element.
    if (context == null) throw new NullPointerException("Argument 'context' must not be null.");
    unmarshal(context);
    if (algorithm_ == null)
      throw new MarshalException("The DigestMethod element has no Algorithm attribute.");

    try {
      // Depends on algorithm_ having been set by unmarshal, so it must come after it; the string
      // form of the algorithm is used directly as the JCA algorithm name.
      digest_ = MessageDigest.getInstance(algorithm_.toString());
    }
    catch (NoSuchAlgorithmException e) {
      // A missing algorithm is reported as a marshalling error, with the original exception as its
      // cause.
      throw new MarshalException(e);
    }
    // transform parameters according to spec
    if (params_ != null) {
      try {
        // The parameters are converted to the digest method parameter spec type.
        spec_ = params_.getParameterSpec(DigestMethodParameterSpec.class);
      }
      catch (InvalidParameterSpecException e) {
        throw new MarshalException(e);
      }
    }
  }

  /**
   * Creates a new <code>DigestMethodImpl</code> from a specific algorithm URI and parameters.
   *
   * @param algorithm digest algorithm URI.
   * @param params algorithm-specific digest method parameters.
   * @throws InvalidAlgorithmParameterException or <code>NoSuchAlgorithmException</code> if the
   *   algorithm URI is unknown.
   */
  public DigestMethodImpl(String algorithm,
                          DigestMethodParameterSpec params)
      throws InvalidAlgorithmParameterException, NoSuchAlgorithmException {
    // The superclass stores the algorithm and params; any NoSuchAlgorithmException from the lookup
    // propagates unchanged to the caller.
    super(algorithm, params);
    digest_ = MessageDigest.getInstance(algorithm_.toString());
  }

  // *******************************************************
  // *              Protected Static Data
  // *******************************************************

  /**
   * Cached class object of <code>SignatureMethodParameterSpec</code>.
   */
  static Class signatureMethodParameterSpecClass;

  /**
   * Turns the checked ClassNotFoundException into an unchecked NoClassDefFoundError that carries
   * only the message, so callers need not declare it.
   */
  static Class classForName(String name) {
    try {
      return Class.forName(name);
    } catch (ClassNotFoundException e) {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

}
