/*
 * Holds an RSA public key and converts it between values and DER encodings: the X.509
 * SubjectPublicKeyInfo for getEncoded and the bare PKCS#1 sequence for encode. Parsing goes
 * through parseInfo, which maps decoding failures to InvalidKeyException, and then checks the
 * identifier with isRsaOid. Both helpers are shared with the package's private and OAEP keys.
 * getEncoded takes the identifier from getAlgorithmIdentifier, so subclasses can relabel the key
 * without changing the key bits.
 */
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

/**
 * An RSA public key (modulus n, public exponent e). {@link #getEncoded} gives the X.509
 * SubjectPublicKeyInfo, {@link #encode} the PKCS#1 RSAPublicKey structure.
 */
public class RSAPublicKey implements java.security.interfaces.RSAPublicKey {

  private static final long serialVersionUID = 1L;

  private BigInteger modulus;
  private BigInteger publicExponent;

  public RSAPublicKey(BigInteger modulus, BigInteger publicExponent) {
    this.modulus = modulus;
    this.publicExponent = publicExponent;
  }

  /** Creates a copy of the given RSA public key. */
  public RSAPublicKey(java.security.interfaces.RSAPublicKey key) {
    // Takes the modulus and exponent of any JCA RSA public key, for example to move a key of
    // another class into this one.
    this(key.getModulus(), key.getPublicExponent());
  }

  /** Parses an X.509 SubjectPublicKeyInfo (DER) holding an RSA key. */
  public RSAPublicKey(byte[] encoded) throws InvalidKeyException {
    // parseInfo runs outside the try because it already throws InvalidKeyException with its own
    // message.
    SubjectPublicKeyInfo info = parseInfo(encoded);
    if (!isRsaOid(info.getAlgorithm().getAlgorithm())) {
      throw new InvalidKeyException("Not an RSA public key.");
    }
    try {
      org.bouncycastle.asn1.pkcs.RSAPublicKey key =
          org.bouncycastle.asn1.pkcs.RSAPublicKey.getInstance(info.parsePublicKey());
      modulus = key.getModulus();
      publicExponent = key.getPublicExponent();
    } catch (IOException ex) {
      throw new InvalidKeyException("Invalid RSA public key: " + ex.getMessage());
    } catch (RuntimeException ex) {
      throw new InvalidKeyException("Invalid RSA public key: " + ex.getMessage());
    }
  }

  static SubjectPublicKeyInfo parseInfo(byte[] encoded) throws InvalidKeyException {
    try {
      return SubjectPublicKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoded));
    } catch (IOException ex) {
      throw new InvalidKeyException("Invalid public key encoding: " + ex.getMessage());
    } catch (RuntimeException ex) {
      // Malformed structures make the ASN.1 getInstance call throw unchecked exceptions; these are
      // reported the same way as I/O errors.
      throw new InvalidKeyException("Invalid public key encoding: " + ex.getMessage());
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
  public String getAlgorithm() {
    return "RSA";
  }

  @Override
  public String getFormat() {
    return "X.509";
  }

  /** Returns the algorithm identifier written into the encoded key. */
  AlgorithmIdentifier getAlgorithmIdentifier() {
    // Subclasses override this; the OAEP keys return id-RSAES-OAEP with their parameters.
    return new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE);
  }

  @Override
  public byte[] getEncoded() {
    try {
      return new SubjectPublicKeyInfo(getAlgorithmIdentifier(),
          new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent)).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException("Cannot encode RSA public key: " + ex.getMessage());
    }
  }

  /**
   * Returns the DER encoding of the PKCS#1 structure
   * RSAPublicKey ::= SEQUENCE { modulus INTEGER, publicExponent INTEGER }.
   */
  public byte[] encode() {
    try {
      return new org.bouncycastle.asn1.pkcs.RSAPublicKey(modulus, publicExponent).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new IllegalStateException("Cannot encode RSA public key: " + ex.getMessage());
    }
  }

  static boolean isRsaOid(ASN1ObjectIdentifier oid) {
    // Both the plain RSA and the RSAES-OAEP identifier count as RSA, so either kind of key parses
    // through the same constructors.
    return PKCSObjectIdentifiers.rsaEncryption.equals(oid) || PKCSObjectIdentifiers.id_RSAES_OAEP.equals(oid);
  }

  @Override
  public boolean equals(Object obj) {
    // Matches any JCA RSA public key with the same modulus and exponent, so an OAEP key equals a
    // plain key with the same values.
    if (!(obj instanceof java.security.interfaces.RSAPublicKey)) {
      return false;
    }
    java.security.interfaces.RSAPublicKey other = (java.security.interfaces.RSAPublicKey) obj;
    return modulus.equals(other.getModulus()) && publicExponent.equals(other.getPublicExponent());
  }

  @Override
  public int hashCode() {
    return modulus.hashCode() ^ publicExponent.hashCode();
  }

  @Override
  public String toString() {
    // For n = 3233 (61 times 53) and e = 17, this prints 12 bits, modulus ca1 and public exponent
    // 11, both as hex without a prefix.
    return "RSA public key (" + modulus.bitLength() + " bits):\nmodulus: " + modulus.toString(16)
        + "\npublic exponent: " + publicExponent.toString(16);
  }
}
