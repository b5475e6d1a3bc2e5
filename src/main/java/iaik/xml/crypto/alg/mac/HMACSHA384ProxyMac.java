/*
 * Names "HmacSHA384" for the HMAC proxy, with a default output of 384 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-SHA384 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACSHA384ProxyMac extends HMACProxyMac {
 
    protected String getMacName() {
        return "HmacSHA384";
    }

    @Override
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 384;
    }

    /**
     * The smallest output length accepted at init is max(80, 384 / 2) = 192 bits.
     */
    public HMACSHA384ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
