package iaik.xml.crypto.alg.signature;

public class SHA384withECDSAProxySignature extends ECDSAProxySignature {

    public SHA384withECDSAProxySignature()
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
        return "SHA384withECDSA";
    }
}
