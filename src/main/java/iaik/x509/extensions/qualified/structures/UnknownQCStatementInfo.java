package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Class representing an unknown QC statement info.
 *
 */
public class UnknownQCStatementInfo extends QCStatementInfo {

    /**
     * The decoded value.
     */
    private ASN1Object decodedValue;
    
    /**
     * The objectID of this QCStatement.
     */
    private ObjectID objectID;
    
    /**
     * Returns a string representation of this QCStatement.
     * 
     * @return a string representation of this QCStatement.
     */
    public String toString() {
        StringBuffer result = new StringBuffer();
        result.append("Unknown QCStatementInfo:\n");
        result.append(decodedValue.toString());
        result.append("\n");
        return result.toString();
    }
    
    /**
     * Get the ASN.1 encoded version suitable for storage. This
     * method is internally called by the base convert method.
     * 
     * @return the DER encoded value of this extension.
     */
    public ASN1Object toASN1Object() {
        return decodedValue;
    }
    
    /**
     * Returns the hash code of this object.
     * 
     * @return the hash code of this object.
     */
    public int hashCode() {
        return objectID.hashCode();
    }
    
    /**
     * Decode from the given encoded representation.
     * 
     * @param asn the DER encoded extension value.
     */
    public void decode(ASN1Object asn) {  
        decodedValue = asn;
    }
    
    /**
     * Creates a new, empty instance of this class.
     * 
     * @param objectID the objectID of the statement.
     */
    public UnknownQCStatementInfo(ObjectID objectID) {
        this.objectID = objectID;
    }
  
}
