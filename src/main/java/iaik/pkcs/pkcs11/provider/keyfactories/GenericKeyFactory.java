package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.GenericSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the SecretKeyFactory for generic keys.
 * 
 */
public class GenericKeyFactory extends SecretKeyFactory {

	protected static final String ALGORITHM_NAME = "Generic";

	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}

	/**
	 * Any algorithm name, including null, is accepted, so this factory always builds a
	 * GenericSecretKey template.
	 */
	protected boolean isAlgorithmAccepted(String algorithm) {
		// all algorithms are accepted by the generic key factory
		return true;
	}

	protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
		validateKeySpec(keySpec);

		GenericSecretKey keyCreationTemplate_ = new GenericSecretKey();
		// set the provided key material
		byte[] keyMaterial = ((SecretKeySpec) keySpec).getEncoded();
		keyCreationTemplate_.getValue().setByteArrayValue(keyMaterial);

		return keyCreationTemplate_;
	}

}
