package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the CertificateValues unsigned signature property (XAdES-XL).
 */
public interface CertificateValues extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /**
   * Returns the encapsulated certificates ({@link EncapsulatedX509Certificate} and
   * {@link OtherCertificate} objects).
   */
  List getCertificates();
}
