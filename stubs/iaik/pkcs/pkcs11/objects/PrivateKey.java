// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.PrivateKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A private key; subclasses cover the key types.
 */
public class PrivateKey extends Key {

    protected ByteArrayAttribute subject_;

    protected BooleanAttribute sensitive_;

    protected BooleanAttribute decrypt_;

    protected BooleanAttribute sign_;

    protected BooleanAttribute signRecover_;

    protected BooleanAttribute unwrap_;

    protected BooleanAttribute extractable_;

    protected BooleanAttribute alwaysSensitive_;

    protected BooleanAttribute neverExtractable_;

    /**
     * Unlike the toolkit's class, this stub has no static getInstance(Session, long) to read a
     * private key from a token, and no toString, equals or hashCode; it only registers these
     * attributes.
     */
    public PrivateKey() {
        subject_ = new ByteArrayAttribute(Attribute.SUBJECT);
        putAttribute(subject_);
        sensitive_ = new BooleanAttribute(Attribute.SENSITIVE);
        putAttribute(sensitive_);
        decrypt_ = new BooleanAttribute(Attribute.DECRYPT);
        putAttribute(decrypt_);
        sign_ = new BooleanAttribute(Attribute.SIGN);
        putAttribute(sign_);
        signRecover_ = new BooleanAttribute(Attribute.SIGN_RECOVER);
        putAttribute(signRecover_);
        unwrap_ = new BooleanAttribute(Attribute.UNWRAP);
        putAttribute(unwrap_);
        extractable_ = new BooleanAttribute(Attribute.EXTRACTABLE);
        putAttribute(extractable_);
        alwaysSensitive_ = new BooleanAttribute(Attribute.ALWAYS_SENSITIVE);
        putAttribute(alwaysSensitive_);
        neverExtractable_ = new BooleanAttribute(Attribute.NEVER_EXTRACTABLE);
        putAttribute(neverExtractable_);
        objectClass_.setLongValue(Long.valueOf(PKCS11Constants.CKO_PRIVATE_KEY));
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public BooleanAttribute getSensitive() {
        return sensitive_;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt_;
    }

    public BooleanAttribute getSign() {
        return sign_;
    }

    public BooleanAttribute getSignRecover() {
        return signRecover_;
    }

    public BooleanAttribute getUnwrap() {
        return unwrap_;
    }

    public BooleanAttribute getExtractable() {
        return extractable_;
    }

    public BooleanAttribute getAlwaysSensitive() {
        return alwaysSensitive_;
    }

    public BooleanAttribute getNeverExtractable() {
        return neverExtractable_;
    }
}
