// Replacement of the absent toolkit class iaik.x509.X509Extensions, written from its callers in this tree.
package iaik.x509;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Set;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;

/**
 * A list of X.509 extensions (the Extensions SEQUENCE) and the registry mapping extension OIDs
 * to their {@link V3Extension} implementations. The registry is shared by
 * {@link X509Certificate}, {@link X509CRL} and {@link RevokedCertificate}.
 */
public class X509Extensions {

    /**
     * OID string to implementation: a Class, or the name of a class loaded on first use.
     */
    private static final Hashtable<String, Object> implementations = new Hashtable<String, Object>();

    static {
        String p = "iaik.x509.extensions.";
        implementations.put("2.5.29.35", p + "AuthorityKeyIdentifier");
        implementations.put("2.5.29.14", p + "SubjectKeyIdentifier");
        implementations.put("2.5.29.19", p + "BasicConstraints");
        implementations.put("2.5.29.15", p + "KeyUsage");
        implementations.put("2.5.29.37", p + "ExtendedKeyUsage");
        implementations.put("2.5.29.32", p + "CertificatePolicies");
        implementations.put("2.5.29.9", p + "SubjectDirectoryAttributes");
        implementations.put("2.5.29.17", p + "SubjectAltName");
        implementations.put("2.5.29.31", p + "CRLDistributionPoints");
        implementations.put("2.5.29.46", p + "FreshestCRL");
        implementations.put("2.5.29.20", p + "CRLNumber");
        implementations.put("2.5.29.21", p + "ReasonCode");
        implementations.put("2.5.29.27", p + "DeltaCRLIndicator");
        implementations.put("2.5.29.28", p + "IssuingDistributionPoint");
        implementations.put("1.3.6.1.5.5.7.1.1", p + "AuthorityInfoAccess");
        implementations.put("1.3.6.1.5.5.7.1.11", p + "SubjectInfoAccess");
        implementations.put("2.16.840.1.113730.1.1", p + "netscape.NetscapeCertType");
        implementations.put("2.16.840.1.113730.1.13", p + "netscape.NetscapeComment");
        implementations.put("1.2.40.0.10.1.1.2", p + "priv.PublicServiceProvider");
    }

    /**
     * The extensions of this list, in encoding order.
     */
    private Extensions extensions;

    /**
     * Parses an Extensions SEQUENCE.
     *
     * @param obj the Extensions SEQUENCE
     * @exception X509ExtensionException if obj is not a valid Extensions structure
     */
    public X509Extensions(ASN1Object obj) throws X509ExtensionException {
        try {
            extensions = Extensions.getInstance(DerCoder.encode(obj));
        } catch (Exception e) {
            throw new X509ExtensionException("Invalid extensions: " + e.getMessage());
        }
    }

    /**
     * Registers the implementation class of the extension with the given OID. The class needs a
     * public no-argument constructor.
     */
    public static void register(ObjectID oid, Class implementation) {
        implementations.put(oid.getID(), implementation);
    }

    /**
     * Creates an empty instance of the implementation registered for oid, or null if none is.
     */
    public static V3Extension create(ObjectID oid) throws X509ExtensionException {
        Object impl = implementations.get(oid.getID());
        if (impl == null) {
            return null;
        }
        try {
            Class cls;
            if (impl instanceof Class) {
                cls = (Class) impl;
            } else {
                cls = Class.forName((String) impl);
                implementations.put(oid.getID(), cls);
            }
            return (V3Extension) cls.getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot create extension " + oid.getID() + ": " + e);
        }
    }

    /**
     * Decodes one extension value into its implementation (or into an unknown extension when no
     * implementation is registered).
     */
    static V3Extension decode(ObjectID oid, boolean critical, byte[] extnValue) throws X509ExtensionInitException {
        try {
            V3Extension ext = create(oid);
            if (ext == null) {
                ext = new UnknownExtension(oid);
            }
            ext.setCritical(critical);
            ext.init(DerCoder.decode(extnValue));
            return ext;
        } catch (Exception e) {
            throw new X509ExtensionInitException("Error decoding extension " + oid.getID() + ": " + e.getMessage());
        }
    }

