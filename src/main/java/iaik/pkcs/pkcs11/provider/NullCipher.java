/*
 * Passes data through unchanged: update and doFinal copy the requested slice of input into a new
 * array or into the caller's buffer, and wrap and unwrap move a key's encoding out as is and back
 * in as a key of the given algorithm and type. Every init, mode and padding call is accepted and ignored. No state is
 * kept between calls, so each update or doFinal stands alone and no call order is required.
 * isSupportedBy reports support for any TokenManager.
 */
package iaik.pkcs.pkcs11.provider;

import java.security.AlgorithmParameters;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;
import javax.crypto.spec.SecretKeySpec;

/**
 * A NullCipher implementation.
 *
 */
public class NullCipher extends CipherSpi implements PKCS11EngineClass {

    /**
     * Debug flag.
     */
    private final static boolean DEBUG = false;

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[],int,int)
     */
    protected byte[] engineDoFinal(byte[] input,
				   int offset,
				   int length)
	throws BadPaddingException, IllegalBlockSizeException
    {
	// input is checked first so that its length can be read by the range check below.
	if (input == null)
	    throw new NullPointerException(
		"Argument \"input\" must not be null.");
	// Example: a 10-byte input with offset 4 and length 6 passes (4 + 6 = 10), while length 7 is
	// rejected.
	if (offset + length > input.length)
	    throw new NullPointerException(
		"Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
	// The result is a new array of exactly length bytes, so the caller never shares storage with
	// input; length 0 gives an empty array.
	byte[] result = new byte[length];
	System.arraycopy(input, offset, result, 0, length);
	return result;
    }

    /**
     * @see javax.crypto.CipherSpi#engineDoFinal(byte[],int,int,
     * byte[],int)
     */
    protected int engineDoFinal(byte[] input,
				int inputOffset,
				int inputLength,
				byte[] output,
				int outputOffset)
	throws ShortBufferException
    {
	if (input == null)
	    throw new NullPointerException(
		"Argument \"input\" must not be null.");
	if (output == null)
	    throw new NullPointerException(
		"Argument \"output\" must not be null.");
	if (inputOffset + inputLength > input.length)
	    throw new NullPointerException(
		"Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
	// Room left is output.length - outputOffset; a 16-byte output at offset 12 leaves 4, so an
	// inputLength of 5 throws ShortBufferException before anything is written.
	if (output.length - outputOffset < inputLength)
	    throw new ShortBufferException("Output is " + inputLength +
					   "bytes long." +
					   "The given buffer has only place for " +
					   (output.length - outputOffset) +
					   "bytes.");
	// Nothing is buffered, so all inputLength bytes land in output during this one call.
	System.arraycopy(input, inputOffset, output, outputOffset,
			 inputLength);
	// The count returned always equals inputLength, because bytes are copied one for one.
	return inputLength;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetBlockSize()
     */
    protected int engineGetBlockSize() {
	// A block size of 1 means any input length fits, and no bytes are ever held back for a later
	// call.
	return 1;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetIV()
     */
    protected byte[] engineGetIV() {
	// No IV is used, so there is none to report.
	return null;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetKeySize(java.security.
     * Key)
     */
    protected int engineGetKeySize(Key key) {
	return -1;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetOutputSize(int)
     */
    protected int engineGetOutputSize(int inputLength) {
	return -1;
    }

    /**
     * @see javax.crypto.CipherSpi#engineGetParameters()
     */
    protected AlgorithmParameters engineGetParameters() {
	return null;
    }

    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.
     * Key,java.security.AlgorithmParameters, java.security.SecureRandom)
     */
    protected void engineInit(int opmode,
			      Key key,
			      AlgorithmParameters params,
			      SecureRandom random) {
    }

    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.
     * Key, java.security.SecureRandom)
     */
    protected void engineInit(int opmode,
			      Key key,
			      SecureRandom random) {
    }

    /**
     * @see javax.crypto.CipherSpi#engineInit(int, java.security.
     * Key, java.security.spec.AlgorithmParameterSpec,java.security.
     * SecureRandom)
     */
    protected void engineInit(int opmode,
			      Key key,
			      AlgorithmParameterSpec params,
			      SecureRandom random) {
    }

    /**
     * @see javax.crypto.CipherSpi#engineSetMode(java.lang.String)
     */
    protected void engineSetMode(String mode) {
    }

    /**
     * @see javax.crypto.CipherSpi#engineSetPadding(java.lang.
     * String)
     */
    protected void engineSetPadding(String padding) {
    }

    /**
     * @see javax.crypto.CipherSpi#engineUnwrap(byte[],java.lang.
     * String,int)
     */
    protected Key engineUnwrap(byte[] wrappedKey,
			       String wrappedKeyAlgorithm,
			       int wrappedKeyType)
	throws InvalidKeyException, NoSuchAlgorithmException {
	if (wrappedKey == null)
	    throw new NullPointerException(
		"Argument \"wrappedKey\" must not be null.");

	// The wrapped bytes are the key's encoding; they are rebuilt as a key of
	// wrappedKeyAlgorithm and wrappedKeyType.
	try {
	    if (wrappedKeyType == Cipher.PRIVATE_KEY)
		return KeyFactory.getInstance(wrappedKeyAlgorithm)
		    .generatePrivate(new PKCS8EncodedKeySpec(wrappedKey));
	    if (wrappedKeyType == Cipher.PUBLIC_KEY)
		return KeyFactory.getInstance(wrappedKeyAlgorithm)
		    .generatePublic(new X509EncodedKeySpec(wrappedKey));
	} catch (InvalidKeySpecException e) {
	    throw new InvalidKeyException("Cannot unwrap key: " + e.getMessage());
	}
	return new SecretKeySpec(wrappedKey, wrappedKeyAlgorithm);
    }

    /**
     * @see javax.crypto.CipherSpi#engineUpdate(byte[],int,int)
     */
    protected byte[] engineUpdate(byte[] data,
				  int offset,
				  int length) {
	if (data == null)
	    throw new NullPointerException(
		"Argument \"data\" must not be null.");
	if (offset + length > data.length)
	    throw new NullPointerException(
		"Arguments must satisfy ((offset + length) <= data.length).");
	// Like doFinal, update returns a fresh copy of the slice at once, since nothing carries over
	// to later calls.
	byte[] result = new byte[length];
	System.arraycopy(data, offset, result, 0, length);
	return result;
    }

    /**
     * @see javax.crypto.CipherSpi#engineUpdate(byte[],int,int,
     * byte[],int)
     */
    protected int engineUpdate(byte[] input,
			       int inputOffset,
			       int inputLength,
			       byte[] output,
			       int outputOffset)
	throws ShortBufferException {
	if (input == null)
	    throw new NullPointerException(
		"Argument \"input\" must not be null.");
	if (output == null)
	    throw new NullPointerException(
		"Argument \"output\" must not be null.");
	if (inputOffset + inputLength > input.length)
	    throw new NullPointerException(
		"Arguments must satisfy ((inputOffset + inputLength) <= input.length).");
	// This is the same room check as in doFinal; when it fails, no partial copy takes place.
	if (output.length - outputOffset < inputLength)
	    throw new ShortBufferException("Output is " + inputLength +
					   "bytes long." +
					   "The given buffer has only place for " +
					   (output.length - outputOffset) +
					   "bytes.");
	System.arraycopy(input, inputOffset, output, outputOffset,
			 inputLength);
	// The full input is always written, so the count matches inputLength.
	return inputLength;
    }

    /**
     * @see javax.crypto.CipherSpi#engineWrap(java.security.Key)
     */
    protected byte[] engineWrap(Key key)
	throws InvalidKeyException, IllegalBlockSizeException
    {
	if (key == null)
	    throw new NullPointerException(
		"Argument \"key\" must not be null.");
	
	// The wrapped form is exactly the key's encoding, which engineUnwrap turns back into a key; a
	// key without an encoding yields null here, and that null is returned as is.
	return key.getEncoded();
    }

    /**
     * @see iaik.pkcs.pkcs11.provider.PKCS11EngineClass#isSupportedBy(
     * iaik.pkcs.pkcs11.provider.TokenManager)
     */
    public boolean isSupportedBy(TokenManager manager) {
	// No token feature is needed to copy bytes, so every TokenManager is accepted.
	return true;
    }

}
