/*
 * Implements a MacSpi that passes update, reset, init, length and final calls to a
 * javax.crypto.Mac made in the constructor. The subclass names the algorithm, and the constructor
 * looks up a delegation provider under "Mac." plus that name. It asks that provider for the Mac,
 * or uses the default provider search when none is set. Key and running state live only in the
 * wrapped Mac, so init must come before update and doFinal.
 */
package iaik.xml.crypto.alg.mac;

import iaik.xml.crypto.XSecProvider;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Mac;
import javax.crypto.MacSpi;

/**
 * ProxyMac is a proxy.
 */
public abstract class ProxyMac extends MacSpi {

    /**
     * Package-private; set once by the constructor and used by every engine method.
     */
    Mac mac_;

    protected abstract String getMacName();

    /**
     * @see javax.crypto.MacSpi#engineUpdate(byte[], int, int)
     */
    protected void engineUpdate(byte[] input, int offset, int len) {
        mac_.update(input, offset, len);
    }

    /**
     * @see javax.crypto.MacSpi#engineUpdate(byte)
     */
    protected void engineUpdate(byte input) {
        mac_.update(input);
    }

    /**
     * @see javax.crypto.MacSpi#engineReset()
     */
    protected void engineReset() {
        mac_.reset();
    }

    /**
     * @see javax.crypto.MacSpi#engineInit(java.security.Key,
     *      java.security.spec.AlgorithmParameterSpec)
     */
    protected void engineInit(Key key, AlgorithmParameterSpec params)
        throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        // Key and parameters go unchanged to the wrapped Mac, which checks them itself.
        mac_.init(key, params);
    }

    /**
     * @see javax.crypto.MacSpi#engineGetMacLength()
     */
    protected int engineGetMacLength() {
        return mac_.getMacLength();
    }

    /**
     * @see javax.crypto.MacSpi#engineDoFinal()
     */
    protected byte[] engineDoFinal() {
        // Returns the full MAC from the wrapped object, which is then reset for reuse with the
        // same key.
        return mac_.doFinal();
    }

    protected ProxyMac() throws NoSuchProviderException, NoSuchAlgorithmException {
      // Runs before any subclass field initializer, so getMacName must return a constant.
      String macName = getMacName();
      // find delegation provider
      String delegationProvider = XSecProvider.getDelegationProvider("Mac."+ macName);
      if( delegationProvider != null) {
        try {
          mac_ = Mac.getInstance(macName, delegationProvider);
        } catch (NoSuchProviderException ex) {
          // A provider that is named but not registered is turned into NoSuchAlgorithmException.
          throw new NoSuchAlgorithmException("MessageDigest." + macName
              + " delegation provider '" + delegationProvider
              + "' not registered.");
        }
      } else {
        // use default provider
        mac_ = Mac.getInstance(macName);
      }
    }

}
