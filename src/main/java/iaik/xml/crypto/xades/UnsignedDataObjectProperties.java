package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the UnsignedDataObjectProperties element.
 */
public interface UnsignedDataObjectProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the UnsignedDataObjectProperty elements. */
  List getUnsignedDataObjectProperties();
}
