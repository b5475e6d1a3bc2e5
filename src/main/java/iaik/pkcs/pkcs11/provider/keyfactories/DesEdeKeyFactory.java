/*
 * Converts DESede key specs into PKCS#11 key-creation templates and converts PKCS#11 DESede secret
 * keys back into key specs. createKeyCreationTemplate runs validateKeySpec, takes the key bytes
 * from either a SecretKeySpec or a DESedeKeySpec and picks a two-key or three-key template by byte
 * length. pkcs11GetKeySpec works the other way: it reads the key material from the token key
 * object and wraps it in the spec class the caller asked for. It matches that class against Class
 * objects loaded lazily into static fields. The name "DESede" from getAlgorithmName is used in
 * both directions.
 */
package iaik.pkcs.pkcs11.provider.keyfactories;

import iaik.pkcs.pkcs11.objects.DES2SecretKey;
import iaik.pkcs.pkcs11.objects.DES3SecretKey;
import iaik.pkcs.pkcs11.objects.Key;
import iaik.pkcs.pkcs11.provider.keys.IAIKPKCS11SecretKey;

import java.security.InvalidKeyException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;

import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This is a class extending SecretKeyFactory for DESede keys.
 */
public class DesEdeKeyFactory extends SecretKeyFactory {

    // the algorithm name for this key factory
    protected static final String ALGORITHM_NAME = "DESede";

    // constructor

    /**
     * Create an instance of DesEdeKeyFactory.
     */
    public DesEdeKeyFactory() {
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
        // the supported SecretKeySpec specifies implicitly DESede
        validateKeySpec(keySpec);
        // Typed as the common object class because the concrete template class is only chosen
        // after the key length is known.
        iaik.pkcs.pkcs11.objects.Object templateKey;
        byte[] keyValue;
        // ask for the key encoding
        if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            keyValue = secretKeySpec.getEncoded();
        }
        else {
            if (keySpec instanceof DESedeKeySpec) {
                DESedeKeySpec deSedeKeySpec = (DESedeKeySpec) keySpec;
                keyValue = deSedeKeySpec.getKey();
            }
            else {
                throw new InvalidKeySpecException(
                        "The given key spec is invalid. It must be either a"
                                + "SecretKeySpec or a DESedeKeySpec.");
            }
        }

        // 16 bytes, we do two-key DESede
        if (keyValue.length == 16) {
            DES2SecretKey templateSecretKey = new DES2SecretKey();
            templateSecretKey.getValue().setByteArrayValue(keyValue);
            templateKey = templateSecretKey;
        }
        else {
            DES3SecretKey templateSecretKey = new DES3SecretKey();
            templateSecretKey.getValue().setByteArrayValue(keyValue);
            templateKey = templateSecretKey;
        }

