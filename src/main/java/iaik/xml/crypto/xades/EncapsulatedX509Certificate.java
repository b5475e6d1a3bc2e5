package iaik.xml.crypto.xades;

import java.security.cert.X509Certificate;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an EncapsulatedX509Certificate element of CertificateValues.
 */
public interface EncapsulatedX509Certificate extends XMLStructure {

  /** Returns the encapsulated certificate. */
  X509Certificate getX509Certificate();
}
