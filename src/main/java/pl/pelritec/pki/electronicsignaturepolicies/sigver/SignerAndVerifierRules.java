/*
 * Splits a two-component SEQUENCE into SignerRules at index 0 and VerifierRules at index 1, and
 * rebuilds the SEQUENCE from them in that order. Each part decodes its own nested structure in its
 * constructor, so a CodingException from either part comes out of this constructor.
 */
package pl.pelritec.pki.electronicsignaturepolicies.sigver;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignerAndVerifierRules extends ParentStructure {
    private SignerRules signerRules;
    private VerifierRules verifierRules;

    public SignerAndVerifierRules(ASN1Object aSN1Object) throws CodingException {
        decode(aSN1Object);
    }

    public SignerRules getSignerRules() {
        return signerRules;
    }

    public VerifierRules getVerifierRules() {
        return verifierRules;
    }

    public void decode(ASN1Object aSN1Object) throws CodingException {
        signerRules = new SignerRules(aSN1Object.getComponentAt(0));
        verifierRules = new VerifierRules(aSN1Object.getComponentAt(1));
    }

    /**
     * Both part encoders declare CodingException, which is why this method declares it too.
     */
    public ASN1Object toASN1Object() throws CodingException {
        SEQUENCE sequence = new SEQUENCE();
        sequence.addComponent(signerRules.toASN1Object());
        sequence.addComponent(verifierRules.toASN1Object());
        return sequence;
    }

    public String toString() {
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("\nsignerRules: ");
        stringBuffer.append(signerRules.toString());
        stringBuffer.append("\nverifierRules: ");
        stringBuffer.append(verifierRules.toString());

        return stringBuffer.toString();
    }
}
