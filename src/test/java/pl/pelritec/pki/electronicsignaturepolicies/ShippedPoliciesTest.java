/*
 * Loads each policy resource named in FILES from the class path under policy/ and parses it into a
 * SignaturePolicy. For each file it checks the declared hash algorithm OID. It then checks that
 * the stored hash equals a SHA-256 digest of the re-encoded policy info, and it checks which
 * signed and unsigned attributes the signer rules mandate. Every assertion carries the file name
 * as its message, so a failure names the resource.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import iaik.asn1.ASN1;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;

import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Vector;

import org.junit.Test;

import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerRules;

/**
 * Loads every shipped .spol the way the etsi code does and checks its hash and mandated attributes.
 */
public class ShippedPoliciesTest {

    private static final String[] FILES = {"cades.spol", "cades_t.spol", "default_signing.spol",
            "default_signing_qualified.spol", "default_bes_verification.spol", "default_bes_verification_qualified.spol"};

    @Test
    public void shippedPoliciesLoadWithMatchingHash() throws Exception {
        for (String file : FILES) {
            InputStream is = getClass().getClassLoader().getResourceAsStream("policy/" + file);
            assertNotNull(file, is);
            // The whole resource is read as one ASN.1 object, so the stream is read before close()
            // is called.
            SignaturePolicy policy = new SignaturePolicy(new ASN1(is).toASN1Object());
            is.close();

            assertEquals(file, "2.16.840.1.101.3.4.2.1", policy.getSignPolicyHashAlg().getAlgorithm().getID());
            // The digest is taken over the DER that toASN1Object rebuilds, not over the raw file
            // bytes, so the check fails if re-encoding does not reproduce the bytes that were
            // hashed.
            byte[] info = DerCoder.encode(policy.getSignPolicyInfo().toASN1Object());
            assertArrayEquals(file, MessageDigest.getInstance("SHA-256").digest(info), policy.getSignPolicyHash());

            // The mandated attributes sit several levels down in the policy info, and each getter
            // in this chain must return a non-null object for the test to reach them.
            SignerRules rules = policy.getSignPolicyInfo().getSignatureValidationPolicy().getCommonRules()
                    .getSignerAndVerifierRules().getSignerRules();
            Vector signed = rules.getMandatedSignedAttr().getObjectsIDs();
            assertEquals(file, true, signed.contains(ObjectID.signingCertificate));
            Vector unsigned = rules.getMandatedUnsignedAttr().getObjectsIDs();
            // Only cades_t.spol must mandate exactly one unsigned attribute, the OID below; every
            // other file must mandate none.
            if (file.equals("cades_t.spol")) {
                assertEquals(1, unsigned.size());
                assertEquals(new ObjectID("1.2.840.113549.1.9.16.2.14"), unsigned.get(0));
            } else {
                assertEquals(file, 0, unsigned.size());
            }
        }
    }
}
