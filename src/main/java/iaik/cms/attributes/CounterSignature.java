package iaik.cms.attributes;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.cms.CMSException;
import iaik.cms.CertificateIdentifier;
import iaik.cms.InvalidContentHashException;
import iaik.cms.SecurityProvider;
import iaik.cms.SignerInfo;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SignatureException;

/**
 * Countersignature attribute: a SignerInfo that signs the signature value of another SignerInfo or
 * countersignature, not the content.
 */
public class CounterSignature extends AttributeValue {

  static Class clazz;

    static {
      // Registers the countersignature OID at class load so decoded attributes map to this class.
      Attribute.register(
        ObjectID.countersignature,
        (clazz == null) ? (clazz = classForName("iaik.cms.attributes.CounterSignature")) : clazz
      );
    }

  static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

  public static final ObjectID oid = ObjectID.countersignature;

   /**
   * Debugging on/off.
   */
  private static boolean debug = DebugCMS.getDebugMode() && CounterSignature.debug;

  /**
   * Tells the DER set encoding in verify whether the signed attributes were set through
   * setSignatureValue. After counterSign with signed attributes, this flag is true.
   */
  private boolean signatureValueSet = false;
  private PrivateKey privateKey;
  private SignerInfo signerInfo;
  private SecurityProvider securityProvider;

  public CounterSignature() {
  }

  /**
   * The CounterSignature constructor. If you want to add one or more
   * (un)signed attributes, you can pass the attributes via the attribute
   * setters.
   * @param signerCertificateIdentifier the identifier of the certificate
   * of the Counter-signer.
   * @param digestAlgorithm the Object Identifier of the algorithm used for
   * msg digest calculation.
   * @param signatureAlgorithm the Object Identifier of the algorithm used to
   * calculate the signature.
   * @param privateKey the private key used for counter-signing
   */
  public CounterSignature(CertificateIdentifier signerCertificateIdentifier,
                          AlgorithmID digestAlgorithm,
                          AlgorithmID signatureAlgorithm,
                          PrivateKey privateKey) {
    this();
    signerInfo = new SignerInfo(signerCertificateIdentifier, digestAlgorithm,
                                signatureAlgorithm, null);
    this.privateKey = privateKey;
  }

