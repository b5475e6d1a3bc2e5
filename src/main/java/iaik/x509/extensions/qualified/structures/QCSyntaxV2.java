package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ObjectID;

/**
 * QCS syntax V2.
 * 
 * <pre>
 * id-qcs-pkixQCSyntax-v2 OBJECT IDENTIFIER::= { id-qcs 2 }
 * </pre>
 * 
 * Like the <i>PkiXQCSyntax-v1</i> it just uses the SemanticsInformation structure.
 *
 */
public class QCSyntaxV2 extends SemanticsInformation {
    
    /**
     * The object ID.
     */
    public final static ObjectID statementID = new ObjectID("1.3.6.1.5.5.7.11.2", "QCSyntaxV2");

}
