/*
 * Names "HmacSHA512" for the HMAC proxy, with a default output of 512 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-SHA512 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACSHA512ProxyMac extends HMACProxyMac {
 
    protected String getMacName() {
        return "HmacSHA512";
    }

    /**
     * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
     */
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 512;
    }

    /**
     * The smallest output length accepted at init is max(80, 512 / 2) = 256 bits.
     */
    public HMACSHA512ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
