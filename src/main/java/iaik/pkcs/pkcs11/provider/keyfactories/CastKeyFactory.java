/*
 * Builds PKCS#11 key-creation templates from CAST key specs. createKeyCreationTemplate runs
 * validation, copies the spec's encoded bytes into the value attribute of a new CASTSecretKey and
 * returns that template. getAlgorithmName and isAlgorithmAccepted provide and check the name
 * "CAST", which validation uses to decide whether a given spec fits this factory.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CASTSecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for CAST keys.
 */
public class CastKeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "CAST";

    // constructor

    /**
     * Create an instance of CastKeyFactory.
     */
    public CastKeyFactory() {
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
        // the supported SecretKeySpec specifies implicitly CAST
        validateKeySpec(keySpec);
        // A new template object; only the value attribute is filled below, with the spec's bytes
        // passed through unchanged and unchecked in length.
        CASTSecretKey templateKey = new CASTSecretKey();
        SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
        byte[] keyValue = secretKeySpec.getEncoded();
        templateKey.getValue().setByteArrayValue(keyValue);
        return templateKey;
    }

    /**
     * Return the algorithm name for CAST.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For CAST, it
     * is "CAST" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // A null name yields false rather than an exception, and case is ignored, so "cast" and
        // "Cast" count as "CAST".
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

}
