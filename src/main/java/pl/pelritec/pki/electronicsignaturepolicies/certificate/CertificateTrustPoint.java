/*
 * Decodes a trust point and encodes it again. The sequence holds an X.509 certificate at component
 * 0, followed by optional context-tagged fields: tag 0 path length, tag 1 acceptable policy set,
 * tag 2 name constraints and tag 3 policy constraints. Each optional field stays null unless its
 * tag is seen. toASN1Object then leaves it out, and toString prints "null". The nested fields are
 * parsed and encoded by AcceptablePolicySet, NameConstraints and PolicyConstraints.
 */
package pl.pelritec.pki.electronicsignaturepolicies.certificate;

import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.SEQUENCE;
import iaik.x509.X509Certificate;

import java.math.BigInteger;
import java.security.cert.CertificateException;

import pl.pelritec.pki.electronicsignaturepolicies.utils.ParentStructure;

public class CertificateTrustPoint extends ParentStructure {
	private X509Certificate trustPoint;

	private BigInteger pathLenConstraint = null;

	private AcceptablePolicySet acceptablePolicySet = null;

	private NameConstraints nameConstraints = null;

	private PolicyConstraints policyConstraints = null;

	public CertificateTrustPoint( ASN1Object cert ) throws CodingException {
		decode(cert);
	}

	public X509Certificate getTrustPoint() {
		return trustPoint;
	}

	public AcceptablePolicySet getAcceptablePolicySet() {
		return acceptablePolicySet;
	}

	public void decode(ASN1Object seq) throws CodingException {
		int count = seq.countComponents();
		int i;
		try {
			// The certificate component is DER-encoded again because X509Certificate is built from
			// bytes here. A parse failure prints its stack trace and is rethrown as
			// CodingException with the same message.
			trustPoint = new X509Certificate(DerCoder.encode(seq
					.getComponentAt(0)));
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new CodingException(e.getMessage());
		}
		// When only the certificate is present, decode returns early and all four optional fields
		// keep their null values.
		if (count > 1) {
			i = 1;
		} else {
			return;
		}
		while (i < count) {
			// Components that are not CON_SPEC, and tags other than 0 to 3, are skipped. If a tag
			// repeats, the later value overwrites the earlier one.
			if (seq.getComponentAt(i) instanceof CON_SPEC) {
				CON_SPEC certificatePolicy = (CON_SPEC) seq.getComponentAt(i);
				if (certificatePolicy.getAsnType().getTag() == 0) {
					// Tag 0 must wrap an INTEGER, or the cast throws ClassCastException.
					pathLenConstraint = (BigInteger) ((INTEGER) certificatePolicy
							.getValue()).getValue();
				} else if (certificatePolicy.getAsnType().getTag() == 1) {
					acceptablePolicySet = new AcceptablePolicySet(
							(ASN1Object) certificatePolicy.getValue());
				} else if (certificatePolicy.getAsnType().getTag() == 2) {
					nameConstraints = new NameConstraints(
							(ASN1Object) certificatePolicy.getValue());
				} else if (certificatePolicy.getAsnType().getTag() == 3) {
					policyConstraints = new PolicyConstraints(
							(ASN1Object) certificatePolicy.getValue());
				}
			}
			i++;
		}
	}

	public ASN1Object toASN1Object() throws CodingException {
		SEQUENCE seq = new SEQUENCE();
		// Optional fields are written in tag order 0, 1, 2, 3, whatever order they were read in.
		// Each uses a CON_SPEC with the implicit flag set to false.
		seq.addComponent(trustPoint.toASN1Object());
		if (pathLenConstraint != null) {
			CON_SPEC conSpec = new CON_SPEC(0, new INTEGER(pathLenConstraint),
					false);
			seq.addComponent(conSpec);
		}
		if (acceptablePolicySet != null) {
			CON_SPEC conSpec = new CON_SPEC(1, acceptablePolicySet
					.toASN1Object(), false);
			seq.addComponent(conSpec);
		}
		if (nameConstraints != null) {
			CON_SPEC conSpec = new CON_SPEC(2, nameConstraints.toASN1Object(),
					false);
			seq.addComponent(conSpec);
		}
		if (policyConstraints != null) {
			CON_SPEC conSpec = new CON_SPEC(3, policyConstraints
					.toASN1Object(), false);
			seq.addComponent(conSpec);
		}
		return seq;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append("\ntrustpoint: ");
		buffer.append("\n" + trustPoint.toString());
		buffer.append("\npathLenConstraint: ");
		if (pathLenConstraint != null) {
			buffer.append(pathLenConstraint.toString());
		} else {
			buffer.append("null");
		}
		buffer.append("\nacceptablePolicySet: ");
		if (acceptablePolicySet != null) {
			buffer.append(acceptablePolicySet.toString());
		} else {
			buffer.append("null");
		}
		buffer.append("\nnameConstraints: ");
		if (nameConstraints != null) {
			buffer.append(nameConstraints.toString());
		} else {
			buffer.append("null");
		}
		buffer.append("\npolicyConstraints: ");
		if (policyConstraints != null) {
			buffer.append(policyConstraints.toString());
		} else {
			buffer.append("null");
		}
		return buffer.toString();
	}
}