        return templateKey;
    }

    /**
     * Return the algorithm name for DESede.
     *
     * @return This returns the algorithm name.
     */
    protected String getAlgorithmName() {
        return ALGORITHM_NAME;
    }

    /**
     * This method checks if the given algorithm name is accepted by that key factory. For DESede,
     * it is "DESede" (this method ignores the case).
     *
     * @param algorithmName
     *            This is the algorithm name to check.
     * @return This returns true if the given algorithm name is accepted by that key factory.
     */
    protected boolean isAlgorithmAccepted(String algorithmName) {
        // A null name gives false rather than an exception; case is ignored, so "desede" and
        // "DESEDE" both pass.
        return (algorithmName != null) && (algorithmName.equalsIgnoreCase(ALGORITHM_NAME));
    }

    // cached key spec classes, loaded lazily
    static Class secretKeySpecClass, deSedeKeySpecClass, pkcs11KeySpecClass;

    /**
     * Turns ClassNotFoundException into NoClassDefFoundError, an unchecked error, so the lookups
     * can sit inline inside the conditional expressions below without try blocks.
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
    protected KeySpec pkcs11GetKeySpec(javax.crypto.SecretKey key, Class keySpecClass) throws InvalidKeySpecException {
        // Null arguments fail with NullPointerException before any key object is touched.
        if (key == null) {
            throw new NullPointerException("Argument \"key\" must not be null.");
        }
        if (keySpecClass == null) {
            throw new NullPointerException("Argument \"keySpecClass\" must not be null.");
        }

        KeySpec keySpec;

        // Only this provider's own secret key type carries a token key object to read from; any
        // other SecretKey ends in InvalidKeySpecException.
        if (key instanceof IAIKPKCS11SecretKey) {
            IAIKPKCS11SecretKey pkcs11SecretKey = (IAIKPKCS11SecretKey) key;
            Key keyObject = pkcs11SecretKey.getKeyObject();
            // The key bytes are read once here and reused by whichever spec branch matches.
            byte[] keyValue = extractKeyMaterial(keyObject);
            // try all key spec classes
            if (keySpecClass.equals((secretKeySpecClass != null) ? secretKeySpecClass : (secretKeySpecClass = classForName("javax.crypto.spec.SecretKeySpec")))) {
                // Class.equals compares identity, so only exactly SecretKeySpec lands here, not a
                // subclass; the new spec is named "DESede".
                keySpec = new SecretKeySpec(keyValue, getAlgorithmName());
            }
            else if (keySpecClass.equals((deSedeKeySpecClass != null) ? deSedeKeySpecClass : (deSedeKeySpecClass = classForName("javax.crypto.spec.DESedeKeySpec")))) {
                // DESedeKeySpec's constructor throws InvalidKeyException for keys shorter than 24
                // bytes, so a 16-byte two-key value fails here; the exception is rethrown as
                // InvalidKeySpecException to keep this method's declared exception type.
                try {
                    keySpec = new DESedeKeySpec(keyValue);
                } catch (InvalidKeyException ex) {
                    throw new InvalidKeySpecException("The key value of the given spec is invalid: " + ex.toString());
                }
            }
            else if (keySpecClass.equals((pkcs11KeySpecClass != null) ? pkcs11KeySpecClass :
                (pkcs11KeySpecClass = classForName("iaik.pkcs.pkcs11.provider.keyfactories" +
                ".PKCS11KeySpec"))))
            {
                // create a PKCS11KeySpec
                SecretKeySpec underlyingSpec = new SecretKeySpec(keyValue, getAlgorithmName());
                // The token object's private flag sets the last two constructor arguments, which
                // are always opposites of each other.
                boolean isPrivate = keyObject.getPrivate().getBooleanValue();
                keySpec = new PKCS11KeySpec(underlyingSpec,
                        pkcs11SecretKey.getTokenManager(),
                        null,
                        !isPrivate,
                        isPrivate);
            }
            else {
                // Reached for any other requested class, including subclasses of the three classes
                // matched above.
                throw new InvalidKeySpecException("The given key spec class is invalid. It must" +
                        " be of either" + "SecretKeySpec or DESedeKeySpec.");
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
     * format; any other key spec must be a DESedeKeySpec.
     *
     * @param keySpec
     *            This is the key spec to check.
     * @exception InvalidKeySpecException
     *                Thrown if the keySpec has an unsupported type, algorithm or encoding.
     */
    protected void validateKeySpec(KeySpec keySpec) throws InvalidKeySpecException {
        // A null spec fails with NullPointerException rather than InvalidKeySpecException.
        if (keySpec == null) {
            throw new NullPointerException("Argument \"keySpec\" must not be null.");
        }
        if (keySpec instanceof SecretKeySpec) {
            SecretKeySpec secretKeySpec = (SecretKeySpec) keySpec;
            String keySpecAlgorithmName = secretKeySpec.getAlgorithm();
            // A SecretKeySpec is refused unless its algorithm name is "DESede" in any case, so a
            // spec named "DES" fails even if its bytes would fit.
            if (isAlgorithmAccepted(keySpecAlgorithmName) == false) {
                throw new InvalidKeySpecException("The algorithm of the given spec is "
                        + "unsupported: " + keySpecAlgorithmName);
            }
            String format = secretKeySpec.getFormat();
            if (isFormatAccepted(format) == false) {
                throw new InvalidKeySpecException(
                        "The format of the key encoding of the given spec is "
                                + "unsupported: " + format);
            }
        }
        else {
            // Any spec that is not a SecretKeySpec must be a DESedeKeySpec; no algorithm name is
            // checked for that type.
            if ((keySpec instanceof DESedeKeySpec) == false) {
                throw new InvalidKeySpecException(
                        "The key spec must be of type javax.crypto.spec.SecretKeySpec.");
            }
        }
    }

}
