package iaik.xml.crypto.alg.signature;

public class RSASHA1ProxySignature extends ProxySignature {

    public RSASHA1ProxySignature()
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
        return "SHA1withRSA";
    }
}
