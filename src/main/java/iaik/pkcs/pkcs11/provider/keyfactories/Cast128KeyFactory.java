/*
 * Builds PKCS#11 key-creation templates from CAST128 key specs. createKeyCreationTemplate runs the
 * validation step, copies the spec's encoded bytes into the value attribute of a new
 * CAST128SecretKey and returns it. getAlgorithmName and isAlgorithmAccepted provide and check the
 * name "CAST128", which validation relies on to accept or refuse a spec.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CAST128SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for CAST128 keys.
 */
public class Cast128KeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "CAST128";

    // constructor

    /**
     * Create an instance of Cast128KeyFactory.
     */
    public Cast128KeyFactory() {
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
        // the supported SecretKeySpec specifies implicitly CAST128
        validateKeySpec(keySpec);
        // A fresh template object; only its value attribute is set below, straight from the raw
        // encoded key bytes with no length check in this method.
        CAST128SecretKey templateKey = new CAST128SecretKey();
        SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
        byte[] keyValue = secretKeySpec.getEncoded();
        templateKey.getValue().setByteArrayValue(keyValue);
        return templateKey;
    }

    /**
     * Return the algorithm name for CAST128.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For CAST128,
     * it is "CAST128" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // A null name returns false rather than throwing, and the match ignores case, so "cast128"
        // is accepted just like "CAST128".
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

}
