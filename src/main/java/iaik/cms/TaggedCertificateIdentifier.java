/*
 * Wraps a certificate identifier of key id type 0 or 1 and gives it its encoding: type 0 is
 * written untagged, type 1 inside a context-specific [0] tag. Lookups, type name, type and hash
 * code are delegated to the wrapped identifier. Decoding picks the alternative from the tag of the
 * incoming object alone.
 */
package iaik.cms;

import iaik.asn1.ASN;
import iaik.asn1.ASN1Object;
import iaik.asn1.CON_SPEC;
import iaik.asn1.CodingException;
import iaik.utils.InternalErrorException;
import iaik.x509.X509Certificate;

/**
 * Wraps an IssuerAndSerialNumber or a SubjectKeyID; the latter is encoded
 * with the context specific tag [0].
 */
class TaggedCertificateIdentifier implements CertificateIdentifier {

	private CertificateIdentifier identifier;

	public TaggedCertificateIdentifier(CertificateIdentifier identifier) {
		// Any other key id type is refused here, since toASN1Object only knows the untagged and
		// the [0] forms.
		if (identifier.getKeyIdType() != 0 &&
				identifier.getKeyIdType() != 1)
			throw new IllegalArgumentException(
					"Only IssuerAndSerialNumber or SubjectKeyIdentifier are allowed!");
		this.identifier = identifier;
	}

	public TaggedCertificateIdentifier(ASN1Object source) throws CodingException {
		decode(source);
	}

	public boolean identifiesCert(X509Certificate certificate) {
		return identifier.identifiesCert(certificate);
	}

	public String getKeyIdTypeName() {
		return identifier.getKeyIdTypeName();
	}

	/* (non-Javadoc)
	 * @see iaik.cms.CertificateIdentifier#getKeyIdType()
	 */
	public int getKeyIdType() {
		return identifier.getKeyIdType();
	}

	public CertificateIdentifier getCertificateIdentifier() {
		return identifier;
	}

	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#decode(iaik.asn1.ASN1Object)
	 */
	public void decode(ASN1Object object) throws CodingException {
		// An untagged object is read as the IssuerAndSerialNumber alternative; a context-specific
		// tag marks the key identifier alternative.
		if (!object.isA(ASN.CON_SPEC)) {
			identifier = new IssuerAndSerialNumber(object);
			if (identifier == null) throw new CodingException("Missing IssuerAndSerialNumber!");
		} else {
			CON_SPEC con_spec = (CON_SPEC)object;
			// The [0] tag replaces the OCTET_STRING tag, so the content must be re-read as an
			// OCTET_STRING before SubjectKeyID can parse it.
			con_spec.forceImplicitlyTagged(ASN.OCTET_STRING);
			identifier = new SubjectKeyID((ASN1Object)con_spec.getValue());
			if (identifier == null) throw new CodingException("Missing SubjectKeyIdentifier!");
		}
	}


	/* (non-Javadoc)
	 * @see iaik.asn1.ASN1Type#toASN1Object()
	 */
  public ASN1Object toASN1Object() {
		ASN1Object result = null;
		ASN1Object value = null;
		try {
			value = identifier.toASN1Object();
		} catch (CodingException ex) {
			throw new InternalErrorException("Error encoding certificate identifier: "+ex.getMessage(), ex);
		}
		if (identifier.getKeyIdType() == 0)
			result = value; // IssuerAndSerialNumber is a sequence, so this forms the correct tag for the alternative choices
		else result = new CON_SPEC(0, value, true);
		return result;
	}

	public int hashCode() {
		return identifier.hashCode();
	}

	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TaggedCertificateIdentifier)) return false;
		TaggedCertificateIdentifier other = (TaggedCertificateIdentifier)o;
		// Wrappers of different key id types are unequal before the wrapped identifiers are
		// compared at all.
		if (this.getKeyIdType() != other.getKeyIdType()) return false;
		return this.identifier.equals(other.getCertificateIdentifier());
	}

	public String toString() { return getKeyIdTypeName()+": "+identifier.toString(); }
}
