package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an SPURI signature policy qualifier.
 */
public interface SPURI extends XMLStructure {

  /** Returns the URI of the signature policy document. */
  String getURI();
}
