/*
 * Wraps a sequence of trust points. decode turns each component into a CertificateTrustPoint,
 * toASN1Object encodes them again in list order, and toString prints each one on its own line.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.SEQUENCE;

import java.util.Iterator;
import java.util.Vector;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertificateTrustTrees extends ParentStructure {
	private Vector trustPoints;

	public CertificateTrustTrees() {
		trustPoints = new Vector();
	}

	public CertificateTrustTrees( ASN1Object seq ) throws CodingException {
		trustPoints = new Vector();
		decode(seq);
	}

	/**
	 * Returns the Vector held by this object, so changes made by the caller show up in later
	 * toASN1Object and toString calls.
	 */
	public Vector getCertificateTrustPoints() {
		return trustPoints;
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		int i = 0;
		while (i < count) {
			// An empty sequence gives an empty list. If one trust point throws CodingException,
			// decode stops there and the points already added stay in the list.
			trustPoints.add(new CertificateTrustPoint(seq.getComponentAt(i)));
			i++;
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		Iterator iterator = trustPoints.iterator();
		while (iterator.hasNext()) {
			CertificateTrustPoint point = (CertificateTrustPoint) iterator
					.next();
			seq.addComponent(point.toASN1Object());
		}
		return seq;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\nCertificateTrustTrees: ");
		Iterator iterator = trustPoints.iterator();
		while (iterator.hasNext()) {
			CertificateTrustPoint point = (CertificateTrustPoint) iterator
					.next();
			buffer.append("\n" + point.toString());
		}
		return buffer.toString();
	}

}
