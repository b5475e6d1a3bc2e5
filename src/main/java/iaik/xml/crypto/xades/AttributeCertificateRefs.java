package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the AttributeCertificateRefs unsigned signature property.
 */
public interface AttributeCertificateRefs extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the certificate references ({@link CertID} objects). */
  List getCertRefs();
}
