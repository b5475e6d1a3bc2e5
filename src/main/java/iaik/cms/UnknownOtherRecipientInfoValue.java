package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.x509.X509Certificate;

import java.security.Key;

import javax.crypto.SecretKey;

/**
 * This class represents the value of an unknown other recipient info value.
 */
public class UnknownOtherRecipientInfoValue extends OtherRecipientInfoValue {

	private ASN1Object value;
	private ObjectID objectId;

	/**
	 * The recipients of this kind cannot be identified or decrypted here, so every identification
	 * and key method returns a neutral answer.
	 */
	public UnknownOtherRecipientInfoValue(ObjectID objectId) {
		super();
		this.objectId = objectId;
	}

	public CertificateIdentifier isRecipientInfoFor(X509Certificate certificate) { return null; }

	public boolean isRecipientInfoFor(KeyIdentifier keyIdentifier) { return false; }

	public void encryptKey(SecretKey contentEncryptionKey) throws CMSException {
	}

	public SecretKey decryptKey(Key ownKey,
			KeyIdentifier keyIdentifier,
			String contentEncryptionAlgorithm) {
		// not supported, because unknown
		return null;
	}

	/**
	 * Returns an empty array, since the recipients of an unknown
	 * other recipient info cannot be identified.
	 */
	public KeyIdentifier[] getRecipientIdentifiers() {
		return new KeyIdentifier[0];
	}

	/**
	 * The source is stored as is; toASN1Object returns the same object and toString fails until
	 * decode has run.
	 */
	public void decode(ASN1Object source) { value = source; }

	public ASN1Object toASN1Object() { return value; }

	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("Unknown OtherRecipientInfo:\n");		
		result.append(value.toString());
		result.append("\n");
		return result.toString();
	}
}
