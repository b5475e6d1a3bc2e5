package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.UnknownAttributeValue;
import iaik.cms.attributes.CMSContentType;
import iaik.cms.attributes.CMSMessageDigest;
import iaik.cms.attributes.CounterSignature;
import iaik.cms.attributes.SigningTime;
import iaik.utils.CryptoUtils;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The information about one signer of a SignedData.
 * <pre>
 * SignerInfo ::= SEQUENCE {
 *   version CMSVersion,
 *   sid SignerIdentifier,
 *   digestAlgorithm DigestAlgorithmIdentifier,
 *   signedAttrs [0] IMPLICIT SignedAttributes OPTIONAL,
 *   signatureAlgorithm SignatureAlgorithmIdentifier,
 *   signature SignatureValue,
 *   unsignedAttrs [1] IMPLICIT UnsignedAttributes OPTIONAL }
 *
 * SignerIdentifier ::= CHOICE {
 *   issuerAndSerialNumber IssuerAndSerialNumber,
 *   subjectKeyIdentifier [0] SubjectKeyIdentifier }
 * </pre>
 * The version is 1 for an IssuerAndSerialNumber and 3 for a SubjectKeyID signer identifier.
 * <p>
 * When signing, the SignerInfo is added to a SignedData(Stream), which supplies the digest of
 * the content. If signed attributes are present, a messageDigest attribute (and a contentType
 * attribute) is added when the signature is computed, and the DER encoding of the signed
 * attributes is signed; otherwise the content digest is signed directly. The cryptographic work is
 * done by the SecurityProvider of this SignerInfo (or the default one).
 */
public class SignerInfo implements ASN1Type {

  /** key id type of IssuerAndSerialNumber */
  private static final int ISSUER_AND_SERIALNUMBER = 0;

  /** key id type of SubjectKeyID */
  private static final int SUBJECT_KEY_ID = 1;

  private int version_ = 1;

  /** the signer identifier (IssuerAndSerialNumber or SubjectKeyID) */
  private CertificateIdentifier signerIdentifier_;

  private AlgorithmID digestAlgorithm_;

  private AlgorithmID signatureAlgorithm_;

  /** the signed attributes, null if absent */
  private Vector signedAttributes_;

  /**
   * the signed attributes SET as decoded; kept (and encoded again as received) as long as the
   * signed attributes are not changed
   */
  private ASN1Object decodedSignedAttributes_;

  /** the unsigned attributes, null if absent */
  private Vector unsignedAttributes_;

  private byte[] signatureValue_;

  /** the signer's private key, only for signing */
  private PrivateKey privateKey_;

  private SecurityProvider securityProvider_;

  /** the SignedData this SignerInfo belongs to; supplies the content digest */
  private SignedDataStream signedData_;

  static {
    // the attribute classes register their types with Attribute when they are initialized, so
    // decoded attributes of these types get their implementation classes
    ObjectID[] standardTypes = { CMSContentType.oid, CMSMessageDigest.oid, SigningTime.oid, CounterSignature.oid };
  }

  /**
   * Creates an empty SignerInfo, e.g. to be filled by {@link #decode(ASN1Object)}.
   */
  public SignerInfo() {
  }

  /**
   * Decodes a SignerInfo.
   *
   * @param obj the SignerInfo as ASN.1 SEQUENCE
   * @exception CodingException if the structure is invalid
   */
  public SignerInfo(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  /**
   * Creates a SignerInfo for signing. The signature algorithm is derived from the key (RSA keys
   * sign with rsaEncryption, DSA and EC keys with the DSA/ECDSA algorithm of the digest).
   *
   * @param signerIdentifier identifies the signer certificate (IssuerAndSerialNumber or
   *          SubjectKeyID)
   * @param digestAlgorithm the digest algorithm
   * @param privateKey the signer's private key
   */
  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm, PrivateKey privateKey) {
    this(signerIdentifier, digestAlgorithm, signatureAlgorithmFor(privateKey, digestAlgorithm), privateKey);
  }

