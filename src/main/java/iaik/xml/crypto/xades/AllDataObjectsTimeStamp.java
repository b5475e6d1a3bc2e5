package iaik.xml.crypto.xades;

/**
 * Represents the AllDataObjectsTimeStamp signed data object property.
 */
public interface AllDataObjectsTimeStamp extends XAdESTimeStamp {
}
