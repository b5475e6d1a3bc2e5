package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SigningCertificate signed signature property.
 */
public interface SigningCertificate extends XMLStructure {

  /** Returns the certificate references ({@link CertID} objects); the first one is the signer. */
  List getCertIDs();
}
