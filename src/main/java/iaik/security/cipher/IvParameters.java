/*
 * Holds an IV for the Java AlgorithmParameters API. It can be set from an IvParameterSpec or from
 * a DER-encoded ASN.1 OCTET STRING, and can be returned as a spec, as that DER encoding, or as hex
 * text. Every format argument is ignored.
 */
package iaik.security.cipher;

import java.io.IOException;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.IvParameterSpec;

import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.util.encoders.Hex;

/**
 * Algorithm parameters that consist of an IV only, encoded as an ASN.1 OCTET STRING.
 */
public class IvParameters extends AlgorithmParametersSpi {

  /** the IV */
  protected byte[] iv;

  public IvParameters() {
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof IvParameterSpec)) {
      throw new InvalidParameterSpecException("Parameter must be an IvParameterSpec.");
    }
    iv = ((IvParameterSpec) paramSpec).getIV();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      // Decoding errors raised as runtime exceptions by the ASN.1 parser are turned into
      // IOException.
      iv = ASN1OctetString.getInstance(ASN1Primitive.fromByteArray(params)).getOctets();
    } catch (RuntimeException ex) {
      throw new IOException("Cannot decode IV parameters: " + ex.getMessage());
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    engineInit(params);
  }

  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // Accepts IvParameterSpec or any supertype of it, such as AlgorithmParameterSpec, because of
    // the isAssignableFrom check.
    if (paramSpec != null && paramSpec.isAssignableFrom(IvParameterSpec.class)) {
      if (iv == null) {
        throw new InvalidParameterSpecException("No IV set.");
      }
      return new IvParameterSpec(iv);
    }
    throw new InvalidParameterSpecException("Cannot convert to " + paramSpec);
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    if (iv == null) {
      throw new IOException("No IV set.");
    }
    // Wraps the IV in a DER OCTET STRING, the same format that engineInit(byte[]) reads back.
    return new DEROctetString(iv).getEncoded();
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "iv: " + (iv == null ? "null" : Hex.toHexString(iv)) + "\n";
  }
}
