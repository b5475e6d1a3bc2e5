package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;

/**
 * Encapsulates a certificate in a CMS object other than a iaik.x509.X509Certificate.
 */
public class OtherCertificate extends Certificate implements ASN1Type {


  /** Instance data. The type of the other certificate. */
  ObjectID otherCertFormat;

  /** Instance data. The actual ASN.1 encoding. */
  ASN1 asn1Encoding;


  /**
   * Verification is not possible for an opaque encoding, so both verify methods always throw an
   * unchecked exception.
   */
  public void verify(PublicKey key, String sigProvider) throws
      SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException,
      CertificateException {
    throw new RuntimeException("Method not supported!");
  }

  public void verify(PublicKey key) throws
      SignatureException, NoSuchProviderException, InvalidKeyException, NoSuchAlgorithmException,
      CertificateException {
    throw new RuntimeException("Method not supported!");
  }

  /**
   * Returns a short textual representation of this object.
   *
   * @return textual representation of the object.
   */
  public String toString() {
    // Fails with NullPointerException if no encoding is set, which only the constructor
    // guarantees.
    return asn1Encoding.toString();
  }


  /**
   * Get the ASN.1 encoding of this other certificate.
   *
   * @return the ASN.1 encoded structure as defined in RFC3852.
   */
  public ASN1Object toASN1Object() {
    // The stored ASN.1 wrapper decides the structure that is returned.
    return asn1Encoding.toASN1Object();
  }


  /**
   * Not supported; always returns null.
   */
  public PublicKey getPublicKey() {
    // No key can be extracted from an uninterpreted format, so this always returns null.
    return null;
  }


  /**
   * Returns the type of the other certificate. This type determines the syntax
   * of the other certificate.
   *
   * @return the type of the other certificate.
   */
  public ObjectID getOtherCertFormat() {
    return otherCertFormat;
  }


  /**
   * Returns the encoded form of the other certificate.
   */
  public byte[] getEncoded()
    throws CertificateEncodingException
  {
    return asn1Encoding.toByteArray();
  }


  /**
   * Decode the given ASN.1 structure and
   * set the data accordingly.
   * In the case of <b>OtherCertificate</b> this will simply store
   * the given structure.
   *
   * @param obj the <b>OtherCertificate</b> represented as ASN.1 structure.
   * @exception CodingException if the data cannot be decoded correctly.
   */
  public void decode(ASN1Object obj)
    throws CodingException
  {
    // The format OID is left as it is; only the stored encoding is replaced.
    this.asn1Encoding = new ASN1(obj);
  }


  /**
   * Create a new OtherCertificate object from the given type and
   * an input stream of this type.
   *
   * @param otherCertFormat the type of other certificate.
   * @param otherCertEncoding the encoded other certificate form.
   * @throws CodingException
   *           if any error occurred reading from the input stream.
   */
  public OtherCertificate(ObjectID otherCertFormat, InputStream otherCertEncoding)
    throws CodingException {
    // Dereferences otherCertFormat before the null check on the stream, so a null format fails
    // first with its own NullPointerException.
    super(otherCertFormat.getShortName());
    this.otherCertFormat = otherCertFormat;
    if(otherCertEncoding == null) {
      throw new NullPointerException("OtherCert encoding must not be null!");
    }
    try {
      // The whole encoding is read eagerly here; read errors become CodingException.
      this.asn1Encoding = new ASN1(otherCertEncoding);
    }
    catch (IOException ioe) {
      throw new CodingException(ioe.getMessage());
    }    
  }
}
