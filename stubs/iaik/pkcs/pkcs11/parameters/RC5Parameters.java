// Replacement of the absent toolkit class iaik.pkcs.pkcs11.parameters.RC5Parameters, written from its callers in this tree.
package iaik.pkcs.pkcs11.parameters;

import iaik.pkcs.pkcs11.TokenException;

/**
 * Word size and rounds of RC5 (CK_RC5_PARAMS). The JDK's PKCS#11 wrapper has no such structure,
 * so these parameters cannot be passed to a token.
 */
public class RC5Parameters implements Parameters {

    protected long wordSize_;

    protected long rounds_;

    public RC5Parameters(long wordSize, long rounds) {
        wordSize_ = wordSize;
        rounds_ = rounds;
    }

    public long getWordSize() {
        return wordSize_;
    }

    public long getRounds() {
        return rounds_;
    }

    public Object getPKCS11ParamsObject() throws TokenException {
        throw new TokenException("CK_RC5_PARAMS is not supported by the JDK's PKCS#11 wrapper");
    }
}
