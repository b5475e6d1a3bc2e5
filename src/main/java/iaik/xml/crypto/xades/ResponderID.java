package iaik.xml.crypto.xades;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the ResponderID of an OCSPIdentifier, either by name or by key hash.
 */
public interface ResponderID extends XMLStructure {

  /** Returns the responder name (RFC 2253 string), or null if the responder is given by key. */
  String byName();

  /** Returns the SHA-1 hash of the responder key, or null if the responder is given by name. */
  byte[] byKey();
}