  /**
   * Creates a SignerInfo for signing.
   *
   * @param signerIdentifier identifies the signer certificate (IssuerAndSerialNumber or
   *          SubjectKeyID)
   * @param digestAlgorithm the digest algorithm
   * @param signatureAlgorithm the signature algorithm
   * @param privateKey the signer's private key; may be null if the signature value is set from
   *          outside
   */
  public SignerInfo(CertificateIdentifier signerIdentifier, AlgorithmID digestAlgorithm,
                    AlgorithmID signatureAlgorithm, PrivateKey privateKey) {
    setSignerIdentifier(signerIdentifier);
    digestAlgorithm_ = (AlgorithmID) digestAlgorithm.clone();
    signatureAlgorithm_ = (AlgorithmID) signatureAlgorithm.clone();
    privateKey_ = privateKey;
  }

  /**
   * Returns the signature algorithm to use with the given key and digest algorithm.
   */
  private static AlgorithmID signatureAlgorithmFor(PrivateKey key, AlgorithmID digestAlgorithm) {
    String keyAlg = (key == null) ? "RSA" : key.getAlgorithm();
    String digest = digestAlgorithm.getAlgorithm().getID();
    if (keyAlg == null || keyAlg.equalsIgnoreCase("RSA")) {
      return AlgorithmID.rsaEncryption;
    }
    if (keyAlg.equalsIgnoreCase("DSA")) {
      if (digest.equals(AlgorithmID.sha1.getAlgorithm().getID())) {
        return AlgorithmID.dsaWithSHA1;
      } else if (digest.equals(AlgorithmID.sha224.getAlgorithm().getID())) {
        return new AlgorithmID("2.16.840.1.101.3.4.3.1", "dsaWithSHA224", "SHA224withDSA", false);
      } else if (digest.equals(AlgorithmID.sha256.getAlgorithm().getID())) {
        return new AlgorithmID("2.16.840.1.101.3.4.3.2", "dsaWithSHA256", "SHA256withDSA", false);
      }
      return AlgorithmID.dsa;
    }
    if (keyAlg.equalsIgnoreCase("EC") || keyAlg.equalsIgnoreCase("ECDSA")) {
      if (digest.equals(AlgorithmID.sha1.getAlgorithm().getID())) {
        return new AlgorithmID("1.2.840.10045.4.1", "ecdsa-with-SHA1", "SHA1withECDSA", false);
      } else if (digest.equals(AlgorithmID.sha224.getAlgorithm().getID())) {
        return new AlgorithmID("1.2.840.10045.4.3.1", "ecdsa-with-SHA224", "SHA224withECDSA", false);
      } else if (digest.equals(AlgorithmID.sha256.getAlgorithm().getID())) {
        return new AlgorithmID("1.2.840.10045.4.3.2", "ecdsa-with-SHA256", "SHA256withECDSA", false);
      } else if (digest.equals(AlgorithmID.sha384.getAlgorithm().getID())) {
        return new AlgorithmID("1.2.840.10045.4.3.3", "ecdsa-with-SHA384", "SHA384withECDSA", false);
      } else if (digest.equals(AlgorithmID.sha512.getAlgorithm().getID())) {
        return new AlgorithmID("1.2.840.10045.4.3.4", "ecdsa-with-SHA512", "SHA512withECDSA", false);
      }
      throw new IllegalArgumentException("No ECDSA signature algorithm for digest " + digestAlgorithm.getName());
    }
    throw new IllegalArgumentException("Cannot derive signature algorithm for " + keyAlg + " key!");
  }

  private void setSignerIdentifier(CertificateIdentifier signerIdentifier) {
    if (signerIdentifier == null) {
      throw new NullPointerException("Signer identifier must not be null!");
    }
    int type = signerIdentifier.getKeyIdType();
    if (type == ISSUER_AND_SERIALNUMBER) {
      version_ = 1;
    } else if (type == SUBJECT_KEY_ID) {
      version_ = 3;
    } else {
      throw new IllegalArgumentException("Invalid signer identifier: " + signerIdentifier.getKeyIdTypeName()
          + "! Expected IssuerAndSerialNumber or SubjectKeyID!");
    }
    signerIdentifier_ = signerIdentifier;
  }

