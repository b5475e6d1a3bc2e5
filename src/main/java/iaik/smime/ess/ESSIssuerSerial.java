package iaik.smime.ess;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.CodingException;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

/**
 * The IssuerSerial type of RFC 2634 (section 5.4), identifying a certificate by the
 * GeneralNames of its issuer and its serial number.
 *
 * <pre>
 * IssuerSerial ::= SEQUENCE {
 *   issuer                   GeneralNames,
 *   serialNumber             CertificateSerialNumber }
 * </pre>
 */
public class ESSIssuerSerial implements ASN1Type
{

  private GeneralNames issuer;
  private BigInteger serialNumber;


  public String toString()
  {
    return "Issuer: " + issuer + "\nSerial number: " + serialNumber;
  }


  public ASN1Object toASN1Object()
  {
    SEQUENCE seq = new SEQUENCE();
    try
    {
      seq.addComponent(issuer.toASN1Object());
    }
    catch (CodingException e)
    {
      throw new ESSRuntimeException("Error encoding issuer: " + e.getMessage());
    }
    seq.addComponent(new INTEGER(serialNumber));
    return seq;
  }


  public void decode(ASN1Object structure) throws CodingException
  {
    if (!structure.isA(ASN.SEQUENCE) || structure.countComponents() != 2)
      throw new CodingException("Invalid IssuerSerial encoding!");
    issuer = new GeneralNames(structure.getComponentAt(0));
    ASN1Object serial = structure.getComponentAt(1);
    if (!serial.isA(ASN.INTEGER))
      throw new CodingException("Invalid IssuerSerial encoding: serial number is no INTEGER!");
    serialNumber = (BigInteger)serial.getValue();
  }


  /**
   * Returns the issuer of the certificate.
   */
  public GeneralNames getIssuer()
  {
    return issuer;
  }


  /**
   * Returns the serial number of the certificate.
   */
  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }


  public boolean equals(Object obj)
  {
    if (this == obj)
      return true;
    if (!(obj instanceof ESSIssuerSerial))
      return false;
    ESSIssuerSerial other = (ESSIssuerSerial)obj;
    return serialNumber.equals(other.serialNumber) && issuer.equals(other.issuer);
  }


  public int hashCode()
  {
    return serialNumber.hashCode();
  }


  /**
   * Creates an IssuerSerial for the given X.509 certificate.
   *
   * @exception CertificateException if the certificate is no X.509 certificate or its issuer
   *   cannot be decoded
   */
  public ESSIssuerSerial(Certificate certificate) throws CertificateException
  {
    if (!(certificate instanceof X509Certificate))
      throw new CertificateException("Not an X.509 certificate!");
    X509Certificate cert = (X509Certificate)certificate;
    try
    {
      Name issuerName = new Name(cert.getIssuerX500Principal().getEncoded());
      issuer = new GeneralNames(new GeneralName(GeneralName.directoryName, issuerName));
    }
    catch (CodingException e)
    {
      throw new CertificateException("Cannot decode issuer name: " + e.getMessage());
    }
    serialNumber = cert.getSerialNumber();
  }


  /**
   * Creates an IssuerSerial from its ASN.1 encoding.
   */
  public ESSIssuerSerial(ASN1Object asn1Object) throws CodingException
  {
    decode(asn1Object);
  }
}
