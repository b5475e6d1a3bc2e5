/*
 * Holds the Diffie-Hellman parameters p, g and the private value length l. They can be set from a
 * DHParameterSpec or from DER bytes, and are returned as a DHParameterSpec or as DER bytes. An l
 * of 0 means no length was given, and it is left out of the encoding.
 */
package iaik.security.dh;

import java.io.IOException;
import java.math.BigInteger;
import java.security.AlgorithmParametersSpi;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.DHParameterSpec;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERSequence;

/**
 * Diffie-Hellman parameters (PKCS#3): DHParameter ::= SEQUENCE { prime INTEGER, base INTEGER,
 * privateValueLength INTEGER OPTIONAL }.
 */
public class DHParameters extends AlgorithmParametersSpi {

  /** the prime modulus */
  protected BigInteger p;
  /** the base generator */
  protected BigInteger g;
  /** the length of the private value in bits, 0 if not given */
  protected int l;

  public DHParameters() {
  }

  @Override
  protected void engineInit(AlgorithmParameterSpec paramSpec) throws InvalidParameterSpecException {
    if (!(paramSpec instanceof DHParameterSpec)) {
      throw new InvalidParameterSpecException("Parameters must be a DHParameterSpec.");
    }
    DHParameterSpec spec = (DHParameterSpec) paramSpec;
    p = spec.getP();
    g = spec.getG();
    l = spec.getL();
  }

  @Override
  protected void engineInit(byte[] params) throws IOException {
    try {
      ASN1Sequence seq = ASN1Sequence.getInstance(params);
      // getPositiveValue reads the integer as unsigned.
      p = ASN1Integer.getInstance(seq.getObjectAt(0)).getPositiveValue();
      g = ASN1Integer.getInstance(seq.getObjectAt(1)).getPositiveValue();
      // intValueExact throws an ArithmeticException when the value does not fit an int. A sequence
      // of two elements gives l = 0.
      l = (seq.size() > 2) ? ASN1Integer.getInstance(seq.getObjectAt(2)).intValueExact() : 0;
    } catch (RuntimeException ex) {
      // Any runtime failure while decoding, such as a missing element or a wrong type, becomes an
      // IOException.
      throw new IOException("Cannot decode DH parameters: " + ex.getMessage());
    }
  }

  @Override
  protected void engineInit(byte[] params, String format) throws IOException {
    // The format is ignored, so DER is the only encoding used.
    engineInit(params);
  }

  @Override
  protected AlgorithmParameterSpec engineGetParameterSpec(Class paramSpec) throws InvalidParameterSpecException {
    // isAssignableFrom also accepts supertypes, for example AlgorithmParameterSpec.class.
    if (paramSpec != null && paramSpec.isAssignableFrom(DHParameterSpec.class)) {
      return new DHParameterSpec(p, g, l);
    }
    throw new InvalidParameterSpecException("Cannot convert to " + paramSpec);
  }

  @Override
  protected byte[] engineGetEncoded() throws IOException {
    ASN1EncodableVector v = new ASN1EncodableVector();
    v.add(new ASN1Integer(p));
    v.add(new ASN1Integer(g));
    // Only a positive l is written, so a decode of the output gives l = 0 back for any l of 0 or
    // less.
    if (l > 0) {
      v.add(new ASN1Integer(l));
    }
    return new DERSequence(v).getEncoded(ASN1Encoding.DER);
  }

  @Override
  protected byte[] engineGetEncoded(String format) throws IOException {
    return engineGetEncoded();
  }

  @Override
  protected String engineToString() {
    return "p: " + p + "\ng: " + g + "\n" + (l > 0 ? "l: " + l + "\n" : "");
  }
}
