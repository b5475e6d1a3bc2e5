package iaik.smime.ess;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.Attribute;

import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

/**
 * This class implements the ESS SigningCertificateV2 attribute (RFC 5035, section 3).
 *
 * <pre>
 * SigningCertificateV2 ::=  SEQUENCE {
 *   certs        SEQUENCE OF ESSCertIDv2,
 *   policies     SEQUENCE OF PolicyInformation OPTIONAL }
 * </pre>
 */
public class SigningCertificateV2 extends SigningCertificate {

  static Class selfClassV2;

  /**
   * The ObjectID of this attribute: id-aa-signingCertificateV2.
   */
  public static final ObjectID oid = ObjectID.signingCertificateV2;

  static {
    Attribute.register(oid, selfClassV2 != null ? selfClassV2
                                               : (selfClassV2 = classForName("iaik.smime.ess.SigningCertificateV2")));
  }

  ESSCertID createCertID(Certificate cert, boolean includeIssuerSerial)
      throws CertificateException, NoSuchAlgorithmException {
    return new ESSCertIDv2(cert, includeIssuerSerial);
  }

  ESSCertID decodeCertID(ASN1Object obj) throws CodingException {
    return new ESSCertIDv2(obj);
  }

  public ObjectID getAttributeType() {
    return oid;
  }

  /**
   * Creates an empty SigningCertificateV2, to be filled by decode.
   */
  public SigningCertificateV2() {
  }
}
