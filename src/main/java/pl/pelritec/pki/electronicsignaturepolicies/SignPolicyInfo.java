/*
 * Holds the signing-policy information of an electronic signature policy and converts it back to
 * an ASN.1 SEQUENCE. The constructor decodes at once, reading components by position: identifier,
 * issue date, issuer names, field of application, the nested validation policy and optional
 * extensions. toASN1Object writes the same fields in the same order, and toString renders each
 * field on its own line.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.BMPString;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.PrintableString;
import iaik.asn1.SEQUENCE;
import iaik.asn1.T61String;
import iaik.asn1.UNIString;
import iaik.asn1.UTF8String;
import iaik.asn1.structures.GeneralNames;

import pl.pelritec.pki.electronicsignaturepolicies.signature.SignPolExtensions;
import pl.pelritec.pki.electronicsignaturepolicies.string.DirectoryString;
import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SignPolicyInfo extends ParentStructure {

	private ObjectID				policyIdentifier;

	private GeneralizedTime			dateOfIssue;

	private GeneralNames			policyIssuerName;

	private DirectoryString			fieldOfApplication;

	private SignatureValidationPolicy signatureValidationPolicy;

	/**
	 * Null means absent: toASN1Object then leaves it out and toString prints "null".
	 */
	private SignPolExtensions		extensions	= null;


	public SignPolicyInfo(ASN1Object derSignPolicyInfo) throws CodingException {
		this.decode(derSignPolicyInfo);
	}


	public ObjectID getSignPolicyIdentifier() {
		return policyIdentifier;
	}


	public GeneralNames getPolicyIssuerName() {
		return policyIssuerName;
	}


	public SignatureValidationPolicy getSignatureValidationPolicy() {
		return signatureValidationPolicy;
	}


	@Override
	public void decode(ASN1Object derDecodedObject) throws CodingException {
		// Components are read by fixed position. A component of a different ASN.1 type makes its
		// cast throw ClassCastException rather than CodingException.
		int componentsNumber = derDecodedObject.countComponents();

		policyIdentifier = (ObjectID) derDecodedObject.getComponentAt(0);
		dateOfIssue = (GeneralizedTime) derDecodedObject.getComponentAt(1);
		policyIssuerName = new GeneralNames(derDecodedObject.getComponentAt(2));

		// The field of application may be any of five string types, and the first instanceof test
		// that holds picks the matching DirectoryString constructor.
		ASN1Object derFieldOfApplication = derDecodedObject.getComponentAt(3);
		if (derFieldOfApplication instanceof T61String) {
			fieldOfApplication = new DirectoryString((T61String) derFieldOfApplication);
		} else if (derFieldOfApplication instanceof PrintableString) {
			fieldOfApplication = new DirectoryString((PrintableString) derFieldOfApplication);
		} else if (derFieldOfApplication instanceof UNIString) {
			fieldOfApplication = new DirectoryString((UNIString) derFieldOfApplication);
		} else if (derFieldOfApplication instanceof UTF8String) {
			fieldOfApplication = new DirectoryString((UTF8String) derFieldOfApplication);
		} else if (derFieldOfApplication instanceof BMPString) {
			fieldOfApplication = new DirectoryString((BMPString) derFieldOfApplication);
		}
		// Decoding recurses, because SignatureValidationPolicy decodes its own sequence in its
		// constructor.
		signatureValidationPolicy = new SignatureValidationPolicy(derDecodedObject.getComponentAt(4));
		// Extensions are read only when the count is exactly six; any other count leaves them
		// null.
		if (componentsNumber == 6) {
			extensions = new SignPolExtensions(derDecodedObject.getComponentAt(5));
		}
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE derSignaturePolicyInfo = new SEQUENCE();

		derSignaturePolicyInfo.addComponent(policyIdentifier);
		derSignaturePolicyInfo.addComponent(dateOfIssue);
		derSignaturePolicyInfo.addComponent(policyIssuerName.toASN1Object());
		derSignaturePolicyInfo.addComponent((ASN1Object) fieldOfApplication.getDirectoryString());
		derSignaturePolicyInfo.addComponent(signatureValidationPolicy.toASN1Object());

		// Re-encoding mirrors decode, so a five-component input yields a five-component sequence.
		if (extensions != null) {
			derSignaturePolicyInfo.addComponent(extensions.toASN1Object());
		}

		return derSignaturePolicyInfo;
	}


	@Override
	public String toString() {
		// Every label starts with a newline, and the nested structures add their own newline-led
		// lines, so the result begins with a line break.
		StringBuffer result = new StringBuffer();
		result.append("\nsignPolicyIdentifier: ");
		result.append(policyIdentifier.toString());
		result.append("\ndateOfIssue: ");
		result.append(dateOfIssue.toString());
		result.append("\npolicyIssuerName: ");
		result.append(policyIssuerName.toString());
		result.append("\nfieldOfApplication: ");
		result.append(fieldOfApplication.toString());
		result.append("\nsignatureValidationPolicy: ");
		result.append(signatureValidationPolicy.toString());
		result.append("\nsignPolExtenstions: ");
		if (extensions != null) {
			result.append(extensions.toString());
		} else {
			result.append("null");
		}
		return result.toString();
	}
}
