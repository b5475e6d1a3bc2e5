/*
 * Names "HmacSHA256" for the HMAC proxy, with a default output of 256 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-SHA256 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACSHA256ProxyMac extends HMACProxyMac {
 
    protected String getMacName() {
        return "HmacSHA256";
    }

    /**
     * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
     */
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 256;
    }

    /**
     * The smallest output length accepted at init is max(80, 256 / 2) = 128 bits.
     */
    public HMACSHA256ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
