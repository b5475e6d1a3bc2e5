// Replacement of the absent toolkit class iaik.x509.attr.attributes.Role, written from its callers in this tree.
package iaik.x509.attr.attributes;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;

import org.bouncycastle.asn1.x509.RoleSyntax;

/**
 * The role attribute (id-at-role):
 * <pre>
 * RoleSyntax ::= SEQUENCE {
 *   roleAuthority  [0] GeneralNames OPTIONAL,
 *   roleName       [1] GeneralName }
 * </pre>
 */
public class Role {

    /**
     * The attribute type id-at-role.
     */
    public static final ObjectID oid = new ObjectID("2.5.4.72", "Role");

    private GeneralNames roleAuthority;

    private GeneralName roleName;

    /**
     * Decodes a RoleSyntax value.
     */
    public Role(ASN1Object obj) throws CodingException {
        try {
            RoleSyntax role = RoleSyntax.getInstance(DerCoder.encode(obj));
            if (role.getRoleAuthority() != null) {
                roleAuthority = new GeneralNames(DerCoder.decode(role.getRoleAuthority().getEncoded("DER")));
            }
            roleName = new GeneralName(DerCoder.decode(role.getRoleName().getEncoded("DER")));
        } catch (CodingException e) {
            throw e;
        } catch (Exception e) {
            throw new CodingException("Invalid RoleSyntax: " + e.getMessage());
        }
    }

    /**
     * Returns the role authority, or null if absent.
     */
    public GeneralNames getRoleAuthority() {
        return roleAuthority;
    }

    public GeneralName getRoleName() {
        return roleName;
    }

    public ObjectID getAttributeType() {
        return oid;
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("roleName: ").append(roleName);
        if (roleAuthority != null) {
            buf.append("; roleAuthority: ").append(roleAuthority);
        }
        return buf.toString();
    }
}
