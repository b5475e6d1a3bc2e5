// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.X509PublicKeyCertificate, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * An X.509 public key certificate (CKC_X_509); the value is the DER encoding.
 */
public class X509PublicKeyCertificate extends Certificate {

    protected ByteArrayAttribute subject_;

    protected ByteArrayAttribute id_;

    protected ByteArrayAttribute issuer_;

    protected ByteArrayAttribute serialNumber_;

    protected ByteArrayAttribute value_;

    /**
     * This stub lacks the toolkit's static getInstance(Session, long), toString, equals and
     * hashCode, so it cannot read a certificate from a token.
     */
    public X509PublicKeyCertificate() {
        subject_ = new ByteArrayAttribute(Attribute.SUBJECT);
        putAttribute(subject_);
        id_ = new ByteArrayAttribute(Attribute.ID);
        putAttribute(id_);
        issuer_ = new ByteArrayAttribute(Attribute.ISSUER);
        putAttribute(issuer_);
        serialNumber_ = new ByteArrayAttribute(Attribute.SERIAL_NUMBER);
        putAttribute(serialNumber_);
        value_ = new ByteArrayAttribute(Attribute.VALUE);
        putAttribute(value_);
        certificateType_.setLongValue(Long.valueOf(PKCS11Constants.CKC_X_509));
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public ByteArrayAttribute getId() {
        return id_;
    }

    public ByteArrayAttribute getIssuer() {
        return issuer_;
    }

    public ByteArrayAttribute getSerialNumber() {
        return serialNumber_;
    }

    public ByteArrayAttribute getValue() {
        return value_;
    }
}
