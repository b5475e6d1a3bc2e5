/*
 * Builds an IDEA secret-key template from SecretKeySpec material. validateKeySpec runs before the
 * cast, and only the name IDEA, in any letter case, is accepted.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.IDEASecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This class implements the SecretKeyFactory for IDEA keys.
 * 
 */
public class IdeaKeyFactory extends SecretKeyFactory {

	protected static final String ALGORITHM_NAME = "IDEA";

	protected String getAlgorithmName() {
		return ALGORITHM_NAME;
	}

	protected boolean isAlgorithmAccepted(String algorithm) {
		// A null name gives false. "idea" is accepted.
		return algorithm != null && algorithm.equalsIgnoreCase(ALGORITHM_NAME);
	}

	protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec) throws InvalidKeySpecException {
		validateKeySpec(keySpec);

		IDEASecretKey keyCreationTemplate_ = new IDEASecretKey();
		// set the provided key material
		byte[] keyMaterial = ((SecretKeySpec) keySpec).getEncoded();
		keyCreationTemplate_.getValue().setByteArrayValue(keyMaterial);

		return keyCreationTemplate_;
	}
}
