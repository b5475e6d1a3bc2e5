/*
 * Adds output truncation on top of the plain MAC proxy. An HMACParameterSpec given at init sets
 * the output length after a minimum check. engineDoFinal then keeps only that many leading bits of
 * the wrapped MAC's result. Without such a spec, the subclass default applies.
 */
package iaik.xml.crypto.alg.mac;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.dsig.spec.HMACParameterSpec;

/**
 * Proxy class for HMAC algorithms.
 */
public abstract class HMACProxyMac extends ProxyMac {
    /**
     * Set after the ProxyMac constructor has run; keeps its value across later inits that pass no
     * HMACParameterSpec.
     */
    protected int outputLength_ = getDefaultOutputLength();

    /**
     * Get default output length in bits.
     * @return the default output length in bits.
     */
    protected abstract int getDefaultOutputLength();

    /**
     * @see iaik.xml.crypto.alg.mac.ProxyMac#engineInit(java.security.Key,
     *      java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineInit(Key key, AlgorithmParameterSpec algorithmParams)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        if (algorithmParams instanceof HMACParameterSpec) {
            HMACParameterSpec params = (HMACParameterSpec) algorithmParams;
            int outputLength = params.getOutputLength();
            // For example, SHA256 gives max(80, 256 / 2) = 128 bits and SHA1 gives max(80, 80) =
            // 80 bits.
            int minimumLength = Math.max(80, getDefaultOutputLength() / 2);
            if (outputLength < minimumLength) {
                throw new InvalidAlgorithmParameterException("HMAC output length " + outputLength
                    + " is less than the minimum of " + minimumLength + " bits.");
            }
            if (outputLength > getDefaultOutputLength()) {
                throw new InvalidAlgorithmParameterException("HMAC output length " + outputLength
                    + " is greater than the maximum of " + getDefaultOutputLength() + " bits.");
            }
            outputLength_ = outputLength;
        }
        // Parameters other than an HMACParameterSpec go on to the wrapped Mac.
        super.engineInit(key, (algorithmParams instanceof HMACParameterSpec) ? null : algorithmParams);
    }

    /**
     * @see iaik.xml.crypto.alg.mac.ProxyMac#engineGetMacLength()
     */
    protected int engineGetMacLength() {
        // the length of the truncated MAC that engineDoFinal returns
        return outputLength_ / 8;
    }

    /**
     * @see iaik.xml.crypto.alg.mac.ProxyMac#engineDoFinal()
     */
    protected byte[] engineDoFinal() {
        byte[] res = super.engineDoFinal();
        // truncate to given output length
        byte[] ret = new byte[outputLength_ / 8];
        System.arraycopy(res, 0, ret, 0, ret.length);
        return ret;
    }

    protected HMACProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
