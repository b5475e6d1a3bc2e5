/*
 * Builds PKCS#11 key-creation templates from CAST3 key specs. createKeyCreationTemplate validates
 * the spec, copies its encoded bytes into the value attribute of a new CAST3SecretKey and hands
 * that template back. getAlgorithmName and isAlgorithmAccepted supply and test the name "CAST3"
 * that validation uses to decide whether a spec belongs to this factory.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.CAST3SecretKey;

import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for CAST3 keys.
 */
public class Cast3KeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "CAST3";

    // constructor

    /**
     * Create an instance of Cast3KeyFactory.
     */
    public Cast3KeyFactory() {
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
        // the supported SecretKeySpec specifies implicitly CAST3
        validateKeySpec(keySpec);
        // A fresh template object whose only attribute set here is the value, taken unchanged from
        // the spec's encoded bytes whatever their length.
        CAST3SecretKey templateKey = new CAST3SecretKey();
        SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
        byte[] keyValue = secretKeySpec.getEncoded();
        templateKey.getValue().setByteArrayValue(keyValue);
        return templateKey;
    }

    /**
     * Return the algorithm name for CAST3.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For CAST3, it
     * is "CAST3" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // Null gives false instead of an exception; the comparison ignores case, so "cast3" and
        // "Cast3" pass as well as "CAST3".
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

}
