/*
 * Turns X.509 certificate contents into display strings: subject and serial number,
 * certificate-policy qualifiers, Netscape certificate type, CRL distribution points, authority
 * information access, friendly names, RSA public key encodings and role attributes. Most methods
 * convert a JDK certificate to IAIK form through CertificateUtils.convert, fetch one V3 extension
 * by OID and walk its structures. Labels come from the shared BUNDLE, whose keys are the Polish
 * label texts. Extension decoding failures are logged or skipped rather than thrown, which yields
 * an empty string, null or an empty array.
 */
package pl.pelritec.procertum.util.cert;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.VisibleString;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.rsa.RSAPublicKey;
import iaik.x509.V3Extension;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.attr.attributes.Role;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;
import java.util.ResourceBundle;

import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.asn1.ASN1Utils;
import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.principal.PrincipalUtils;

/** Klasa narzędziowa dla operacji związanych z certyfikatami.
 */
public class CertificateInfoUtil {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateInfoUtil.class);
    /**
     * Loaded once when the class initializes, so a missing bundle makes class initialization fail;
     * each getString below throws MissingResourceException for an absent key.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("pl/pelritec/procertum/util/cert/Messages");

    /**
     * Formats the principal with PrincipalUtils.format and the given separator, then appends the
     * separator, the localized serial-number label, "=" and the spaced hex serial, e.g.
     * "<subject>, <label>=0A 1B". A null certificate returns an empty string here, so the null
     * rejection in getSerialNumberString is never reached from this path.
     */
    public static String getSubjectAndSerialNumberString(X509Certificate cert, String separator) {
        if (null == cert) {
            return "";
        }
        return PrincipalUtils.format(cert.getSubjectX500Principal(), separator)
                       + separator + BUNDLE.getString("Numer seryjny") + "=" + CertificateInfoUtil.getSerialNumberString(cert);
    }

    /**
     * Uses ", " both between principal elements and before the serial number.
     */
    public static String getSubjectAndSerialNumberString(X509Certificate cert) {
        return getSubjectAndSerialNumberString(cert, ", ");
    }

    /**
     * Wraps each certificate in brackets inside an outer pair, separated by "; ": two certificates
     * give "[[a]; [b]]" and an empty collection gives "[]". A null element contributes "[]"
     * because the single-certificate overload returns "" for null, and a null collection returns
     * the text null.
     */
    public static String getSubjectAndSerialNumberString(Collection<X509Certificate> certs) {
        if (null == certs) {
            return "null";
        }

        StringBuilder sb = new StringBuilder();
        sb.append("[");
        boolean first = true;
        for (X509Certificate cert : certs) {

            if (!first) {
                sb.append("; ");
            }
            sb.append("[").append(getSubjectAndSerialNumberString(cert)).append("]");
            first = false;
        }
        sb.append("]");
        return sb.toString();
    }

    /**
     * Pobiera numer seryjny certyfikatu z formacie szesnastkowym z separatorami dwucyfrowymi, np. 12 34.
     * @param cert certyfikat
     * @return numer seryjny w formacie szesnastkowym
     */
    public static String getSerialNumberString(X509Certificate cert) {
        // A null certificate is rejected with an exception here rather than turned into an empty
        // string.
        if (null == cert) {
            throw new IllegalArgumentException("cert is null");
        }
        BigInteger bi = cert.getSerialNumber();
        return getBigIntegerHexString(bi);
    }

    /**
     * Pobiera liczbę big integer jako hex string z separatorami, np. 12 34.
     * @param bi liczba
     * @return liczba w formacie szesnastkowym
     */
    public static String getBigIntegerHexString(BigInteger bi) {
        // Hex digits are upper-cased, and an odd count is left-padded with one zero so addSpaces
        // groups whole bytes: "ABC" becomes "0ABC" and then "0A BC".
        String hexStr = HexUtil.biToHex(bi).toUpperCase();
        if (hexStr.length() % 2 != 0) {
            hexStr = StringUtils.leftPad(hexStr, hexStr.length() + 1, '0');
        }
        String spaced = pl.pelritec.procertum.util.StringUtils.addSpaces(hexStr, 2);
        return spaced;
    }
    
    /** Zwraca treść kwalifikatora w postaci UserNotice oznaczonego w rozszerzeniu CertificatePolicies.
     * 
     * @param cert certyfikat
     * @return kwalifikator w koncepcji UserNotice. Pusty ciąg znaków, 
     * gdy nie znaleziono żadnego kwalifikatora w formacie UserNotice
     * @throws CertificateException 
     */
    public static String getPolicyQualifierUserNotice(X509Certificate cert) throws CertificateException {

        // A conversion failure propagates as CertificateException. A CertificatePolicies extension
        // that is absent or fails to decode leaves the result as an empty string.
        iaik.x509.X509Certificate ic = CertificateUtils.convert(cert);
        String userNoticeStr = "";
        V3Extension cp = null;
        try {
            cp = ic.getExtension(CertificatePolicies.oid);
        } catch (X509ExtensionInitException e) {
            // bledne rozszerzenie CP jest pomijane
        }

        if (cp != null && cp instanceof CertificatePolicies) {
            PolicyInformation[] pis = ((CertificatePolicies) cp).getPolicyInformation();

            // The break below leaves only the qualifier loop, so each policy can overwrite
            // userNoticeStr. The value returned comes from the last policy whose user notice has
            // more than one component.
            for (int k = 0; k < pis.length; k++) {
                PolicyQualifierInfo[] pqis = pis[k].getPolicyQualifiers();
                if (pqis != null) {
                    for (int i = 0; i < pqis.length; i++) {
                        PolicyQualifierInfo pqi = pqis[i];
                        if (pqi.getPolicyQualifier().equals(ObjectID.id_pkix_unotice)) {
                            ASN1Object obj = pqi.getQualifierValue();
                            try {
                                ASN1Object subObj = null;
                                // Only a notice with more than one component is read, taking the
                                // value at index 1 cast to String. A notice with a single
                                // component still ends the scan of this policy's qualifiers
                                // without changing the result.
                                if (obj.countComponents() > 1) {
                                    userNoticeStr = (String) obj.getComponentAt(1).getValue();
                                }
                                break;
                            } catch (CodingException ce) {
                                LOGGER.error("", ce);
                            }
                        }
                    }
                }
            }

        }

        return userNoticeStr;

    }

    /**
     * Same traversal as getPolicyQualifierUserNotice, but for CPS qualifiers. The first CPS URI in
     * each policy is taken and a later policy overwrites an earlier one, so the last one found
     * wins. An empty string means none was found or the extension could not be decoded.
     */
    public static String getPolicyQualifierCPSURI(X509Certificate cert) throws CertificateException {

        iaik.x509.X509Certificate ic = CertificateUtils.convert(cert);
        String uriStr = "";
        V3Extension cp = null;
        try {
            cp = ic.getExtension(CertificatePolicies.oid);
        } catch (X509ExtensionInitException e) {
            // bledne rozszerzenie CP jest pomijane
        }

        if (cp != null && cp instanceof CertificatePolicies) {
            PolicyInformation[] pis = ((CertificatePolicies) cp).getPolicyInformation();
            for (int k = 0; k < pis.length; k++) {
                PolicyQualifierInfo[] pqis = pis[k].getPolicyQualifiers();
                if (pqis != null) {
                    for (int i = 0; i < pqis.length; i++) {
                        PolicyQualifierInfo pqi = pqis[i];

                        if (pqi.getPolicyQualifier().equals(ObjectID.id_pkix_cps)) {
                            uriStr = pqi.getCPSuri();
                            break;
                        }
                    }
                }
            }
        }
        return uriStr;
    }

    /**
     * Takes an IAIK certificate directly, so no conversion step is needed. A decode failure is
     * logged and, like an absent extension, gives an empty string.
     */
    public static String getNetscapeCertTypeString(iaik.x509.X509Certificate cert) {

        V3Extension ext = null;
        ObjectID oid = NetscapeCertType.oid;
        List<String> entries = new ArrayList<String>();

        try {
            ext = cert.getExtension(oid);
        } catch (X509ExtensionInitException ex) {
            LOGGER.error("", ex);
        }

        if (ext != null && ext instanceof NetscapeCertType) {
            // The type value is byte-reversed and padded to 32 binary digits, so string index 0 is
            // the most significant bit of the reversed value. Example: a getCertType of 0x80
            // becomes 0x80000000, the string starts with 1, and only the first label is added.
            int certTypeConv = ((NetscapeCertType) ext).getCertType();
            Integer certTypeInt = Integer.valueOf(Integer.reverseBytes(certTypeConv));

            // dopelnienie do 32 bitow, aby indeksy odpowiadaly bitom typu
            String certType = StringUtils.leftPad(Integer.toBinaryString(certTypeInt), 32, '0');

            if (certType.charAt(0) == '1') {
                entries.add(BUNDLE.getString("Uwierzytelnianie klienta SSL"));
            }
            if (certType.charAt(1) == '1') {
                entries.add(BUNDLE.getString("Uwierzytelnianie serwera SSL"));
            }
            if (certType.charAt(2) == '1') {
                entries.add(BUNDLE.getString("S/MIME"));
            }
            if (certType.charAt(3) == '1') {
                entries.add(BUNDLE.getString("Podpisywanie obiektu"));
            }
            // Index 4 is not checked, so that bit never adds a label.
            if (certType.charAt(5) == '1') {
                entries.add(BUNDLE.getString("SSL CA"));
            }
            if (certType.charAt(6) == '1') {
                entries.add(BUNDLE.getString("S/MIME CA"));
            }
            if (certType.charAt(7) == '1') {
                entries.add(BUNDLE.getString("Podpisywanie obiektu CA"));
            }

            // Labels are joined with ", " in bit order; when no checked bit is set, the result is
            // an empty string.
            return StringUtils.join(entries, ", ");
        }

        return "";
    }

    public static String getCRLDistributionPointsString(X509Certificate cert) {

        V3Extension ext = null;
        List<String> list = new ArrayList<String>();

        // Conversion errors and extension decode errors are only logged; ext stays null and the
        // method returns an empty string.
        try {
            iaik.x509.X509Certificate ic = CertificateUtils.convert(cert);
            ext = ic.getExtension(CRLDistributionPoints.oid);
        } catch (X509ExtensionInitException ex) {
            LOGGER.error("", ex);
        } catch (CertificateException e) {
        	LOGGER.error("", e);
		}

        if (ext != null && ext instanceof CRLDistributionPoints) {

            CRLDistributionPoints cdps = (CRLDistributionPoints) ext;
            // Each distribution point adds a numbered header such as "[1]<label>", an optional
            // full-name entry for the CRL issuer, and one "<URL label>=<uri>" entry per URI that
            // ends in a newline.
            Integer scr = 1;
            Enumeration dps = cdps.getDistributionPoints();
            while (dps.hasMoreElements()) {
                list.add("[" + scr + "]" + BUNDLE.getString("Punkt dystrybucji CRL"));
                DistributionPoint dp = (DistributionPoint) dps.nextElement();

                Name crlIssuerName = dp.getCrlIssuerName();
                if (crlIssuerName != null) {
                    list.add(BUNDLE.getString("Pełna nazwa") + ": " + crlIssuerName.getName());
                }

                String uris[] = dp.getDistributionPointNameURIs();
                for (int i = 0; i < uris.length; i++) {
                    list.add(BUNDLE.getString("Adres URL") + "=" + uris[i] + "\n");
                }

                scr++;
            }

            // Entries are joined with "," and no space, so one point with one URI gives
            // "[1]<label>,<URL label>=<uri>" followed by a newline.
            return StringUtils.join(list, ",");
        }

        return "";
    }

    public static String getAuthorityInfoAccessString(iaik.x509.X509Certificate cert) {

        AuthorityInfoAccess ext = null;
        StringBuilder sb = new StringBuilder();

        try {
            // The cast expects the extension for this OID to be an AuthorityInfoAccess. A decode
            // error is logged and leaves ext null, which returns an empty string.
            ext = (AuthorityInfoAccess) cert.getExtension(AuthorityInfoAccess.oid);
        } catch (X509ExtensionInitException ex) {
            LOGGER.error("", ex);
        }

        if (ext != null) {

            Enumeration descriptions = ext.getAccessDescriptions();

            Integer scr = 1;
            // Each access description produces a "[n]" line, a method line, a URL line and a blank
            // line, all using the platform line separator.
            while (descriptions.hasMoreElements()) {

                sb.append("[" + scr + "]").append(SystemUtils.LINE_SEPARATOR);
                AccessDescription description = (AccessDescription) descriptions.nextElement();

                String access = description.getAccessMethod().getID();
                // The two access-method OIDs matched here are shown as localized labels; any other
                // method appears as its dotted OID.
                if (access.equals("1.3.6.1.5.5.7.48.1")) {
                    access = BUNDLE.getString("Protokół stanu certyfikatu online");
                } else if (access.equals("1.3.6.1.5.5.7.48.2")) {
                    access = BUNDLE.getString("Urząd certyfikacji - wystawca");
                }

                sb.append(BUNDLE.getString("Metoda dostępu")).append("=").append(access).append(SystemUtils.LINE_SEPARATOR);
                sb.append(BUNDLE.getString("Adres URL")).append("=").append(description.getUriAccessLocation());
                sb.append(SystemUtils.LINE_SEPARATOR).append(SystemUtils.LINE_SEPARATOR);

                scr++;
            }

            return sb.toString();
        }

        return sb.toString();
    }

    /**
     * cert must be non-null. The subject principal goes through the fallback chain in
     * getPrincipalFriendlyName.
     */
    public static String getSubjectFriendlyName(X509Certificate cert) {
        X500Principal subjectX500Principal = cert.getSubjectX500Principal();
        return getPrincipalFriendlyName(subjectX500Principal);
    }

    /**
     * Same fallback as getSubjectFriendlyName, applied to the issuer principal.
     */
    public static String getIssuerFriendlyName(X509Certificate cert) {
        X500Principal issuerX500Principal = cert.getIssuerX500Principal();
        return getPrincipalFriendlyName(issuerX500Principal);
    }

    /**
     * Prefers the pseudonym, prefixed with its localized label, then the common name, and finally
     * the full principal string when both are blank.
     */
    private static String getPrincipalFriendlyName(X500Principal p) {
        String fn = "";
        fn = PrincipalUtils.getElementsValues(p, ObjectID.pseudonym);
        if (StringUtils.isNotBlank(fn)) {
            fn = BUNDLE.getString("Pseudonim") + ": " + fn;
        }
        if (StringUtils.isBlank(fn)) {
            fn = PrincipalUtils.getElementsValues(p, ObjectID.commonName);
        }
        if (StringUtils.isBlank(fn)) {
            fn = p.toString();
        }

        return fn;

    }

    /**
     * The certificate key must be an RSA key, or the cast throws ClassCastException. The PKCS#1
     * encoding is passed to ASN1Utils.getValueFromTLV; a CodingException is logged and yields
     * null.
     */
    public static byte[] getPkcs1PublicKeyV(X509Certificate cert) {
        RSAPublicKey rsaPublicKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
        try {
            return ASN1Utils.getValueFromTLV(rsaPublicKey.encode());
        } catch (CodingException e) {
            LOGGER.error("", e);
            return null;
        }
    }

    /**
     * Returns the complete PKCS#1 encoding of the key, with the same RSA-only precondition as
     * getPkcs1PublicKeyV.
     */
    public static byte[] getPkcs1PublicKeyTLV(X509Certificate cert) {
        RSAPublicKey rsaPublicKey = new RSAPublicKey((java.security.interfaces.RSAPublicKey) cert.getPublicKey());
        return rsaPublicKey.encode();
    }
    
    /**
     * Walks every value of every subject directory attribute and returns, as text, the role name
     * of the first Role value that has one. A missing extension, no such value, or any exception
     * during conversion, casting or decoding gives null after logging.
     */
    public static String getRoleName(X509Certificate cert)
    {
        try
        {
            iaik.x509.X509Certificate ic = CertificateUtils.convert(cert);
            SubjectDirectoryAttributes directoryAttrs = (SubjectDirectoryAttributes) ic.getExtension(SubjectDirectoryAttributes.oid);
            if (null != directoryAttrs)
            {
                Attribute attrs[] = directoryAttrs.getAttributes();
                for (int i = 0; i < attrs.length; i++)
                {
                    AttributeValue values[] = attrs[i].getAttributeValues();
                    for (int j = 0; j < values.length; j++)
                    {
                        AttributeValue value = values[j];
                        if (value.getAttributeType().equals(Role.oid))
                        {
                            Role role = new Role(value.toASN1Object());
                            GeneralName roleName = role.getRoleName();
                            if (null != roleName)
                            {
                                return roleName.getName().toString();
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }
        return null;
    }
    
    /**
     * Collects, in encounter order, the names of every role authority in every Role value of the
     * subject directory attributes extension. An exception is logged, and the names gathered
     * before it are still returned; if nothing is found, the result is an empty array.
     */
    public static String [] getRoleAuthorityNames(X509Certificate cert)
    {
        List<String> names = new ArrayList<String>();
        try
        {
            iaik.x509.X509Certificate ic = CertificateUtils.convert(cert);
            SubjectDirectoryAttributes directoryAttrs = (SubjectDirectoryAttributes) ic.getExtension(SubjectDirectoryAttributes.oid);
            if (null != directoryAttrs)
            {
                Attribute attrs[] = directoryAttrs.getAttributes();
                for (int i = 0; i < attrs.length; i++)
                {
                    AttributeValue values[] = attrs[i].getAttributeValues();
                    for (int j = 0; j < values.length; j++)
                    {
                        AttributeValue value = values[j];
                        if (value.getAttributeType().equals(Role.oid))
                        {
                            Role role = new Role(value.toASN1Object());
                            GeneralNames roleAuthorityCand = role.getRoleAuthority();
                            if (null != roleAuthorityCand)
                            {
                                Enumeration namesEnum = roleAuthorityCand.getNames();
                                while (namesEnum.hasMoreElements())
                                {
                                    GeneralName name = (GeneralName) namesEnum.nextElement();
                                    names.add(name.getName().toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e)
        {
            LOGGER.error("", e);
        }
        return names.toArray(new String[0]);
    }
}
