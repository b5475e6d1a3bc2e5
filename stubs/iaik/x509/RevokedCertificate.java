// Replacement of the absent toolkit class iaik.x509.RevokedCertificate, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ObjectID;

import java.math.BigInteger;
import java.security.cert.CRLException;
import java.security.cert.CRLReason;
import java.security.cert.X509CRLEntry;
import java.util.Date;
import java.util.Enumeration;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

/**
 * One entry of an {@link X509CRL}: a revoked certificate's serial number, revocation date and
 * entry extensions (e.g. ReasonCode).
 */
public class RevokedCertificate extends X509CRLEntry {

    /**
     * The JDK entry all standard methods delegate to.
     */
    private X509CRLEntry entry;

    RevokedCertificate(X509CRLEntry entry) {
        this.entry = entry;
    }

    /**
     * Returns the entry extension with the given OID, decoded into its registered implementation.
     *
     * @return the extension, or null if the entry does not contain it
     * @exception X509ExtensionInitException if the extension value cannot be decoded
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        return X509Extensions.getExtension(entry, oid);
    }

    /**
     * Returns all entry extensions, critical ones first.
     */
    public Enumeration listExtensions() throws X509ExtensionInitException {
        return X509Extensions.listExtensions(entry);
    }

    public byte[] getEncoded() throws CRLException {
        return entry.getEncoded();
    }

    public BigInteger getSerialNumber() {
        return entry.getSerialNumber();
    }

    public X500Principal getCertificateIssuer() {
        return entry.getCertificateIssuer();
    }

    public Date getRevocationDate() {
        return entry.getRevocationDate();
    }

    public CRLReason getRevocationReason() {
        return entry.getRevocationReason();
    }

    public boolean hasExtensions() {
        return entry.hasExtensions();
    }

    public boolean hasUnsupportedCriticalExtension() {
        return entry.hasUnsupportedCriticalExtension();
    }

    public Set<String> getCriticalExtensionOIDs() {
        return entry.getCriticalExtensionOIDs();
    }

    public Set<String> getNonCriticalExtensionOIDs() {
        return entry.getNonCriticalExtensionOIDs();
    }

    public byte[] getExtensionValue(String oid) {
        return entry.getExtensionValue(oid);
    }

    public String toString() {
        return entry.toString();
    }
}
