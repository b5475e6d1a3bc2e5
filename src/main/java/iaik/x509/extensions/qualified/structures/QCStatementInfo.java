package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;

/**
 * Superclass for individual QC statements.
 * 
 *
 */
public abstract class QCStatementInfo {
    
    /**
     * Get the ASN.1 encoded version suitable for storage. This
     * method is internally called by the base convert method.
     * 
     * @return the DER encoded value of this extension.
     * @exception CodingException if the encoding fails.
     */
    public abstract ASN1Object toASN1Object() throws CodingException;
    
    /**
     * Decode from the given encoded representation.
     * 
     * @param asn the DER encoded extension value.
     * @exception CodingException if the decoding fails.
     */
    public abstract void decode(ASN1Object asn) throws CodingException;
    
}
