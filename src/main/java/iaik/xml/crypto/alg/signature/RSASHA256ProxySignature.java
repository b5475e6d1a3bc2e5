package iaik.xml.crypto.alg.signature;

public class RSASHA256ProxySignature extends ProxySignature {

    public RSASHA256ProxySignature()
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
        return "SHA256withRSA";
    }
}
