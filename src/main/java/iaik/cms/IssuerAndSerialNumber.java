package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.Name;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 * Identifies a certificate by the distinguished name of its issuer and its serial number.
 * <pre>
 * IssuerAndSerialNumber ::= SEQUENCE {
 *   issuer Name,
 *   serialNumber CertificateSerialNumber }
 * </pre>
 */
public class IssuerAndSerialNumber implements CertificateIdentifier {

  /** key id type of IssuerAndSerialNumber */
  private static final int KEY_ID_TYPE = 0;

  /** DER encoding of the issuer name, kept as received */
  private byte[] issuerEncoding_;

  private BigInteger serialNumber_;

  /**
   * Creates an IssuerAndSerialNumber identifying the given certificate.
   *
   * @param cert the certificate
   */
  public IssuerAndSerialNumber(java.security.cert.X509Certificate cert) {
    issuerEncoding_ = cert.getIssuerX500Principal().getEncoded();
    serialNumber_ = cert.getSerialNumber();
  }

  /**
   * Creates an IssuerAndSerialNumber from issuer name and serial number.
   *
   * @param issuer the issuer name
   * @param serialNumber the serial number
   */
  public IssuerAndSerialNumber(Name issuer, BigInteger serialNumber) {
    issuerEncoding_ = issuer.getEncoded();
    serialNumber_ = serialNumber;
  }

  /**
   * Decodes an IssuerAndSerialNumber.
   *
   * @param obj the IssuerAndSerialNumber as ASN.1 SEQUENCE
   * @exception CodingException if the structure is invalid
   */
  public IssuerAndSerialNumber(ASN1Object obj) throws CodingException {
    decode(obj);
  }

  public void decode(ASN1Object obj) throws CodingException {
    if (obj == null || !obj.isA(ASN.SEQUENCE) || obj.countComponents() != 2) {
      throw new CodingException("Invalid IssuerAndSerialNumber!");
    }
    ASN1Object issuer = obj.getComponentAt(0);
    ASN1Object serial = obj.getComponentAt(1);
    if (!issuer.isA(ASN.SEQUENCE) || !(serial instanceof INTEGER)) {
      throw new CodingException("Invalid IssuerAndSerialNumber!");
    }
    issuerEncoding_ = DerCoder.encode(issuer);
    serialNumber_ = (BigInteger) serial.getValue();
  }

  public ASN1Object toASN1Object() throws CodingException {
    SEQUENCE seq = new SEQUENCE();
    seq.addComponent(DerCoder.decode(issuerEncoding_));
    seq.addComponent(new INTEGER(serialNumber_));
    return seq;
  }

  /**
   * Returns the issuer name.
   */
  public Name getIssuer() {
    try {
      return new Name(issuerEncoding_);
    } catch (CodingException e) {
      throw new IllegalStateException("Cannot decode issuer name: " + e.getMessage(), e);
    }
  }

  /**
   * Returns the serial number.
   */
  public BigInteger getSerialNumber() {
    return serialNumber_;
  }

  public int getKeyIdType() {
    return KEY_ID_TYPE;
  }

  public String getKeyIdTypeName() {
    return "IssuerAndSerialNumber";
  }

  /**
   * Checks issuer (compared as X.500 names) and serial number against the given certificate.
   */
  public boolean identifiesCert(X509Certificate cert) {
    if (cert == null || !serialNumber_.equals(cert.getSerialNumber())) {
      return false;
    }
    return sameIssuer(cert.getIssuerX500Principal());
  }

  private boolean sameIssuer(X500Principal other) {
    if (Arrays.equals(issuerEncoding_, other.getEncoded())) {
      return true;
    }
    try {
      return new X500Principal(issuerEncoding_).equals(other);
    } catch (IllegalArgumentException e) {
      return false;
    }
  }

  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof IssuerAndSerialNumber)) {
      return false;
    }
    IssuerAndSerialNumber other = (IssuerAndSerialNumber) o;
    return serialNumber_.equals(other.serialNumber_)
        && sameIssuer(new X500Principal(other.issuerEncoding_));
  }

  public int hashCode() {
    return serialNumber_.hashCode();
  }

  public String toString() {
    String issuer;
    try {
      issuer = new X500Principal(issuerEncoding_).getName(X500Principal.RFC2253);
    } catch (IllegalArgumentException e) {
      issuer = "<invalid name>";
    }
    return "issuer: " + issuer + "\nserialNumber: " + serialNumber_;
  }
}
