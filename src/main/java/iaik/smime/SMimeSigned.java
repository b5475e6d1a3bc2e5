package iaik.smime;

import iaik.DebugCMS;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.cms.CMSException;
import iaik.cms.CMSSignatureException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.IssuerAndSerialNumber;
import iaik.cms.SignedDataStream;
import iaik.cms.SignerInfo;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;

/**
 * A SignedDataStream for S/MIME. When encoded, the signed data is wrapped
 * into a SEQUENCE holding the content type and the signed data as explicitly
 * tagged [0] component of indefinite length.
 */
public class SMimeSigned extends SignedDataStream {

  private static boolean debugMode = (DebugCMS.getDebugMode()) &&
          SMimeSigned.debugMode;

  private int signerCount;
  private static final AlgorithmID defaultDigestAlgorithm = (AlgorithmID) AlgorithmID.sha1.clone();
  private static final AlgorithmID defaultKeyAlgorithm = (AlgorithmID)AlgorithmID.rsaEncryption.clone();

  /**
   * Writes the ASN.1 DER-encoding of this object to the specified
   * OutputStream.
   *
   * @param os  The OutputStream to write the encoding to.
   * @param blockSize_  The block size to use for encoding.
   * @exception java.io.IOException If an output operation fails.
   * @see #decode
   */
  public void writeTo(OutputStream os, int blockSize_) throws java.io.IOException {
    this.blockSize_ = blockSize_;
    try {
      DerCoder.encodeTo(toASN1Object(), os);
    } catch (Exception ex) {
      throw new IOException(ex.toString());
    }
  }

  /**
   * Writes the ASN.1 DER-encoding of this object to the specified
   * OutputStream, using a block size of 2048.
   *
   * @param os The OutputStream to write the encoding to.
   * @exception java.io.IOException If an output operation fails.
   *
   * @see #decode
   */
  public void writeTo(OutputStream os) throws java.io.IOException {
	writeTo(os, 2048);
  }



  /**
   * Verifies the signature of the first signer (index 0) with the given
   * public key.
   *
   * @param verificationKey the public key to verify the signature with.
   * @exception iaik.cms.CMSSignatureException if the verification fails.
   */
  public void verify(PublicKey verificationKey) throws CMSSignatureException {
    verify(verificationKey, 0);
  }


  /**
   * Verifies the signature of the first signer (index 0).
   * Shorthand for verify(0).
   *
   * @return the certificate of the first signer.
   * @exception iaik.cms.CMSSignatureException if the verification fails.
   */
  public X509Certificate verify()
  throws CMSSignatureException {
    return verify(0);
  }

  /**
   * Builds a string with information about this object.
   *
   * @return A string represenation of this object.
   */
  public String toString() {
	StringBuffer res = new StringBuffer();

	res.append("mode: ");
	if(mode_ == IMPLICIT) {
	  res.append("implicit\n");
	} else {
	  res.append("explicit\n");
	}
	res.append(super.toString()).append("\n\n");

	return res.toString();
  }

  /**
   * Creates an ASN.1 data structure from this object: a SEQUENCE of the
   * content type and the signed data as [0] component of indefinite length.
   *
   * @return  An ASN.1 data structure representing this object.
   * @param blockSize_ The block size to use; a negative value selects 2048.
   */
  public ASN1Object toASN1Object(int blockSize_) throws CMSException {
    this.blockSize_ = blockSize_;
    if (this.blockSize_ < 0) {
      this.blockSize_ = 2048;
    }
    SEQUENCE seq = new SEQUENCE(true);
    seq.addComponent(getContentType());

    CON_SPEC content = new CON_SPEC(0, super.toASN1Object(this.blockSize_));
    content.setIndefiniteLength(true);
    seq.addComponent(content);

    return seq;
  }

