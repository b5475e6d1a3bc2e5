package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignatureProductionPlace signed signature property.
 */
public interface SignatureProductionPlace extends XMLStructure {

  /** Returns the city, or null. */
  String getCity();

  /** Returns the state or province, or null. */
  String getStateOrProvince();

  /** Returns the postal code, or null. */
  String getPostalCode();

  /** Returns the country name, or null. */
  String getCountryName();
}
