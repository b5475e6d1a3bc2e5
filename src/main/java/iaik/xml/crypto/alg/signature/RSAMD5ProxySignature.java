package iaik.xml.crypto.alg.signature;

public class RSAMD5ProxySignature extends ProxySignature {

    public RSAMD5ProxySignature()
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
        return "MD5withRSA";
    }
}