  // ------------------------------------------------------------------ encoding

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() < 5) {
      throw new CodingException("Invalid SignerInfo!");
    }
    int i = 0;
    ASN1Object comp = obj.getComponentAt(i++);
    if (!(comp instanceof INTEGER)) {
      throw new CodingException("Invalid SignerInfo: version expected!");
    }
    version_ = ((BigInteger) comp.getValue()).intValue();
    signerIdentifier_ = new TaggedCertificateIdentifier(obj.getComponentAt(i++)).getCertificateIdentifier();
    digestAlgorithm_ = new AlgorithmID(obj.getComponentAt(i++));

    signedAttributes_ = null;
    decodedSignedAttributes_ = null;
    comp = obj.getComponentAt(i);
    if (comp.isA(ASN.CON_SPEC)) {
      if (comp.getAsnType().getTag() != 0) {
        throw new CodingException("Invalid SignerInfo: unexpected tag [" + comp.getAsnType().getTag() + "]!");
      }
      ASN1Object set = ((CON_SPEC) comp).forceImplicitlyTagged(ASN.SET);
      signedAttributes_ = decodeAttributes(set);
      decodedSignedAttributes_ = set;
      i++;
    }
    if (obj.countComponents() < i + 2) {
      throw new CodingException("Invalid SignerInfo: missing components!");
    }
    signatureAlgorithm_ = new AlgorithmID(obj.getComponentAt(i++));
    comp = obj.getComponentAt(i++);
    if (!(comp instanceof OCTET_STRING)) {
      throw new CodingException("Invalid SignerInfo: signature value expected!");
    }
    signatureValue_ = (byte[]) comp.getValue();

    unsignedAttributes_ = null;
    if (i < obj.countComponents()) {
      comp = obj.getComponentAt(i++);
      if (!comp.isA(ASN.CON_SPEC) || comp.getAsnType().getTag() != 1) {
        throw new CodingException("Invalid SignerInfo: unsigned attributes expected!");
      }
      ASN1Object set = ((CON_SPEC) comp).forceImplicitlyTagged(ASN.SET);
      unsignedAttributes_ = decodeAttributes(set);
    }
    if (i < obj.countComponents()) {
      throw new CodingException("Invalid SignerInfo: too many components!");
    }
  }

  /**
   * Decodes the attributes of a SET OF Attribute.
   */
  private static Vector decodeAttributes(ASN1Object set) throws CodingException {
    Vector attributes = new Vector();
    for (int i = 0; i < set.countComponents(); i++) {
      attributes.addElement(new Attribute(set.getComponentAt(i)));
    }
    return attributes;
  }

  /**
   * Returns the ASN.1 representation. If the signature value has not been computed yet, it is
   * computed now (requires the private key and the content digest).
   *
   * @exception CodingException if the signature value is missing and cannot be computed
   */
  public ASN1Object toASN1Object() throws CodingException {
    if (signatureValue_ == null) {
      try {
        computeSignature();
      } catch (CMSException e) {
        throw new CodingException("Signature value not available: " + e.getMessage());
      }
    }
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(new INTEGER(version_));
    seq.addComponent(new TaggedCertificateIdentifier(signerIdentifier_).toASN1Object());
    seq.addComponent(digestAlgorithm_.toASN1Object());
    if (hasSignedAttributes()) {
      seq.addComponent(new CON_SPEC(0, getSignedAttributesSet(), true));
    }
    seq.addComponent(signatureAlgorithm_.toASN1Object());
    seq.addComponent(new OCTET_STRING(signatureValue_));
    if (unsignedAttributes_ != null && !unsignedAttributes_.isEmpty()) {
      seq.addComponent(new CON_SPEC(1, ASN.createSetOf(unsignedAttributes_, true), true));
    }
    return seq;
  }

  /**
   * Returns the signed attributes as SET: as decoded if they were not changed, else sorted as
   * DER requires.
   */
  private ASN1Object getSignedAttributesSet() throws CodingException {
    if (decodedSignedAttributes_ != null) {
      return decodedSignedAttributes_;
    }
    return ASN.createSetOf(signedAttributes_, true);
  }

  /**
   * Returns the DER encoding of the signed attributes (with the SET tag) over which the signature
   * is calculated.
   */
  private byte[] getEncodedSignedAttributes() throws CodingException {
    return DerCoder.encode(getSignedAttributesSet());
  }

  private boolean hasSignedAttributes() {
    return signedAttributes_ != null && !signedAttributes_.isEmpty();
  }

  // ------------------------------------------------------------------ signing and verifying

  private SecurityProvider provider() {
    return (securityProvider_ != null) ? securityProvider_ : SecurityProvider.getSecurityProvider();
  }

  /**
   * Computes the signature value unless it is already present.
   *
   * @exception CMSException if the signature cannot be computed
   */
  public void computeSignature() throws CMSException {
    if (signatureValue_ == null) {
      computeSignatureValue();
    }
  }

  /**
   * Computes the signature value from the digest of the content supplied by the SignedData,
   * unless it is already present. If signed attributes are present, the messageDigest and
   * contentType attributes are added when missing, and the signature is calculated over the DER
   * encoded signed attributes.
   *
   * @return the signature value
   * @exception CMSException if the private key or content digest is missing, or signing fails
   */
  public byte[] computeSignatureValue() throws CMSException {
    if (signatureValue_ != null) {
      return signatureValue_;
    }
    if (privateKey_ == null) {
      throw new CMSException("Cannot compute signature value: private key not set!");
    }
    byte[] contentDigest = getDigest();
    SecurityProvider provider = provider();
    try {
      if (hasSignedAttributes()) {
        if (getSignedAttribute(ObjectID.contentType) == null && signedData_ != null
            && signedData_.getEncapsulatedContentType() != null) {
          addSignedAttribute(new Attribute(new CMSContentType(signedData_.getEncapsulatedContentType())));
        }
        Attribute[] attributes = getSignedAttributes();
        Attribute[] withDigest = Utils.addMessageDigestAttribute(attributes, contentDigest);
        if (withDigest.length != attributes.length) {
          setSignedAttributes(withDigest);
        }
        signatureValue_ = provider.calculateSignatureFromSignedAttributes(signatureAlgorithm_,
            digestAlgorithm_, privateKey_, getEncodedSignedAttributes());
      } else {
        signatureValue_ = provider.calculateSignatureFromHash(signatureAlgorithm_, digestAlgorithm_,
            privateKey_, contentDigest);
      }
    } catch (CMSException e) {
      throw e;
    } catch (Exception e) {
      throw new CMSException("Error computing signature value: " + e.toString());
    }
    return signatureValue_;
  }

  /**
   * Verifies the signature value with the given public key. If signed attributes are present,
   * the messageDigest attribute is checked against the digest of the content first.
   *
   * @param publicKey the signer's public key
   * @return true if the signature value is valid, false otherwise
   * @exception InvalidContentHashException if the content digest does not match the
   *              messageDigest attribute
   * @exception CMSSignatureException if the signature cannot be verified (e.g. no content digest
   *              available, unsupported algorithm)
   */
  public boolean verifySignature(PublicKey publicKey) throws CMSSignatureException {
    if (signatureValue_ == null) {
      throw new CMSSignatureException("No signature value to verify!", signerIdentifier_);
    }
    byte[] contentDigest;
    try {
      contentDigest = getDigest();
    } catch (CMSException e) {
      throw new CMSSignatureException("Cannot verify signature: " + e.getMessage(), e, signerIdentifier_);
    }
    SecurityProvider provider = provider();
    AlgorithmID digestAlgorithm = (AlgorithmID) digestAlgorithm_.clone();
    AlgorithmID signatureAlgorithm = (AlgorithmID) signatureAlgorithm_.clone();
    try {
      if (hasSignedAttributes()) {
        byte[] messageDigest = getMessageDigestAttributeValue();
        if (messageDigest == null) {
          throw new InvalidContentHashException("Signed attributes contain no messageDigest attribute!",
              signerIdentifier_);
        }
        if (!CryptoUtils.equalsBlock(messageDigest, contentDigest)) {
          throw new InvalidContentHashException("Content hash does not match to MessageDigest attribute value!",
              signerIdentifier_);
        }
        return provider.verifySignatureFromSignedAttributes(signatureAlgorithm, digestAlgorithm, publicKey,
            getEncodedSignedAttributes(), signatureValue_);
      }
      return provider.verifySignatureFromHash(signatureAlgorithm, digestAlgorithm, publicKey, contentDigest,
          signatureValue_);
    } catch (CMSSignatureException e) {
      throw e;
    } catch (Exception e) {
      throw new CMSSignatureException("Signature verification error: " + e.toString(), e, signerIdentifier_);
    }
  }

  /**
   * Returns the digest of the content for the digest algorithm of this SignerInfo, as computed by
   * the SignedData this SignerInfo belongs to.
   *
   * @exception CMSException if this SignerInfo belongs to no SignedData or the digest is not
   *              available (e.g. the content has not been read completely)
   */
  public byte[] getDigest() throws CMSException {
    if (signedData_ == null) {
      throw new CMSException("Cannot get content digest: SignerInfo does not belong to a SignedData!");
    }
    try {
      return signedData_.getMessageDigest(digestAlgorithm_);
    } catch (NoSuchAlgorithmException e) {
      throw new CMSException("Cannot get content digest: " + e.getMessage());
    } catch (CMSRuntimeException e) {
      throw new CMSException("Cannot get content digest: " + e.getMessage());
    }
  }

  /**
   * Returns the digest the signature was calculated over: the value of the messageDigest
   * attribute if signed attributes are present, else the digest of the content.
   *
   * @exception CMSException if the digest is not available
   */
  public byte[] getSignedDigest() throws CMSException {
    if (hasSignedAttributes()) {
      byte[] messageDigest = getMessageDigestAttributeValue();
      if (messageDigest == null) {
        throw new CMSException("Signed attributes contain no messageDigest attribute!");
      }
      return messageDigest;
    }
    return getDigest();
  }

  /**
   * Returns the value of the messageDigest attribute, or null if there is none.
   */
  private byte[] getMessageDigestAttributeValue() throws CMSException {
    Attribute attribute = getSignedAttribute(ObjectID.messageDigest);
    if (attribute == null) {
      return null;
    }
    AttributeValue value;
    try {
      value = attribute.getAttributeValue();
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    if (value instanceof CMSMessageDigest) {
      return ((CMSMessageDigest) value).getDigest();
    }
    if (value == null) {
      throw new CMSException("Empty messageDigest attribute!");
    }
    try {
      CMSMessageDigest md = new CMSMessageDigest();
      md.decode(value.toASN1Object());
      return md.getDigest();
    } catch (Exception e) {
      throw new CMSException("Invalid messageDigest attribute: " + e.getMessage());
    }
  }

  // ------------------------------------------------------------------ signed attributes

  /**
   * Sets the signed attributes (null or an empty array removes them). Any signature value is
   * kept; clear it with <code>setSignatureValue(null)</code> to sign again.
   */
  public void setSignedAttributes(Attribute[] attributes) {
    decodedSignedAttributes_ = null;
    signedAttributes_ = (attributes == null) ? null : Util.getVector(attributes);
  }

  /**
   * Adds the given signed attributes.
   */
  public void addSignedAttributes(Attribute[] attributes) {
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        addSignedAttribute(attributes[i]);
      }
    }
  }

  /**
   * Adds a signed attribute.
   */
  public void addSignedAttribute(Attribute attribute) {
    decodedSignedAttributes_ = null;
    if (signedAttributes_ == null) {
      signedAttributes_ = new Vector();
    }
    signedAttributes_.addElement(attribute);
  }

  /**
   * Returns the signed attributes, or null if there are none.
   */
  public Attribute[] getSignedAttributes() {
    return toArray(signedAttributes_);
  }

  /**
   * Returns the signed attributes of the given type; an empty array if there are none.
   */
  public Attribute[] getSignedAttributes(ObjectID type) {
    return filter(signedAttributes_, type);
  }

  /**
   * Returns the (first) signed attribute of the given type, or null.
   */
  public Attribute getSignedAttribute(ObjectID type) {
    return find(signedAttributes_, type);
  }

  /**
   * Returns the (first) value of the signed attribute of the given type, or null if there is no
   * such attribute. A value not decoded yet is decoded by its registered implementation if one
   * exists.
   *
   * @exception CMSException if the value cannot be decoded
   */
  public AttributeValue getSignedAttributeValue(ObjectID type) throws CMSException {
    Attribute attribute = getSignedAttribute(type);
    if (attribute == null) {
      return null;
    }
    AttributeValue value;
    try {
      value = attribute.getAttributeValue();
    } catch (CodingException ex) {
      throw new CMSException(ex.toString());
    }
    if (value instanceof UnknownAttributeValue) {
      // the implementation class may have been registered after the attribute was decoded
      AttributeValue resolved;
      try {
        resolved = Attribute.create(type);
      } catch (InstantiationException e) {
        return value;
      }
      try {
        resolved.decode(value.toASN1Object());
      } catch (CodingException e) {
        throw new CMSException("Cannot decode " + type.getName() + " attribute: " + e.getMessage());
      }
      value = resolved;
    }
    return value;
  }

  /**
   * Removes all signed attributes of the given type.
   *
   * @return true if an attribute was removed
   */
  public boolean removeSignedAttribute(ObjectID type) {
    boolean removed = remove(signedAttributes_, type);
    if (removed) {
      decodedSignedAttributes_ = null;
    }
    return removed;
  }

  // ------------------------------------------------------------------ unsigned attributes

  /**
   * Sets the unsigned attributes (null or an empty array removes them).
   */
  public void setUnsignedAttributes(Attribute[] attributes) {
    unsignedAttributes_ = (attributes == null) ? null : Util.getVector(attributes);
  }

  /**
   * Adds the given unsigned attributes.
   */
  public void addUnsignedAttributes(Attribute[] attributes) {
    if (attributes != null) {
      for (int i = 0; i < attributes.length; i++) {
        addUnSignedAttribute(attributes[i]);
      }
    }
  }

  /**
   * Adds an unsigned attribute.
   */
  public void addUnSignedAttribute(Attribute attribute) {
    if (unsignedAttributes_ == null) {
      unsignedAttributes_ = new Vector();
    }
    unsignedAttributes_.addElement(attribute);
  }

  /**
   * Returns the unsigned attributes, or null if there are none.
   */
  public Attribute[] getUnsignedAttributes() {
    return toArray(unsignedAttributes_);
  }

  /**
   * Returns the unsigned attributes of the given type; an empty array if there are none.
   */
  public Attribute[] getUnsignedAttributes(ObjectID type) {
    return filter(unsignedAttributes_, type);
  }

  /**
   * Returns the (first) unsigned attribute of the given type, or null.
   */
  public Attribute getUnsignedAttribute(ObjectID type) {
    return find(unsignedAttributes_, type);
  }

  /**
   * Removes all unsigned attributes of the given type.
   *
   * @return true if an attribute was removed
   */
  public boolean removeUnSignedAttribute(ObjectID type) {
    return remove(unsignedAttributes_, type);
  }

  private static Attribute[] toArray(Vector attributes) {
    if (attributes == null || attributes.isEmpty()) {
      return null;
    }
    Attribute[] result = new Attribute[attributes.size()];
    attributes.copyInto(result);
    return result;
  }

  private static Attribute[] filter(Vector attributes, ObjectID type) {
    Vector matching = new Vector();
    if (attributes != null) {
      for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
        Attribute attribute = (Attribute) e.nextElement();
        if (type.equals(attribute.getType())) {
          matching.addElement(attribute);
        }
      }
    }
    Attribute[] result = new Attribute[matching.size()];
    matching.copyInto(result);
    return result;
  }

  private static Attribute find(Vector attributes, ObjectID type) {
    if (attributes != null) {
      for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
        Attribute attribute = (Attribute) e.nextElement();
        if (type.equals(attribute.getType())) {
          return attribute;
        }
      }
    }
    return null;
  }

  private static boolean remove(Vector attributes, ObjectID type) {
    boolean removed = false;
    if (attributes != null) {
      for (int i = attributes.size() - 1; i >= 0; i--) {
        if (type.equals(((Attribute) attributes.elementAt(i)).getType())) {
          attributes.removeElementAt(i);
          removed = true;
        }
      }
    }
    return removed;
  }

  // ------------------------------------------------------------------ accessors

  public int getVersion() {
    return version_;
  }

  /**
   * Returns the signer identifier (an IssuerAndSerialNumber or SubjectKeyID).
   */
  public CertificateIdentifier getSignerIdentifier() {
    return signerIdentifier_;
  }

  public AlgorithmID getDigestAlgorithm() {
    return digestAlgorithm_;
  }

  public AlgorithmID getSignatureAlgorithm() {
    return signatureAlgorithm_;
  }

  /**
   * Returns the signature value, or null if it has not been computed or set yet.
   */
  public byte[] getSignatureValue() {
    return signatureValue_;
  }

  /**
   * Sets the signature value; null clears it so that it is computed again.
   */
  public void setSignatureValue(byte[] signatureValue) {
    signatureValue_ = signatureValue;
  }

  public boolean hasSignatureValue() {
    return signatureValue_ != null;
  }

  public SecurityProvider getSecurityProvider() {
    return securityProvider_;
  }

  public void setSecurityProvider(SecurityProvider securityProvider) {
    securityProvider_ = securityProvider;
  }

  /**
   * Sets the SignedData (or SignedDataStream) this SignerInfo belongs to; it supplies the digest
   * of the content.
   */
  public void setSignedData(SignedDataStream signedData) {
    signedData_ = signedData;
  }

  // ------------------------------------------------------------------ text

  /**
   * Returns a description of this SignerInfo.
   *
   * @param detailed if true the attributes are listed as well
   */
  public String toString(boolean detailed) {
    StringBuffer sb = new StringBuffer();
    sb.append("Version: ").append(version_).append("\n");
    sb.append("SignerIdentifier: ").append(signerIdentifier_ == null ? "not set"
        : signerIdentifier_.getKeyIdTypeName() + ": " + signerIdentifier_).append("\n");
    sb.append("digestAlgorithm: ").append(digestAlgorithm_).append("\n");
    sb.append("signatureAlgorithm: ").append(signatureAlgorithm_).append("\n");
    sb.append("signature value: ");
    if (signatureValue_ == null) {
      sb.append("not set");
    } else {
      sb.append(signatureValue_.length).append(" bytes");
    }
    appendAttributes(sb, "signed attributes", signedAttributes_, detailed);
    appendAttributes(sb, "unsigned attributes", unsignedAttributes_, detailed);
    return sb.toString();
  }

  private static void appendAttributes(StringBuffer sb, String name, Vector attributes, boolean detailed) {
    if (attributes == null || attributes.isEmpty()) {
      return;
    }
    sb.append("\n").append(name).append(": ").append(attributes.size());
    if (detailed) {
      for (Enumeration e = attributes.elements(); e.hasMoreElements();) {
        sb.append("\n  ").append(e.nextElement());
      }
    }
  }

  public String toString() {
    return toString(false);
  }
}
