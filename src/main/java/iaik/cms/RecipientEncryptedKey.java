package iaik.cms;

import iaik.DebugCMS;
import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ConstructedType;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;
import iaik.utils.Util;

import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.SecretKey;

/**
 * Inner Key Agree structure.
 * <pre>
 *
 * ---------- BEGIN ASN.1 DESCRIPTION
 * | RecipientEncryptedKey ::= SEQUENCE {
 * |   rid             KeyAgreeRecipientIdentifier,
 * |   encryptedKey    EncryptedKey }
 * ---------- END ASN.1 DESCRIPTION
 *
 * </pre>
 */
class RecipientEncryptedKey implements ASN1Type {

	/** The public key of the recipient - needed for encryption in KeyAgreement case. */
	PublicKey publicKey;

	/** The content encryption key, wrapped with the key encryption key
	 * derived in the key agreement step. */
	byte[] encryptedKey;

	/** The recipient identifier (rid). */
	CertificateIdentifier recipientIdentifier;

	/** Decoding constructor. */
	public RecipientEncryptedKey(ASN1Object asn1Object) throws CodingException {
		decode(asn1Object);
	}

	public RecipientEncryptedKey(CertificateIdentifier recipientIdentifier, PublicKey publicKey) {
		this.recipientIdentifier = recipientIdentifier;
		this.publicKey = publicKey;
	}

	public RecipientEncryptedKey() { super(); }

