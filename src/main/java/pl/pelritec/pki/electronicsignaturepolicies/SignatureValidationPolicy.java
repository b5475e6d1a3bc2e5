/*
 * Decodes and re-encodes the validation part of a signature policy: a signing period, common
 * rules, commitment rules and optional extensions, read by position from a sequence. Each part is
 * built by its own class's constructor, which decodes it in turn. Only the two rule sets have
 * getters; the signing period and extensions are reached only through toASN1Object and toString.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.commitment.CommitmentRules;
import pl.pelritec.pki.electronicsignaturepolicies.common.CommonRules;
import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignatureValidationPolicy extends ParentStructure {

	private SigningPeriod			signingPeriod;

	private CommonRules				commonRules;

	private CommitmentRules			commitmentRules;

	private SignPolExtensions		extensions	= null;


	public SignatureValidationPolicy(ASN1Object derSignatureValidationPolicy) throws CodingException {
		this.decode(derSignatureValidationPolicy);
	}


	public CommonRules getCommonRules() {
		return commonRules;
	}


	public CommitmentRules getCommitmentRules() {
		return commitmentRules;
	}


	@Override
	public void decode(ASN1Object derDecodedObject) throws CodingException {
		int componentsNumber = derDecodedObject.countComponents();

		signingPeriod = new SigningPeriod(derDecodedObject.getComponentAt(0));

		commonRules = new CommonRules(derDecodedObject.getComponentAt(1));

		commitmentRules = new CommitmentRules(derDecodedObject.getComponentAt(2));

		// Extensions are present only when the sequence has exactly four components. Otherwise the
		// field stays null, and toASN1Object writes three components.
		if (componentsNumber == 4) {
			extensions = new SignPolExtensions(derDecodedObject.getComponentAt(3));
		}
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE derSignatureValidationPolicy = new SEQUENCE();
		// The order must match decode, which reads by position: period, common rules, commitment
		// rules, then extensions.
		derSignatureValidationPolicy.addComponent(signingPeriod.toASN1Object());
		derSignatureValidationPolicy.addComponent(commonRules.toASN1Object());
		derSignatureValidationPolicy.addComponent(commitmentRules.toASN1Object());
		if (extensions != null) {
			derSignatureValidationPolicy.addComponent(extensions.toASN1Object());
		}
		return derSignatureValidationPolicy;
	}


	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("\nsigningPeriod: ");
		result.append(signingPeriod.toString());
		result.append("\ncommonRules: ");
		result.append(commonRules.toString());
		result.append("\ncommitmentRules: ");
		result.append(commitmentRules.toString());
		result.append("\nsignPolExtenstions: ");
		// Absent extensions print as "null", so the label is always followed by a value.
		if (extensions != null) {
			result.append(extensions.toString());
		} else {
			result.append("null");
		}
		return result.toString();
	}

}
