package iaik.cms;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;

import java.io.IOException;
import java.io.InputStream;
import java.security.cert.CRL;
import java.security.cert.Certificate;

/**
 * 
 * <pre>
 * OtherRevocationInfoFormat ::= SEQUENCE {
 *      otherRevInfoFormat OBJECT IDENTIFIER,
 *      otherRevInfo ANY DEFINED BY otherRevInfoFormat
 *  }
 * </pre>
 * 
 * Revocation information other than iaik.pkcs.pkcs7.X509CRL. The Java class of the other 
 * revocation information is identifier by the otherRevINfoFormat object identifier. The 
 * meaning of the otherRevInfo field is determined by the value of otherRevInfoFormat.
 */
public class OtherRevocationInfo extends CRL
       implements ASN1Type {



  /**
   * Instance data. The type identifier for the otherRevInfoFormat object identifier.
   * <pre>
   * ObjectIdentifier otherRevInfoFormat
   * </pre>
   */
  ObjectID otherRevInfoFormat;


  /**
   * Instance data. The actual revocation info.
   * <pre>
   * ANY otherRevInfo
   * </pre>
   */
  ASN1 asn1Encoding;
  

  /**
   * Returns a textual representation.
   */
  public String toString() {
    // Fails with NullPointerException if no encoding has been stored.
    return asn1Encoding.toString();
  }


  /**
   * Get the ASN.1 encoding of this other revocation info.
   *
   * @return the ASN.1 structure as defined in RFC3852.
   */
  public iaik.asn1.ASN1Object toASN1Object() {
    return asn1Encoding.toASN1Object();
  }


  public boolean isRevoked(Certificate cert) {
    // Revocation cannot be checked against an opaque encoding, so this always throws an unchecked
    // exception.
    throw new RuntimeException("Method not supported!");
  }


  /**
   * Returns the type of the other revocation info. This type determines the syntax
   * of the other revocation info.
   *
   * @return the type of the other revocation info.
   */
  public ObjectID getOtherRevInfoFormat() {
    return otherRevInfoFormat;
  }


  /**
   * Decode the given ASN.1 structure. This will simply store
   * the given structure.
   *
   * @param obj the <b>OtherRevocationInfo</b> represented as ASN.1 structure.
   * @exception CodingException if the data cannot be decoded.
   */
  public void decode(ASN1Object obj) throws CodingException {
    // Only the encoding is replaced; the format OID from the constructor is kept.
    this.asn1Encoding = new ASN1(obj);
  }


  /**
   * Create a new OtherRevocationInfo object for the given type and
   * an input stream of this type.
   *
   * @param otherRevInfoFormat the type of other revocation info.
   * @param otherRevInfoEncoding the encoded other revocation information form.
   * @throws CodingException
   *           if any error occurred reading from the input stream.
   */
  public OtherRevocationInfo(ObjectID otherRevInfoFormat, InputStream otherRevInfoEncoding)
    throws CodingException {
    // The CRL type string is the short name of the format OID, so a null format fails before the
    // stream check.
    super(otherRevInfoFormat.getShortName());
    this.otherRevInfoFormat = otherRevInfoFormat;
    if(otherRevInfoEncoding == null) {
      throw new NullPointerException("OtherRevInfo encoding must not be null!");
    }
    try {
      // The encoding is read completely at construction; I/O errors become CodingException.
      this.asn1Encoding = new ASN1(otherRevInfoEncoding);
    }
    catch (IOException ioe) {
      throw new CodingException(ioe.getMessage());
    }
  }

}
