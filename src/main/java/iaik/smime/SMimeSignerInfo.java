package iaik.smime;

import iaik.asn1.structures.AlgorithmID;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignerInfo;
import iaik.x509.X509Certificate;

import java.security.PrivateKey;

/**
 * A SignerInfo that automatically sets the standard S/MIME signed
 * attributes (see {@link SMimeUtil#createStandardAttributes()}).
 *
 * @see iaik.smime.SMimeSigned
 */
public class SMimeSignerInfo extends SignerInfo {

  /**
   * Creates a SignerInfo object with the specified signer, digest algorithm
   * and private key. In addition the standard signed attributes are created.
   *
   * @param signer      The signer's certificate.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest.
   * @param key   The signer's private key.
   *
   * @exception SMimeException if the attributes cannot be created.
   *
   * @see iaik.cms.SignerInfo
   * @see iaik.cms.IssuerAndSerialNumber
   * @see iaik.asn1.structures.AlgorithmID
   */
  public SMimeSignerInfo(X509Certificate signer,
			 AlgorithmID digestAlgorithm,
			 PrivateKey key)
    throws SMimeException {
    super(new IssuerAndSerialNumber(signer),
	  digestAlgorithm, key);
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }

  /**
   * Creates a SignerInfo object with the specified signer and private key. In
   * addition the standard signed attributes are created, including an
   * encryption key preference for the given certificate.
   *
   * @param signer       The signer's certificate.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest.
   * @param keyAlgorithm    The algorithm used for encrypting the message digest.
   * @param key The signer's private key.
   * @param encryptionCert The certificate for the encryption key preference
   * attribute.
   * @param omitMSOEAttribute if <code>true</code> a Microsoft Outlook Express
   * specific encryption key preference attribute is added as well.
   *
   * @see iaik.cms.SignerInfo
   * @see iaik.cms.IssuerAndSerialNumber
   * @see iaik.asn1.structures.AlgorithmID
   *
   * @exception SMimeException if the attributes cannot be created.
   */
  public SMimeSignerInfo(X509Certificate signer,
			 AlgorithmID digestAlgorithm,
			 AlgorithmID keyAlgorithm,
			 PrivateKey key,
			 X509Certificate encryptionCert,
			 boolean omitMSOEAttribute)
    throws SMimeException {
    super(new IssuerAndSerialNumber(signer),
	  digestAlgorithm, keyAlgorithm, key);
    setSignedAttributes(SMimeUtil.createStandardAttributes(new IssuerAndSerialNumber(encryptionCert),
							   omitMSOEAttribute));
  }

  /**
   * Creates a SignerInfo object with the specified signer and private key. In
   * addition the standard signed attributes are created.
   *
   * @param signer      The signer's certificate.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest.
   * @param keyAlgorithm   The algorithm used for encrypting the message digest.
   * @param key   The signer's private key.
   *
   * @exception SMimeException if the attributes cannot be created.
   *
   * @see iaik.cms.SignerInfo
   * @see iaik.cms.IssuerAndSerialNumber
   * @see iaik.asn1.structures.AlgorithmID
   */
  public SMimeSignerInfo(X509Certificate signer,
			 AlgorithmID digestAlgorithm,
			 AlgorithmID keyAlgorithm, PrivateKey key)
    throws SMimeException {
    super(new IssuerAndSerialNumber(signer),
	  digestAlgorithm, keyAlgorithm, key);
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }

  /**
   * Creates an empty SignerInfo object carrying the standard signed
   * attributes.
   */
  public SMimeSignerInfo() throws SMimeException {
    super();
    setSignedAttributes(SMimeUtil.createStandardAttributes());
  }
}
