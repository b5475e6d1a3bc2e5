/*
 * Selects RIPEMD160withECDSA as the delegate algorithm and reuses the r || s conversion of
 * ECDSAProxySignature for both signing and verifying.
 */
package iaik.xml.crypto.alg.signature;

public class RIPEMD160withECDSAProxySignature extends ECDSAProxySignature {

    public RIPEMD160withECDSAProxySignature()
      throws java.security.NoSuchProviderException,
             java.security.NoSuchAlgorithmException
    {
        super();
    }

    /**
     * Method getSignatureName
     *
     *
     * @return a String representing the signature name
     *
     */
    protected String getSignatureName() {
        return "RIPEMD160withECDSA";
    }
}
