// Replacement of the absent toolkit class iaik.pkcs.pkcs11.SessionInfo, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * Information about a session (C_GetSessionInfo).
 */
public class SessionInfo {

    protected long slotID_;
    protected State state_;
    protected long flags_;
    protected long deviceError_;

    /** Takes the values of the JDK's CK_SESSION_INFO. */
    protected SessionInfo(Object info) {
        slotID_ = number(info, "slotID");
        state_ = new State(number(info, "state"));
        flags_ = number(info, "flags");
        deviceError_ = number(info, "ulDeviceError");
    }

    private static long number(Object info, String field) {
        return ((Long) JdkPKCS11.getField(info, field)).longValue();
    }

    public long getSlotID() {
        return slotID_;
    }

    public State getState() {
        return state_;
    }

    public long getDeviceError() {
        return deviceError_;
    }

    public boolean isRwSession() {
        return (flags_ & PKCS11Constants.CKF_RW_SESSION) != 0;
    }

    public boolean isSerialSession() {
        return (flags_ & PKCS11Constants.CKF_SERIAL_SESSION) != 0;
    }

    public String toString() {
        return "Slot ID: " + slotID_ + ", State: " + state_ + ", R/W: " + isRwSession();
    }
}
