/*
 * Marks an RSA private key for RSAES-OAEP. The key values and the parsing come from the plain RSA
 * private key; only the algorithm name and the identifier written by getEncoded differ, and that
 * identifier carries the OAEP parameters. Parsing accepts either RSA identifier and keeps encoded
 * OAEP parameters only when they are present under id-RSAES-OAEP.
 */
package iaik.security.rsa;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAESOAEPparams;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;

/**
 * An RSA private key restricted to RSAES-OAEP: it is encoded with the algorithm identifier
 * id-RSAES-OAEP (see {@link RSAOaepPublicKey} for the parameters).
 */
public class RSAOaepPrivateKey extends RSAPrivateKey {

  private static final long serialVersionUID = 1L;

  private AlgorithmParameterSpec parameterSpec;
  private ASN1Encodable encodedParameters;

  public RSAOaepPrivateKey(BigInteger n, BigInteger e, BigInteger d, BigInteger p, BigInteger q,
                           BigInteger dp, BigInteger dq, BigInteger u, AlgorithmParameterSpec parameterSpec)
      throws InvalidParameterSpecException {
    super(n, e, d, p, q, dp, dq, u);
    this.parameterSpec = parameterSpec;
    // This constructor always encodes the default OAEP parameters; the given spec is kept only for
    // getParameterSpec.
    this.encodedParameters = new RSAESOAEPparams();
  }

  /** Parses a PKCS#8 PrivateKeyInfo (DER). */
  public RSAOaepPrivateKey(byte[] encoded) throws InvalidKeyException {
    super(encoded);
    AlgorithmIdentifier algId;
    try {
      // The superclass has already parsed and checked these bytes; they are decoded again only to
      // read the algorithm identifier.
      algId = PrivateKeyInfo.getInstance(ASN1Primitive.fromByteArray(encoded)).getPrivateKeyAlgorithm();
    } catch (IOException ex) {
      throw new InvalidKeyException(ex.getMessage());
    }
    // A key encoded under rsaEncryption, or under OAEP without parameters, falls back to the
    // default parameters.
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
    // The inherited getEncoded uses this, so the PKCS#8 output names id-RSAES-OAEP.
    return new AlgorithmIdentifier(PKCSObjectIdentifiers.id_RSAES_OAEP, encodedParameters);
  }
}
