package iaik.xml.crypto.xades;

/**
 * Represents the IndividualDataObjectsTimeStamp signed data object property.
 */
public interface IndividualDataObjectsTimeStamp extends XAdESTimeStamp {
}
