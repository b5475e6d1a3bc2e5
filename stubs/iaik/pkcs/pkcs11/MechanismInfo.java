// Replacement of the absent toolkit class iaik.pkcs.pkcs11.MechanismInfo, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The features of a mechanism: either what a token supports (C_GetMechanismInfo) or, built with
 * the setters, what a caller requires.
 */
public class MechanismInfo {

    protected long minKeySize_;
    protected long maxKeySize_;
    protected long flags_;

    public MechanismInfo() {
    }

    /** Takes the values of the JDK's CK_MECHANISM_INFO. */
    protected MechanismInfo(Object info) {
        minKeySize_ = ((Long) JdkPKCS11.getField(info, "ulMinKeySize")).longValue();
        maxKeySize_ = ((Long) JdkPKCS11.getField(info, "ulMaxKeySize")).longValue();
        flags_ = ((Long) JdkPKCS11.getField(info, "flags")).longValue();
    }

    public long getMinKeySize() {
        return minKeySize_;
    }

    public long getMaxKeySize() {
        return maxKeySize_;
    }

    public long getFlags() {
        return flags_;
    }

    public boolean isEncrypt() {
        return (flags_ & PKCS11Constants.CKF_ENCRYPT) != 0;
    }

    public boolean isDecrypt() {
        return (flags_ & PKCS11Constants.CKF_DECRYPT) != 0;
    }

    public boolean isDigest() {
        return (flags_ & PKCS11Constants.CKF_DIGEST) != 0;
    }

    public boolean isSign() {
        return (flags_ & PKCS11Constants.CKF_SIGN) != 0;
    }

    public boolean isVerify() {
        return (flags_ & PKCS11Constants.CKF_VERIFY) != 0;
    }

    public boolean isGenerate() {
        return (flags_ & PKCS11Constants.CKF_GENERATE) != 0;
    }

    public boolean isGenerateKeyPair() {
        return (flags_ & PKCS11Constants.CKF_GENERATE_KEY_PAIR) != 0;
    }

    public boolean isDerive() {
        return (flags_ & PKCS11Constants.CKF_DERIVE) != 0;
    }

    public void setEncrypt(boolean value) {
        setFlag(PKCS11Constants.CKF_ENCRYPT, value);
    }

    public void setDecrypt(boolean value) {
        setFlag(PKCS11Constants.CKF_DECRYPT, value);
    }

    public void setDigest(boolean value) {
        setFlag(PKCS11Constants.CKF_DIGEST, value);
    }

    public void setSign(boolean value) {
        setFlag(PKCS11Constants.CKF_SIGN, value);
    }

    public void setVerify(boolean value) {
        setFlag(PKCS11Constants.CKF_VERIFY, value);
    }

    public void setGenerate(boolean value) {
        setFlag(PKCS11Constants.CKF_GENERATE, value);
    }

    public void setGenerateKeyPair(boolean value) {
        setFlag(PKCS11Constants.CKF_GENERATE_KEY_PAIR, value);
    }

    public void setDerive(boolean value) {
        setFlag(PKCS11Constants.CKF_DERIVE, value);
    }

    /** True if every feature flag set in the required info is also set here. */
    public boolean supports(MechanismInfo required) {
        // Only the flags are compared here. The toolkit's supports also returns false when the
        // required info has a nonzero maximum key size above this one's maximum, or a nonzero
        // minimum key size below this one's minimum.
        return (flags_ & required.flags_) == required.flags_;
    }

    private void setFlag(long flag, boolean value) {
        if (value) {
            flags_ |= flag;
        } else {
            flags_ &= ~flag;
        }
    }

    public String toString() {
        return "Min key size: " + minKeySize_ + ", Max key size: " + maxKeySize_ + ", Flags: 0x"
            + Long.toHexString(flags_);
    }
}
