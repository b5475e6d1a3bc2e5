/*
 * Builds the rows of a certificate details table from an IAIK certificate. The constructor calls
 * one builder per field in a fixed order. A builder returns null when its field is absent, blank
 * or could not be read, and add drops those nulls, so such fields simply produce no row. Labels
 * are looked up by key in the inherited bundle. Multi-line extended values are joined with the
 * platform line separator, and binary values are shown through hex.
 */
package pl.pelritec.procertum.dialogs;

import iaik.x509.V3Extension;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CertificatePolicies;

import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.util.List;
import java.util.ResourceBundle;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.time.DateFormatUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import pl.pelritec.procertum.util.HexUtil;
import pl.pelritec.procertum.util.cert.CertificateInfoUtil;
import pl.pelritec.procertum.util.cert.CertificateUsage;

/**
 * Model wyświetlania pól certyfikatu w tabeli "Szczegóły". Each row is a Property whose plain value
 * is shown in the table and whose extended value is shown below it when the row is selected.
 * Extensions the certificate lacks give no row; a field that cannot be read is logged and left out.
 */
@SuppressWarnings("serial")
public class CertificateModel extends PropertyTableModel
{
    private static final Logger logger = LoggerFactory.getLogger(CertificateModel.class);

    private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss";


    public CertificateModel(X509Certificate certificate)
    {
        // Rejecting null up front gives a clear message instead of a NullPointerException from the
        // first getter call.
        if (certificate == null)
        {
            throw new IllegalArgumentException("certificate is null");
        }

        // The row order follows the order of the calls below.
        add(versionProperty(certificate));
        add(serialNumberProperty(certificate));
        add(signatureAlgorithmProperty(certificate));
        // The table cell shows the friendly issuer name, and the extended value lists the full
        // distinguished name one RDN per line.
        add(new Property(bundle.getString("Wystawca"), CertificateInfoUtil.getIssuerFriendlyName(certificate),
                principalLines(certificate.getIssuerX500Principal())));
        // Both validity dates use the 24-hour DATE_PATTERN, formatted by DateFormatUtils in the
        // JVM's default time zone.
        add(new Property(bundle.getString("Ważny od"), DateFormatUtils.format(certificate.getNotBefore(), DATE_PATTERN)));
        add(new Property(bundle.getString("certPropNotAfter"), DateFormatUtils.format(certificate.getNotAfter(), DATE_PATTERN)));
        add(new Property(bundle.getString("Podmiot"), CertificateInfoUtil.getSubjectFriendlyName(certificate),
                principalLines(certificate.getSubjectX500Principal())));
        add(publicKeyProperty(certificate));
        // textProperty returns null for blank text, so a certificate without this extension gives
        // no row rather than an empty one.
        add(textProperty("Typ certyfikatu", CertificateInfoUtil.getNetscapeCertTypeString(certificate)));
        add(textProperty("Punkt dystrybucji listy CRL", CertificateInfoUtil.getCRLDistributionPointsString(certificate)));
        add(authorityInfoAccessProperty(certificate));
        add(policiesProperty(certificate));
        add(basicConstraintsProperty(certificate));
        add(keyUsageProperty(certificate));
        add(extendedKeyUsageProperty(certificate));
        // This label is fixed text and must match the digest method used in the next row.
        add(new Property(bundle.getString("Algorytm odcisku palca"), "SHA1"));
        add(new Property(bundle.getString("Odcisk palca"), hex(certificate.getFingerprintSHA())));
    }


    /**
     * Builders signal "no row" by returning null, so callers never need their own null checks.
     */
    private void add(Property p)
    {
        if (p != null)
        {
            properties.add(p);
        }
    }


    private Property versionProperty(X509Certificate certificate)
    {
        return new Property(bundle.getString("Wersja"), "V" + certificate.getVersion());
    }


    private Property serialNumberProperty(X509Certificate certificate)
    {
        return new Property(bundle.getString("Numer seryjny"), CertificateInfoUtil.getSerialNumberString(certificate));
    }


