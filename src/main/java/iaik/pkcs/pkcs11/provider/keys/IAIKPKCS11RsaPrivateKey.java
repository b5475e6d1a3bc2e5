/*
 * Exposes a token-held RSA private key through RSAPrivateCrtKey, reading each number from the
 * matching PKCS#11 attribute on every call with no caching. Each getter follows the same path:
 * fetch the ByteArrayAttribute, fail with UnsupportedOperationException if it is absent or marked
 * sensitive, then read the bytes as an unsigned big-endian integer. getKeyFactory supplies an RSA
 * KeyFactoryAdapter, which lets the inherited getEncoded build a PKCS#8 encoding.
 */
package iaik.pkcs.pkcs11.provider.keys;

import iaik.pkcs.pkcs11.objects.ByteArrayAttribute;
import iaik.pkcs.pkcs11.objects.RSAPrivateKey;
import iaik.pkcs.pkcs11.provider.TokenManager;
import iaik.pkcs.pkcs11.provider.keyfactories.KeyFactoryAdapter;
import iaik.pkcs.pkcs11.provider.keyfactories.RsaKeyFactory;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.interfaces.RSAPrivateCrtKey;

public class
    IAIKPKCS11RsaPrivateKey
    extends IAIKPKCS11PrivateKey
    implements RSAPrivateCrtKey
{
  public IAIKPKCS11RsaPrivateKey(TokenManager tokenManager, RSAPrivateKey rsaPrivateKey)
  {
    super(tokenManager, rsaPrivateKey);
  }

  public static IAIKPKCS11RsaPrivateKey create(TokenManager tokenManager, RSAPrivateKey rsaPrivateKey)
  {
    return new IAIKPKCS11RsaPrivateKey(tokenManager, rsaPrivateKey);
  }

  public String getAlgorithm()
  {
    return "RSA";
  }

  public BigInteger getCrtCoefficient()
  {
    // The coefficient attribute holds q^-1 mod p in PKCS#11, which matches the JCA CRT
    // coefficient.
    ByteArrayAttribute coefficientAttribute = ((RSAPrivateKey)keyObject_).getCoefficient();

    if (!coefficientAttribute.isPresent()) {
      throw new UnsupportedOperationException("CRT Coefficient"
        + " not present.");
    }

    // A sensitive attribute has no readable value on the token, so the getter throws instead of
    // returning a number.
    if (coefficientAttribute.isSensitive()) {
      throw new UnsupportedOperationException("CRT Coefficient"
        + " value is sensitive.");
    }

    byte[] coefficientData = coefficientAttribute.getByteArrayValue();

    // Signum 1 keeps a high first bit from making the value negative. For example, bytes 0x80 0x01
    // give 32769 and not -32767.
    return new BigInteger(1, coefficientData);
  }


  protected KeyFactory getKeyFactory()
  {
    // A fresh adapter is built on each call, but the inherited getEncoded caches the first one in
    // keyFactory_. It pairs RsaKeyFactory with the token manager's provider under the name "RSA".
    return new KeyFactoryAdapter(new RsaKeyFactory(), tokenManager_.getProvider(), getAlgorithm());
  }

  public BigInteger getModulus()
  {
    ByteArrayAttribute modulusAttribute = ((RSAPrivateKey)keyObject_).getModulus();

    if (!modulusAttribute.isPresent()) {
      throw new UnsupportedOperationException("Modulus"
        + " not present.");
    }

    if (modulusAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Modulus"
        + " value is sensitive.");
    }

    byte[] modulusData = modulusAttribute.getByteArrayValue();

    return new BigInteger(1, modulusData);
  }


  public BigInteger getPrimeExponentP()
  {
    // PKCS#11 exponent1 is d mod (p-1), the JCA prime exponent P.
    ByteArrayAttribute primeExponentPAttribute = ((RSAPrivateKey)keyObject_).getExponent1();

    if (!primeExponentPAttribute.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent P"
        + " not present.");
    }

    if (primeExponentPAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent P"
        + " value is sensitive.");
    }

    byte[] primeExponentPData = primeExponentPAttribute.getByteArrayValue();

    return new BigInteger(1, primeExponentPData);
  }


  public BigInteger getPrimeExponentQ()
  {
    // PKCS#11 exponent2 is d mod (q-1), the JCA prime exponent Q.
    ByteArrayAttribute primeExponentQAttribute = ((RSAPrivateKey)keyObject_).getExponent2();

    if (!primeExponentQAttribute.isPresent()) {
      throw new UnsupportedOperationException("Prime Exponent Q"
        + " not present.");
    }

    if (primeExponentQAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Prime Exponent Q"
        + " value is sensitive.");
    }

    byte[] primeExponentQData = primeExponentQAttribute.getByteArrayValue();

    return new BigInteger(1, primeExponentQData);
  }


  public BigInteger getPrimeP()
  {
    // prime1 is the PKCS#11 name for p.
    ByteArrayAttribute primePAttribute = ((RSAPrivateKey)keyObject_).getPrime1();

    if (!primePAttribute.isPresent()) {
      throw new UnsupportedOperationException("Prime P"
        + " not present.");
    }

    if (primePAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Prime P"
        + " value is sensitive.");
    }

    byte[] primePData = primePAttribute.getByteArrayValue();

    return new BigInteger(1, primePData);
  }


  public BigInteger getPrimeQ()
  {
    // prime2 is the PKCS#11 name for q.
    ByteArrayAttribute primeQAttribute = ((RSAPrivateKey)keyObject_).getPrime2();

    if (!primeQAttribute.isPresent()) {
      throw new UnsupportedOperationException("Prime Q"
        + " not present.");
    }

    if (primeQAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Prime Q"
        + " value is sensitive.");
    }

    byte[] primeQData = primeQAttribute.getByteArrayValue();

    return new BigInteger(1, primeQData);
  }


  public BigInteger getPrivateExponent()
  {
    // For a key kept secret on the token this attribute is normally sensitive, so the getter
    // throws, and getEncoded may then give null.
    ByteArrayAttribute privateExponentAttribute = ((RSAPrivateKey)keyObject_).getPrivateExponent();

    if (!privateExponentAttribute.isPresent()) {
      throw new UnsupportedOperationException("Private Exponent"
        + " not present.");
    }

    if (privateExponentAttribute.isSensitive()) {
      throw new UnsupportedOperationException("Private Exponent"
        + " value is sensitive.");
    }

    byte[] privateExponentData = privateExponentAttribute.getByteArrayValue();

    return new BigInteger(1, privateExponentData);
  }


  public BigInteger getPublicExponent()
  {
    // The public exponent is read from the private key object itself, not from a paired public
    // key.
    ByteArrayAttribute publicExponentAttribute = ((RSAPrivateKey)keyObject_).getPublicExponent();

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
