/*
 * Exposes a token-held RSA public key through the JCA RSAPublicKey interface. The modulus and
 * public exponent are read from the PKCS#11 attributes on every call. Each is read as an unsigned
 * big-endian number, and the getter throws UnsupportedOperationException when the attribute is
 * absent or sensitive. getKeyFactory provides an RSA KeyFactoryAdapter, so the inherited
 * getEncoded can return an X.509 encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;

public class
    IAIKPKCS11RsaPublicKey
    extends IAIKPKCS11PublicKey
    implements RSAPublicKey
{
  public IAIKPKCS11RsaPublicKey(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey)
  {
    super(tokenManager, rsaPublicKey);
 }

  public static IAIKPKCS11RsaPublicKey create(TokenManager tokenManager, iaik.pkcs.pkcs11.objects.RSAPublicKey rsaPublicKey)
  {
    return new IAIKPKCS11RsaPublicKey(tokenManager, rsaPublicKey);
  }

  public String getAlgorithm()
  {
    return "RSA";
  }


  protected KeyFactory getKeyFactory()
  {
    // The parent's getEncoded calls this once and caches the adapter, so it is built only on the
    // first encoding request.
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  public BigInteger getModulus()
  {
    ByteArrayAttribute modulusAttribute = ((iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_).getModulus();

    if (!modulusAttribute.isPresent()) {
      throw new UnsupportedOperationException("Modulus"
        + " not present.");
    }

    // Public key attributes are rarely sensitive, but the check still guards the read.
    if (modulusAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Modulus"
        + " value is sensitive.");
    }

    byte[] modulusData = modulusAttribute.getByteArrayValue();

    // Signum 1 reads the bytes as unsigned, so a modulus whose top bit is set stays positive.
    return new BigInteger(1, modulusData);
  }


  public BigInteger getPublicExponent()
  {
    ByteArrayAttribute publicExponentAttribute = ((iaik.pkcs.pkcs11.objects.RSAPublicKey)keyObject_).getPublicExponent();

    if (!publicExponentAttribute.isPresent()) {
      throw new UnsupportedOperationException("Public Exponent"
        + " not present.");
    }

    if (publicExponentAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Public Exponent"
        + " value is sensitive.");
    }

    byte[] publicExponentData = publicExponentAttribute.getByteArrayValue();

    return new BigInteger(1, publicExponentData);
  }
}
