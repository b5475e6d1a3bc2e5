/*
 * Names "HmacRipeMd160" for the HMAC proxy, with a default output of 160 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-RIPEMD-160 algorithm. All methods simply call the methods of the corresponding
 * delegation class.
 */
public class HMACRipeMD160ProxyMac extends HMACProxyMac {

    @Override
    protected String getMacName() {
        return "HmacRipeMd160";
    }

    /**
     * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
     */
    @Override
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 160;
    }

    /**
     * With this default, the smallest output length accepted at init is max(80, 160 / 2) = 80
     * bits.
     */
    public HMACRipeMD160ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