  /**
   * Sets the standard signed attributes on the given signer info: 'content
   * type', 'signing time', 'S/MIME capabilities' and, if the identifier is
   * not <code>null</code>, an 'encryption key preference' attribute.
   *
   * @param si the signer info for which to add the attributes.
   * @param identifier the certificate identifier for the encryption key
   * preference attribute, may be <code>null</code>.
   * @param omitMSOEAttribute if <code>true</code> and the identifier is an
   * issuer and serial number, a Microsoft Outlook Express specific
   * encryption key preference attribute is added as well.
   */
  private static void addStandardAttributes(SignerInfo si,
                                            CertificateIdentifier identifier,
                                            boolean omitMSOEAttribute) {
    try {
        si.setSignedAttributes(SMimeUtil.createStandardAttributes(identifier,
                                                                  omitMSOEAttribute));
    } catch (Exception ex) {
      throw new InternalErrorException("Error adding attribute: " +
                                       ex.getMessage(), ex);
    }
  }

  /**
   * Returns the mode used for the content in the signature.
   * Either IMPLICIT or EXPLICIT.
   *
   * @return The mode used for this signature.
   */
  public int getMode() {
    return (mode_);
  }

  /**
   * Adds a SignerInfo object to this SignedDataStream, using SHA-1 as
   * digest algorithm and the standard signed attributes.
   *
   * @param signerKey The private key to sign the content. 
   * @param iANSN   The issuer and serial number identifying the signer.
   * @param identifier A certificate identifier for the encryption preference
   * attribute. If <code>null</code> no such attribute is added.
   * @param omitMSOEAttribute if <code>true</code> and the identifier is an
   * issuer and serial number, a Microsoft Outlook Express specific
   * encryption key preference attribute is added as well.
   *
   * @exception NoSuchAlgorithmException Key of given type is not supported by
   * the installed security providers.
   */
  public void addSigner(PrivateKey signerKey,
                        IssuerAndSerialNumber iANSN,
                        CertificateIdentifier identifier,
                        boolean omitMSOEAttribute)
  throws NoSuchAlgorithmException {
    SignerInfo si = new SignerInfo(iANSN,
				   (AlgorithmID)
				   SMimeSigned.defaultDigestAlgorithm.clone(),
				   signerKey);
    addStandardAttributes(si, identifier, omitMSOEAttribute);
    addSignerInfo(si);
  }

  /** 
   * Adds a SignerInfo object with the given signed attributes to this
   * SignedData object.
   *
   * @param signerKey The private key to sign the content. 
   * @param iANSN   The issuer and serial number identifying the signer.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest. If digestAlgorithm is <code>null</code> the <code>sha-1</code>
   * algorithm is used by default.
   * @param keyEncryptionAlgorithm The key encryption algorithm used for
   * encrypting the message digest.
   * If <code>null</code> the <code>rsa-encryption</code> algorithm is used
   * by default.
   * @param attrs An array representing the signed attributes.
   *
   * @see iaik.asn1.structures.AlgorithmID
   * @exception NoSuchAlgorithmException Key of given type is not supported by
   * the installed security providers.
   */
  public void addSigner(PrivateKey signerKey,
			IssuerAndSerialNumber iANSN,
			AlgorithmID digestAlgorithm,
			AlgorithmID keyEncryptionAlgorithm,
			Attribute[] attrs)
  throws NoSuchAlgorithmException {
    SignerInfo si;

    if (digestAlgorithm == null) digestAlgorithm = (AlgorithmID)defaultDigestAlgorithm.clone();
    if (keyEncryptionAlgorithm == null) keyEncryptionAlgorithm = (AlgorithmID)defaultKeyAlgorithm.clone();
    si = new SignerInfo(iANSN, digestAlgorithm, keyEncryptionAlgorithm, signerKey);

    si.setSignedAttributes(attrs);

    addSignerInfo(si);
  }

