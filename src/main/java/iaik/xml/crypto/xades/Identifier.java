package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an Identifier element: a URI with an optional Qualifier attribute.
 */
public interface Identifier extends XMLStructure {

  /** Values of the Qualifier attribute. */
  enum Qualifier {
    /** Qualifier "OIDAsURI". */
    OID_AS_URI,
    /** Qualifier "OIDAsURN". */
    OID_AS_URN
  }

  /** Returns the qualifier, or null if the attribute is absent. */
  Qualifier getQualifier();

  /** Returns the identifier. */
  String getURI();
}
