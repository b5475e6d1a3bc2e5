package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Enumeration;
import java.util.Vector;

import javax.crypto.SecretKey;

/**
The KeyAgreeRecipientInfo class is used for constructing the 
recipient information structure when  
key agreement was used for encrypting the 
content-encryption key with a 
pairwise key. This Key-Encryption-Key is derived from the 
public and private keys of the originator and the recipient.<br>
Some key agreement algorithms allow to use an UKM (User Key Material), 
for providing additional key material.
*
@see CertificateIdentifier
@see AlgorithmID
*/
public class KeyAgreeRecipientInfo extends RecipientInfo {
  
  /**
   * The optional user keying material.
   */
  private byte[] ukm;
  
  
  /**
   * The identifier of the originator of this KeyAgreeRecipientInfo.
   */
  private KeyIdentifier originator;
    
  /**
   * The RecipientEncryptedKeys resulting from operating with the originator key
   * and the public key of the recipient.
   */
  private Vector recipientEncryptedKeys;
  
  /**
   * The public key of the originator.
   */
  private PublicKey originatorPublicKey;
  
  /**
   * The private key of the originator.
   */
  private PrivateKey originatorPrivateKey;
  
  /**
   * Since the keyEncryptionAlgorithm_ field of RecipientInfo is used to 
   * store the key agreement algorithm, here comes the identification for 
   * the key wrapping algorithm 
   */
  private AlgorithmID keyWrapAlgorithm;
  
  /**
   * The length of the key wrap key, passed on to the RecipientEncryptedKeys;
   * -1 if not set.
   */
  private int keyWrapLength;
  
  /**
   * The debug switch.
   */
  private static boolean debug = DebugCMS.getDebugMode() && KeyAgreeRecipientInfo.debug;

  
  /**
   * Get the String representation of the KeyAgreeRecipientInfo.
   * 
   * @return The String representation of the KeyAgreeRecipientInfo.
   */  
  @Override
  public String toString() {
    StringBuffer result = new StringBuffer();

    result.append("version: ");
    result.append(version_);
    result.append("\n");
    result.append("originator: ");
    result.append(originator);
    result.append("\n");
    if (ukm != null) {
      result.append("ukm: ");
      result.append(Util.toString(ukm, 0, 5));
      result.append("...\n");
    }
    result.append("keyEncryptionAlgorithm: ");
    result.append(keyEncryptionAlgorithm_);
    result.append("\n");
    // append all recipients
    result.append("recipientEncryptedKeys: {\n");
    for (Enumeration enumeration = recipientEncryptedKeys.elements(); enumeration.hasMoreElements(); ) {
      Object next = enumeration.nextElement();
      result.append(next);
      result.append("\n");
    }
    result.append("}\n");
    
    return result.toString();
  }
  

  /**
   * Get an ASN.1 representation of this KeyAgreeRecipientInfo.
   * 
   * @return The ASN.1 representation of this KeyAgreeRecipientInfo.
   * @exception NullPointerException If some fields of this 
   * KeyAgreeRecipientInfo are not set.
   */
  @Override
  public ASN1Object toASN1Object () throws CodingException {
    if (originator == null) {
      throw new NullPointerException("originator field of this " +
                                     "KeyAgreeRecipientInfo not set!"); 
    }
    if (keyEncryptionAlgorithm_ == null) {
      throw new NullPointerException("keyEncryptionAlgorithm field of this " +
                                     "KeyAgreeRecipientInfo not set!"); 
    }
    // Throws NullPointerException, not a coding error, when no recipient has been added.
    if (recipientEncryptedKeys.isEmpty()) {
      throw new NullPointerException("No recipientEncryptedKey included!"); 
    }
    
    ConstructedType result = new SEQUENCE();

    result.addComponent(new INTEGER(version_));
    // 0, originator
    result.addComponent(new CON_SPEC(0, (new OriginatorIdentifierOrKey(originator)).toASN1Object()));
    // An empty ukm array is dropped like a null one, so after a round trip decode leaves ukm null.
    if (ukm != null && ukm.length > 0) { // 1, ukm
      result.addComponent(new CON_SPEC(1, new OCTET_STRING(ukm)));
    }
    result.addComponent(keyEncryptionAlgorithm_.toASN1Object());
    result.addComponent(ASN.createSequenceOf(recipientEncryptedKeys));
      
    return result;
  }
  
