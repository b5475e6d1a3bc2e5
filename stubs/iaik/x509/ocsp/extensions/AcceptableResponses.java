// Replacement of the absent toolkit class iaik.x509.ocsp.extensions.AcceptableResponses, written from its callers in this tree.
package iaik.x509.ocsp.extensions;

import iaik.asn1.ConstructedType;
import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionException;

/**
 * The OCSP request extension id-pkix-ocsp-response (RFC 6960 4.4.3): the response types the
 * client accepts, as SEQUENCE OF OBJECT IDENTIFIER.
 */
public class AcceptableResponses extends V3Extension {

    /** id-pkix-ocsp-response. */
    public static final ObjectID oid = new ObjectID("1.3.6.1.5.5.7.48.1.4", "AcceptableResponses");

    private ObjectID[] responseTypes;

    public AcceptableResponses() {
        responseTypes = new ObjectID[0];
    }

    public AcceptableResponses(ObjectID[] responseTypes) {
        this.responseTypes = responseTypes.clone();
    }

    /** Returns the acceptable response types. */
    public ObjectID[] getAcceptableResponseTypes() {
        return responseTypes.clone();
    }

    public ObjectID getObjectID() {
        return oid;
    }

    public void init(ASN1Object obj) throws X509ExtensionException {
        try {
            ObjectID[] types = new ObjectID[obj.countComponents()];
            for (int i = 0; i < types.length; i++) {
                types[i] = (ObjectID) ((ConstructedType) obj).getComponentAt(i);
            }
            responseTypes = types;
        } catch (RuntimeException ex) {
            throw new X509ExtensionException("Invalid AcceptableResponses extension: " + ex);
        }
    }

    public ASN1Object toASN1Object() {
        SEQUENCE seq = new SEQUENCE();
        for (int i = 0; i < responseTypes.length; i++) {
            seq.addComponent(responseTypes[i]);
        }
        return seq;
    }
}
