package iaik.xml.crypto.xades;

import java.math.BigInteger;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the IssuerSerial element of a CertID.
 */
public interface IssuerSerial extends XMLStructure {

  /** Returns the issuer name (RFC 2253 string). */
  String getIssuerName();

  /** Returns the serial number. */
  BigInteger getSerialNumber();
}
