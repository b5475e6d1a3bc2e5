/*
 * Converts DES key specs into PKCS#11 key-creation templates and converts PKCS#11 DES secret keys
 * back into key specs. createKeyCreationTemplate runs validateKeySpec, reads the key bytes from a
 * SecretKeySpec or a DESKeySpec and stores them in a new DESSecretKey template. pkcs11GetKeySpec
 * reads key material from the token key object and wraps it in whichever of three spec classes the
 * caller asked for. Those classes are held in lazily filled static fields. The name "DES" from
 * getAlgorithmName is used in both directions.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DESSecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.SecretKey;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for DES keys.
 */
public class DesKeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "DES";

    // constructor

    /**
     * Create an instance of DesKeyFactory.
     */
    public DesKeyFactory() {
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
        // the supported SecretKeySpec specifies implicitly DES
        validateKeySpec(keySpec);
        // Filled from whichever of the two accepted spec types was passed in; the template below
        // takes it unchanged.
        byte[] keyValue;
        // ask for the key encoding
        if (keySpec instanceof SecretKeySpec) {
            // SecretKeySpec gives its bytes through getEncoded, DESKeySpec through getKey; both
            // end in the same byte array.
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            keyValue = secretKeySpec.getEncoded();
        }
        else {
            if (keySpec instanceof DESKeySpec) {
                DESKeySpec desKeySpec = (DESKeySpec) keySpec;
                keyValue = desKeySpec.getKey();
            }
            else {
                throw new InvalidKeySpecException("The given key spec is invalid. It must be either"
                        + " a" + "SecretKeySpec or a DESKeySpec.");
            }
        }
        // Unlike the DESede factory, no length decides the template type: every accepted spec
        // yields a DESSecretKey.
        DESSecretKey templateKey = new DESSecretKey();
        templateKey.getValue().setByteArrayValue(keyValue);
        return templateKey;
    }

    /**
     * Return the algorithm name for DES.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For DES, it
     * is "DES" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // Null yields false rather than throwing, and case is ignored, so "des" and "Des" are
        // accepted.
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

    // cached key spec classes, loaded lazily
    static Class secretKeySpecClass, desKeySpecClass, pkcs11KeySpecClass;

    /**
     * Rethrows ClassNotFoundException as NoClassDefFoundError, which is unchecked, so the class
     * lookups can be written inline inside the comparisons below.
     */
    static Class classForName(String className) {
      try {
        return Class.forName(className);
      } catch (ClassNotFoundException e) {
        throw new NoClassDefFoundError(e.getMessage());
      }
    }

    /**
     * This is a special internal version of engineGetKeySpec() used for PKCS#11 keys. It extracts
     * the key specification from a SecretKey object and returns it.
     *
     * @param key
     *            This is the key.
     * @param keySpecClass
     *            This is the desired class of the return object.
     * @return This returns a KeySpec object representing the key material.
     */
    protected KeySpec pkcs11GetKeySpec(SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
        // Null key or class is rejected with NullPointerException before any token data is read.
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        KeySpec keySpec;

        // Only this provider's secret key type exposes a token key object; any other SecretKey
        // implementation ends in InvalidKeySpecException.
        if (key instanceof IAIKPKCS11SecretKey) {
            IAIKPKCS11SecretKey pkcs11SecretKey = (IAIKPKCS11SecretKey) key;
            Key keyObject = pkcs11SecretKey.getKeyObject();
            // Key material is fetched once and shared by all the spec branches below.
            byte[] keyValue = extractKeyMaterial(keyObject);
            // try all key spec classes
            if (keySpecClass.equals((secretKeySpecClass != null) ? secretKeySpecClass :
                    (secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec")))) {
                // Class.equals is an identity test, so this matches exactly SecretKeySpec and not
                // a subclass; the spec is named "DES".
                keySpec = new SecretKeySpec(keyValue, getAlgorithmName());
            }
            else if (keySpecClass.equals((desKeySpecClass != null) ? desKeySpecClass :
                    (desKeySpecClass = classForName("javax.crypto.spec.DESKeySpec")))) {
                // DESKeySpec's constructor throws InvalidKeyException when fewer than 8 bytes are
                // given; that is rethrown as InvalidKeySpecException, the only checked exception
                // this method declares.
                try {
                    keySpec = new DESKeySpec(keyValue);
                } catch (InvalidKeyException ex) {
                    throw new InvalidKeySpecException("The key value of the given spec is invalid:" +
                            " " + ex.toString());
                }
            }
            else if (keySpecClass.equals((pkcs11KeySpecClass != null) ? pkcs11KeySpecClass :
                    (pkcs11KeySpecClass = classForName("iaik.pkcs.pkcs11.provider" +
                            ".keyfactories.PKCS11KeySpec"))))
            {
                // create a PKCS11KeySpec
                SecretKeySpec underlyingSpec = new SecretKeySpec(keyValue, getAlgorithmName());
                // The private flag read from the token object fills the last two constructor
                // arguments, always as a value and its negation.
                boolean isPrivate = keyObject.getPrivate().getBooleanValue();
                keySpec = new PKCS11KeySpec(underlyingSpec,
                        pkcs11SecretKey.getTokenManager(),
                        null,
                        !isPrivate,
                        isPrivate);
            }
            else {
                // Reached for any other requested spec class, subclasses of the matched classes
                // included.
                throw new InvalidKeySpecException("The given key spec class is invalid. It must be" +
                        " of either" + "SecretKeySpec or DESKeySpec.");
            }
        }
        else {
            throw new InvalidKeySpecException("For this factory, the key must be a " +
                    "IAIKPKCS11SecretKey.");
        }

        return keySpec;
    }

    /**
     * This method checks the given key spec. A SecretKeySpec must have an accepted algorithm and
     * format; any other key spec must be a DESKeySpec.
     *
     * @param keySpec
     *            This is the key spec to check.
     * @exception InvalidKeySpecException
     *                Thrown if the keySpec has an unsupported type, algorithm or encoding.
     */
    protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        // A null spec throws NullPointerException, not InvalidKeySpecException.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            String keySpecAlgorithmName = secretKeySpec.getAlgorithm();
            // A SecretKeySpec must name "DES" in any case; one named "DESede" is refused here even
            // though its bytes might be usable.
            if (isAlgorithmAccepted(keySpecAlgorithmName) == false) {
                throw new InvalidKeySpecException("The algorithm of the given spec is " +
                        "unsupported: " + keySpecAlgorithmName);
            }
            String format = secretKeySpec.getFormat();
            if (isFormatAccepted(format) == false) {
                throw new InvalidKeySpecException("The format of the key encoding of the given " +
                        "spec is " + "unsupported: " + format);
            }
        }
        else {
            // Specs that are not SecretKeySpec are accepted only as DESKeySpec, for which no
            // algorithm name is checked.
            if ((keySpec instanceof DESKeySpec) == false) {
                throw new InvalidKeySpecException("The key spec must be of type javax.crypto.spec" +
                        ".SecretKeySpec.");
            }
        }
    }

}
