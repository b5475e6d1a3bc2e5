/*
 * Presents a PKCS#11 public key object held in a TokenManager as a JCA PublicKey. The static
 * create method picks the RSA, DSA or DH subclass from the token object's type, or keeps this
 * generic class otherwise. getEncoded fetches a KeyFactory once through the overridable
 * getKeyFactory hook, then asks it for an X.509 spec of this key. The hook returns null here, so a
 * generic public key has no encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPublicKey;
import iaik.pkcs.pkcs11.objects.DSAPublicKey;
import iaik.pkcs.pkcs11.objects.RSAPublicKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class
    IAIKPKCS11PublicKey
    extends IAIKPKCS11Key
    implements PublicKey
{
  protected IAIKPKCS11PublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey key)
  {
    super(tokenManager, key);

    keyFactory_ = null;
  }

  public static IAIKPKCS11PublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PublicKey key)
  {
    IAIKPKCS11PublicKey publicKey = null;

    if (key instanceof RSAPublicKey) {
      publicKey = IAIKPKCS11RsaPublicKey.create(tokenManager, (RSAPublicKey)key);
    } else if (key instanceof DSAPublicKey) {
      publicKey = IAIKPKCS11DsaPublicKey.create(tokenManager, (DSAPublicKey)key);
    } else if (key instanceof DHPublicKey) {
      publicKey = IAIKPKCS11DhPublicKey.create(tokenManager, (DHPublicKey)key);
    } else {
      publicKey = new IAIKPKCS11PublicKey(tokenManager, key);
    }

    return publicKey;
  }


  public byte[] getEncoded()
  {
    byte[]  encoded;

    // The double-checked lock builds the factory at most once per key. If the hook yields null,
    // the lock is taken on every call.
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        // The X509EncodedKeySpec class is looked up once and cached in the static field. Its
        // spec's bytes form the returned encoding.
        encoded = ((X509EncodedKeySpec) keyFactory_.getKeySpec((java.security.PublicKey) this, x509EncodedKeySpecClass != null ? x509EncodedKeySpecClass : (x509EncodedKeySpecClass = loadClass("java.security.spec.X509EncodedKeySpec")))).getEncoded();
      } catch (NonExtractableComponentException ex) {
        encoded = null;
      } catch (InvalidKeySpecException ex) {
        ex.printStackTrace(IAIKPkcs11.errorStream_);
        throw new IAIKPkcs11Exception("Caught unexpected exception: " + ex);
      }
    } else {
      encoded = null;
    }

    return encoded;
  }


  public String getFormat()
  {
    return ENCODING_FORMAT;
  }


  protected KeyFactory getKeyFactory()
  {
    return null;
  }


  /**
   * Resolves a class by name, turning a missing class into a NoClassDefFoundError.
   */
  static Class loadClass(String className)
  {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException ex) {
      throw new java.lang.NoClassDefFoundError(ex.getMessage());
    }
  }

  /**
   * Returned by getFormat whether or not getEncoded can produce bytes.
   */
  protected static final String   ENCODING_FORMAT = "X.509";
  static Class                    x509EncodedKeySpecClass;
  protected java.security.KeyFactory keyFactory_;
}
