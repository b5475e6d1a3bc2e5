/*
 * Compares and formats X.500 distinguished names by decoding them with the IAIK ASN.1 classes into
 * flat lists of attribute-value pairs (AVAs). String and X500Principal inputs are turned into
 * their DER encoding and reparsed as a Name, then handed to getAVAs. Equality ignores AVA order
 * and RDN grouping. The formatting methods build text from the AVAs and render postal address
 * attributes as a semicolon-joined list. When decoding or describing fails, they fall back to
 * toString or null instead of throwing.
 */
package pl.pelritec.procertum.util.principal;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AVA;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.RDN;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Narzędzia do testowania równoważności i formatowania X500Principal'i.
 */
public class PrincipalUtils {

    private final static Logger logger = LoggerFactory.getLogger(PrincipalUtils.class);

    /**
     * Flattens the name RDN by RDN, so a multi-valued RDN adds all its AVAs in a row; a name with
     * no RDNs gives an empty list.
     */
    public static List<AVA> getAVAs(Name name) {
        List<AVA> result = new ArrayList<AVA>();

        Enumeration namesEnum = name.elements();
        while (namesEnum.hasMoreElements()) {
            RDN rdn = (RDN) namesEnum.nextElement();
            Enumeration avasEnum = rdn.elements();
            while (avasEnum.hasMoreElements())
                result.add((AVA) avasEnum.nextElement());
        }

        return result;
    }

    public static boolean equals(String ldap1, X500Principal dn2) throws CodingException {
        return equals(new X500Principal(ldap1), dn2);
    }

    public static boolean equals(X500Principal dn11, String ldap2) throws CodingException {
        return equals(dn11, new X500Principal(ldap2));
    }

    /**
     * Each string is parsed by the X500Principal constructor, which throws
     * IllegalArgumentException for a malformed name before any comparison happens.
     */
    public static boolean equals(String ldap1, String ldap2) throws CodingException {
        return equals(new X500Principal(ldap1), new X500Principal(ldap2));
    }

    public static boolean equals(X500Principal dn1, X500Principal dn2) throws CodingException {
        // Reparsing the DER encoding lets the comparison work on decoded AVAs rather than on the
        // principals' string forms.
        return equals(new Name(dn1.getEncoded()), new Name(dn2.getEncoded()));
    }

    public static boolean equals(Name name1, Name name2) throws CodingException {
        List<AVA> certNameAvaList = getAVAs(name1);
        List<AVA> issNameAvaList = getAVAs(name2);

        // Lists of different length can never match, so this check skips both nested scans.
        if (certNameAvaList.size() != issNameAvaList.size())
            return false;

        // For every AVA of name1, looks for one in name2 with equal type and equal value. For
        // example, "CN=A, O=B" and "O=B, CN=A" both give two AVAs, and each one is found in the
        // other list.
        for (AVA ava : certNameAvaList) {
            boolean foundAva = false;
            for (AVA issNameAva : issNameAvaList)
                if (issNameAva.getType().equals(ava.getType()) &&
                        ava.getValue().equals(issNameAva.getValue())) {
                    foundAva = true;
                    break;
                }
            if (foundAva == false)
                return false;
        }

        // The first pass only shows that name1's AVAs occur in name2, so the same check is run in
        // the other direction.
        for (AVA ava : issNameAvaList) {
            boolean foundAva = false;
            for (AVA certNameAva : certNameAvaList)
                if (certNameAva.getType().equals(ava.getType()) &&
                        ava.getValue().equals(certNameAva.getValue())) {
                    foundAva = true;
                    break;
                }
            if (foundAva == false)
                return false;
        }

        return true;
    }

    /**
     * Joins one description per AVA with the separator. With two AVAs the result is "d1" +
     * separator + "d2". Any exception returns dn.toString() instead.
     */
    public static String format(X500Principal dn, String separator) {
        try {
            List<AVA> avas = PrincipalUtils.getAVAs(new Name(dn.getEncoded()));
            StringBuilder sb = new StringBuilder();

            for (AVA ava : avas) {
                sb.append(PrincipalUtils.describeAva(ava)).append(separator);
            }

            // removeEnd strips only the single trailing separator added after the last AVA.
            return StringUtils.removeEnd(sb.toString(), separator);
        } catch (Exception ex) {
            return dn.toString();
        }
    }

    /**
     * Collects the values of AVAs whose type is among the given ids, in AVA order, joined with ",
     * ". An id listed twice adds its value twice. No matches or no ids give an empty string, and a
     * failure gives null.
     */
    public static String getElementsValues(X500Principal dn, ObjectID... types) {
        try {
            //name items value separator
            String nameElementSeparator = ", ";
            List<AVA> avas = PrincipalUtils.getAVAs(new Name(dn.getEncoded()));
            StringBuilder sb = new StringBuilder();

            for (AVA ava : avas) {
                for (ObjectID id : types) {
                    if (ava.getType().equals(id))
                        sb.append(PrincipalUtils.describeAvaValue(ava)).append(nameElementSeparator);
                }
            }

            return StringUtils.removeEnd(sb.toString(), nameElementSeparator);
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Postal addresses are shown as "Adres=" plus their lines; other AVAs use their own toString.
     */
    private static Object describeAva(AVA ava) {
        StringBuilder ret = new StringBuilder();
        try {
            if (ava.getType().equals(pl.pelritec.procertum.ObjectID.postalAddress))
                ret.append(postalAddressLabeled(ava));
            else
                ret.append(ava.toString());
        } catch (Exception ex) {
            ret.append(ava.toString());
        }
        return ret.toString();
    }

    private static Object describeAvaValue(AVA ava) {
        StringBuilder ret = new StringBuilder();
        try {
            if (ava.getType().equals(pl.pelritec.procertum.ObjectID.postalAddress))
                ret.append(postalAddressValues(ava));
            else
                ret.append(ava.getValue().toString());
        } catch (Exception ex) {
            // After a failure, the whole AVA (type included) is appended rather than just its
            // value.
            ret.append(ava.toString());
        }
        return ret.toString();
    }

    private static String postalAddressLabeled(AVA ava) {
        try {
            StringBuilder sb = new StringBuilder();
            // The value is cast to an array of ASN1Object; if it has any other form, the cast
            // throws and the catch returns ava.toString().
            ASN1Object[] dss = (ASN1Object[]) ava.getValue();
            StringBuilder tempSb = new StringBuilder();
            for (int i = 0; i < dss.length; i++) {
                if (dss[i] != null) {
                    tempSb.append(dss[i].getValue()).append("; ");
                }
            }
            // trim removes only the last space, so the final semicolon stays: the lines "X" and
            // "Y" give "Adres=X; Y;".
            sb.append("Adres").append("=").append(tempSb.toString().trim());
            return sb.toString();
        } catch (Exception ex) {
            return ava.toString();
        }
    }

    private static String postalAddressValues(AVA ava) {
        try {
            StringBuilder sb = new StringBuilder();
            ASN1Object[] dss = (ASN1Object[]) ava.getValue();
            StringBuilder tempSb = new StringBuilder();
            for (int i = 0; i < dss.length; i++) {
                if (dss[i] != null) {
                    tempSb.append(dss[i].getValue()).append("; ");
                }
            }
            // Gives the same text as postalAddressLabeled, but without the "Adres=" label.
            sb.append(tempSb.toString().trim());
            return sb.toString();
        } catch (Exception ex) {
            return ava.toString();
        }
    }
}