  /**
   * Set the originator key pair of this KeyAgreeRecipientInfo.
   * 
   * @param publicKey The public key of the originator.
   * @param privateKey The private key of the originator.
   */
  void setOriginatorKeyPair(PublicKey publicKey, PrivateKey privateKey) {
    this.originatorPublicKey = publicKey;
    this.originatorPrivateKey = privateKey;
  }
 
  /**
   * Check for which certificate this KeyAgreeRecipientInfo was done.
   * 
   * @param certificate The certificate to check for.
   * @return A CertificateIdentifier
   * constructed from the given certificate, that identifies the
   * recipient's public key, if this KeyAgreeRecipientInfo actually is
   * for the given certificate's public key, <em>null</em> otherwise.
   */
  @Override
  public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) {
    Enumeration enumeration = recipientEncryptedKeys.elements();
    KeyIdentifier certIdentifier = null;

    while (enumeration.hasMoreElements()) {
      try {
        KeyIdentifier recipientID = ((RecipientEncryptedKey) enumeration.nextElement())
          .getKeyAgreeRecipientIdentifier();
        // create an identifier of the same type from the certificate, unless already done
        if (certIdentifier == null || certIdentifier.getKeyIdType() != recipientID.getKeyIdType()) {
          certIdentifier = createCertificateIdentifier(certificate, recipientID.getKeyIdType());
        }
        if (certIdentifier.equals(recipientID)) {
          return (CertificateIdentifier) certIdentifier;
        }
      } catch (X509ExtensionException ex) {
        // try the next recipient encrypted key
      }
    }
    
    return null;
  }
  

  /**
   * Check, if this is a KeyAgreeRecipientInfo for the given recipient specified by the given
   * KeyIdentifier. The recipientIdentifier can be either a
   * {@link iaik.cms.IssuerAndSerialNumber IssuerAndSerialNumber}
   * or an {@link iaik.cms.RecipientKeyIdentifier RecipientKeyIdentifier}.
   * 
   * @param ident The KeyIdentifier that specifies the recipient to check for.
   * @return <code>true</code> if this KeyAgreeRecipientInfo belongs to the given recipient,
   * <em>false</em> otherwise.
  */
  @Override
  public boolean isRecipientInfoFor(KeyIdentifier ident) {
    for (Enumeration en = recipientEncryptedKeys.elements(); en.hasMoreElements(); ) {
      RecipientEncryptedKey next = (RecipientEncryptedKey) en.nextElement();
      
      if (ident.equals(next.getKeyAgreeRecipientIdentifier())) {
        return true;
      }
    }
    
    return false;
  }
  

  /**
   * Get all KeyIdentifiers of this KeyAgreeRecipientInfo.
   * 
   * @return An array containing KeyIdentifiers.
   * @see CertificateIdentifier
   */
  @Override
  public KeyIdentifier[] getRecipientIdentifiers() {
    int numRecipients = countRecipientEncryptedKeys();
    // The array is typed CertificateIdentifier, so every stored recipient identifier must be one
    // or an ArrayStoreException follows.
    CertificateIdentifier[] recipiendIDs = new CertificateIdentifier[numRecipients];

    for (int i = 0; i < numRecipients; i++) {
      recipiendIDs[i] = ((RecipientEncryptedKey) recipientEncryptedKeys.elementAt(i)).getKeyAgreeRecipientIdentifier();
    }

    return recipiendIDs;
  }
 

  /**
   * Create a CertificateIdentifier from the given X.509 Certificate.
   * Type 0 is IssuerAndSerialNumber, type 2 is RecipientKeyIdentifier.
   */
  private static CertificateIdentifier createCertificateIdentifier(X509Certificate cert, int certificateIdentifierType)
  throws X509ExtensionException {
    // Only types 0 and 2 are accepted here; type 1 is valid for key transport but not for key
    // agreement.
    if (certificateIdentifierType == 0) {
      return new IssuerAndSerialNumber(cert);
    } else if (certificateIdentifierType == 2) {
      return new RecipientKeyIdentifier(new SubjectKeyID(cert));
    } else {
      throw new IllegalArgumentException("Invalid recipient identifier. "+
                                         "Expected IssuerAndSerialNumber "+
                                         "or RecipientKeyIdentifier!");
    }
  } 

  
  /**
   * Get the KeyIdentifier of the originator.
   * 
   * @return the KeyIdentifier of the originator.
   * @see OriginatorPublicKey
   */
  public KeyIdentifier getOriginator() {
    return originator;
  }
  

