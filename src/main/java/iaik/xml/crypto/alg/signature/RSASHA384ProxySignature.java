package iaik.xml.crypto.alg.signature;

public class RSASHA384ProxySignature extends ProxySignature {

    public RSASHA384ProxySignature()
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
        return "SHA384withRSA";
    }
}
