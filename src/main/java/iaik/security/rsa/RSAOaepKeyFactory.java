package iaik.security.rsa;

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
  * This class can be used to obtain RSA-OAEP public and private keys from ASN.1
 * encoding in various formats. It uses <code>RSAOaepPublicKey</code> and
 * <code>RSAOaepPrivateKey</code>.
 * 
 * @see java.security.KeyFactory
 * @see java.security.PublicKey
 * @see java.security.PrivateKey
 * @see java.security.spec.X509EncodedKeySpec
 * @see java.security.spec.PKCS8EncodedKeySpec
 */
public final class RSAOaepKeyFactory extends KeyFactorySpi
{

    static Class classForName (final String className)
    {
        try {
            return Class.forName (className);
        }
        catch (ClassNotFoundException cfnEx) {
            throw new NoClassDefFoundError (cfnEx.getMessage ());
        }

    }

    /**
     * Internally used for converting keys to be used with this key factory.
     */
    protected Key engineTranslateKey (final Key key)
        throws InvalidKeyException
    {
        Key nKey = null;

        if (key instanceof java.security.interfaces.RSAPublicKey) {
            nKey = new iaik.security.rsa.RSAOaepPublicKey (key.getEncoded ());
        } else if (key instanceof java.security.interfaces.RSAPrivateKey) {
            nKey = new iaik.security.rsa.RSAOaepPrivateKey (key.getEncoded ());
        } else {
            throw new InvalidKeyException (
                                           "Only keys of type RSAPublicKey and RSAPrivateKey can be translated.");
        }

        return nKey;
    }

    static Class pkcs8SpecClass = null;

    static Class x509SpecClass = null;

    /**
     * Returns a specification (key material) of this key in the requested format.
     * 
     * @param key
     *            the key to return the specification for.
     * @param keySpecType
     *            java.security.spec.X509EncodedKeySpec is returned for public keys,
     *            java.security.spec.PKCS8EncodedKeySpec is returned for private keys
     * @return the requested key specification for the specified key.
     * @exception InvalidKeySpecException
     *                if <code>key</code> is not of type <code>RSAOaepPublicKey</code> or
     *                <code>RSAOaepPrivateKey</code>, or if the spec is not
     *                <code>X509EncodedKeySpec</code> or <code>PKCS8EncodedKeySpec</code>,
     */
    protected KeySpec engineGetKeySpec (final Key key,
                                        final Class keySpecType)
        throws InvalidKeySpecException
    {
        if (key instanceof RSAOaepPublicKey) {
            if ((x509SpecClass != null ? x509SpecClass
                                     : (x509SpecClass = classForName ("java.security.spec.X509EncodedKeySpec"))).isAssignableFrom (keySpecType)) {
                return new java.security.spec.X509EncodedKeySpec (key.getEncoded ());
            } else {
                throw new InvalidKeySpecException ("Only can convert public RSA-OAEP key to X509EncodedKeySpec.");
            }
        }
        if (key instanceof RSAOaepPrivateKey) {
            if ((pkcs8SpecClass != null ? pkcs8SpecClass
                                       : (pkcs8SpecClass = classForName ("java.security.spec.PKCS8EncodedKeySpec"))).isAssignableFrom (keySpecType)) {

                return new java.security.spec.PKCS8EncodedKeySpec (key.getEncoded ());
            } else {
                throw new InvalidKeySpecException ("Only can convert private RSA-OAEP key to PKCS8EncodedKeySpec.");
            }

        }
        throw new InvalidKeySpecException ("Only can convert RSA-OAEP keys.");
    }

    /**
     * Generates a public key object from the specified key specification (key
     * material).
     * 
     * @param keySpec
     *            key specification (key material) of the schema described by the
     *            schema in the <code>keySpec</code>.
     * @return the generated public key.
     * @exception InvalidKeySpecException
     *                if the specification is null, or not of type
     *                <code>X509EncodedKeySpec</code>, or if it cannot be parsed.
     */
    protected PublicKey engineGeneratePublic (final KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try {
            if (keySpec instanceof X509EncodedKeySpec) {
                return new RSAOaepPublicKey (((X509EncodedKeySpec) keySpec).getEncoded ());
            } else {
                throw new InvalidKeySpecException ("Only X509EncodedKeySpec allowed.");

            }
        } catch (InvalidKeyException ikEx) {
            throw new InvalidKeySpecException ("Parsing error: " + ikEx.toString ());
        }
    }

    /**
     * Generates a private key object from the specified key specification (key
     * material).
     * 
     * @param keySpec
     *            key specification (key material) of the schema described by the
     *            schema in the <code>keySpec</code>.
     * @return the generated private key.
     * @exception InvalidKeySpecException
     *                if the specification is null, or not of type
     *                <code>PKCS8EncodedKeySpec</code>, or if it cannot be parsed.
     */
    protected PrivateKey engineGeneratePrivate (final KeySpec keySpec)
        throws InvalidKeySpecException
    {
        try {
            if (keySpec instanceof PKCS8EncodedKeySpec) {
                return new RSAOaepPrivateKey (((PKCS8EncodedKeySpec) keySpec).getEncoded ());
            } else {
                throw new InvalidKeySpecException ("Only PKCS8EncodedKeySpec allowed.");

            }
        } catch (InvalidKeyException ikEx) {
            throw new InvalidKeySpecException ("Parsing error: " + ikEx.toString ());
        }
    }

}