	/**
	 * Decrypt the content encryption key from this encrypted key.
	 * @return The decrypted content encryption key.
	 * @param ownCipherKey
	 * @param keyWrapAlgorithm
	 * @param provider the security provider
	 * @exception CMSException Couldn't get a cipher instance, the algorithm is not supported or
	 * some other error occurs.
	 */
	public SecretKey decryptKey(
			AlgorithmID keyEncryptionAlgorithmId,
			AlgorithmID keyWrapAlgorithm,
			PrivateKey ownCipherKey,
			PublicKey publicKey,
			byte[] foreignUKM,
			String contentEncryptionKeyAlgorithm,
			SecurityProvider provider)
			throws CMSException {

		if (provider == null) provider = SecurityProvider.getSecurityProvider();
		
		AlgorithmParameters wrapAlgParams = null;
		String unwrappedKeyAlgorithm = contentEncryptionKeyAlgorithm;
		String keyDerivationAlgorithm = contentEncryptionKeyAlgorithm;
		SecretKey keyEncKey = null;
		int keyLength = -1;

		try {
			// Without an explicit wrap algorithm it is read from the key encryption algorithm's
			// parameters, where encryptKey stores it.
			if (keyWrapAlgorithm == null) {
				// no key wrap algorithm given, take it from the key encryption algorithm parameters
				ASN1Object algorithmParam = keyEncryptionAlgorithmId.getParameter();
				if (algorithmParam == null) {
					throw(new CMSException("Missing key wrap algorithm id!"));
				}
				keyWrapAlgorithm = new AlgorithmID(algorithmParam);
			}

			wrapAlgParams = provider.getAlgorithmParameters(keyWrapAlgorithm);

			// hardcoded key sizes:
			String temp = null;
			if (keyWrapAlgorithm.equals(AlgorithmID.cms_3DES_wrap)) {
				keyLength = 192;
				unwrappedKeyAlgorithm = "3DES";
				keyDerivationAlgorithm = "3DES";
			} else if (keyWrapAlgorithm.equals(AlgorithmID.cms_rc2_wrap)) {
				keyLength = 128;
				unwrappedKeyAlgorithm = "RC2";
				keyDerivationAlgorithm = "RC2";
			} else if (keyWrapAlgorithm.equals(AlgorithmID.cms_idea_wrap)) {
				keyLength = 128;
				unwrappedKeyAlgorithm = keyDerivationAlgorithm = "IDEA";
			} else if (keyWrapAlgorithm.equals(AlgorithmID.cms_cast5_wrap)) {
				keyLength = 128;
				ASN1Object params = keyWrapAlgorithm.getParameter();
				if ((params != null) && (params.isA(ASN.INTEGER)))
					keyLength = ((BigInteger)params.getValue()).intValue();
				unwrappedKeyAlgorithm = keyDerivationAlgorithm = "CAST128";
			} else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
				// The unwrapped key keeps the content encryption algorithm name here; only the
				// derivation uses 3DES.
				keyLength = 192;
				keyDerivationAlgorithm = "3DES";
			} else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes128_wrap)) {
				keyLength = 128;
				keyDerivationAlgorithm = "AES";
			} else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes192_wrap)) {
				keyLength = 192;
				keyDerivationAlgorithm = "AES";
			} else if (keyWrapAlgorithm.equals(CMSAlgorithmID.cms_aes256_wrap)) {
				keyLength = 256;
				keyDerivationAlgorithm = "AES";
			} else { // use raw algo name
				temp = keyWrapAlgorithm.getRawImplementationName();
				// For a name like "AESWrapAES", the part before "Wrap" names the derivation and
				// the part after names the unwrapped key, the latter only when no content
				// algorithm or "RAW" was given.
				int index = temp.indexOf("Wrap");
				if (index != -1 && index < temp.length()) {
					keyDerivationAlgorithm = temp.substring(0, index);
					if (contentEncryptionKeyAlgorithm == null || contentEncryptionKeyAlgorithm.equalsIgnoreCase("RAW"))
						unwrappedKeyAlgorithm = temp.substring(index+4);
				}
			}
			// create the key encryption key
			keyEncKey = provider.createSharedKeyEncryptionKey(keyEncryptionAlgorithmId, ownCipherKey, publicKey, keyWrapAlgorithm, keyLength, foreignUKM, keyDerivationAlgorithm);
		} catch (Exception ex) {
			throw(new CMSException("Error creating shared key encryption key: " + ex.toString()));
		}

		try {
            return provider.unwrapKey(encryptedKey, keyWrapAlgorithm, keyEncKey, wrapAlgParams, unwrappedKeyAlgorithm);
		} catch (Exception ex) {
			throw(new CMSException("Error unwrapping content encryption key: " + ex.toString()));
		}
	}

	/**
	 * Wraps the content encryption key with a key encryption key derived by key agreement.
	 * @param contentEncKey
	 * @param keyEncryptionAlgorithmId
	 * @param originKey
	 * @param keyWrapAlgorithmId params
	 * @param keysize
	 * @param ukmFragment
	 * @param provider the security provider
	 * @return the key encryption key
	 * @exception CMSException Couldn't get a cipher instance, the algorithm is not supported or
	 * some other error occurs.
	 */
	public SecretKey encryptKey(
			SecretKey contentEncKey,
			AlgorithmID keyEncryptionAlgorithmId,
			PrivateKey originKey,
			AlgorithmID keyWrapAlgorithmId,
			int keysize,
			byte[] ukmFragment,
			SecurityProvider provider)
			throws CMSException {

		if (provider == null)
			provider = SecurityProvider.getSecurityProvider();
		
		AlgorithmParameters wrapAlgParams = null;
		SecretKey keyEncryptionKey = null;
		
		String pwrapAlgorithm = "RAW";
		int keyLength = keysize;
		

		try {
			if (keyWrapAlgorithmId.equals(AlgorithmID.cms_3DES_wrap)) {
				keyLength = 192;
				pwrapAlgorithm = "3DES";
			} else if (keyWrapAlgorithmId.equals(AlgorithmID.cms_rc2_wrap)) {
				// The RC2 effective key bits stay as given even when the derived key length is
				// raised to 128.
				int rc2Effective = keysize;
				if (keysize < 128) {
					keyLength = 128;
				}
				pwrapAlgorithm = "RC2";
				ASN1Object rc2Param = new INTEGER(rc2Effective);
				// The RC2 parameters are set on the wrap algorithm id so the encoded id carries
				// the effective key bits.
				wrapAlgParams = provider.getAlgorithmParameters("RC2WrapRC2");
				wrapAlgParams.init(DerCoder.encode(rc2Param));
				keyWrapAlgorithmId.setAlgorithmParameters(wrapAlgParams);
			} else if (keyWrapAlgorithmId.equals(AlgorithmID.cms_idea_wrap)) {
				keyLength = 128;
				pwrapAlgorithm = "IDEA";
			} else if (keyWrapAlgorithmId.equals(AlgorithmID.cms_cast5_wrap)) {
				// For CAST5 a caller-supplied key size is kept; only a negative one gets 128.
				if (keyLength < 0)
					keyLength = 128;
				pwrapAlgorithm = "CAST128";
			} else if (keyWrapAlgorithmId.equals(CMSAlgorithmID.cms_HMACwith3DES_wrap)) {
				keyLength = 192;
				pwrapAlgorithm = "3DES";
			} else if (keyWrapAlgorithmId.equals(CMSAlgorithmID.cms_aes128_wrap)) {
				keyLength = 128;
				pwrapAlgorithm = "AES";
			} else if (keyWrapAlgorithmId.equals(CMSAlgorithmID.cms_aes192_wrap)) {
				keyLength = 192;
				pwrapAlgorithm = "AES";
			} else if (keyWrapAlgorithmId.equals(CMSAlgorithmID.cms_aes256_wrap)) {
				keyLength = 256;
				pwrapAlgorithm = "AES";
			} else { // use raw algo name
				String temp = keyWrapAlgorithmId.getRawImplementationName();
				int index = temp.indexOf("Wrap");
				if (index != -1 && index < temp.length())
					pwrapAlgorithm = temp.substring(0, index);
			}
			// create the key encryption key
			keyEncryptionKey = provider.createSharedKeyEncryptionKey(keyEncryptionAlgorithmId, originKey, publicKey, keyWrapAlgorithmId, keyLength, ukmFragment, pwrapAlgorithm);
		} catch (Exception ex) {
			throw(new CMSException("Error creating shared key encryption key: " + ex.getMessage()));
		}

		try {
			encryptedKey = provider.wrapKey(contentEncKey, keyWrapAlgorithmId, keyEncryptionKey, wrapAlgParams);
			// The wrap algorithm, with its parameters, is stored as the parameter of the key
			// encryption algorithm, which is where decryptKey looks for it when no wrap algorithm
			// is passed.
			keyEncryptionAlgorithmId.setParameter(keyWrapAlgorithmId.toASN1Object());
		} catch (Exception ex) {
			throw(new CMSException("Error wrapping content encryption key: " + ex.getMessage()));
		}

		return keyEncryptionKey;
	}

	/**
	 * Check to see whether this RecipientEncryptedKey corresponds to the passed in
	 * recipientIdentifier.
	 *
   * @param recipientId the recipient identifier to check
	 * @return <code>true</code> if the identifiers match, <code>false</code> otherwise.
	 */
	public boolean isRecipientEncryptedKeyFor(CertificateIdentifier recipientId) {
		// Throws NullPointerException if this object has no recipient identifier yet.
		return (this.recipientIdentifier.equals(recipientId));
	}

	/**
	 * Getter.
	 * @return The CertificateIdentifier indicating the recipient of this RecipientKeyAgreeID.
	 */
	public CertificateIdentifier getKeyAgreeRecipientIdentifier() { return recipientIdentifier; }

	// printing
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("rid: "+recipientIdentifier+"\n");
		result.append("encryptedKey: "+(encryptedKey == null?"not set" : Util.toString(encryptedKey,0,5))+"..." );
			return result.toString();
	}



	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object source) throws CodingException {
		// The rid is decoded through SignerIdentifier, the same kind used for encoding in
		// toASN1Object.
		recipientIdentifier = (new SignerIdentifier(source.getComponentAt(0))).getCertificateIdentifier();
		encryptedKey = (byte[])source.getComponentAt(1).getValue();
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
	public ASN1Object toASN1Object() {
		ConstructedType result = new SEQUENCE();
		result.addComponent((new SignerIdentifier(recipientIdentifier)).toASN1Object());
		result.addComponent(new OCTET_STRING(encryptedKey));
		return result;
	}

	private static boolean debug = DebugCMS.getDebugMode() && RecipientEncryptedKey.debug;

}
