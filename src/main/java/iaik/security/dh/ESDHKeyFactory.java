package iaik.security.dh;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactorySpi;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

/**
 * Key factory for Enhanced Static Diffie-Hellman keys.
 */
public final class ESDHKeyFactory extends KeyFactorySpi {

    /**
     * These class references are looked up lazily by classForName and cached on first use.
     */
    static Class pkcs8SpecClass;

    static Class privateKeySpecClass;

    static Class x509SpecClass;

    static Class publicKeySpecClass;


    /**
     * A missing class is raised as NoClassDefFoundError, which is unchecked, because these classes
     * are required to be present.
     */
    static Class classForName(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException ex) {
            throw new NoClassDefFoundError(ex.getMessage());
        }
    }


    /**
     * This method simply checks if the specified key is an ESDH key.
     */
    protected Key engineTranslateKey(Key key) throws InvalidKeyException {
        // No conversion takes place; only keys that are already ESDH keys are accepted and
        // returned unchanged.
        if ((key instanceof ESDHPrivateKey) || (key instanceof ESDHPublicKey)) {
            return key;
        }
        throw new InvalidKeyException("Can't convert key other than ESDHPrivateKey or ESDHPublicKey!");
    }


    /**
     * Returns a specification (key material) of the supplied key. If the specified key spec is not supported or the type
     * of the key is not known, an InvalidKeySpecException will be thrown.
     *
     * @param keySpec The specification class.
     * @param key the key.
     *
     * @return A key spec describing the given key.
     *
     * @exception InvalidKeySpecException if the requested key spec class is not supported or the key is not an ESDH
     *            key.
     */
    protected KeySpec engineGetKeySpec(Key key, Class keySpec) throws InvalidKeySpecException {
        // The provider-specific spec is checked first; the encoded spec is the fallback for the
        // same key type.
        if (key instanceof ESDHPublicKey) {
            // specification based on ESDH public key specification
            if (((publicKeySpecClass != null) ? publicKeySpecClass : (publicKeySpecClass = classForName("iaik.security.dh.ESDHPublicKeySpec"))).isAssignableFrom(keySpec)) {
                ESDHPublicKey pub = (ESDHPublicKey) key;
                ESDHParameterSpec params = (ESDHParameterSpec) pub.getParams();
                // This assumes the public key's parameters are an ESDHParameterSpec; a different
                // parameter type fails the cast.
                return new ESDHPublicKeySpec(pub.getY(), params.getP(), params.getG(), params.getQ(), params.getJ(), params.getSeed(), params.getPGenCounter());
            } else if (((x509SpecClass != null) ? x509SpecClass : (x509SpecClass = classForName("java.security.spec.X509EncodedKeySpec"))).isAssignableFrom(keySpec)) {
                // X509EncodedKeySpec for ESDH public key
                return new X509EncodedKeySpec(key.getEncoded());
            }
        } else if (key instanceof ESDHPrivateKey) {
            // specification based on ESDH private key specification
            ESDHPrivateKey priv = (ESDHPrivateKey) key;
            if (((privateKeySpecClass != null) ? privateKeySpecClass : (privateKeySpecClass = classForName("iaik.security.dh.ESDHPrivateKeySpec"))).isAssignableFrom(keySpec)) {
                ESDHParameterSpec params = (ESDHParameterSpec) priv.getParams();
                return new ESDHPrivateKeySpec(priv.getX(), params.getP(), params.getG(), params.getQ(), params.getJ(), params.getSeed(), params.getPGenCounter());
            } else if (((pkcs8SpecClass != null) ? pkcs8SpecClass : (pkcs8SpecClass = classForName("java.security.spec.PKCS8EncodedKeySpec"))).isAssignableFrom(keySpec)) {
                // PKCS8EncodedKeySpec for ESDH private key
                return new PKCS8EncodedKeySpec(priv.getEncoded());
            }
        } else {
            throw new InvalidKeySpecException("Can only convert ESDH keys.");
        }
        // Reached when the key is an ESDH key but the requested spec class matches neither
        // supported form.
        throw new InvalidKeySpecException("Can't convert key to KeySpec.");
    }


    /**
     * Generates a public key object from the provided key specification (key material). The supplied KeySpec must be an
     * instance of ESDHPublicKeySpec or X509EncodedKeySpec.
     *
     * @param keySpec the key specification.
     *
     * @return the public key.
     *
     * @exception InvalidKeySpecException if the given key specification is inappropriate for this key factory to
     *            produce a public key.
     */
    protected PublicKey engineGeneratePublic(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof ESDHPublicKeySpec) {
                return new ESDHPublicKey((ESDHPublicKeySpec) keySpec);
            } else if (keySpec instanceof X509EncodedKeySpec) {
                return new ESDHPublicKey(((X509EncodedKeySpec) keySpec).getEncoded());
            }
            throw new InvalidKeySpecException("Only ESDH key specs allowed.");
        } catch (InvalidKeyException ex) {
            // Key construction errors are reported as InvalidKeySpecException, as the
            // KeyFactorySpi contract requires; the cause's message is not kept.
            throw new InvalidKeySpecException("Invalid KeySpec.");
        }
    }


    /**
     * Generates a private key object from the provided key specification (key material)
     *
     * @param keySpec the key specification.
     *
     * @return the private key.
     *
     * @exception InvalidKeySpecException if the given key specification is inappropriate for this key factory to
     *            produce a private key.
     */
    protected PrivateKey engineGeneratePrivate(KeySpec keySpec) throws InvalidKeySpecException {
        try {
            if (keySpec instanceof ESDHPrivateKeySpec) {
                return new ESDHPrivateKey((ESDHPrivateKeySpec) keySpec);
            } else if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new ESDHPrivateKey(((PKCS8EncodedKeySpec) keySpec).getEncoded());
            }
            throw new InvalidKeySpecException("Only ESDH key specs allowed.");
        } catch (InvalidKeyException ex) {
            // Any InvalidKeyException from the constructors is mapped to InvalidKeySpecException,
            // as in engineGeneratePublic.
            throw new InvalidKeySpecException("Invalid KeySpec.");
        }
    }
}
