package iaik.xml.crypto.xades;

/**
 * Represents the RefsOnlyTimeStamp unsigned signature property (XAdES-X type 2).
 */
public interface RefsOnlyTimeStamp extends XAdESTimeStamp {
}
