/*
 * Names "HmacSHA224" for the HMAC proxy, with a default output of 224 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-SHA224 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACSHA224ProxyMac extends HMACProxyMac {
 
    protected String getMacName() {
        return "HmacSHA224";
    }

    @Override
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 224;
    }

    /**
     * The smallest output length accepted at init is max(80, 224 / 2) = 112 bits.
     */
    public HMACSHA224ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
