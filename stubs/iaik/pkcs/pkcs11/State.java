// Replacement of the absent toolkit class iaik.pkcs.pkcs11.State, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The state of a session (CKS_...).
 */
public class State {

    public static final State RO_PUBLIC_SESSION = new State(PKCS11Constants.CKS_RO_PUBLIC_SESSION);
    public static final State RO_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RO_USER_FUNCTIONS);
    public static final State RW_PUBLIC_SESSION = new State(PKCS11Constants.CKS_RW_PUBLIC_SESSION);
    public static final State RW_USER_FUNCTIONS = new State(PKCS11Constants.CKS_RW_USER_FUNCTIONS);
    public static final State RW_SO_FUNCTIONS = new State(PKCS11Constants.CKS_RW_SO_FUNCTIONS);

    protected long code_;

    protected State(long code) {
        code_ = code;
    }

    public long getCode() {
        return code_;
    }

    public boolean equals(Object other) {
        return other instanceof State && ((State) other).code_ == code_;
    }

    public int hashCode() {
        return (int) code_;
    }

    public String toString() {
        switch ((int) code_) {
        case 0: return "Read-Only Public Session";
        case 1: return "Read-Only User Session";
        case 2: return "Read/Write Public Session";
        case 3: return "Read/Write User Functions";
        case 4: return "Read/Write Security Officer Functions";
        default: return "Unknown session state 0x" + Long.toHexString(code_);
        }
    }
}
