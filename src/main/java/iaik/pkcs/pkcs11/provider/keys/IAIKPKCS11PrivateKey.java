/*
 * Presents a PKCS#11 private key object held in a TokenManager as a JCA PrivateKey. The static
 * create method picks a subclass from the token object's type, and falls back to this generic
 * class for any other type. getEncoded fetches a KeyFactory once through the overridable
 * getKeyFactory hook and asks it for a PKCS#8 spec of this key. The hook returns null here, so a
 * generic private key reports no encoding, and only subclasses that supply a factory produce
 * bytes.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.DHPrivateKey;
import iaik.pkcs.pkcs11.objects.DSAPrivateKey;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11;
import iaik.pkcs.pkcs11.provider.IAIKPkcs11Exception;
import iaik.pkcs.pkcs11.provider.NonExtractableComponentException;
import iaik.pkcs.pkcs11.provider.TokenManager;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

public class
    IAIKPKCS11PrivateKey
    extends IAIKPKCS11Key
    implements PrivateKey
{

  protected IAIKPKCS11PrivateKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey key)
  {
    super(tokenManager, key);

    keyFactory_ = null;
  }

  /**
   * The instanceof checks map the RSA, DSA and DH token classes to their subclasses. Any other
   * private key type is wrapped by this class and therefore has no encoding.
   */
  public static IAIKPKCS11PrivateKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.PrivateKey key)
  {
    IAIKPKCS11PrivateKey privateKey = null;

    if (key instanceof RSAPrivateKey) {
      privateKey = IAIKPKCS11RsaPrivateKey.create(tokenManager, (RSAPrivateKey)key);
    } else if (key instanceof DSAPrivateKey) {
      privateKey = IAIKPKCS11DsaPrivateKey.create(tokenManager, (DSAPrivateKey)key);
    } else if (key instanceof DHPrivateKey) {
      privateKey = IAIKPKCS11DhPrivateKey.create(tokenManager, (DHPrivateKey)key);
    } else {
      privateKey = new IAIKPKCS11PrivateKey(tokenManager, key);
    }

    return privateKey;
  }


  public byte[] getEncoded()
  {
    byte[]  encoded;

    // The outer check skips the lock once a factory is cached, and the inner check under the lock
    // stops two threads from both building one. When the hook returns null, every call takes the
    // lock and asks the hook again.
    if (keyFactory_ == null) {
      synchronized (this) {
        if (keyFactory_ == null) {
          keyFactory_ = getKeyFactory();
        }
      }
    }

    if (keyFactory_ != null) {
      try {
        // The PKCS8EncodedKeySpec class is resolved on first use and kept in the static field. The
        // factory turns this key into that spec, and the spec's bytes are the result.
        encoded = ((PKCS8EncodedKeySpec) keyFactory_.getKeySpec((java.security.PrivateKey) this, pkcs8EncodedKeySpecClass != null ? pkcs8EncodedKeySpecClass : (pkcs8EncodedKeySpecClass = loadClass("java.security.spec.PKCS8EncodedKeySpec")))).getEncoded();
      } catch (NonExtractableComponentException ex) {
        encoded = null;
      } catch (Exception ex) {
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
    return "PKCS#8";
  }


  /**
   * Hook for subclasses. Returning null makes getEncoded return null.
   */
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

  static Class                    pkcs8EncodedKeySpecClass;
  protected java.security.KeyFactory keyFactory_;
}
