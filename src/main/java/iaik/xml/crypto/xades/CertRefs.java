package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the CertRefs element, a list of CertID structures.
 */
public interface CertRefs extends XMLStructure {

  /** Returns the certificate references ({@link CertID} objects). */
  List getCertIDs();
}
