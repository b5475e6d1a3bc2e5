// Replacement of the absent toolkit class iaik.asn1.structures.DistributionPoint, written from its callers in this tree.
package iaik.asn1.structures;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.ASN1Type;
import iaik.asn1.BIT_STRING;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509CRL;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.cert.CRLException;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

/**
 * A CRL distribution point (RFC 5280):
 * <pre>
 * DistributionPoint ::= SEQUENCE {
 *   distributionPoint [0] DistributionPointName OPTIONAL,
 *   reasons           [1] ReasonFlags OPTIONAL,
 *   cRLIssuer         [2] GeneralNames OPTIONAL }
 * DistributionPointName ::= CHOICE {
 *   fullName [0] GeneralNames, nameRelativeToCRLIssuer [1] RelativeDistinguishedName }
 * </pre>
 * The reason flags are returned as int whose bit n (value 1 &lt;&lt; n) is ReasonFlags bit n.
 */
public class DistributionPoint implements ASN1Type {

    private static final int TIMEOUT_MILLIS = 30000;

    /** GeneralNames (fullName) or RDN (nameRelativeToCRLIssuer), or null. */
    private ASN1Type distributionPointName;

    private int reasonFlags = -1;

    private GeneralNames crlIssuer;

    private String ldapAttributeDescription = "certificateRevocationList;binary";

    public DistributionPoint() {
    }

    /** Creates a distribution point whose full name consists of the given URIs. */
    public DistributionPoint(String[] uris) {
        GeneralNames names = new GeneralNames();
        for (int i = 0; i < uris.length; i++) {
            names.addName(new GeneralName(GeneralName.uniformResourceIdentifier, uris[i]));
        }
        distributionPointName = names;
    }

    public DistributionPoint(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    public void decode(ASN1Object obj) throws CodingException {
        distributionPointName = null;
        reasonFlags = -1;
        crlIssuer = null;
        for (int i = 0; i < obj.countComponents(); i++) {
            ASN1Object c = obj.getComponentAt(i);
            if (!(c instanceof CON_SPEC)) {
                throw new CodingException("Invalid DistributionPoint component");
            }
            CON_SPEC cs = (CON_SPEC) c;
            switch (cs.getAsnType().getTag()) {
            case 0:
                ASN1Object dpn = (ASN1Object) cs.getValue();
                if (!(dpn instanceof CON_SPEC)) {
                    throw new CodingException("Invalid DistributionPointName");
                }
                CON_SPEC dpnc = (CON_SPEC) dpn;
                if (dpnc.getAsnType().getTag() == 0) {
                    distributionPointName = new GeneralNames(dpnc.forceImplicitlyTagged(ASN.SEQUENCE));
                } else {
                    distributionPointName = new RDN(dpnc.forceImplicitlyTagged(ASN.SET));
                }
                break;
            case 1:
                BIT_STRING bits = (BIT_STRING) cs.forceImplicitlyTagged(ASN.BIT_STRING);
                byte[] b = (byte[]) bits.getValue();
                int flags = 0;
                for (int n = 0; n < b.length * 8 && n < 31; n++) {
                    if ((b[n / 8] & (0x80 >> (n % 8))) != 0) {
                        flags |= 1 << n;
                    }
                }
                reasonFlags = flags;
                break;
            case 2:
                crlIssuer = new GeneralNames(cs.forceImplicitlyTagged(ASN.SEQUENCE));
                break;
            default:
                throw new CodingException("Invalid DistributionPoint tag " + cs.getAsnType().getTag());
            }
        }
    }

    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        if (distributionPointName != null) {
            int tag = (distributionPointName instanceof GeneralNames) ? 0 : 1;
            CON_SPEC inner = new CON_SPEC(tag, distributionPointName.toASN1Object(), true);
            seq.addComponent(new CON_SPEC(0, inner, false));
        }
        if (reasonFlags != -1) {
            int highest = 31 - Integer.numberOfLeadingZeros(reasonFlags);
            if (highest < 0) {
                seq.addComponent(new CON_SPEC(1, new BIT_STRING(new byte[0], 0), true));
            } else {
                byte[] b = new byte[highest / 8 + 1];
                for (int n = 0; n <= highest; n++) {
                    if ((reasonFlags & (1 << n)) != 0) {
                        b[n / 8] |= 0x80 >> (n % 8);
                    }
                }
                seq.addComponent(new CON_SPEC(1, new BIT_STRING(b, 8 * b.length - 1 - highest), true));
            }
        }
        if (crlIssuer != null) {
            seq.addComponent(new CON_SPEC(2, crlIssuer.toASN1Object(), true));
        }
        return seq;
    }

    /** Returns the distribution point name: GeneralNames, RDN or null. */
    public ASN1Type getDistributionPointName() {
        return distributionPointName;
    }

    public void setDistributionPointName(GeneralNames names) {
        this.distributionPointName = names;
    }

    public void setDistributionPointName(RDN nameRelativeToCRLIssuer) {
        this.distributionPointName = nameRelativeToCRLIssuer;
    }

    /** Returns the reason flags, or -1 if absent. */
    public int getReasonFlags() {
        return reasonFlags;
    }

    public void setReasonFlags(int reasonFlags) {
        this.reasonFlags = reasonFlags;
    }

    public GeneralNames getCrlIssuer() {
        return crlIssuer;
    }

