package iaik.xml.crypto.alg.signature;

public class RSARipeMD160ProxySignature extends ProxySignature {

    public RSARipeMD160ProxySignature()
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
        return "RIPEMD160withRSA";
    }
}
