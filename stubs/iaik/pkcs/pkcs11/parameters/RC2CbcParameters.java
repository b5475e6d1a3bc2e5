// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.RC2CbcParameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Effective key bits and IV of RC2 CBC (CK_RC2_CBC_PARAMS). The JDK's PKCS#11 wrapper has no
 * such structure, so these parameters cannot be passed to a token.
 */
public class RC2CbcParameters implements Parameters {

    protected long effectiveBits_;

    protected byte[] iv_;

    public RC2CbcParameters(long effectiveBits, byte[] iv) {
        if (effectiveBits < 1 || effectiveBits > 1024) {
            throw new IllegalArgumentException("effectiveBits must be in 1..1024");
        }
        effectiveBits_ = effectiveBits;
        if (iv == null || iv.length != 8) {
            throw new IllegalArgumentException("iv must be 8 bytes");
        }
        iv_ = iv;
    }

    public long getEffectiveBits() {
        return effectiveBits_;
    }

    public byte[] getInitializationVector() {
        return iv_;
    }

    public Object getPKCS11ParamsObject() throws TokenException {
        throw new TokenException("CK_RC2_CBC_PARAMS is not supported by the JDK's PKCS#11 wrapper");
    }
}