    public void setCrlIssuer(GeneralNames crlIssuer) {
        this.crlIssuer = crlIssuer;
    }

    /** Returns the first directoryName of the cRLIssuer field, or null. */
    public Name getCrlIssuerName() {
        if (crlIssuer == null) {
            return null;
        }
        GeneralName[] names = crlIssuer.getNames(GeneralName.directoryName);
        return (names.length == 0) ? null : (Name) names[0].getName();
    }

    /** Returns the URIs of the full name (an empty array if there are none). */
    public String[] getDistributionPointNameURIs() {
        Vector uris = new Vector();
        if (distributionPointName instanceof GeneralNames) {
            GeneralName[] names = ((GeneralNames) distributionPointName).getNames(GeneralName.uniformResourceIdentifier);
            for (int i = 0; i < names.length; i++) {
                uris.addElement(names[i].getName());
            }
        }
        String[] result = new String[uris.size()];
        uris.copyInto(result);
        return result;
    }

    /** Whether the full name contains a URI. */
    public boolean containsUriDpName() {
        return getDistributionPointNameURIs().length > 0;
    }

    /** Sets the LDAP attribute read by {@link #loadCrl()} for ldap URIs. */
    public void setLdapAttributeDescription(String attributeDescription) {
        this.ldapAttributeDescription = attributeDescription;
    }

    /**
     * Downloads the CRL from the URIs of the full name (http, https, ftp, file or ldap), trying
     * them in order.
     *
     * @throws IOException if no URI is given or none could be read
     * @throws CRLException if the data read is no CRL
     */
    public X509CRL loadCrl() throws IOException, CRLException {
        String[] uris = getDistributionPointNameURIs();
        if (uris.length == 0) {
            throw new IOException("Distribution point contains no URI");
        }
        IOException lastError = null;
        for (int i = 0; i < uris.length; i++) {
            byte[] data;
            try {
                data = uris[i].toLowerCase().startsWith("ldap:") ? readLdap(uris[i]) : readUrl(uris[i]);
            } catch (IOException ex) {
                lastError = ex;
                continue;
            }
            return new X509CRL(data);
        }
        throw lastError;
    }

    private static byte[] readUrl(String uri) throws IOException {
        URLConnection con = new URL(uri).openConnection();
        con.setConnectTimeout(TIMEOUT_MILLIS);
        con.setReadTimeout(TIMEOUT_MILLIS);
        InputStream in = con.getInputStream();
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) != -1) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    private byte[] readLdap(String uri) throws IOException {
        // ldap://host:port/dn?attribute?...
        String attribute = ldapAttributeDescription;
        String base = uri;
        int q = uri.indexOf('?');
        if (q >= 0) {
            base = uri.substring(0, q);
            String rest = uri.substring(q + 1);
            int q2 = rest.indexOf('?');
            String attr = (q2 >= 0) ? rest.substring(0, q2) : rest;
            if (attr.length() > 0) {
                attribute = java.net.URLDecoder.decode(attr, "UTF-8");
            }
        }
        int slash = base.indexOf('/', "ldap://".length());
        String provider = (slash < 0) ? base : base.substring(0, slash);
        String dn = (slash < 0) ? "" : java.net.URLDecoder.decode(base.substring(slash + 1), "UTF-8");
        Hashtable env = new Hashtable();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.PROVIDER_URL, provider);
        env.put("com.sun.jndi.ldap.connect.timeout", String.valueOf(TIMEOUT_MILLIS));
        env.put("com.sun.jndi.ldap.read.timeout", String.valueOf(TIMEOUT_MILLIS));
        env.put("java.naming.ldap.attributes.binary", attribute);
        DirContext ctx = null;
        try {
            ctx = new InitialDirContext(env);
            Attributes attrs = ctx.getAttributes(dn, new String[] { attribute });
            javax.naming.directory.Attribute a = attrs.get(attribute);
            if (a == null) {
                throw new IOException("LDAP entry " + dn + " has no attribute " + attribute);
            }
            Object value = a.get();
            if (!(value instanceof byte[])) {
                throw new IOException("LDAP attribute " + attribute + " is not binary");
            }
            return (byte[]) value;
        } catch (NamingException ex) {
            IOException ioe = new IOException("LDAP error: " + ex.getMessage());
            ioe.initCause(ex);
            throw ioe;
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException ex) {
                    // ignore
                }
            }
        }
    }

    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DistributionPoint)) {
            return false;
        }
        DistributionPoint other = (DistributionPoint) o;
        return reasonFlags == other.reasonFlags
            && (distributionPointName == null ? other.distributionPointName == null
                : distributionPointName.equals(other.distributionPointName))
            && (crlIssuer == null ? other.crlIssuer == null : crlIssuer.equals(other.crlIssuer));
    }

    public int hashCode() {
        return (distributionPointName == null ? 0 : distributionPointName.hashCode()) ^ reasonFlags;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        if (distributionPointName != null) {
            sb.append("distributionPoint: ").append(distributionPointName).append('\n');
        }
        if (reasonFlags != -1) {
            sb.append("reasons: ").append(Integer.toBinaryString(reasonFlags)).append('\n');
        }
        if (crlIssuer != null) {
            sb.append("cRLIssuer: ").append(crlIssuer).append('\n');
        }
        return sb.toString();
    }
}
