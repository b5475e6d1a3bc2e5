/*
 * Decodes and re-encodes one commitment rule. The input is an ASN.1 SEQUENCE whose first component
 * holds the selected commitment types and whose later components are context-tagged values [0] to
 * [5]. The constructor runs decode, which passes each tagged inner object to the matching nested
 * type's constructor, so decoding cascades down the tree. toASN1Object reverses this: it asks each
 * present child for its own ASN1Object and wraps it in the same tag.
 */
package pl.pelritec.pki.electronicsignaturepolicies.commitment;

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

public class CommitmentRule extends ParentStructure {
    /**
     * Mandatory part, always taken from component 0 of the decoded SEQUENCE.
     */
    private SelectedCommitmentTypes selectedCommitmentTypes;
    /**
     * This and the following fields are optional; null means the matching tag was absent, and a
     * null field stays out of the encoding.
     */
    private SignerAndVerifierRules signerAndVerifierRules = null;
    private SigningCertTrustCondition signingCertTrustCondition = null;
    private TimestampTrustCondition timestampTrustCondition = null;
    private AttributeTrustCondition attributeTrustCondition = null;
    private AlgorithmConstraintSet algorithmConstraintSet = null;
    private SignPolExtensions signPolExtensions = null;

    /**
     * This is the only constructor, so every instance is built from an ASN1Object, and
     * selectedCommitmentTypes is set once construction succeeds.
     */
    public CommitmentRule(ASN1Object obj) throws CodingException {
        decode(obj);
    }

    /**
     * Fields are not reset first, so calling decode again on the same instance keeps earlier
     * values for tags the new input lacks.
     */
    public void decode(ASN1Object obj) throws CodingException {
        int count = obj.countComponents();
        // Component 0 is read without checking count, so the input must hold at least this
        // element.
        this.selectedCommitmentTypes = new SelectedCommitmentTypes(obj.getComponentAt(0));
        for (int i = 1; i < count; i++) {
            // Every later component is cast to CON_SPEC, so an untagged element after the first
            // one raises ClassCastException rather than CodingException.
            CON_SPEC conSpec = (CON_SPEC) obj.getComponentAt(i);
            // The tag number alone picks the field, so tags may arrive in any order, a repeated
            // tag overwrites the earlier value, and other tags are skipped without error. Example:
            // components {types, [1] x, [4] y} give count 3, the loop visits i=1 and i=2, and only
            // signingCertTrustCondition and algorithmConstraintSet are set.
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

    /**
     * Writes the mandatory part first, then each present optional part in ascending tag order 0 to
     * 5, whatever order decode saw them in, so a decode and encode round trip can reorder the
     * tagged components.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE seq = new SEQUENCE();
        seq.addComponent(this.selectedCommitmentTypes.toASN1Object());
        if (this.signerAndVerifierRules != null) {
            // The false argument selects explicit tagging, so the child's full encoding sits
            // inside the [0] wrapper; this matches decode, which reads the inner object through
            // getValue.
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
        // Each optional part prints its label and then its own toString or the word null, so the
        // output shows which tags were present.
        StringBuffer buffer = new StringBuffer();
        buffer.append("\nselCommitmentTypes: ");
        buffer.append(this.selectedCommitmentTypes.toString());
        buffer.append("\tsignerAndVerifierRules: ");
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
