// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.SecretKey, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A secret key; subclasses cover the key types.
 */
public class SecretKey extends Key {

    protected BooleanAttribute sensitive_;

    protected BooleanAttribute encrypt_;

    protected BooleanAttribute decrypt_;

    protected BooleanAttribute sign_;

    protected BooleanAttribute verify_;

    protected BooleanAttribute wrap_;

    protected BooleanAttribute unwrap_;

    protected BooleanAttribute extractable_;

    protected BooleanAttribute alwaysSensitive_;

    protected BooleanAttribute neverExtractable_;

    /**
     * Unlike the toolkit's class, this stub has no static getInstance(Session, long) to read a
     * secret key from a token, and no toString, equals or hashCode; it only registers these
     * attributes.
     */
    public SecretKey() {
        sensitive_ = new BooleanAttribute(Attribute.SENSITIVE);
        putAttribute(sensitive_);
        encrypt_ = new BooleanAttribute(Attribute.ENCRYPT);
        putAttribute(encrypt_);
        decrypt_ = new BooleanAttribute(Attribute.DECRYPT);
        putAttribute(decrypt_);
        sign_ = new BooleanAttribute(Attribute.SIGN);
        putAttribute(sign_);
        verify_ = new BooleanAttribute(Attribute.VERIFY);
        putAttribute(verify_);
        wrap_ = new BooleanAttribute(Attribute.WRAP);
        putAttribute(wrap_);
        unwrap_ = new BooleanAttribute(Attribute.UNWRAP);
        putAttribute(unwrap_);
        extractable_ = new BooleanAttribute(Attribute.EXTRACTABLE);
        putAttribute(extractable_);
        alwaysSensitive_ = new BooleanAttribute(Attribute.ALWAYS_SENSITIVE);
        putAttribute(alwaysSensitive_);
        neverExtractable_ = new BooleanAttribute(Attribute.NEVER_EXTRACTABLE);
        putAttribute(neverExtractable_);
        objectClass_.setLongValue(Long.valueOf(PKCS11Constants.CKO_SECRET_KEY));
    }

    public BooleanAttribute getSensitive() {
        return sensitive_;
    }

    public BooleanAttribute getEncrypt() {
        return encrypt_;
    }

    public BooleanAttribute getDecrypt() {
        return decrypt_;
    }

    public BooleanAttribute getSign() {
        return sign_;
    }

    public BooleanAttribute getVerify() {
        return verify_;
    }

    public BooleanAttribute getWrap() {
        return wrap_;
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
