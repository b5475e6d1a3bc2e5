package iaik.xml.crypto.xades;

import java.math.BigInteger;
import java.util.Date;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the CRLIdentifier element of a CRLRef: issuer, issue time and optional CRL number.
 */
public interface CRLIdentifier extends XMLStructure {

  /** Returns the issuer name of the CRL (RFC 2253 string). */
  String getIssuer();

  /** Returns the thisUpdate time of the CRL. */
  Date getIssuerTime();

  /** Returns the CRL number, or null. */
  BigInteger getNumber();

  /** Returns the URI attribute, or null. */
  String getURI();
}
