/*
 * Loads six XAdES signature policy resources from the classpath through XMLSignaturePolicy and
 * checks the JAXB-bound rule tree each one produces. The checks cover the identifier prefix,
 * digest and algorithm, the mandated signed and unsigned properties, the revocation requirement
 * for the end certificate and an empty commitment rule list. The expectations depend on the file
 * name: only xades_t.xml must mandate the time-stamp property, and names containing "verification"
 * require a CRL check while the others require none.
 */
package pl.pelritec.procertum.unixades.policy.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.List;

import javax.xml.bind.JAXBContext;

import org.junit.Test;

import pl.pelritec.procertum.unixades.policy.XMLSignaturePolicy;

public class PolicyBindingTest {

    /**
     * Resource names under policy/ on the classpath; the assertions below branch on substrings of
     * these names.
     */
    private static final String[] POLICIES = { "xades.xml", "xades_t.xml", "default_signing.xml",
            "default_signing_qualified.xml", "default_bes_verification.xml",
            "default_bes_verification_qualified.xml" };

    private static final String TIME_STAMP = "1.2.840.113549.1.9.16.2.14";

    @Test
    public void policiesUnmarshal() throws Exception {
        // Building the ObjectFactory and a JAXBContext for the package shows the binding classes
        // load before any document is parsed.
        assertNotNull(new ObjectFactory().createSignaturePolicy());
        assertNotNull(JAXBContext.newInstance("pl.pelritec.procertum.unixades.policy.xml"));
        for (String name : POLICIES) {
            InputStream in = getClass().getClassLoader().getResourceAsStream("policy/" + name);
            assertNotNull(name, in);
            XMLSignaturePolicy policy = new XMLSignaturePolicy(in);
            SignPolicyInfoType info = policy.getSignPolicyInfo();
            assertNotNull(name, info);
            assertTrue(name, info.getSignPolicyIdentifier().getIdentifier().getValue().startsWith("2.999.1."));
            assertNotNull(name, policy.getSignPolicyDigest());
            assertNotNull(name, policy.getSignPolicyDigestAlg());
            CommonRulesType rules = info.getSignatureValidationPolicy().getCommonRules();
            SignerRulesType signer = rules.getSignerAndVerifierRules().getSignerRules();
            assertTrue(name, signer.getMandatedSignedQProperties().getQPropertyID()
                    .contains("1.2.840.113549.1.9.16.2.12"));
            List<String> unsigned = signer.getMandatedUnsignedQProperties().getQPropertyID();
            // Compares two booleans: for xades_t.xml the time stamp must be listed, and for every
            // other file it must be absent.
            assertEquals(name, name.equals("xades_t.xml"), unsigned.contains(TIME_STAMP));
            EnuRevReqType rev = rules.getSigningCertTrustCondition().getSignerRevReq().getEndRevReq().getEnuRevReq();
            // For example, default_bes_verification.xml expects CLRCHECK and default_signing.xml
            // expects NOCHECK.
            assertEquals(name, name.contains("verification") ? EnuRevReqType.CLRCHECK : EnuRevReqType.NOCHECK, rev);
            assertEquals(name, 0, info.getSignatureValidationPolicy().getCommitmentRules().getCommitmentRule().size());
            assertTrue(name, policy.getContent().length > 0);
        }
    }
}
