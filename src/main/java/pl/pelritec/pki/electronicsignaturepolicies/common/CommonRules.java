/*
 * Decodes and encodes the common rules: a SEQUENCE made only of optional context-tagged components
 * [0] to [5], each handed to the matching nested rule or condition type. decode fills one field
 * per tag, toASN1Object wraps each non-null field back under its tag in ascending order, and
 * toString prints every field or null. There is no mandatory leading element, so the loop starts
 * at component 0 and an empty SEQUENCE is valid input.
 */
package pl.pelritec.pki.electronicsignaturepolicies.common;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.alg.AlgorithmConstraintSet;
import pl.pelritec.pki.electronicsignaturepolicies.attrs.AttributeTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.signing.SigningCertTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.sigver.SignerAndVerifierRules;
import pl.pelritec.pki.electronicsignaturepolicies.ts.TimestampTrustCondition;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CommonRules extends ParentStructure {
    /**
     * Each field is null when its tag was absent, and a null field is left out of the encoding.
     */
    private SignerAndVerifierRules signerAndVerifierRules = null;
    private SigningCertTrustCondition signingCertTrustCondition = null;
    private TimestampTrustCondition timestampTrustCondition = null;
    private AttributeTrustCondition attributeTrustCondition = null;
    private AlgorithmConstraintSet algorithmConstraintSet = null;
    private SignPolExtensions signPolExtensions = null;

    /**
     * Leaves every field null, so toASN1Object on such an instance yields an empty SEQUENCE.
     */
    public CommonRules() {
    }

    public CommonRules(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * A null return means the decoded input had no [0] component.
     */
    public SignerAndVerifierRules getSignerAndVerifierRules() {
        return this.signerAndVerifierRules;
    }

    public SigningCertTrustCondition getSigningCertTrustCondition() {
        return this.signingCertTrustCondition;
    }

    public TimestampTrustCondition getTimestampTrustCondition() {
        return this.timestampTrustCondition;
    }

    /**
     * Fields are not cleared first, so a second call keeps values for tags the new input lacks.
     */
    public void decode(ASN1Object obj) throws CodingException {
        int count = obj.countComponents();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                // Every component must be a CON_SPEC; any other ASN.1 type throws
                // ClassCastException.
                CON_SPEC conSpec = (CON_SPEC) obj.getComponentAt(i);
                // The tag number picks the field, so input order does not matter, a repeated tag
                // replaces the earlier value, and tags outside 0 to 5 are ignored. Example: on a
                // fresh instance, {[2] a, [0] b} sets timestampTrustCondition, then
                // signerAndVerifierRules, and leaves the other fields null.
                if (conSpec.getAsnType().getTag() == 0) {
                    this.signerAndVerifierRules = new SignerAndVerifierRules((ASN1Object) conSpec.getValue());
                    continue;
                }
                if (conSpec.getAsnType().getTag() == 1) {
                    this.signingCertTrustCondition = new SigningCertTrustCondition((ASN1Object) conSpec.getValue());
                    continue;
                }
                if (conSpec.getAsnType().getTag() == 2) {
                    this.timestampTrustCondition = new TimestampTrustCondition((ASN1Object) conSpec.getValue());
                    continue;
                }
                if (conSpec.getAsnType().getTag() == 3) {
                    this.attributeTrustCondition = new AttributeTrustCondition((ASN1Object) conSpec
                            .getValue());
                    continue;
                }
                if (conSpec.getAsnType().getTag() == 4) {
                    this.algorithmConstraintSet = new AlgorithmConstraintSet((ASN1Object) conSpec
                            .getValue());
                    continue;
                }
                if (conSpec.getAsnType().getTag() == 5) {
                    this.signPolExtensions = new SignPolExtensions((ASN1Object) conSpec.getValue());
                    continue;
                }
            }
        }
    }

    /**
     * Emits present fields in tag order 0 to 5, so decoding {[2] a, [0] b} and encoding again puts
     * [0] before [2].
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        if (this.signerAndVerifierRules != null) {
            // The false argument selects explicit tagging, so the child's full encoding sits
            // inside [0]; this matches decode, which passes conSpec.getValue() on as the child.
            CON_SPEC con_spec_0 = new CON_SPEC(0, this.signerAndVerifierRules.toASN1Object(), false);
            seq.addComponent(con_spec_0);
        }
        if (this.signingCertTrustCondition != null) {
            CON_SPEC con_spec_1 = new CON_SPEC(1, this.signingCertTrustCondition.toASN1Object(), false);
            seq.addComponent(con_spec_1);
        }
        if (this.timestampTrustCondition != null) {
            CON_SPEC con_spec_2 = new CON_SPEC(2, this.timestampTrustCondition.toASN1Object(), false);
            seq.addComponent(con_spec_2);
        }
        if (this.attributeTrustCondition != null) {
            CON_SPEC con_spec_3 = new CON_SPEC(3, this.attributeTrustCondition.toASN1Object(), false);
            seq.addComponent(con_spec_3);
        }
        if (this.algorithmConstraintSet != null) {
            CON_SPEC con_spec_4 = new CON_SPEC(4, this.algorithmConstraintSet.toASN1Object(), false);
            seq.addComponent(con_spec_4);
        }
        if (this.signPolExtensions != null) {
            CON_SPEC con_spec_5 = new CON_SPEC(5, this.signPolExtensions.toASN1Object(), false);
            seq.addComponent(con_spec_5);
        }
        return (ASN1Object) seq;
    }

    @Override
    public String toString() {
        // Every field is printed on its own line, with absent ones shown as the word null.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nsignerAndVerifierRules: ");
        if (this.signerAndVerifierRules != null) {
            buffer.append(this.signerAndVerifierRules.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nsigningCertTrustCondition: ");
        if (this.signingCertTrustCondition != null) {
            buffer.append(this.signingCertTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\ntimeStampTrustCondition: ");
        if (this.timestampTrustCondition != null) {
            buffer.append(this.timestampTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nattributeTrustCondition: ");
        if (this.attributeTrustCondition != null) {
            buffer.append(this.attributeTrustCondition.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nalgorithmConstraintSet: ");
        if (this.algorithmConstraintSet != null) {
            buffer.append(this.algorithmConstraintSet.toString());
        } else {
            buffer.append("null");
        }
        buffer.append("\nsignPolExtenstions: ");
        if (this.signPolExtensions != null) {
            buffer.append(this.signPolExtensions.toString());
        } else {
            buffer.append("null");
        }
        return buffer.toString();
    }
}