  /**
   * Verifies this counter signature over the given signature value using the
   * passed public key.
   */
  public boolean verify(PublicKey key, byte[] signatureValue)
    throws SignatureException {
    // The instance provider is never assigned in this class, so the global provider is used.
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

      // calculate the digest of the content
      byte[] contentDigest = computeDigest(signatureValue);
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      // With signed attributes, the signature covers their DER SET encoding. The messageDigest
      // attribute must first match the digest just computed.
      if ((signedAttributes != null) && (signedAttributes.length > 0)) {
        // check if the content digest really matches to the
        // messageDigest attr.
        if (!CryptoUtils.equalsBlock(contentDigest, signerInfo.getSignedDigest())) {
          throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!");
        }

        // if signed attributes present, verify from signed attributes
        return securityProvider.verifySignatureFromSignedAttributes(
          signatureAlgorithm, digestAlgorithm, key,
          DerCoder.encode(ASN.createSetOf(signedAttributes, signatureValueSet)), signerInfo.getSignatureValue()
        );
      } else {
        // verify the signature over the content hash
        return securityProvider.verifySignatureFromHash(
          signatureAlgorithm, digestAlgorithm, key,
          contentDigest, signerInfo.getSignatureValue()
        );
      }
    } catch (Exception ex) {
      // Every failure, including a hash mismatch, is rethrown as a SignatureException with only
      // the message text.
      throw new SignatureException(ex.toString());
    }
  }


  public boolean verify(PublicKey key, CounterSignature counterSignature)
    throws SignatureException {
    return verify(key, counterSignature.getSignatureValue());
  }


  public boolean verify(PublicKey key, SignerInfo signerInfo)
    throws SignatureException {
    return verify(key, signerInfo.getSignatureValue());
  }


  public String toString() {
    return signerInfo.toString(false);
  }

  public void decode(ASN1Object asn)
    throws CodingException {
    // Decoding replaces the whole SignerInfo and leaves any private key in place.
    signerInfo = new SignerInfo(asn);
  }



  public ASN1Object toASN1Object() throws CodingException {
    return signerInfo.toASN1Object();
  }



  private byte[] computeDigest(byte[] data)
    throws NoSuchAlgorithmException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    return securityProvider.getHash(signerInfo.getDigestAlgorithm(), data);
  }


  private void addMessageDigestAttribute(byte[] digest)
    throws CMSException {
    // Adds messageDigest only when other signed attributes are already present; with none, the
    // signature is made over the bare hash.
    Attribute[] signedAttributes = signerInfo.getSignedAttributes();
    boolean present = false;
    if ((signedAttributes != null) && (signedAttributes.length > 0)) {
      int n = signedAttributes.length;
      for (int i=0; i < n; i++) {
        if (signedAttributes[i].getType().equals(ObjectID.messageDigest)) {
          present = true;
          break;
        }
      }
      if (!present) {
        Attribute[] attrs = null;
        try {
          attrs = (Attribute[])
            Util.resizeArray(signedAttributes, n + 1);
          attrs[n] = new Attribute(new CMSMessageDigest(digest));
        } catch (Exception ex) {
          throw new CMSException("Unable to calculate MessageDigest attribute: " + ex.getMessage());
        }
        signerInfo.setSignedAttributes(attrs);
      }
    }
  }


  public void addSignedAttributes(Attribute[] newAttributes) {
    signerInfo.addSignedAttributes(newAttributes);
  }


  public void addUnsignedAttributes(Attribute[] newAttributes) {
    signerInfo.addUnsignedAttributes(newAttributes);
  }


  /**
   * Counter-sign the passed object. Note, that this implementation takes only
   * the signature value of the object that will be counter-signed. This method
   * can be used for counter-signing of another Counter-signature (recursive) or
   * the SignerInfo object of the data content. This method sets also the
   * signature value together with calculated signed attributes directly into
   * the SignerInfo object, so you don't have to set the signature value again
   * via setSignatureValue() method. Nothing is done if the signature value
   * has already been set.
   * @param objectSignatureValue the signature value that will be counter-signed
   * (SignerInfo, CounterSignature)
   */
  public void counterSign(byte[] objectSignatureValue)
    throws SignatureException {
    SecurityProvider securityProvider = this.securityProvider;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    try {
      // Returns early so that a second call never re-signs or changes an existing signature.
      if (signerInfo.getSignatureValue() != null) {
        return;
      }
      AlgorithmID digestAlgorithm = signerInfo.getDigestAlgorithm();
      AlgorithmID signatureAlgorithm = signerInfo.getSignatureAlgorithm();

      // The digest must be computed before the messageDigest attribute is added, because that
      // attribute carries this value.
      byte[] signercontentDigest = computeDigest(objectSignatureValue);
      byte[] signature;
      addMessageDigestAttribute(signercontentDigest);
      Attribute[] signedAttributes = signerInfo.getSignedAttributes();
      if ((signedAttributes != null) && (signedAttributes.length > 0)) {
        // if signed attributes present, sign this info
        byte[] encodedAttributes =
        DerCoder.encode(ASN.createSetOf(signedAttributes, true));
        signature = securityProvider.calculateSignatureFromSignedAttributes(
          signatureAlgorithm, digestAlgorithm, privateKey,
          encodedAttributes);
        // Goes through setSignatureValue, which also sets signatureValueSet; the hash-only path
        // below does not.
        setSignatureValue(signature); // we set also the signature value into the SignerInfo struct
      } else {
        // sign the content hash
        signature = securityProvider.calculateSignatureFromHash(
          signatureAlgorithm, digestAlgorithm, privateKey,
          signercontentDigest);
        signerInfo.setSignatureValue(signature);
      }
    } catch (Exception ex) {
      throw new SignatureException("Unable to calculate signature: " + ex.toString());
    }
  }


  public void counterSign(CounterSignature counterSignature)
    throws SignatureException {
    // Only the other signature's value is used; its attributes are not covered.
    counterSign(counterSignature.getSignatureValue());
  }


  public void counterSign(SignerInfo signerInfo)
    throws SignatureException {
    counterSign(signerInfo.getSignatureValue());
  }


  public void setUnsignedAttributes(Attribute[] unsignedAttributes) {
    signerInfo.setUnsignedAttributes(unsignedAttributes);
  }


  public void setSignatureValue(byte[] sigValue) {
    signerInfo.setSignatureValue(sigValue);
    signatureValueSet=true;
  }


  public Attribute[] getUnsignedAttributes(ObjectID attributeType) {
    return signerInfo.getUnsignedAttributes(attributeType);
  }


  public Attribute[] getUnsignedAttributes() {
    return signerInfo.getUnsignedAttributes();
  }


  public Attribute getUnsignedAttribute(ObjectID attributeType) {
    return signerInfo.getUnsignedAttribute(attributeType);
  }

  /**
   * Returns the identifier of the counter-signer.
   *
   * @return the certificate identifier
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerInfo.getSignerIdentifier();
  }

   /**
    * Get signed Digest Value.
    */
  public byte[] getSignedDigest() throws CMSException {
    return signerInfo.getSignedDigest();
  }


  public Attribute[] getSignedAttributes() {
    return signerInfo.getSignedAttributes();
  }


  public Attribute getSignedAttribute(ObjectID attributeType) {
    return signerInfo.getSignedAttribute(attributeType);
  }


  public byte[] getSignatureValue() {
    return signerInfo.getSignatureValue();
  }


  public ObjectID getAttributeType() {
    return oid;
  }

}
