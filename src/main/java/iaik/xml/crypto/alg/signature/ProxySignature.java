/*
 * Implements SignatureSpi by forwarding every engine call to one java.security.Signature created
 * at construction, using the name a subclass supplies. The constructor asks XSecProvider for a
 * delegation provider registered under "Signature." plus that name. If one is named, the delegate
 * is bound to it; otherwise the default provider lookup is used. Subclasses may override
 * engineSign and engineVerify to translate between their signature encoding and the delegate's.
 */
package iaik.xml.crypto.alg.signature;

import iaik.xml.crypto.XSecProvider;

import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.SignatureSpi;

/**
 * Delegates all operations to a Signature instance obtained for
 * the name returned by getSignatureName().
 */
public abstract class ProxySignature extends SignatureSpi {

    /**
     * Holds the delegate for the lifetime of this object; all init, update, sign and verify state
     * lives in it.
     */
    protected Signature signature_;

    public ProxySignature()
      throws java.security.NoSuchProviderException,
             java.security.NoSuchAlgorithmException
    {
        // This runs inside this constructor before any subclass constructor body, so overrides
        // must not depend on subclass fields.
        String name = getSignatureName();
        String providerName =
          XSecProvider.getDelegationProvider("Signature." + name); 
        if(providerName != null) {
            try {
                signature_ = Signature.getInstance(name, providerName);
            }
            catch(java.security.NoSuchProviderException nspe) {
                // A configured provider name that is not installed is reported as a
                // NoSuchAlgorithmException naming both the algorithm and the provider.
                throw new NoSuchAlgorithmException(
                  "Signature." + name + " delegation provider '"
                  + providerName + "' not registered."
                ); 
            }
        }
        else signature_ = Signature.getInstance(name);
    }

    protected boolean engineVerify(byte[] sigBytes)
      throws java.security.SignatureException {
        return signature_.verify(sigBytes); 
    }

    protected void engineUpdate(byte[] b,
                                int off,
                                int len)
      throws java.security.SignatureException {
        signature_.update(b, off, len);
    }

    protected void engineUpdate(byte b)
      throws java.security.SignatureException {
        signature_.update(b);
    }

    /**
     * This goes straight to the delegate, so subclass overrides of engineSign() do not apply here,
     * and this buffer output keeps the delegate's encoding.
     */
    protected int engineSign(byte[] outbuf,
                             int offset,
                             int len)
      throws java.security.SignatureException {
        return signature_.sign(outbuf, offset, len);
    }

    protected byte[] engineSign()
      throws java.security.SignatureException {
        return signature_.sign(); 
    }

    protected void engineSetParameter(java.security.spec.AlgorithmParameterSpec params)
      throws java.security.InvalidAlgorithmParameterException {
        signature_.setParameter(params); 
    }

    protected void engineSetParameter(String param,
                                      Object value)
      throws java.security.InvalidParameterException {
        signature_.setParameter(param, value);
    }

    protected void engineInitVerify(java.security.PublicKey publicKey)
      throws java.security.InvalidKeyException {
        signature_.initVerify(publicKey); 
    }

    protected void engineInitSign(java.security.PrivateKey privateKey,
                                  java.security.SecureRandom random)
      throws java.security.InvalidKeyException {
        signature_.initSign(privateKey, random);
    }

    protected void engineInitSign(java.security.PrivateKey privateKey)
      throws java.security.InvalidKeyException {
        signature_.initSign(privateKey); 
    }

    protected Object engineGetParameter(String param)
      throws java.security.InvalidParameterException {
        return signature_.getParameter(param); 
    }

    /**
     * Method getSignatureName
     *
     *
     * @return a String representing the signature name
     *
     */
    protected abstract String getSignatureName();
}
