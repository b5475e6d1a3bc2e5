package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the CommitmentTypeIndication signed data object property.
 */
public interface CommitmentTypeIndication extends XMLStructure {

  /** Returns the commitment type identifier. */
  ObjectIdentifier getCommitmentTypeId();

  /** Returns the object references (URI strings), or null if all signed data objects are meant. */
  List getObjectReferences();

  /** Returns true if the element contains AllSignedDataObjects instead of object references. */
  boolean isAllSignedDataObjects();

  /** Returns the commitment type qualifiers ({@link CommitmentTypeQualifier} objects). */
  List getCommitmentTypeQualifiers();
}
