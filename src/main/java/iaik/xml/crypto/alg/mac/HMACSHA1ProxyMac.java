/*
 * Names "HMAC/SHA" for the HMAC proxy, with a default output of 160 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-SHA1 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACSHA1ProxyMac extends HMACProxyMac {
    /**
     * Used as the name in the Mac lookup and in the delegation provider key.
     */
    protected String getMacName() {
        return "HMAC/SHA";
    }

    /**
     * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
     */
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 160;
    }

    /**
     * The smallest output length accepted at init is max(80, 160 / 2) = 80 bits.
     */
    public HMACSHA1ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
