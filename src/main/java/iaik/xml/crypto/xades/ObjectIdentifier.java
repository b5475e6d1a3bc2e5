package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents an element of ObjectIdentifierType: identifier, description and documentation
 * references.
 */
public interface ObjectIdentifier extends XMLStructure {

  /** Returns the identifier. */
  Identifier getIdentifer();

  /** Returns the qualifier of the identifier, or null. */
  Identifier.Qualifier getQualifier();

  /** Returns the description, or null. */
  String getDescription();

  /** Returns the documentation references (URI strings), or null. */
  List getDocumentationReferences();
}
