// Replacement of the absent toolkit class iaik.pkcs.pkcs11.TokenInfo, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Information about a token (C_GetTokenInfo), read when the object is made.
 */
public class TokenInfo {

    /**
     * This stub keeps only the label, manufacturer, model, serial number, flags and PIN lengths,
     * unlike the toolkit's TokenInfo, which also holds session counts, memory sizes, versions and
     * the token time.
     */
    protected String label_;
    protected String manufacturerID_;
    protected String model_;
    protected String serialNumber_;
    protected long flags_;
    protected long maxPinLen_;
    protected long minPinLen_;

    /** Takes the values of the JDK's CK_TOKEN_INFO. */
    protected TokenInfo(Object info) {
        label_ = string(info, "label");
        manufacturerID_ = string(info, "manufacturerID");
        model_ = string(info, "model");
        serialNumber_ = string(info, "serialNumber");
        flags_ = number(info, "flags");
        maxPinLen_ = number(info, "ulMaxPinLen");
        minPinLen_ = number(info, "ulMinPinLen");
    }

    private static String string(Object info, String field) {
        char[] chars = (char[]) JdkPKCS11.getField(info, field);
        return chars == null ? "" : new String(chars).trim();
    }

    private static long number(Object info, String field) {
        return ((Long) JdkPKCS11.getField(info, field)).longValue();
    }

    public String getLabel() {
        return label_;
    }

    public String getManufacturerID() {
        return manufacturerID_;
    }

    public String getModel() {
        return model_;
    }

    public String getSerialNumber() {
        return serialNumber_;
    }

    public long getMaxPinLen() {
        return maxPinLen_;
    }

    public long getMinPinLen() {
        return minPinLen_;
    }

    public boolean isRNG() {
        return (flags_ & PKCS11Constants.CKF_RNG) != 0;
    }

    public boolean isLoginRequired() {
        return (flags_ & PKCS11Constants.CKF_LOGIN_REQUIRED) != 0;
    }

    public boolean isProtectedAuthenticationPath() {
        return (flags_ & PKCS11Constants.CKF_PROTECTED_AUTHENTICATION_PATH) != 0;
    }

    public boolean isTokenInitialized() {
        return (flags_ & PKCS11Constants.CKF_TOKEN_INITIALIZED) != 0;
    }

    public boolean isWriteProtected() {
        return (flags_ & PKCS11Constants.CKF_WRITE_PROTECTED) != 0;
    }

    public boolean isUserPinCountLow() {
        return (flags_ & PKCS11Constants.CKF_USER_PIN_COUNT_LOW) != 0;
    }

    public boolean isUserPinFinalTry() {
        return (flags_ & PKCS11Constants.CKF_USER_PIN_FINAL_TRY) != 0;
    }

    public boolean isUserPinLocked() {
        return (flags_ & PKCS11Constants.CKF_USER_PIN_LOCKED) != 0;
    }

    /**
     * Only four values are printed, unlike the toolkit's version, which lists every token field.
     */
    public String toString() {
        return "Label: " + label_ + ", Manufacturer ID: " + manufacturerID_ + ", Model: " + model_
            + ", Serial Number: " + serialNumber_;
    }
}
