package iaik.xml.crypto.xades;

/**
 * Represents the ArchiveTimeStamp unsigned signature property (XAdES-A).
 */
public interface ArchiveTimeStamp extends XAdESTimeStamp {
}
