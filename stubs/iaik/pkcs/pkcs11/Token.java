// Replacement of the absent toolkit class iaik.pkcs.pkcs11.Token, written from its callers in this tree.
package iaik.pkcs.pkcs11;

import iaik.pkcs.pkcs11.wrapper.PKCS11Constants;

/**
 * The token in a slot. Two tokens are equal if they are in the same slot.
 */
public class Token {

    protected Slot slot_;

    protected Token(Slot slot) {
        slot_ = slot;
    }

    public Slot getSlot() {
        return slot_;
    }

    public long getTokenID() {
        return slot_.getSlotID();
    }

    public TokenInfo getTokenInfo() throws TokenException {
        return new TokenInfo(slot_.getModule().getPKCS11().C_GetTokenInfo(slot_.getSlotID()));
    }

    /** The mechanisms the token supports. */
    public Mechanism[] getMechanismList() throws TokenException {
        long[] codes = slot_.getModule().getPKCS11().C_GetMechanismList(slot_.getSlotID());
        Mechanism[] mechanisms = new Mechanism[codes.length];
        for (int i = 0; i < codes.length; i++) {
            mechanisms[i] = new Mechanism(codes[i]);
        }
        return mechanisms;
    }

    /** What the token supports for the mechanism (key sizes, operations). */
    public MechanismInfo getMechanismInfo(Mechanism mechanism) throws TokenException {
        return new MechanismInfo(slot_.getModule().getPKCS11().C_GetMechanismInfo(slot_.getSlotID(),
            mechanism.getMechanismCode()));
    }

    /**
     * Opens a session; PKCS#11 requires serial sessions, so serialSession only documents the
     * caller's intent. An application object and notify callback are not supported and must be
     * null.
     */
    public Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
        throws TokenException {
        if (application != null || notify != null) {
            throw new IllegalArgumentException("application and notify are not supported and must be null");
        }
        long flags = PKCS11Constants.CKF_SERIAL_SESSION;
        if (rwSession) {
            flags |= PKCS11Constants.CKF_RW_SESSION;
        }
        long handle = slot_.getModule().getPKCS11().C_OpenSession(slot_.getSlotID(), flags);
        return new Session(this, handle);
    }

    public boolean equals(Object other) {
        return other instanceof Token && ((Token) other).slot_.equals(slot_);
    }

    public int hashCode() {
        return slot_.hashCode();
    }

    public String toString() {
        StringBuilder buffer = new StringBuilder("Token in slot ").append(slot_.getSlotID());
        try {
            buffer.append(": ").append(getTokenInfo().getLabel());
        } catch (TokenException ex) {
            buffer.append(" (no token info: ").append(ex.getMessage()).append(')');
        }
        return buffer.toString();
    }
}
