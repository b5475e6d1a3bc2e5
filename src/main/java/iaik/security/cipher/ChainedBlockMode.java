package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.IllegalBlockSizeException;

/**
 * This class implements the propagating cipher block chaining mode (mode 5)
 * on top of an underlying BlockCipherBase running in ECB mode.
 * Before encryption the input is XORed with the feedback block; after
 * decryption the output is XORed with it. The new feedback block is
 * the XOR of the plaintext and the ciphertext block.
 * Any other mode is passed on to the underlying BlockCipherBase.
 */
class ChainedBlockMode extends BlockCipherBase {

	/**
	 * We'll wrap underlying BlockCipherBases with this class.
	 */
	private BlockCipherBase wrapped;

	/**
	 * Temporary buffer for en-/decryption.
	 */
	private byte scratch[];

	/**
	 * Keeps the feedback block for chaining.
	 */
	private byte feedback[];
	
	/*------------ BlockCipher methods ---------------------------------------*/


	@Override
	boolean setMode (int modeToSet, int bits) {
		if (modeToSet == 5 || modeToSet == 1) {
			mode = modeToSet;
			wrapped.setMode (1, 0); // wrapped cipher always runs in ECB mode
			return true;
		}
		
		mode = 0;
		return wrapped.setMode (modeToSet, bits);
	}

	
	@Override
	void initWithSpec (int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom rnd) 
		throws InvalidAlgorithmParameterException, InvalidKeyException 
	{
		wrapped.initWithSpec (opmode, key, spec, rnd);
		  
		if (mode == 5) {
			iv = generateIv (opmode, spec, rnd, unitSize);
			System.arraycopy (iv, 0, feedback, 0, unitSize);
		} 
		else 
			iv = null;
	}

		
	@Override
	int effectiveKeyBits (Key key) throws InvalidKeyException {
		return wrapped.effectiveKeyBits (key);
	}

	@Override
	byte[] engineGetIV () {
		return (mode == 5 ? iv : wrapped.engineGetIV ());
	}




	/**
	 * Encrypts the data pointed to by inBuffer (starting at offset inOffset)
	 * and stores the encrypted data in outBuffer (starting at offset outOffset).
	 * In mode 5 the data will be XORed with the feedback block before encryption.
	 */
	@Override
	void encryptBlock (byte[] inBuffer, int inOffset, int inLen, byte[] outBuffer, int outOffset) throws IllegalBlockSizeException {

		if (mode == 5) {
		
			// XOR input with the feedback block
			CryptoUtils.xorBlock (inBuffer, inOffset, feedback, 0, scratch, 0, inLen);

			// encrypt the chained block
			wrapped.encryptBlock (scratch, 0, inLen, outBuffer, outOffset);

			// new feedback block: ciphertext XOR plaintext
			System.arraycopy (outBuffer, outOffset, feedback, 0, inLen);
		
			CryptoUtils.xorBlock (feedback, 0, inBuffer, inOffset, feedback, 0, inLen);
        }
		
		else
			wrapped.encryptBlock (inBuffer, inOffset, inLen, outBuffer, outOffset);
    }


	
	/**
	 * Decrypts the data pointed to by inBuffer (starting at offset inOffset)
	 * and stores the decrypted data in outBuffer (starting at offset outOffset).
	 * In mode 5 the data will be XORed with the feedback block after decryption.
	 */
	@Override
	void decryptBlock (byte[] inBuffer, int inOffset, int inLen, byte[] outBuffer, int outOffset) throws IllegalBlockSizeException {

		if (mode == 5) {
		
			// decrypt the chained block
			wrapped.decryptBlock (inBuffer, inOffset, inLen, scratch, 0);

			// XOR the result with the feedback block
			CryptoUtils.xorBlock (scratch, 0, feedback, 0, outBuffer, outOffset, inLen);

			// new feedback block: ciphertext XOR plaintext
			System.arraycopy (inBuffer, inOffset, feedback, 0, inLen);
			
			CryptoUtils.xorBlock (feedback, 0, outBuffer, outOffset, feedback, 0, inLen);
        }
		
		else
			wrapped.decryptBlock (inBuffer, inOffset, inLen, outBuffer, outOffset);
    }




	/**
	 * Creates a new ChainedBlockMode to wrap the underlying BlockCipherBase.
	 */
	ChainedBlockMode (BlockCipherBase wrapped) {
		super (wrapped.getAlgorithm (), wrapped.getUnitSize (), wrapped.getBlockSize ());
		this.wrapped = wrapped;

		// initialize buffer for handling the block chaining
		scratch = new byte[unitSize];
		feedback = new byte[unitSize];
	}

}
