// Replacement of the absent toolkit class iaik.x509.V3Extension, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.ObjectID;

/**
 * Base class of the X.509 v3 extensions (certificate, CRL and CRL entry extensions).
 * An implementation is created through its no-argument constructor and filled from the
 * decoded extnValue by {@link #init(ASN1Object)}. Implementations are found by OID through
 * {@link X509Extensions#register(ObjectID, Class)}.
 */
public abstract class V3Extension {

    /**
     * Whether the extension is marked critical.
     */
    protected boolean critical;

    public V3Extension() {
    }

    /**
     * Returns the OID of this extension.
     */
    public abstract ObjectID getObjectID();

    /**
     * Initializes this extension from the ASN.1 object held in the extnValue OCTET STRING.
     */
    public abstract void init(ASN1Object obj) throws X509ExtensionException;

    /**
     * Returns the ASN.1 value of this extension (the contents of extnValue).
     */
    public abstract ASN1Object toASN1Object() throws X509ExtensionException;

    public boolean isCritical() {
        return critical;
    }

    public void setCritical(boolean critical) {
        this.critical = critical;
    }

    /**
     * Returns the name of this extension's OID.
     */
    public String getName() {
        return getObjectID().getName();
    }
}
