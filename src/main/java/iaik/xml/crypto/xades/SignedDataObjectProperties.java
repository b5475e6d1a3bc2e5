package iaik.xml.crypto.xades;

import java.util.List;

import javax.xml.crypto.XMLStructure;

/**
 * Represents the SignedDataObjectProperties element.
 */
public interface SignedDataObjectProperties extends XMLStructure {

  /** Returns the value of the Id attribute, or null. */
  String getId();

  /** Returns the DataObjectFormat properties (never null). */
  List getDataObjectFormats();

  /** Returns the CommitmentTypeIndication properties (never null). */
  List getCommitmentTypeIndications();

  /** Returns the AllDataObjectsTimeStamp properties (never null). */
  List getAllDataObjectsTimeStamps();

  /** Returns the IndividualDataObjectsTimeStamp properties (never null). */
  List getIndividualDataObjectsTimeStamps();
}