/**
 * Get the algorithm for wrapping the content encryption key with the key agreement
 * result. This applies only for key agreement methods, that use a key encryption
 * key for decrypting the content encryption key, instead of the result of 
 * the key agreement itself. 
 * @return the AlgorithmID for the algorithm used for wrapping the content encryption
 * key.
 */
  public AlgorithmID getKeyWrapAlgorithm() {
    return keyWrapAlgorithm;
  }

  
  /**
   * Encrypt the content encryption key with the symmetric encryption key derived 
   * from the key agreement of the originator private key and the public key of 
   * the recipient.<br>
   * 
   * @param cek
   *        The content encryption key to be encrypted with the KEK derived for 
   *        this recipient.
   * @exception CMSException
   *            If an error occurs encrypting the content encryption key.
   * @see AlgorithmID
   */
  @Override
  public void encryptKey (SecretKey cek)
    throws CMSException { 
    
    if (keyEncryptionAlgorithm_ == null) { 
      throw new NullPointerException ("Unable to encrypt symmetric key. " +
                                      "Key-encryption algorithm is not set!"); 
    }
    if (originator == null) { 
      throw new NullPointerException ("Unable to encrypt symmetric key. " +
                                      "Originator not set!"); 
    }
    if (recipientEncryptedKeys.isEmpty()) { 
      throw new NullPointerException ("Unable to encrypt symmetric key. " +
                                      "No recipient information added!"); 
    }
    if (cek == null) {
      throw new NullPointerException("Cannot encrypt a null key!");
    }

    // generate the encrypted content encryption key for the recipients
    for(Enumeration en = recipientEncryptedKeys.elements(); en.hasMoreElements(); ) {
      ((RecipientEncryptedKey) en.nextElement())
	.encryptKey(cek, keyEncryptionAlgorithm_,
		    originatorPrivateKey, keyWrapAlgorithm,keyWrapLength, ukm, 
                    securityProvider_);
    }
  }
  

  /**
   * Decrypt the content encryption key using the private key of the 
   * recipient given by the recipientIdentifier.
   * 
   * @param recipientPrivateKey
   *        the private key of the recipient whose public key 
   * was used to derive or encrypt
   * the shared symmetric key.
   * @param recipientIdentifier
   *        The identifier of the recipient, whose private key will be used for decryption.
   *        If <code>null</code>, all recipient encrypted keys are tried.
   * @param originatorPublicKey
   *        the public key of the sender whose private key was used
   *        to derive or encrypt the shared symmetric key. 
   * @param keyAlgorithm 
   *        The algorithm of the key that will be produced from this 
   * decryption.
   * @return The symmetric content-encryption key for this KeyAgreeRecipientInfo.
   * @exception InvalidKeyException
   *            If the key cannot be used for decryption.
   * @exception CMSException
   *            If no encrypted key or no originator public key is available.
   */
  public SecretKey decryptKey (PrivateKey recipientPrivateKey, 
			       KeyIdentifier recipientIdentifier,
			       PublicKey originatorPublicKey,
			       String keyAlgorithm)
    throws InvalidKeyException, CMSException {
      
    if (recipientEncryptedKeys.isEmpty()) {
      throw new CMSException("No encrypted key included in this " +
                             "KeyAgreeRecipientInfo!");
    }
    
    if (originatorPublicKey == null) {
      throw new CMSException("Cannot decrypt content encryption key. " +
                             "Need originator public key!");
    }
    
    // define the enumeration where we want to look over
    Enumeration en = recipientEncryptedKeys.elements();
    
    // look for one specific recipientIdentifier if this is set
    if (recipientIdentifier != null) {
      // search for the right RecipientEncryptedKey and use it
      for (;;) {
        if (!en.hasMoreElements()) {
          throw new CMSException("No encrypted key found for this " +
                                 "recipientIdentifier");
        }
        RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
        // This cast throws ClassCastException when the identifier is not a CertificateIdentifier.
        if (! rek.isRecipientEncryptedKeyFor((CertificateIdentifier) recipientIdentifier)) {
          continue; 
        }
	// The first matching entry decides the result; its failure is not followed by a try of later
	// matching entries.
	return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm,
                               recipientPrivateKey, originatorPublicKey,
                               ukm, keyAlgorithm, securityProvider_);
      }
    } else {
      // since the identifier is not known, try if we can successfuly decrypt one recipient 
      while (en.hasMoreElements()) {
        RecipientEncryptedKey rek = (RecipientEncryptedKey) en.nextElement();
        try {
          return rek.decryptKey(keyEncryptionAlgorithm_, keyWrapAlgorithm, recipientPrivateKey,
                                 originatorPublicKey, ukm, keyAlgorithm, securityProvider_);
        } catch (Exception ex) {
          if (debug) {
            System.out.println("Error decrypting key: "+ex.getMessage());
            System.out.println("Try the next recipient encrypted key...");
          }
          // continue 
        }  
      }
    }
    // none decrypted sucessfully
    throw new InvalidKeyException("Cannot decrypt any of the encrypted content encryption keys "+
        "of this KeyAgreeRecipientInfo with the given private key!");
  }
  

  /**
   * Decrypt the content encryption key using the private key of the 
   * recipient given by the recipientIdentifier.
   * 
   * @param key
   *        The key corresponding to the recipientIdentifier
   * @param recipientIdentifier
   *        The KeyIdentifier of the recipient, whose private key will be used for 
   *        decryption.
   * @param keyAlgorithm 
   *        The algorithm of the key that will be produced from this 
   * decryption.
   * @return The symmetric content-encryption key for this KeyAgreeRecipientInfo.
   * @exception InvalidKeyException
   *                If the key cannot be used for decryption.
   * @exception CMSException
   *            if some other error occurs, e.g. no originatorPublicKey found
   *            for decryption.
   */
  @Override
  public SecretKey decryptKey(Key key, KeyIdentifier recipientIdentifier,
			      String keyAlgorithm)
    throws InvalidKeyException, CMSException {
    
    if (!(key instanceof PrivateKey)) {
      throw new InvalidKeyException("Need a private key for decrypting the content encryption key!");
    }
    
    SecretKey contentEncryptionKey = null; // retrieved key
    // try to find the originator public key
    PublicKey originatorPublicKey = null;    
    // An originator key set on this instance takes precedence over the one in the decoded
    // originator field.
    if (this.originatorPublicKey != null) {
      originatorPublicKey = this.originatorPublicKey;
    } else {
      // type 4: the originator is given by its public key
      if (originator.getKeyIdType() == 4) {
        originatorPublicKey = ((OriginatorPublicKey) originator).getPublicKey();
      } else {
        throw new CMSException("Cannot decrypt content encryption key. " +
                               "Need originator public key!");
      }
    }
    contentEncryptionKey = decryptKey((PrivateKey) key, recipientIdentifier,originatorPublicKey, keyAlgorithm);
    return contentEncryptionKey;
  }
  

  /**
   * Decode the given ASN1 object to a KeyAgreeRecipientInfo.
   * 
   * @param ASN1Info
   *        The KeyAgreeRecipientInfo to decode.
   * @exception CodingException
   *            If the {@link iaik.asn1.CodingException CodingException} error occurs
   * decoding an ASN.1 object of this KeyAgreeRecipientInfo instance.
   */
  public void decode(ASN1Object ASN1Info) throws CodingException {
    // KeyAgreeRecipientInfo ::= SEQUENCE {
    //   version CMSVersion,  -- Always set to 3
    //   originator [0] EXPLICIT OriginatorIdentifierOrKey,
    //   ukm [1] EXPLICIT UserKeyingMaterial OPTIONAL,
    //   keyEncryptionAlgorithm KeyEncryptionAlgorithmIdentifier,
    //   recipientEncryptedKeys RecipientEncryptedKeys
    // }
    // 0. version
    // 1. originator
    // 2. (ukm)
    // 2./3. keyEncryptionalgorithm (incl. algorithm parameter)
    // 3./4. recipientEncryptedKeys

    version_ = ((BigInteger) ASN1Info.getComponentAt(0).getValue()).intValue();

    // 1. the identifier of the originator
    originator = (new OriginatorIdentifierOrKey((ASN1Object) ASN1Info.getComponentAt(1).getValue(),
      securityProvider_)).getOriginatorIdentifier();
    // Index 2 holds either the tagged ukm or the algorithm; after the optional ukm, index points
    // at the key encryption algorithm and then the keys.
    int index = 2;

    // 2.possible ukm
    if (ASN1Info.getComponentAt(index).isA(ASN.CON_SPEC)) {
      ukm = (byte[]) ((ASN1Object) ASN1Info.getComponentAt(index++).getValue()).getValue();
    }

    // 3. the key encryption algorithm
    keyEncryptionAlgorithm_ = new AlgorithmID(ASN1Info.getComponentAt(index++));

    // read the keyWrapAlgorithm, if it is available
    try {
      ASN1Object param=keyEncryptionAlgorithm_.getParameter();
      if (param != null) {
        keyWrapAlgorithm = new AlgorithmID(param);
      }
    } catch (Exception e) {
      // no usable key wrap algorithm parameter
      if (debug) {
        System.out.println("Missing key wrap algorithm id parameter in key agree algorithm id!");
      }
    }      
    
    
    // 4. the RecipientEncryptedKeys
    ASN1Object keys = ASN1Info.getComponentAt(index); 
    int numEncryptedKeys = keys.countComponents();
    
    for (int i = 0; i < numEncryptedKeys; i++) {
      // Keys are appended, so decoding twice into one instance keeps the keys of both decodes.
      recipientEncryptedKeys.addElement(new RecipientEncryptedKey(keys.getComponentAt(i)));
    }
  }
  

  /**
   * Get the number of RecipientEncryptedKeys included in this KeyAgreeRecipientInfo.
   * 
   * @return The number of contained RecipientEncryptedKeys.
   */
  public int countRecipientEncryptedKeys() {
    return recipientEncryptedKeys.size();
  }

  
  /**
   * Add a recipient for this KeyAgreeRecipientInfo.
   * If no originator key is set yet, an ephemeral originator key pair
   * is generated. The KeyEncryptionAlgorithm must already be
   * set, when this method is called.
   *
   * @param certificate
   *        The Certificate of the recipient of this KeyAgreeRecipientInfo.
   * @param recipientIdentifierType
   *        The type of the recipient identifier. Must be either 
   * 0 (IssuerAndSerialNumber) or 2 (RecipientKeyIdentifier).
   * @return The KeyPair of the originator.
   * @exception X509ExtensionException
   *        If the recipientCert does not contain all necessary extensions.
   * @exception InvalidKeyException
   *        If the originator key could not be generated or if the public key
   * specified in the certificate is invalid.
   * @see AlgorithmID
   */
  public KeyPair addRecipient(X509Certificate certificate, int recipientIdentifierType)
    throws X509ExtensionException, InvalidKeyException { 
    return addRecipient(createCertificateIdentifier(certificate, recipientIdentifierType),
                        certificate.getPublicKey());
  }
  
  /**
   * Add a recipient for this KeyAgreeRecipientInfo.
   * If no originator key is set yet, an ephemeral originator key pair
   * is generated.<br>
   * The KeyEncryptionAlgorithm must already be
   * set, when this method is called.
   *
   * @param certificateIdentifier
   *        The CertificateIdentifier of the recipient of this KeyAgreeRecipientInfo.
   * @param recipientPublicKey
   *        The public key of the recipient of this KeyAgreeRecipientInfo.
   * @return The KeyPair of the originator.
   * @exception InvalidKeyException
   *        If the originator key could not be generated or if the public key
   * specified in the certificate is invalid.
   * @see AlgorithmID
   */
  public KeyPair addRecipient(CertificateIdentifier certificateIdentifier, PublicKey recipientPublicKey)
    throws InvalidKeyException {
    // parameter check and providers
    SecurityProvider securityProvider
      = securityProvider_;
    if (securityProvider == null) {
      securityProvider = SecurityProvider.getSecurityProvider();
    }
    // only IssuerAndSerialNumber (0) and RecipientKeyIdentifier (2) are allowed
    if ((certificateIdentifier.getKeyIdType() != 0)
        && (certificateIdentifier.getKeyIdType() != 2)) {
      throw new IllegalArgumentException("Invalid recipient identifier. "+
                                         "Expected IssuerAndSerialNumber "+
                                         "or RecipientKeyIdentifier!");
    }
    KeyPair originatorKeyPair = null;
    // The first recipient decides the originator pair: an ephemeral pair is generated from the
    // algorithm and this recipient's key, and later recipients reuse it.
    if (originatorPrivateKey == null) { // generate the originator key pair
      try {
        // keyEncryptionAlgorithm_ must be set before the first recipient; otherwise generation
        // fails and surfaces as InvalidKeyException.
        originatorKeyPair = securityProvider.generateKeyAgreementKeyPair
	  (keyEncryptionAlgorithm_, recipientPublicKey);
        originatorPrivateKey = originatorKeyPair.getPrivate();
        originatorPublicKey = originatorKeyPair.getPublic();
      } catch (Exception e) {
        throw new InvalidKeyException("Cannot create ephemeral originator key: " + e.getMessage());
      }
      originator = new OriginatorPublicKey(originatorKeyPair.getPublic());
    } else {// the key pair is already set, use it
      try {if (originatorPrivateKey == null) {
        throw new NullPointerException("Cannot add recipient; originator private key not set.");
      }
      // check, if the algorithm identifiers of the private key of the originator and the public
      // key of the recipient match
      securityProvider.checkDomainParameters(originatorPrivateKey,recipientPublicKey);
      // originatorPublicKey may be null when only a private key was set, which makes this pair
      // constructor fail.
      originatorKeyPair = new KeyPair(originatorPublicKey,originatorPrivateKey);
      } catch (Exception e) {
        throw new InvalidKeyException("Cannot add recipient key: " + e.getMessage());
      }
    }
    
    recipientEncryptedKeys.addElement(new RecipientEncryptedKey(certificateIdentifier,
                                                            recipientPublicKey));
    
    return originatorKeyPair;
  }    
  

  /**
   * Create a new empty KeyAgreeRecipientInfo.
   */
  public KeyAgreeRecipientInfo() {
    version_ = 3;
    recipientEncryptedKeys = new Vector();
    // Minus one marks the wrap key length as unset when passed to each RecipientEncryptedKey.
    this.keyWrapLength = -1;// no key wrap length set
  }
  

  /**
   * Create a KeyAgreeRecipientInfo for the given key agreement and key wrap algorithms.
   */
  public KeyAgreeRecipientInfo(AlgorithmID keyEncryptionAlgorithm, AlgorithmID keyWrapAlgorithm, int keyWrapLength) {
    this();
    // The algorithm IDs are cloned so later changes by the caller do not affect this instance; a
    // null argument throws NullPointerException.
    this.keyEncryptionAlgorithm_ =(AlgorithmID) keyEncryptionAlgorithm.clone();
    this.keyWrapAlgorithm = (AlgorithmID) keyWrapAlgorithm.clone();
    this.keyWrapLength = keyWrapLength;
  }

  
  /**
   * Parses a DER encoded KeyAgreeRecipientInfo from the given ASN1Object.
   *
   * @param asn1
   *        the ASN1Object to parse form.
   * @param securityProvider 
   *        the SecurityProvider to use.
   * @exception CodingException
   *            if parsing fails
   */
  public KeyAgreeRecipientInfo (ASN1Object asn1,
				SecurityProvider securityProvider
				) throws CodingException {
    this();
    securityProvider_ = securityProvider;
    decode(asn1);
  }

}
