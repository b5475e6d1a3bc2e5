// Replacement of the absent toolkit class iaik.pkcs.pkcs11.Slot, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.JdkPKCS11;
import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * A slot of a module. Two slots are equal if they have the same ID in the same module.
 */
public class Slot {

    protected Module module_;

    protected long slotID_;

    protected Slot(Module module, long slotID) {
        module_ = module;
        slotID_ = slotID;
    }

    public Module getModule() {
        return module_;
    }

    public long getSlotID() {
        return slotID_;
    }

    /** The token in this slot, or null if no token is present. */
    public Token getToken() throws TokenException {
        Object info = module_.getPKCS11().C_GetSlotInfo(slotID_);
        long flags = ((Long) JdkPKCS11.getField(info, "flags")).longValue();
        if ((flags & PKCS11Constants.CKF_TOKEN_PRESENT) == 0) {
            return null;
        }
        return new Token(this);
    }

    public boolean equals(Object other) {
        if (!(other instanceof Slot)) {
            return false;
        }
        Slot slot = (Slot) other;
        return slot.slotID_ == slotID_ && slot.module_.equals(module_);
    }

    public int hashCode() {
        return (int) slotID_ ^ module_.hashCode();
    }

    public String toString() {
        return "Slot ID: " + slotID_;
    }
}