  /**
   * Adds a SignerInfo object with the standard signed attributes to this
   * SignedData object.
   *
   * @param signerKey The private key to sign the content. 
   * @param iANSN The issuer and serial number identifying the signer.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest. If digestAlgorithm is <code>null</code> the
   * <code>sha-1</code> algorithm is used by default.
   * @param keyEncryptionAlgorithm The key encryption algorithm used for
   * encrypting the message digest. If <code>null</code> the
   * <code>rsa-encryption</code> algorithm is used by default.
   * @param identifier A certificate identifier for the encryption preference
   * attribute. If <code>null</code> no such attribute is added.
   * @param omitMSOEAttribute if <code>true</code> and the identifier is an
   * issuer and serial number, a Microsoft Outlook Express specific
   * encryption key preference attribute is added as well.
   *
   * @exception NoSuchAlgorithmException Key of given type is not supported by
   * the installed security providers.
   *
   * @see iaik.asn1.structures.AlgorithmID
   * @see iaik.cms.SignedDataStream
   */
  public void addSigner(PrivateKey signerKey,
                        IssuerAndSerialNumber iANSN,
                        AlgorithmID digestAlgorithm,
                        AlgorithmID keyEncryptionAlgorithm,
                        CertificateIdentifier identifier,
			boolean omitMSOEAttribute)
  throws NoSuchAlgorithmException {
    SignerInfo si;

    if (digestAlgorithm == null) digestAlgorithm = (AlgorithmID)defaultDigestAlgorithm.clone();
    if (keyEncryptionAlgorithm == null) keyEncryptionAlgorithm = (AlgorithmID)defaultKeyAlgorithm.clone();
    si = new SignerInfo(iANSN, digestAlgorithm, keyEncryptionAlgorithm, signerKey);

    addStandardAttributes(si, identifier, omitMSOEAttribute);

    addSignerInfo(si);
  }

  /**
   * Shorthand for addSigner(signerKey, iANSN, digestAlgorithm, keyAlgorithm,
   * null, false). Adds a SignerInfo object with the standard signed
   * attributes to this SignedDataStream.
   *
   * @param signerKey The private key to sign the content. 
   * @param iANSN The issuer and serial number identifying the signer.
   * @param digestAlgorithm The message digest algorithm used for generating the
   * message digest. If <code>null</code> the <code>sha-1</code> algorithm is
   * used.
   * @param keyAlgorithm The algorithm used for encrypting the message digest.
   * If <code>null</code> the <code>rsa-encryption</code> algorithm is used.
   *
   * @exception NoSuchAlgorithmException Key of unsupported type.
   */
  public void addSigner(PrivateKey signerKey, IssuerAndSerialNumber iANSN,
			AlgorithmID digestAlgorithm, AlgorithmID keyAlgorithm)
    throws NoSuchAlgorithmException {
    addSigner(signerKey, iANSN, digestAlgorithm, keyAlgorithm, null, false);
  }

  /**
   * Shorthand for addSigner(key, iANSN, (CertificateIdentifier) null, false).
   * Adds a SignerInfo object with the standard signed attributes to this
   * SignedDataStream.
   *
   * @param key The private key to sign the content.
   * @param iANSN The issuer and serial number identifying the signer.
   *
   * @exception NoSuchAlgorithmException Key of unsupported type.
   */
  public void addSigner(PrivateKey key, IssuerAndSerialNumber iANSN)
    throws NoSuchAlgorithmException {
    addSigner(key, iANSN, null, false);
  }


  /**
   * Creates an empty SMimeSigned object.
   */
  private SMimeSigned() {
    super();
  }

  /**
   * Constructs an SMimeSigned object by decoding the given input stream.
   * A CMSException thrown while decoding is wrapped into an IOException.
   *
   * @param in The InputStream to read the ASN1 encoded data from.
   *
   * @exception java.io.IOException If the stream does not represent ASN.1 data or the data
   * cannot be read.
   */
  public SMimeSigned(InputStream in) throws IOException {
	this();
	try {
  	  decode(in);
	} catch (CMSException ex) {
	  throw new IOException(ex.toString());
	}
  }

  /**
   * Creates an SMimeSigned object from the given input stream and mode.
   *
   * @param in The input stream.
   * @param mode The mode.
   */
  public SMimeSigned(InputStream in, int mode) {
    super(in, mode);
  }

  /**
   * Creates an SMimeSigned object from the given input stream, object
   * identifier and mode.
   *
   * @param in The input stream.
   * @param digestAlgorithm The object identifier.
   * @param mode The mode.
   */
  public SMimeSigned(InputStream in, ObjectID digestAlgorithm, int mode) {
    super(in, digestAlgorithm, mode);
  }

  /**
   * Creates an SMimeSigned object from the given input stream and digest
   * algorithms.
   *
   * @param in The input stream.
   * @param digestAlgorithms The digest algorithms.
   *
   * @exception java.io.IOException If the data cannot be read.
   */
  public SMimeSigned(InputStream in,
		     AlgorithmID[] digestAlgorithms) throws IOException {
    super(in, digestAlgorithms);
  }
}
