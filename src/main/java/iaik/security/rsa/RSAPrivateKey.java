/*
 * Holds an RSA private key with its Chinese Remainder Theorem values and converts it to and from
 * the DER PKCS#8 PrivateKeyInfo form. The values come either straight from the caller or from
 * parsing, which accepts both the rsaEncryption and the RSAES-OAEP identifier. getEncoded asks
 * getAlgorithmIdentifier for the identifier, so a subclass changes only that label while the inner
 * PKCS#1 key structure stays the same. Equality and hashing use only the modulus and the private
 * exponent.
 */
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.interfaces.RSAPrivateCrtKey;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private key with its CRT values. {@link #getEncoded} gives the PKCS#8 PrivateKeyInfo.
 */
public class RSAPrivateKey implements RSAPrivateCrtKey {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;
  private BigInteger privateExponent;
  private BigInteger primeP;
  private BigInteger primeQ;
  private BigInteger primeExponentP;
  private BigInteger primeExponentQ;
  private BigInteger crtCoefficient;

  /**
   * @param n the modulus
   * @param e the public exponent
   * @param d the private exponent
   * @param p the prime p
   * @param q the prime q
   * @param dp d mod (p - 1)
   * @param dq d mod (q - 1)
   * @param u q^-1 mod p
   */
  public RSAPrivateKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
                       BigInteger dp, BigInteger dq, BigInteger u) {
    // The values are stored as given, with no check that they belong together.
    modulus = n;
    publicExponent = e;
    privateExponent = d;
    primeP = p;
    primeQ = q;
    primeExponentP = dp;
    primeExponentQ = dq;
    crtCoefficient = u;
  }

  /** Parses a PKCS#8 PrivateKeyInfo (DER) holding an RSA key. */
  public RSAPrivateKey(byte[] encoded) throws InvalidKeyException {
    try {
      PrivateKeyInfo info = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
      // The OID check uses the public key's shared helper, so keys labelled RSAES-OAEP also pass.
      if (!RSAPublicKey.isRsaOid(info.getPrivateKeyAlgorithm().getAlgorithm())) {
        throw new InvalidKeyException("Not an RSA private key.");
      }
      // parsePrivateKey reads the inner octet string as the PKCS#1 RSAPrivateKey sequence; its
      // exponent1, exponent2 and coefficient map to dp, dq and u.
      org.bouncycastle.asn1.pkcs.RSAPrivateKey key =
          org.bouncycastle.asn1.pkcs.RSAPrivateKey.getInstance(info.parsePrivateKey());
      modulus = key.getModulus();
      publicExponent = key.getPublicExponent();
      privateExponent = key.getPrivateExponent();
      primeP = key.getPrime1();
      primeQ = key.getPrime2();
      primeExponentP = key.getExponent1();
      primeExponentQ = key.getExponent2();
      crtCoefficient = key.getCoefficient();
    } catch (IOException ex) {
      throw new InvalidKeyException("Invalid RSA private key: " + ex.getMessage());
    } catch (RuntimeException ex) {
      throw new InvalidKeyException("Invalid RSA private key: " + ex.getMessage());
    }
  }

  @Override
  public BigInteger getModulus() {
    return modulus;
  }

  @Override
  public BigInteger getPublicExponent() {
    return publicExponent;
  }

  @Override
  public BigInteger getPrivateExponent() {
    return privateExponent;
  }

  @Override
  public BigInteger getPrimeP() {
    return primeP;
  }

  @Override
  public BigInteger getPrimeQ() {
    return primeQ;
  }

  @Override
  public BigInteger getPrimeExponentP() {
    return primeExponentP;
  }

  @Override
  public BigInteger getPrimeExponentQ() {
    return primeExponentQ;
  }

  @Override
  public BigInteger getCrtCoefficient() {
    return crtCoefficient;
  }

  @Override
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getFormat() {
    return "PKCS#8";
  }

  /** Returns the algorithm identifier written into the encoded key. */
  AlgorithmIdentifier getAlgorithmIdentifier() {
    // The NULL parameter follows the usual rsaEncryption encoding; subclasses override this method
    // to change the label.
    return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
  }

  @Override
  public byte[] getEncoded() {
    try {
      return new PrivateKeyInfo(getAlgorithmIdentifier(),
          new org.bouncycastle.asn1.pkcs.RSAPrivateKey(modulus, publicExponent, privateExponent,
              primeP, primeQ, primeExponentP, primeExponentQ, crtCoefficient)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      // getEncoded cannot throw a checked exception, so an encoding failure is rethrown unchecked.
      throw new IllegalStateException("Cannot encode RSA private key: " + ex.getMessage());
    }
  }

  @Override
  public boolean equals(Object obj) {
    // Any JCA RSA private key, including one of another class, matches when the modulus and
    // private exponent are equal; the CRT values are not compared.
    if (!(obj instanceof java.security.interfaces.RSAPrivateKey)) {
      return false;
    }
    java.security.interfaces.RSAPrivateKey other = (java.security.interfaces.RSAPrivateKey) obj;
    return modulus.equals(other.getModulus()) && privateExponent.equals(other.getPrivateExponent());
  }

  @Override
  public int hashCode() {
    // Built from the same two values as equals, so equal keys hash alike.
    return modulus.hashCode() ^ privateExponent.hashCode();
  }
}
