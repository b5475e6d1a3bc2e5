/*
 * Models the outer signature-policy structure: a hash algorithm, the policy information and an
 * optional hash value. Construction decodes a sequence by position and builds SignPolicyInfo,
 * which in turn decodes the nested validation policy. toASN1Object reverses this, and toString
 * summarises it.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.asn1.structures.AlgorithmID;

import java.io.IOException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignaturePolicy extends ParentStructure {

	private AlgorithmID				signPolicyHashAlg	= null;

	private SignPolicyInfo			signPolicyInfo		= null;

	private byte					signPolicyHash[]	= null;


	public SignaturePolicy(ASN1Object derSignaturePolicy) throws CodingException {
		this.decode(derSignaturePolicy);
	}


	public AlgorithmID getSignPolicyHashAlg() {
		return signPolicyHashAlg;
	}


	public SignPolicyInfo getSignPolicyInfo() {
		return signPolicyInfo;
	}


	public byte[] getSignPolicyHash() {
		return signPolicyHash;
	}


	@Override
	public void decode(ASN1Object derDecodedObject) throws CodingException {
		int componentsNumber = derDecodedObject.countComponents();

		signPolicyHashAlg = new AlgorithmID(derDecodedObject.getComponentAt(0));

		signPolicyInfo = new SignPolicyInfo(derDecodedObject.getComponentAt(1));

		// The hash is read only when there are exactly three components. Otherwise signPolicyHash
		// stays null, and toASN1Object leaves it out.
		if (componentsNumber == 3) {
			try {
				// An IOException from getWholeValue is printed and rethrown as a CodingException
				// with the same message, so callers see only the ASN.1 error type.
				signPolicyHash = ((OCTET_STRING) derDecodedObject.getComponentAt(2)).getWholeValue();
			}
			catch (IOException e) {
				e.printStackTrace();
				throw new CodingException(e.getMessage());
			}
		}
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE derSignaturePolicy = new SEQUENCE();
		derSignaturePolicy.addComponent(signPolicyHashAlg.toASN1Object());
		derSignaturePolicy.addComponent(signPolicyInfo.toASN1Object());
		// Keeps the re-encoded sequence at two components when no hash was decoded.
		if (signPolicyHash != null) {
			derSignaturePolicy.addComponent(new OCTET_STRING(signPolicyHash));
		}
		return derSignaturePolicy;
	}


	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();

		result.append("\nsignPolicyHashAlg: ");
		result.append(signPolicyHashAlg.toString());

		result.append("\nsignPolicyInfo: ");
		result.append(signPolicyInfo.toString());

		// Only the hash length is printed, not its bytes.
		result.append("\nsignPolicyHash length: ");
		if (signPolicyHash != null) {
			result.append(signPolicyHash.length);
		} else {
			result.append("null");
		}

		return result.toString();
	}
}
