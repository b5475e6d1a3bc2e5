// Replacement of the absent toolkit class iaik.pkcs.pkcs11.objects.Attribute, written from its callers in this tree.
package iaik.pkcs.pkcs11.objects;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * One attribute of an object: its type (CKA_...), its value, whether it is present (set in a
 * template, or existing on the token) and whether the token refused to reveal it (sensitive).
 */
public class Attribute {

    public static final Long CLASS = Long.valueOf(PKCS11Constants.CKA_CLASS);
    public static final Long TOKEN = Long.valueOf(PKCS11Constants.CKA_TOKEN);
    public static final Long PRIVATE = Long.valueOf(PKCS11Constants.CKA_PRIVATE);
    public static final Long LABEL = Long.valueOf(PKCS11Constants.CKA_LABEL);
    public static final Long MODIFIABLE = Long.valueOf(PKCS11Constants.CKA_MODIFIABLE);
    public static final Long VALUE = Long.valueOf(PKCS11Constants.CKA_VALUE);
    public static final Long CERTIFICATE_TYPE = Long.valueOf(PKCS11Constants.CKA_CERTIFICATE_TYPE);
    public static final Long ISSUER = Long.valueOf(PKCS11Constants.CKA_ISSUER);
    public static final Long SERIAL_NUMBER = Long.valueOf(PKCS11Constants.CKA_SERIAL_NUMBER);
    public static final Long KEY_TYPE = Long.valueOf(PKCS11Constants.CKA_KEY_TYPE);
    public static final Long SUBJECT = Long.valueOf(PKCS11Constants.CKA_SUBJECT);
    public static final Long ID = Long.valueOf(PKCS11Constants.CKA_ID);
    public static final Long SENSITIVE = Long.valueOf(PKCS11Constants.CKA_SENSITIVE);
    public static final Long ENCRYPT = Long.valueOf(PKCS11Constants.CKA_ENCRYPT);
    public static final Long DECRYPT = Long.valueOf(PKCS11Constants.CKA_DECRYPT);
    public static final Long WRAP = Long.valueOf(PKCS11Constants.CKA_WRAP);
    public static final Long UNWRAP = Long.valueOf(PKCS11Constants.CKA_UNWRAP);
    public static final Long SIGN = Long.valueOf(PKCS11Constants.CKA_SIGN);
    public static final Long SIGN_RECOVER = Long.valueOf(PKCS11Constants.CKA_SIGN_RECOVER);
    public static final Long VERIFY = Long.valueOf(PKCS11Constants.CKA_VERIFY);
    public static final Long VERIFY_RECOVER = Long.valueOf(PKCS11Constants.CKA_VERIFY_RECOVER);
    public static final Long DERIVE = Long.valueOf(PKCS11Constants.CKA_DERIVE);
    public static final Long MODULUS = Long.valueOf(PKCS11Constants.CKA_MODULUS);
    public static final Long MODULUS_BITS = Long.valueOf(PKCS11Constants.CKA_MODULUS_BITS);
    public static final Long PUBLIC_EXPONENT = Long.valueOf(PKCS11Constants.CKA_PUBLIC_EXPONENT);
    public static final Long PRIVATE_EXPONENT = Long.valueOf(PKCS11Constants.CKA_PRIVATE_EXPONENT);
    public static final Long PRIME_1 = Long.valueOf(PKCS11Constants.CKA_PRIME_1);
    public static final Long PRIME_2 = Long.valueOf(PKCS11Constants.CKA_PRIME_2);
    public static final Long EXPONENT_1 = Long.valueOf(PKCS11Constants.CKA_EXPONENT_1);
    public static final Long EXPONENT_2 = Long.valueOf(PKCS11Constants.CKA_EXPONENT_2);
    public static final Long COEFFICIENT = Long.valueOf(PKCS11Constants.CKA_COEFFICIENT);
    public static final Long PRIME = Long.valueOf(PKCS11Constants.CKA_PRIME);
    public static final Long SUBPRIME = Long.valueOf(PKCS11Constants.CKA_SUBPRIME);
    public static final Long BASE = Long.valueOf(PKCS11Constants.CKA_BASE);
    public static final Long VALUE_BITS = Long.valueOf(PKCS11Constants.CKA_VALUE_BITS);
    public static final Long VALUE_LEN = Long.valueOf(PKCS11Constants.CKA_VALUE_LEN);
    public static final Long EXTRACTABLE = Long.valueOf(PKCS11Constants.CKA_EXTRACTABLE);
    public static final Long LOCAL = Long.valueOf(PKCS11Constants.CKA_LOCAL);
    public static final Long NEVER_EXTRACTABLE = Long.valueOf(PKCS11Constants.CKA_NEVER_EXTRACTABLE);
    public static final Long ALWAYS_SENSITIVE = Long.valueOf(PKCS11Constants.CKA_ALWAYS_SENSITIVE);
    public static final Long ECDSA_PARAMS = Long.valueOf(PKCS11Constants.CKA_EC_PARAMS);
    public static final Long EC_POINT = Long.valueOf(PKCS11Constants.CKA_EC_POINT);

    protected Long type_;

    protected java.lang.Object value_;

    protected boolean present_;

    protected boolean sensitive_;

    protected Attribute(Long type) {
        if (type == null) {
            throw new NullPointerException("type");
        }
        type_ = type;
    }

    public Long getType() {
        return type_;
    }

    public boolean isPresent() {
        return present_;
    }

    public void setPresent(boolean present) {
        present_ = present;
    }

    public boolean isSensitive() {
        return sensitive_;
    }

    public void setSensitive(boolean sensitive) {
        sensitive_ = sensitive;
    }

    /** Sets the value and marks the attribute present. */
    protected void setValue(java.lang.Object value) {
        value_ = value;
        present_ = true;
        sensitive_ = false;
    }

    /** The attribute as the JDK wrapper's CK_ATTRIBUTE, for templates. */
    public java.lang.Object getCkAttribute() {
        // Builds a JDK wrapper attribute and returns it typed as java.lang.Object, whereas the
        // IAIK class returns its own CK_ATTRIBUTE.
        return JdkPKCS11.newAttribute(type_.longValue(), value_);
    }

    /** Takes over a value the token returned (Boolean, Long, byte[] or char[]). */
    protected void setCkValue(java.lang.Object value) {
        setValue(value);
    }

    protected String valueToString() {
        return String.valueOf(value_);
    }

    public String toString() {
        if (!present_) {
            return "<not present>";
        }
        if (sensitive_) {
            return "<sensitive>";
        }
        return valueToString();
    }
}
