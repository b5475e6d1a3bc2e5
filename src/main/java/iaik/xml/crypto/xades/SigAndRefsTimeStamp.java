package iaik.xml.crypto.xades;

/**
 * Represents the SigAndRefsTimeStamp unsigned signature property (XAdES-X type 1).
 */
public interface SigAndRefsTimeStamp extends XAdESTimeStamp {
}
