/*
 * Builds PKCS#11 key-creation templates from AES key specs. createKeyCreationTemplate validates
 * the spec first, puts the spec's encoded bytes into the value attribute of a new AESSecretKey and
 * returns that object. getAlgorithmName and isAlgorithmAccepted supply and check the name "AES",
 * which the validation step uses to judge a spec.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.AESSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for AES keys.
 */
public class AesKeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "AES";

    // constructor

    /**
     * Create an instance of AesKeyFactory.
     */
    public AesKeyFactory() {
    }

    // protected methods

    /**
     * This method must be implemented by subclasses to create the proper template for the key
     * creation.
     *
     * @param keySpec
     *            Defines the key.
     * @return This returns some structure describing the key (may be some kind of interface or
     *         class).
     */
    protected iaik.pkcs.pkcs11.objects.Object createKeyCreationTemplate(KeySpec keySpec)
        throws InvalidKeySpecException
    {
        // the supported SecretKeySpec specifies implicitly AES
        validateKeySpec(keySpec);
        // A new template whose only filled attribute is the key value below; the key length comes
        // from the spec's encoded bytes, so a 16-byte spec yields a 16-byte value.
        AESSecretKey templateKey = new AESSecretKey();
        SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
        byte[] keyValue = secretKeySpec.getEncoded();
        templateKey.getValue().setByteArrayValue(keyValue);
        return templateKey;
    }

    /**
     * Return the algorithm name for AES.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For AES, it
     * is "AES" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // A null name gives false instead of an exception, and case is ignored, so "aes", "Aes"
        // and "AES" are all accepted.
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

}
