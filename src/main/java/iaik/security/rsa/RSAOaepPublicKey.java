package iaik.security.rsa;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA public key restricted to RSAES-OAEP: it is encoded with the algorithm identifier
 * id-RSAES-OAEP. A key created from values is encoded with the default OAEP parameters
 * (SHA-1, MGF1 with SHA-1, empty label); a parsed key keeps the parameters it was encoded with.
 */
public class RSAOaepPublicKey extends RSAPublicKey {

  private static final long serialVersionUID = 1L;

  private AlgorithmParameterSpec parameterSpec;
  private ASN1Encodable encodedParameters;

  /**
   * @param n the modulus
   * @param e the public exponent
   * @param parameterSpec the OAEP parameters the key is meant for (may be null)
   */
  public RSAOaepPublicKey(BigInteger n, BigInteger e, AlgorithmParameterSpec parameterSpec)
      throws InvalidParameterSpecException {
    super(n, e);
    this.parameterSpec = parameterSpec;
    this.encodedParameters = new RSAESOAEPparams();
  }

  /** Parses an X.509 SubjectPublicKeyInfo (DER). */
  public RSAOaepPublicKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
    AlgorithmIdentifier algId = parseInfo(encoded).getAlgorithm();
    encodedParameters = PKCSObjectIdentifiers.id_RSAES_OAEP.equals(algId.getAlgorithm())
        && algId.getParameters() != null ? algId.getParameters() : new RSAESOAEPparams();
  }

  /** Returns the OAEP parameter spec given on creation, or null. */
  public AlgorithmParameterSpec getParameterSpec() {
    return parameterSpec;
  }

  @Override
  public String getAlgorithm() {
    return "RSAES-OAEP";
  }

  @Override
  AlgorithmIdentifier getAlgorithmIdentifier() {
    return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, encodedParameters);
  }
}
