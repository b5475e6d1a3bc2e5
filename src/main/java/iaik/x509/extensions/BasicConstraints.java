/*
 * Keeps the BasicConstraints extension as a CA flag and a path length, where -1 stands for an
 * absent path length. It converts to and from ASN.1 through Bouncy Castle's BasicConstraints by
 * way of DER bytes.
 */
package iaik.x509.extensions;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

import java.math.BigInteger;

/**
 * The BasicConstraints extension:
 * <pre>
 * BasicConstraints ::= SEQUENCE {
 *   cA                 BOOLEAN DEFAULT FALSE,
 *   pathLenConstraint  INTEGER (0..MAX) OPTIONAL }
 * </pre>
 */
public class BasicConstraints extends V3Extension {

    public static final ObjectID oid = new ObjectID("2.5.29.19", "BasicConstraints");

    private boolean ca;

    /**
     * The path length constraint, -1 if absent.
     */
    private int pathLenConstraint = -1;

    public BasicConstraints() {
    }

    public BasicConstraints(boolean ca, int pathLenConstraint) {
        this.ca = ca;
        this.pathLenConstraint = pathLenConstraint;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.BasicConstraints bc =
                org.bouncycastle.asn1.x509.BasicConstraints.getInstance(DerCoder.encode(obj));
            ca = bc.isCA();
            BigInteger pathLen = bc.getPathLenConstraint();
            // An absent path length maps to -1, so getPathLenConstraint and toString can test for
            // a value with >= 0.
            pathLenConstraint = (pathLen == null) ? -1 : pathLen.intValue();
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid BasicConstraints: " + e.getMessage());
        }
    }

    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            org.bouncycastle.asn1.x509.BasicConstraints bc;
            // A path length is written only together with cA true, since Bouncy Castle's int
            // constructor sets cA. With cA false or a negative length, only the flag is passed on,
            // so a stored path length of 2 with ca false is not encoded.
            if (ca && pathLenConstraint >= 0) {
                bc = new org.bouncycastle.asn1.x509.BasicConstraints(pathLenConstraint);
            } else {
                bc = new org.bouncycastle.asn1.x509.BasicConstraints(ca);
            }
            return DerCoder.decode(bc.getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode BasicConstraints: " + e.getMessage());
        }
    }

    /**
     * Tells whether the subject is a CA.
     */
    public boolean ca() {
        return ca;
    }

    /**
     * Returns the path length constraint, or -1 if there is none.
     */
    public int getPathLenConstraint() {
        return pathLenConstraint;
    }

    public int hashCode() {
        return oid.hashCode();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public String toString() {
        // For example, ca true with path length 0 prints "cA: true; pathLenConstraint: 0", and a
        // length of -1 leaves the second part out.
        return "cA: " + ca + ((pathLenConstraint >= 0) ? "; pathLenConstraint: " + pathLenConstraint : "");
    }
}
