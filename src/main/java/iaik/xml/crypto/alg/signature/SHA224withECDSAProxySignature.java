package iaik.xml.crypto.alg.signature;

public class SHA224withECDSAProxySignature extends ECDSAProxySignature {

    public SHA224withECDSAProxySignature()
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
        return "SHA224withECDSA";
    }
}
