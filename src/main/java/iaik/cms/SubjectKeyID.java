package iaik.cms;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.OCTET_STRING;
import iaik.utils.Util;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;

import java.util.Arrays;

/**
 * Identifies a certificate by the value of its SubjectKeyIdentifier extension.
 * <pre>
 * SubjectKeyIdentifier ::= OCTET STRING
 * </pre>
 */
public class SubjectKeyID implements CertificateIdentifier {

  /** key id type of SubjectKeyID */
  private static final int KEY_ID_TYPE = 1;

  /** OID of the SubjectKeyIdentifier extension */
  private static final String SUBJECT_KEY_IDENTIFIER_OID = "2.5.29.14";

  private byte[] keyIdentifier_;

  /**
   * Creates a SubjectKeyID from the SubjectKeyIdentifier extension of the given certificate.
   *
   * @param cert the certificate
   * @exception X509ExtensionException if the certificate has no (valid) SubjectKeyIdentifier
   *            extension
   */
  public SubjectKeyID(java.security.cert.X509Certificate cert) throws X509ExtensionException {
    keyIdentifier_ = getSubjectKeyIdentifier(cert);
    if (keyIdentifier_ == null) {
      throw new X509ExtensionException("Certificate does not contain a SubjectKeyIdentifier extension!");
    }
  }

  /**
   * Creates a SubjectKeyID from the key identifier value.
   *
   * @param keyIdentifier the key identifier
   */
  public SubjectKeyID(byte[] keyIdentifier) {
    if (keyIdentifier == null) {
      throw new NullPointerException("keyIdentifier must not be null!");
    }
    keyIdentifier_ = keyIdentifier;
  }

  /**
   * Decodes a SubjectKeyID.
   *
   * @param obj the key identifier as ASN.1 OCTET STRING
   * @exception CodingException if the object is no OCTET STRING
   */
  public SubjectKeyID(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (!(obj instanceof OCTET_STRING)) {
      throw new CodingException("Invalid SubjectKeyIdentifier: OCTET STRING expected!");
    }
    keyIdentifier_ = (byte[]) obj.getValue();
  }

  public ASN1Object toASN1Object() {
    return new OCTET_STRING(keyIdentifier_);
  }

  /**
   * Returns the key identifier value.
   */
  public byte[] getKeyIdentifier() {
    return keyIdentifier_;
  }

  /**
   * Returns the value of the SubjectKeyIdentifier extension of the given certificate, or null if
   * the certificate has none.
   */
  static byte[] getSubjectKeyIdentifier(java.security.cert.X509Certificate cert) throws X509ExtensionException {
    byte[] extension = cert.getExtensionValue(SUBJECT_KEY_IDENTIFIER_OID);
    if (extension == null) {
      return null;
    }
    try {
      // the extension value is an OCTET STRING holding the DER encoded KeyIdentifier
      byte[] extnValue = (byte[]) DerCoder.decode(extension).getValue();
      return (byte[]) DerCoder.decode(extnValue).getValue();
    } catch (Exception e) {
      throw new X509ExtensionException("Invalid SubjectKeyIdentifier extension: " + e.getMessage());
    }
  }

  public int getKeyIdType() {
    return KEY_ID_TYPE;
  }

  public String getKeyIdTypeName() {
    return "SubjectKeyIdentifier";
  }

  public boolean identifiesCert(X509Certificate cert) {
    if (cert == null) {
      return false;
    }
    try {
      return Arrays.equals(keyIdentifier_, getSubjectKeyIdentifier(cert));
    } catch (X509ExtensionException e) {
      return false;
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof SubjectKeyID)) {
      return false;
    }
    return Arrays.equals(keyIdentifier_, ((SubjectKeyID) o).keyIdentifier_);
  }

  public int hashCode() {
    return Arrays.hashCode(keyIdentifier_);
  }

  public String toString() {
    return Util.toString(keyIdentifier_);
  }
}
