/*
 * Signs and verifies with DSA when the bytes passed to update are already a hash value. Each init
 * converts the JCA key into library parameters, taking the domain parameters from the key or, when
 * the key has none, from those set with setParameter. Sign and verify take the buffered bytes as
 * the hash and clear the buffer. The signature is a DER sequence of r and s. Each init keeps only
 * one key, so the instance either signs or verifies.
 */
package iaik.security.dsa;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.DSAKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPrivateKey;
import java.security.interfaces.DSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.DSAParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;
import org.bouncycastle.crypto.params.ParametersWithRandom;
import org.bouncycastle.crypto.signers.DSASigner;

/**
 * DSA over data that is already hashed: the bytes given to update are the hash value. The
 * signature is the DER encoding of SEQUENCE { r INTEGER, s INTEGER }.
 */
public class RawDSA extends Signature {

  /**
   * Collects every update byte unchanged; its whole content is the hash given to the signer.
   */
  private final ByteArrayOutputStream hash = new ByteArrayOutputStream();
  private SecureRandom random;
  /** parameters set explicitly, used for keys that carry none */
  private DSAParams explicitParams;
  /** parameters of the current key */
  private DSAParams keyParams;
  private DSAPrivateKeyParameters privateKey;
  private DSAPublicKeyParameters publicKey;

  public RawDSA() {
    super("RawDSA");
  }

  /** Sets the random source used for signing. */
  public void setRandom(SecureRandom random) {
    this.random = random;
  }

  /**
   * Records the parameters it chose in keyParams, even when they came from explicitParams, so that
   * engineGetParameters reports them.
   */
  private DSAParameters paramsOf(DSAKey key) throws InvalidKeyException {
    DSAParams params = key.getParams();
    if (params == null) {
      params = explicitParams;
    }
    if (params == null) {
      throw new InvalidKeyException("DSA key without parameters.");
    }
    keyParams = params;
    return new DSAParameters(params.getP(), params.getQ(), params.getG());
  }

  @Override
  protected void engineInitSign(PrivateKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPrivateKey)) {
      throw new InvalidKeyException("Key must be a DSAPrivateKey.");
    }
    DSAPrivateKey dsaKey = (DSAPrivateKey) key;
    privateKey = new DSAPrivateKeyParameters(dsaKey.getX(), paramsOf(dsaKey));
    // Dropping the other key makes sign fail after initVerify, and verify fail after initSign.
    publicKey = null;
    hash.reset();
  }

  @Override
  protected void engineInitSign(PrivateKey key, SecureRandom random) throws InvalidKeyException {
    // The random source is kept for later signatures until it is replaced.
    this.random = random;
    engineInitSign(key);
  }

  @Override
  protected void engineInitVerify(PublicKey key) throws InvalidKeyException {
    if (!(key instanceof DSAPublicKey)) {
      throw new InvalidKeyException("Key must be a DSAPublicKey.");
    }
    DSAPublicKey dsaKey = (DSAPublicKey) key;
    publicKey = new DSAPublicKeyParameters(dsaKey.getY(), paramsOf(dsaKey));
    privateKey = null;
    hash.reset();
  }

  @Override
  protected void engineUpdate(byte b) {
    hash.write(b);
  }

  @Override
  protected void engineUpdate(byte[] b, int off, int len) {
    hash.write(b, off, len);
  }

  @Override
  protected byte[] engineSign() throws SignatureException {
    if (privateKey == null) {
      throw new SignatureException("Not initialized for signing.");
    }
    DSASigner signer = new DSASigner();
    // Falls back to a new SecureRandom when no source was given.
    signer.init(true, new ParametersWithRandom(privateKey, (random != null) ? random : new SecureRandom()));
    byte[] h = hash.toByteArray();
    // Clearing the buffer lets the next signature start from an empty hash without a new init.
    hash.reset();
    BigInteger[] rs = signer.generateSignature(h);
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new ASN1Integer(rs[0]));
    v.add(new ASN1Integer(rs[1]));
    try {
      return new DERSequence(v).getEncoded(ASN1Encoding.DER);
    } catch (IOException ex) {
      throw new SignatureException("Cannot encode signature: " + ex.getMessage());
    }
  }

  @Override
  protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
    if (publicKey == null) {
      throw new SignatureException("Not initialized for verification.");
    }
    BigInteger r;
    BigInteger s;
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(sigBytes);
      // Exactly two elements, r and s, are accepted.
      if (seq.size() != 2) {
        throw new SignatureException("Invalid DSA signature encoding.");
      }
      r = ASN1Integer.getInstance(seq.getObjectAt(0)).getValue();
      s = ASN1Integer.getInstance(seq.getObjectAt(1)).getValue();
    } catch (IllegalArgumentException ex) {
      throw new SignatureException("Invalid DSA signature encoding: " + ex.getMessage());
    }
    byte[] h = hash.toByteArray();
    // The buffer is cleared only once the signature has decoded. An encoding error leaves the
    // buffered hash in place.
    hash.reset();
    DSASigner verifier = new DSASigner();
    verifier.init(false, publicKey);
    return verifier.verifySignature(h, r, s);
  }

  @Override
  protected void engineSetParameter(AlgorithmParameterSpec params) throws InvalidAlgorithmParameterException {
    if (params == null) {
      explicitParams = null;
    } else if (params instanceof DSAParams) {
      explicitParams = (DSAParams) params;
    } else {
      throw new InvalidAlgorithmParameterException("Parameters must be a DSAParameterSpec.");
    }
  }

  @Override
  protected AlgorithmParameters engineGetParameters() {
    // Parameters of the current key take precedence over those set explicitly.
    DSAParams params = (keyParams != null) ? keyParams : explicitParams;
    if (params == null) {
      return null;
    }
    try {
      AlgorithmParameters algParams = AlgorithmParameters.getInstance("DSA");
      algParams.init(new DSAParameterSpec(params.getP(), params.getQ(), params.getG()));
      return algParams;
    } catch (Exception ex) {
      // Any failure to build the parameter object yields null instead of an exception.
      return null;
    }
  }

  /** @deprecated no string parameters are supported */
  @Override
  protected void engineSetParameter(String param, Object value) throws InvalidParameterException {
    // Always throws, whatever the name.
    throw new InvalidParameterException("Parameter " + param + " not supported.");
  }

  /** @deprecated no string parameters are supported */
  @Override
  protected Object engineGetParameter(String param) throws InvalidParameterException {
    throw new InvalidParameterException("Parameter " + param + " not supported.");
  }
}