    private Property signatureAlgorithmProperty(X509Certificate certificate)
    {
        String name = certificate.getSigAlgName();
        // The OID is kept beside the name because some algorithms have no known name.
        String oid = certificate.getSigAlgOID();
        // The extended value adds the OID, which identifies algorithms without a known name.
        return new Property(bundle.getString("Algorytm podpisu"), name, name + " (" + oid + ")");
    }


    /**
     * The value is the algorithm and key size, e.g. "RSA (2048 bit)"; the extended value adds the
     * DER encoding of the key in hex.
     */
    private Property publicKeyProperty(X509Certificate certificate)
    {
        PublicKey key = certificate.getPublicKey();
        // If the key cannot be obtained, the row is omitted.
        if (key == null)
        {
            return null;
        }
        String value = key.getAlgorithm();
        // keySize returns -1 for key types it does not handle, and the value then shows only the
        // algorithm name.
        int size = keySize(key);
        if (size > 0)
        {
            value += " (" + size + " bit)";
        }
        return new Property(bundle.getString("Klucz publiczny"), value,
                value + SystemUtils.LINE_SEPARATOR + hex(key.getEncoded()));
    }


    private static int keySize(PublicKey key)
    {
        if (key instanceof RSAPublicKey)
        {
            // RSA size is the modulus bit length, so a 2048-bit modulus shows "RSA (2048 bit)".
            return ((RSAPublicKey) key).getModulus().bitLength();
        }
        // DSA keys may have null parameters. The null check avoids a NullPointerException and
        // falls through to -1.
        if (key instanceof DSAPublicKey && ((DSAPublicKey) key).getParams() != null)
        {
            return ((DSAPublicKey) key).getParams().getP().bitLength();
        }
        if (key instanceof ECPublicKey)
        {
            // EC size is taken from the curve order, so a P-256 key reports 256.
            return ((ECPublicKey) key).getParams().getOrder().bitLength();
        }
        return -1;
    }


    private Property authorityInfoAccessProperty(X509Certificate certificate)
    {
        try
        {
            // Any runtime failure while formatting this extension is logged and the row is
            // dropped, so one malformed extension does not stop the model from being built.
            return textProperty("Dostęp do informacji o urzędzie", CertificateInfoUtil.getAuthorityInfoAccessString(certificate));
        }
        catch (RuntimeException e)
        {
            logger.error("", e);
            return null;
        }
    }


    private Property policiesProperty(X509Certificate certificate)
    {
        V3Extension ext = extension(certificate, CertificatePolicies.oid);
        // The instanceof test also rejects the null that extension returns when the extension is
        // absent or failed to parse.
        if (!(ext instanceof CertificatePolicies))
        {
            return null;
        }
        CertificatePolicies policies = (CertificatePolicies) ext;
        StringBuilder ids = new StringBuilder();
        // The table value is the policy OIDs joined by ", ", for example "1.2.3, 1.2.4" for two
        // policies. The formatter supplies the detailed text.
        for (int i = 0; i < policies.getPolicyInformation().length; i++)
        {
            if (i > 0)
            {
                ids.append(", ");
            }
            ids.append(policies.getPolicyInformation()[i].getPolicyIdentifier().getID());
        }
        return new Property(bundle.getString("Zasady certyfikatu"), ids.toString(),
                CertificatePolicyFormatter.formatPolicies(policies));
    }


