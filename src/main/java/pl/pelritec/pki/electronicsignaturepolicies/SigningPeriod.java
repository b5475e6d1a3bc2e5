/*
 * Holds a signing period as one or two GeneralizedTime values, a required start and an optional
 * end. They are decoded by position from a sequence and written back in the same order.
 */
package pl.pelritec.pki.electronicsignaturepolicies;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.SEQUENCE;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class SigningPeriod extends ParentStructure {

	private GeneralizedTime			notBefore	= null;

	private GeneralizedTime			notAfter	= null;


	public SigningPeriod(ASN1Object derSigningPeriod) throws CodingException {
		this.decode(derSigningPeriod);
	}


	@Override
	public void decode(ASN1Object derDecodedObject) throws CodingException {
		int componentsNumber = derDecodedObject.countComponents();

		notBefore = (GeneralizedTime) derDecodedObject.getComponentAt(0);
		// The end time is read only for exactly two components. Otherwise notAfter stays null and
		// is left out on re-encoding.
		if (componentsNumber == 2) {
			notAfter = (GeneralizedTime) derDecodedObject.getComponentAt(1);
		}
	}


	@Override
	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE derSigningPeriod = new SEQUENCE();
		derSigningPeriod.addComponent(notBefore);
		if (notAfter != null) {
			derSigningPeriod.addComponent(notAfter);
		}
		return derSigningPeriod;
	}


	@Override
	public String toString() {
		StringBuffer result = new StringBuffer();
		result.append("\nnotBefore: ");
		result.append(notBefore.toString());
		// A tab, not a newline, comes before notAfter, so both bounds share one line.
		result.append("\tnotAfter: ");
		if (notAfter != null) {
			result.append(notAfter.toString());
		} else {
			result.append("null");
		}
		return result.toString();
	}
}