    /**
     * Reads one extension of a JDK certificate, CRL or CRL entry.
     *
     * @return the extension, or null if source does not contain it
     */
    static V3Extension getExtension(java.security.cert.X509Extension source, ObjectID oid) throws X509ExtensionInitException {
        byte[] wrapped = source.getExtensionValue(oid.getID());
        if (wrapped == null) {
            return null;
        }
        byte[] value;
        try {
            value = ASN1OctetString.getInstance(wrapped).getOctets();
        } catch (Exception e) {
            throw new X509ExtensionInitException("Error decoding extension " + oid.getID() + ": " + e.getMessage());
        }
        Set<String> criticalOids = source.getCriticalExtensionOIDs();
        return decode(oid, criticalOids != null && criticalOids.contains(oid.getID()), value);
    }

    /**
     * Lists all extensions of a JDK certificate, CRL or CRL entry.
     */
    static Enumeration listExtensions(java.security.cert.X509Extension source) throws X509ExtensionInitException {
        Vector<V3Extension> list = new Vector<V3Extension>();
        Set<String> criticalOids = source.getCriticalExtensionOIDs();
        if (criticalOids != null) {
            for (String id : criticalOids) {
                list.addElement(getExtension(source, new ObjectID(id)));
            }
        }
        Set<String> nonCriticalOids = source.getNonCriticalExtensionOIDs();
        if (nonCriticalOids != null) {
            for (String id : nonCriticalOids) {
                list.addElement(getExtension(source, new ObjectID(id)));
            }
        }
        return list.elements();
    }

    /**
     * Returns the extension with the given OID, or null if this list does not contain it.
     */
    public V3Extension getExtension(ObjectID oid) throws X509ExtensionInitException {
        Extension ext = extensions.getExtension(new ASN1ObjectIdentifier(oid.getID()));
        if (ext == null) {
            return null;
        }
        return decode(oid, ext.isCritical(), ext.getExtnValue().getOctets());
    }

    /**
     * Returns all extensions of this list.
     */
    public Enumeration listExtensions() throws X509ExtensionInitException {
        Vector<V3Extension> list = new Vector<V3Extension>();
        ASN1ObjectIdentifier[] oids = extensions.getExtensionOIDs();
        for (int i = 0; i < oids.length; i++) {
            list.addElement(getExtension(new ObjectID(oids[i].getId())));
        }
        return list.elements();
    }

    public boolean hasExtensions() {
        return extensions.getExtensionOIDs().length > 0;
    }

    /**
     * Returns the Extensions SEQUENCE.
     */
    public ASN1Object toASN1Object() throws X509ExtensionException {
        try {
            return DerCoder.decode(extensions.getEncoded("DER"));
        } catch (Exception e) {
            throw new X509ExtensionException("Cannot encode extensions: " + e.getMessage());
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        ASN1ObjectIdentifier[] oids = extensions.getExtensionOIDs();
        for (int i = 0; i < oids.length; i++) {
            ObjectID oid = new ObjectID(oids[i].getId());
            buf.append(oid.getName());
            if (extensions.getExtension(oids[i]).isCritical()) {
                buf.append(" (critical)");
            }
            buf.append(": ");
            try {
                buf.append(getExtension(oid));
            } catch (X509ExtensionInitException e) {
                buf.append(e.getMessage());
            }
            buf.append("\n");
        }
        return buf.toString();
    }

    /**
     * An extension without a registered implementation; keeps the decoded value.
     */
    static class UnknownExtension extends V3Extension {

        private ObjectID oid;

        private ASN1Object value;

        UnknownExtension(ObjectID oid) {
            this.oid = oid;
        }

        public ObjectID getObjectID() {
            return oid;
        }

        public void init(ASN1Object obj) {
            value = obj;
        }

        public ASN1Object toASN1Object() {
            return value;
        }

        public int hashCode() {
            return oid.hashCode();
        }

        public String toString() {
            return String.valueOf(value);
        }
    }
}
