package iaik.xml.crypto.xades;

import javax.xml.crypto.URIReference;
import javax.xml.crypto.XMLStructure;

/**
 * Represents the DataObjectFormat signed data object property.
 */
public interface DataObjectFormat extends XMLStructure {

  /** Returns the reference to the ds:Reference the format applies to. */
  URIReference getObjectReference();

  /** Returns the description, or null. */
  String getDescription();

  /** Returns the object identifier, or null. */
  ObjectIdentifier getObjectIdentifier();

  /** Returns the MIME type, or null. */
  String getMIMEType();

  /** Returns the encoding, or null. */
  String getEncoding();
}
