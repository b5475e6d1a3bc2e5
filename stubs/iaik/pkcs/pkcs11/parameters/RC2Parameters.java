// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.RC2Parameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

/**
 * The effective key bits of RC2 ECB and MAC (a CK_RC2_PARAMS, which is a CK_ULONG).
 */
public class RC2Parameters implements Parameters {

    protected long effectiveBits_;

    public RC2Parameters(long effectiveBits) {
        if (effectiveBits < 1 || effectiveBits > 1024) {
            throw new IllegalArgumentException("effectiveBits must be in 1..1024");
        }
        effectiveBits_ = effectiveBits;
    }

    public long getEffectiveBits() {
        return effectiveBits_;
    }

    public Object getPKCS11ParamsObject() {
        return Long.valueOf(effectiveBits_);
    }
}
