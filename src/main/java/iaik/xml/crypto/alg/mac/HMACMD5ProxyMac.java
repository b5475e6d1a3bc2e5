/*
 * Names "HmacMD5" for the HMAC proxy and sets its default output length to 128 bits.
 */
package iaik.xml.crypto.alg.mac;

import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

/**
 * Implementation of the HMAC-MD5 algorithm. All methods simply call the methods of the corresponding delegation class.
 */
public class HMACMD5ProxyMac extends HMACProxyMac {

    @Override
    protected String getMacName() {
        return "HmacMD5";
    }

    /**
     * @see iaik.xml.crypto.alg.mac.HMACProxyMac#getDefaultOutputLength()
     */
    @Override
    protected int getDefaultOutputLength() {
        // default value for the MAC
        return 128;
    }

    /**
     * With this default, the smallest output length accepted at init is max(80, 128 / 2) = 80
     * bits.
     */
    public HMACMD5ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
    }

}
