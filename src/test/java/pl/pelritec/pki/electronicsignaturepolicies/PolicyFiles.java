package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.DerCoder;
import iaik.asn1.ENUMERATED;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.ObjectID;
import iaik.asn1.SEQUENCE;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.Name;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * Writes the ETSI TR 102 272 signature policies shipped in src/main/resources/policy
 * (run once: main(outDir)). Each policy is built as ASN.1, read back through
 * {@link SignaturePolicy} and written from its toASN1Object(); signPolicyHash is the SHA-256
 * of the DER encoding of signPolicyInfo.
 */
public class PolicyFiles {

    static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
    static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    static final String SIGNING_TIME = "1.2.840.113549.1.9.5";
    static final String SIGNING_CERTIFICATE = "1.2.840.113549.1.9.16.2.12";
    static final String SIGNATURE_TIME_STAMP = "1.2.840.113549.1.9.16.2.14";

    static final String DATE = "20260101000000Z";

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        // signing policies: BES attributes plus signingTime, no revocation check while signing
        write(dir, "cades.spol", "2.999.2.1", "CAdES-BES signature", true, false, 4);
        write(dir, "cades_t.spol", "2.999.2.2", "CAdES-T signature (signature time-stamp required)", true, true, 4);
        write(dir, "default_signing.spol", "2.999.2.3", "Default signing policy", true, false, 4);
        write(dir, "default_signing_qualified.spol", "2.999.2.4", "Default signing policy, qualified certificates", true, false, 4);
        // verification policies: BES attributes only, CRL check of the signer path
        write(dir, "default_bes_verification.spol", "2.999.2.5", "Default CAdES-BES verification policy", false, false, 0);
        write(dir, "default_bes_verification_qualified.spol", "2.999.2.6", "Default CAdES-BES verification policy, qualified certificates", false, false, 0);
    }

    static void write(File dir, String file, String oid, String text, boolean signingTime, boolean timeStamp,
            int revReq) throws Exception {
        SEQUENCE signed = seq(new ObjectID(CONTENT_TYPE), new ObjectID(MESSAGE_DIGEST), new ObjectID(SIGNING_CERTIFICATE));
        if (signingTime) {
            signed.addComponent(new ObjectID(SIGNING_TIME));
        }
        SEQUENCE unsigned = new SEQUENCE();
        if (timeStamp) {
            unsigned.addComponent(new ObjectID(SIGNATURE_TIME_STAMP));
        }
        // mandatedCertificateRef signerOnly(1), mandatedCertificateInfo signerOnly(1)
        SEQUENCE signerRules = seq(signed, unsigned, tag(0, new ENUMERATED(1)), tag(1, new ENUMERATED(1)));
        SEQUENCE verifierRules = seq(new SEQUENCE());
        SEQUENCE certRevReq = seq(seq(new ENUMERATED(revReq)), tag(0, seq(new ENUMERATED(revReq))));
        // no trust points: any root the certificate store can build a path to
        SEQUENCE signingCertTrust = seq(new SEQUENCE(), certRevReq);
        // ttsRevReq only (noCheck = the signer rules apply); TSA trust points fall back to the signer's
        SEQUENCE ttsRevReq = seq(seq(new ENUMERATED(4)), tag(0, seq(new ENUMERATED(4))));
        SEQUENCE commonRules = seq(tag(0, seq(signerRules, verifierRules)), tag(1, signingCertTrust),
                tag(2, seq(tag(1, ttsRevReq))));
        SEQUENCE validationPolicy = seq(seq(new GeneralizedTime(DATE)), commonRules, new SEQUENCE());

        Name issuer = new Name();
        issuer.addRDN(ObjectID.commonName, "Local signature policy");
        SEQUENCE info = seq(new ObjectID(oid), new GeneralizedTime(DATE),
                new GeneralNames(new GeneralName(GeneralName.directoryName, issuer)).toASN1Object(),
                new UTF8String(text), validationPolicy);

        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DerCoder.encode(info));
        SignaturePolicy policy = new SignaturePolicy(seq(AlgorithmID.sha256.toASN1Object(), info, new OCTET_STRING(hash)));
        FileOutputStream out = new FileOutputStream(new File(dir, file));
        try {
            out.write(DerCoder.encode(policy.toASN1Object()));
        } finally {
            out.close();
        }
    }

    static SEQUENCE seq(ASN1Object... items) {
        SEQUENCE seq = new SEQUENCE();
        for (ASN1Object item : items) {
            seq.addComponent(item);
        }
        return seq;
    }

    static CON_SPEC tag(int tag, ASN1Object value) {
        return new CON_SPEC(tag, value, false);
    }
}
