package iaik.xml.crypto.alg.cipher;

import iaik.xml.crypto.XSecProvider;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.ShortBufferException;

/**
 * Generic Cipher SPI proxy implementation.
 */
public abstract class ProxyCipher
    extends CipherSpi
{

    //~ Instance fields ========================================================

    protected Cipher cipher_;

    //~ Methods ================================================================

    /**
     * Returns the proxied cipher name.
     */
    abstract protected String getCipherName();
    
    /**
     * Wrap the specified key.
     * 
     * @param key the key to be wrapped
     * @return the wrapped key as a byte array.
     * 
     * @exception InvalidKeyException
     * @exception IllegalBlockSizeException
     */
    protected byte[] engineWrap(Key key)
            throws InvalidKeyException, IllegalBlockSizeException
    {
        return cipher_.wrap(key);
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int, byte[], int)
     */
    protected int engineUpdate(byte[] in, int inOffset, int inLen, byte[] out,
            int outOffset) throws ShortBufferException {
        return cipher_.update(in, inOffset, inLen, out, outOffset);
    }

    /* (non-Javadoc)
     * @see javax.crypto.CipherSpi#engineUpdate(byte[], int, int)
     */
    protected byte[] engineUpdate(byte[] in, int inOffset, int inLen) {
        return cipher_.update(in, inOffset, inLen);
    }

    /**
     * Unwraps the key.
     */
    protected Key engineUnwrap(byte[] wrappedKey,
                               String wrappedKeyAlgorithm,
                               int wrappedKeyType)
            throws NoSuchAlgorithmException, InvalidKeyException
    {
        return cipher_.unwrap(wrappedKey,wrappedKeyAlgorithm,wrappedKeyType);
    }

    /**
     * Ignored; the padding is given by the proxied cipher name.
     * @param padding ignored
     */
    protected void engineSetPadding(String padding)
            throws NoSuchPaddingException
    {
    }

    /**
     * Ignored; the mode is given by the proxied cipher name.
     * @param mode ignored
     */
    protected void engineSetMode(String mode)
            throws NoSuchAlgorithmException
    {
    }

    protected void engineInit(int opmode, Key key,
                              AlgorithmParameterSpec params,
                              SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        cipher_.init(opmode,key,params,random);
    }

    protected void engineInit(int opmode, Key key, SecureRandom random)
            throws InvalidKeyException
    {
        cipher_.init(opmode,key,random);
    }

    /**
     * Initialize this cipher engine with the specified key and algorithm
     * parameters.
     *
     * @param opmode the operation mode of the cipher (constants can be found in
     * Cipher).
     * @param key the key for this cipher.
     * @param params the algorithm parameters for this cipher.
     * @param random the source of randomness used by this cipher.
     *
     * @exception InvalidKeyException if the given key is inappropriate for this
     * cipher.
     */
    protected void engineInit(int opmode, Key key,
                              AlgorithmParameters params,
                              SecureRandom random)
            throws InvalidAlgorithmParameterException, InvalidKeyException
    {
        cipher_.init(opmode,key,params,random);
    }

    protected AlgorithmParameters engineGetParameters()
    {
        return cipher_.getParameters();
    }

    protected int engineGetOutputSize(int inputLen)
    {
        return cipher_.getOutputSize(inputLen);
    }

    protected byte[] engineGetIV()
    {
        return cipher_.getIV();
    }

    protected int engineGetBlockSize()
    {
        return cipher_.getBlockSize();
    }

    /**
     * Finishes the operation of the proxied cipher and writes the result to
     * the output buffer.
     *
     * @param in the input buffer.
     * @param inOffset the offset in the input buffer.
     * @param inLen the number of input bytes.
     * @param out the output buffer.
     * @param outOffset the offset in the output buffer.
     *
     * @return the number of bytes stored in the output array.
     *
     * @exception BadPaddingException if the decrypted data is bad padded.
     * @exception IllegalBlockSizeException if the input data is not aligned to the
     * block size.
     */
    protected int engineDoFinal(
            byte[] in, int inOffset, int inLen, byte[] out, int outOffset)
            throws BadPaddingException, IllegalBlockSizeException, ShortBufferException
    {
        // With a null input the proxied cipher only finishes data already given through update.
        if (in == null) {
          return cipher_.doFinal(out, outOffset);
        } else {
          return cipher_.doFinal(in, inOffset, inLen, out, outOffset);
        }
    }

    /**
     * Finishes the operation of the proxied cipher.
     *
     * @param in this is the input buffer.
     * @param inOffset this is the offset in the input buffer.
     * @param inLen this is the number of input bytes.
     *
     * @return the result as a byte array.
     *
     * @exception IllegalBlockSizeException if the input data is not aligned to the
     * block size.
     * @exception BadPaddingException 
     */
    protected byte[] engineDoFinal(byte[] in, int inOffset, int inLen)
        throws BadPaddingException,IllegalBlockSizeException
    {
      if (in == null) {
        return cipher_.doFinal();
      } else {
        return cipher_.doFinal(in, inOffset, inLen);
      }
    }


    /**
     * getCipherName is called from this constructor before subclass fields are set, so it must
     * return a constant and must not depend on instance state.
     */
    public ProxyCipher()
            throws NoSuchPaddingException, NoSuchProviderException, NoSuchAlgorithmException
    {
        /* The name of the cipher we proxy */
        String cipherName = getCipherName();

        /* Check to see if this name has a registered handler and get the provider */
        String delegationProvider =
                XSecProvider.getDelegationProvider ("Cipher." + cipherName);

        if (delegationProvider != null) {
            try {
                cipher_ =
                        Cipher.getInstance (cipherName, delegationProvider);
            } catch  ( NoSuchProviderException e ) {
                // An unknown delegation provider is reported as NoSuchAlgorithmException naming
                // the cipher and provider, not as NoSuchProviderException.
                throw new NoSuchAlgorithmException(
                        "Cipher." + cipherName +
                        " delegation provider '" +
                        delegationProvider +
                        "' not registered."
                );
            }
        } else {
            cipher_ = Cipher.getInstance (cipherName);
        }
    }
}
