/*
 * Turns an X.509 certificate-policies extension into indented, multi-line text, with labels taken
 * from the Messages bundle. formatPolicies numbers each policy entry and passes it to
 * formatPolicyInformation. That method writes the policy identifier, numbers each qualifier as
 * [policy,qualifier] and hands it to formatQualifier, which picks the CPS URI layout or the user
 * notice layout. The nesting level is passed down and raised at each step, and indent turns every
 * level into two leading spaces.
 */
package pl.pelritec.procertum.dialogs;

import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.x509.extensions.CertificatePolicies;

import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.commons.lang.StringUtils;

class CertificatePolicyFormatter
{
    /**
     * Keys are the literal label texts, and ResourceBundle.getString throws
     * MissingResourceException for any key the bundle lacks.
     */
    private static final ResourceBundle messages = ResourceBundle.getBundle("pl/pelritec/procertum/dialogs/Messages");


    /**
     * Expects a non-null extension. Each entry becomes a block "[n] <label>:" followed by its
     * formatted body, and each block ends in a newline; with two policies the text starts "[1]
     * ..." and later has "[2] ...".
     */
    public static String formatPolicies(CertificatePolicies policies)
    {
        StringBuffer buffer = new StringBuffer();

        PolicyInformation[] pis = policies.getPolicyInformation();

        for (int i = 0; i < pis.length; i++)
        {
            buffer.append("[" + (i + 1) + "] " + messages.getString("Zasady certyfikatu") + ":");
            // The loop index is passed on so that qualifier labels carry this policy's 1-based
            // number, and the body starts one level (two spaces) in.
            buffer.append("\n" + formatPolicyInformation(pis[i], i, 1) + "\n");
        }

        return buffer.toString();
    }


    /**
     * Only the start of txt is indented, so any text after an embedded newline stays at column
     * zero. Level 0 returns txt as is, and level 3 adds six spaces.
     */
    private static String indent(String txt, int level)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < level; i++)
        {
            buffer.append("  ");
        }
        buffer.append(txt);

        return buffer.toString();
    }


    private static String formatPolicyInformation(PolicyInformation pi, int piIteration, int level)
    {
        StringBuffer buffer = new StringBuffer();

        // The identifier line has no trailing newline; every later line is added with a leading
        // "\n", so the result never ends in a newline.
        buffer.append(indent(messages.getString("Identyfikator polityki") + ": " + pi.getPolicyIdentifier().getID(), level));

        PolicyQualifierInfo[] pqis = pi.getPolicyQualifiers();
        // When the policy has no qualifiers, only the identifier line is returned.
        if (pqis != null)
        {
            for (int i = 0; i < pqis.length; i++)
            {
                // For example, the second qualifier of the first policy is labelled "[1,2]". The
                // label sits at the same level as the identifier, and the qualifier body goes one
                // level deeper.
                buffer.append("\n" + indent("[" + (piIteration + 1) + "," + (i + 1) + "] " + messages.getString("Informacje kwalifikatora zasad") + ":", level));
                buffer.append("\n" + formatQualifier(pqis[i], level + 1));
            }
        }

        return buffer.toString();
    }


    private static String formatCpsUri(String cpsUri, int level)
    {
        StringBuffer buffer = new StringBuffer();

        // The "\n" sits inside the indented text, while the next line appends its ":\n" after
        // indent, so both labels begin at the same level and the URI sits one level below them.
        buffer.append(indent(messages.getString("Identyfikator kwalifikatora zasad") + "=" + messages.getString("URI polityki certyfikacji") + "\n", level));

        buffer.append(indent(messages.getString("Kwalifikator"), level) + ":\n");
        buffer.append(indent(cpsUri, level + 1));

        return buffer.toString();
    }


    /**
     * The notice-reference block appears only when an organization or notice numbers are present.
     * The explicit text is written on its own, at the same depth as the notice reference.
     */
    private static String formatUserNotice(PolicyQualifierInfo pqi, int level)
    {
        StringBuffer buffer = new StringBuffer();

        buffer.append(indent(messages.getString("Identyfikator kwalifikatora zasad") + "=" + messages.getString("Powiadomienie użytkownika") + "\n", level));

        buffer.append(indent(messages.getString("Kwalifikator") + ":", level));

        if ((pqi.getOrganization() != null) || (pqi.getNoticeNumbers() != null))
        {
            buffer.append("\n" + indent(messages.getString("Odwołanie do uwagi") + ":", level + 1));

            if (pqi.getOrganization() != null)
            {
                buffer.append("\n" + indent(messages.getString("Organizacja") + ":\n", level + 2));
                buffer.append(indent(pqi.getOrganization().getValue().toString(), level + 3));
            }

            if (pqi.getNoticeNumbers() != null)
            {
                buffer.append("\n" + indent(messages.getString("Numer uwagi") + ":\n", level + 2));

                int[] noteNumbers = pqi.getNoticeNumbers();
                List<String> notes = new ArrayList<String>();
                // Each int becomes a String so that StringUtils.join can list the numbers; for
                // example {1, 3} becomes "1, 3".
                for (int unit : noteNumbers)
                {
                    notes.add("" + unit);
                }

                buffer.append(indent(StringUtils.join(notes, ", "), level + 3));
            }
        }

        if (pqi.getExplicitText() != null)
        {
            buffer.append("\n" + indent(messages.getString("Tekst uwagi") + ":\n", level + 1));
            buffer.append(indent(pqi.getExplicitText().getValue().toString(), level + 2));
        }

        return buffer.toString();
    }


    /**
     * Any qualifier without a CPS URI is formatted as a user notice.
     */
    private static String formatQualifier(PolicyQualifierInfo pqi, int level)
    {
        StringBuffer buffer = new StringBuffer();

        String cpsUri = pqi.getCPSuri();
        if (cpsUri != null)
        {
            buffer.append(formatCpsUri(cpsUri, level));
        }
        else
        {
            buffer.append(formatUserNotice(pqi, level));
        }

        return buffer.toString();
    }

}