    private Property basicConstraintsProperty(X509Certificate certificate)
    {
        V3Extension ext = extension(certificate, BasicConstraints.oid);
        if (!(ext instanceof BasicConstraints))
        {
            return null;
        }
        BasicConstraints bc = (BasicConstraints) ext;
        // ca() chooses between the certification-authority label and the end-entity label.
        String subjectType = bundle.getString("Typ podmiotu") + "=" + (bc.ca() ? bundle.getString("Urząd certyfikacji") : bundle.getString("Podmiot końcowy"));
        // A negative path length means no limit and shows the "Brak" label. A value of 0 shows
        // "=0".
        String pathLen = bundle.getString("Ograniczenie długości ścieżki") + "="
                + ((bc.getPathLenConstraint() >= 0) ? String.valueOf(bc.getPathLenConstraint()) : bundle.getString("Brak"));
        // The table cell joins both parts with a comma, and the extended value puts each part on
        // its own line.
        return new Property(bundle.getString("Podstawowe warunki ograniczające"), subjectType + ", " + pathLen,
                subjectType + SystemUtils.LINE_SEPARATOR + pathLen);
    }


    private Property keyUsageProperty(X509Certificate certificate)
    {
        try
        {
            // If the key usage bits cannot be parsed, a CertificateException is logged and the row
            // is left out. The extended key usage row below is handled the same way.
            return listProperty("Użycie klucza", CertificateUsage.getKeyUsageStrings(certificate));
        }
        catch (CertificateException e)
        {
            logger.error("", e);
            return null;
        }
    }


    private Property extendedKeyUsageProperty(X509Certificate certificate)
    {
        try
        {
            return listProperty("Rozszerzone użycie klucza", CertificateUsage.getExtendedKeyUsageStrings(certificate));
        }
        catch (CertificateException e)
        {
            logger.error("", e);
            return null;
        }
    }


    /**
     * A row for a list of descriptions: comma-separated in the table, one per line below it. An
     * empty or missing list gives no row.
     */
    private Property listProperty(String key, String[] entries)
    {
        // Both null and an empty array mean the extension is absent or has nothing to show.
        if (entries == null || entries.length == 0)
        {
            return null;
        }
        return new Property(bundle.getString(key), StringUtils.join(entries, ", "),
                StringUtils.join(entries, SystemUtils.LINE_SEPARATOR));
    }


    /**
     * A row for text that may run over several lines; blank text gives no row.
     */
    private Property textProperty(String key, String text)
    {
        if (StringUtils.isBlank(text))
        {
            return null;
        }
        String trimmed = text.trim();
        // Only '\n' is replaced in the single-line table value. The extended value keeps the
        // original line breaks.
        return new Property(bundle.getString(key), trimmed.replace('\n', ' '), trimmed);
    }


    private static V3Extension extension(X509Certificate certificate, iaik.asn1.ObjectID oid)
    {
        try
        {
            // The result is null when the certificate has no such extension. A parse failure is
            // logged and also returned as null, so callers treat it like an absent extension.
            return certificate.getExtension(oid);
        }
        catch (X509ExtensionInitException e)
        {
            logger.error("", e);
            return null;
        }
    }


    /**
     * One RDN per line, the most significant (e.g. C) first as the name is usually read.
     */
    private static String principalLines(X500Principal principal)
    {
        String name = principal.getName(X500Principal.RFC2253);
        try
        {
            // getRdns lists RDNs in reverse order of the RFC 2253 string. "CN=Test,O=Org,C=PL"
            // therefore yields C=PL, O=Org, CN=Test.
            List<Rdn> rdns = new LdapName(name).getRdns();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < rdns.size(); i++)
            {
                sb.append(rdns.get(i).toString());
                // The separator goes only between RDNs, so there is no trailing line break.
                if (i < rdns.size() - 1)
                {
                    sb.append(SystemUtils.LINE_SEPARATOR);
                }
            }
            return sb.toString();
        }
        catch (InvalidNameException e)
        {
            // A name LdapName cannot parse is shown as the single-line RFC 2253 string.
            return name;
        }
    }


    private static String hex(byte[] bytes)
    {
        // The bytes become upper-case hex and are then passed to addSpaces with a group size of 2.
        return pl.pelritec.procertum.util.StringUtils.addSpaces(HexUtil.bytesToHex(bytes).toUpperCase(), 2);
    }
}
