package iaik.xml.crypto.xades;

/**
 * Represents the SignatureTimeStamp unsigned signature property (time-stamp over ds:SignatureValue).
 */
public interface SignatureTimeStamp extends XAdESTimeStamp {
}
