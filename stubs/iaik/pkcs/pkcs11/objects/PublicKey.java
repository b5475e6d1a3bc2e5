// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.PublicKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A public key; subclasses cover the key types.
 */
public class PublicKey extends Key {

    protected ByteArrayAttribute subject_;

    protected BooleanAttribute encrypt_;

    protected BooleanAttribute verify_;

    protected BooleanAttribute verifyRecover_;

    protected BooleanAttribute wrap_;

    /**
     * Unlike the toolkit's class, this stub has no static getInstance(Session, long) and no
     * toString, equals or hashCode.
     */
    public PublicKey() {
        subject_ = new ByteArrayAttribute(Attribute.SUBJECT);
        putAttribute(subject_);
        encrypt_ = new BooleanAttribute(Attribute.ENCRYPT);
        putAttribute(encrypt_);
        verify_ = new BooleanAttribute(Attribute.VERIFY);
        putAttribute(verify_);
        verifyRecover_ = new BooleanAttribute(Attribute.VERIFY_RECOVER);
        putAttribute(verifyRecover_);
        wrap_ = new BooleanAttribute(Attribute.WRAP);
        putAttribute(wrap_);
        objectClass_.setLongValue(Long.valueOf(PKCS11Constants.CKO_PUBLIC_KEY));
    }

    public ByteArrayAttribute getSubject() {
        return subject_;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt_;
    }

    public BooleanAttribute getVerify() {
        return verify_;
    }

    public BooleanAttribute getVerifyRecover() {
        return verifyRecover_;
    }

    public BooleanAttribute getWrap() {
        return wrap_;
    }
}
