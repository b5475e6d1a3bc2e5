package iaik.x509.extensions.qualified.structures;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;

import java.util.Hashtable;

/**
 * One statement of a QCStatements extension:
 * <pre>
 * QCStatement ::= SEQUENCE {
 *   statementId    OBJECT IDENTIFIER,
 *   statementInfo  ANY DEFINED BY statementId OPTIONAL }
 * </pre>
 * The statementInfo is decoded by the {@link QCStatementInfo} class registered for the statement
 * id; unregistered statements become {@link UnknownQCStatementInfo}.
 */
public class QCStatement {

    /**
     * Statement id to implementation class.
     */
    private static final Hashtable<ObjectID, Class> implementations = new Hashtable<ObjectID, Class>();

    static {
        register(QCSyntaxV2.statementID, QCSyntaxV2.class);
    }

    private ObjectID statementID;

    private QCStatementInfo statementInfo;

    public QCStatement(ObjectID statementID, QCStatementInfo statementInfo) {
        this.statementID = statementID;
        this.statementInfo = statementInfo;
    }

    public QCStatement(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Registers the implementation of the statement info with the given statement id. The class
     * needs a public no-argument constructor.
     */
    public static void register(ObjectID statementID, Class implementation) {
        implementations.put(statementID, implementation);
    }

    /**
     * Creates an empty statement info for the given statement id.
     */
    public static QCStatementInfo create(ObjectID statementID) throws CodingException {
        Class cls = implementations.get(statementID);
        if (cls == null) {
            return new UnknownQCStatementInfo(statementID);
        }
        try {
            return (QCStatementInfo) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new CodingException("Cannot create QC statement " + statementID.getID() + ": " + e);
        }
    }

    public void decode(ASN1Object obj) throws CodingException {
        try {
            statementID = (ObjectID) obj.getComponentAt(0);
        } catch (Exception e) {
            throw new CodingException("Invalid QCStatement: " + e.getMessage());
        }
        statementInfo = null;
        if (obj.countComponents() > 1) {
            statementInfo = create(statementID);
            statementInfo.decode(obj.getComponentAt(1));
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(statementID);
        if (statementInfo != null) {
            seq.addComponent(statementInfo.toASN1Object());
        }
        return seq;
    }

    public ObjectID getStatementID() {
        return statementID;
    }

    /**
     * Returns the statement info, or null if absent.
     */
    public QCStatementInfo getStatementInfo() {
        return statementInfo;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("statementId: ").append(statementID.getName());
        if (statementInfo != null) {
            buf.append("\n").append(statementInfo);
        }
        return buf.toString();
    }
}
