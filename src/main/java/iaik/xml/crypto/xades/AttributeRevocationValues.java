package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the AttributeRevocationValues unsigned signature property.
 */
public interface AttributeRevocationValues extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the encapsulated CRLs ({@link EncapsulatedCRLValue} objects). */
  List getCRLValues();

  /** Returns the encapsulated OCSP responses ({@link EncapsulatedOCSPValue} objects). */
  List getOCSPValues();

  /** Returns the other revocation values ({@link OtherValue} objects). */
  List getOtherValues();
}
