package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the AttrAuthoritiesCertValues unsigned signature property.
 */
public interface AttrAuthoritiesCertValues extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /**
   * Returns the encapsulated certificates ({@link EncapsulatedX509Certificate} and
   * {@link OtherCertificate} objects).
   */
  List getCertificates();
}
