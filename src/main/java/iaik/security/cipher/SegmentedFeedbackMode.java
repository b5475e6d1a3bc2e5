package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * This class implements a segmented feedback mode (mode 3) on top of an
 * underlying BlockCipherBase running in ECB mode. The keystream is generated
 * by encrypting the feedback register; the ciphertext is shifted back into it
 * segment by segment.
 * Any other mode is passed on to the underlying BlockCipherBase.
 */
class SegmentedFeedbackMode extends BlockCipherBase {

	/**
	 * We'll wrap underlying BlockCipherBases with this class.
	 */
	private BlockCipherBase wrapped;

	/**
	 * Temporary buffer for en-/decryption.
	 */
	private byte keystream[];

	/* feedback register */
	private byte feedback[];

	private int blockSize;

	/*------------ BlockCipher methods ---------------------------------------*/


	@Override
	boolean setMode (int modeToSet, int segmentSizeBits) {

		if (modeToSet == 3 || modeToSet == 1) {
			mode = modeToSet;

			// we use ECB mode for the wrapped-cipher
			wrapped.setMode (1, 0);

			blockSize = wrapped.getUnitSize ();
			if (modeToSet == 3) {
				if (segmentSizeBits == -1)
					/* any segment size possible; default is current block size */
					unitSize = blockSize;
				else
					unitSize = segmentSizeBits;

				keystream = new byte[blockSize];
				feedback = new byte[blockSize];
			} else /* ECB mode */
				unitSize = blockSize;

			return true;
		} 
		
		mode = 0;
		boolean success = wrapped.setMode (modeToSet, segmentSizeBits);
		unitSize = wrapped.getUnitSize ();
		return success;
	}

	@Override
	void initWithSpec (int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom rnd) 
		throws InvalidAlgorithmParameterException, InvalidKeyException 
	{
		// in feedback mode we always encrypt, OPMODE has no influence on underlying BlockCipherBase
		if (mode == 3) 
		{
			wrapped.initWithSpec (Cipher.ENCRYPT_MODE, key, spec, rnd);

			/* use block size for IV creation */
			iv = generateIv (opmode, spec, rnd, blockSize);
			System.arraycopy (iv, 0, feedback, 0, blockSize);
		} 
		else 
		{
			wrapped.initWithSpec (opmode, key, spec, rnd);
			iv = null;
		}
	}

	@Override
	int effectiveKeyBits (Key key) throws InvalidKeyException {
		return wrapped.effectiveKeyBits (key);
	}

	@Override
	byte[] engineGetIV () {
		return (mode == 3) ? iv : wrapped.engineGetIV ();
	}

	@Override
	void encryptBlock (byte[] inBuffer, int inOffset, int inLen, byte[] outBuffer, int outOffset) throws IllegalBlockSizeException {
		if (mode == 3) 
		{
			/* inLen should be a multiple of the segment size */
			while (inLen > 0) 
			{
				/* get current keystream using the feedback register */
				wrapped.encryptBlock (feedback, 0, blockSize, keystream, 0);

				/* XOR this keystream with plaintext */
				CryptoUtils.xorBlock (inBuffer, inOffset, keystream, 0, outBuffer, outOffset, unitSize);

				/* update feedback buffer */
				System.arraycopy (feedback, unitSize, feedback, 0, blockSize - unitSize);
				System.arraycopy (outBuffer, outOffset, feedback, blockSize - unitSize, unitSize);

				inLen -= unitSize;
				inOffset += unitSize;
				outOffset += unitSize;
			}

		}
		else
			wrapped.encryptBlock (inBuffer, inOffset, inLen, outBuffer, outOffset);
    }


	@Override
	void decryptBlock (byte[] inBuffer, int inOffset, int inLen, byte[] outBuffer, int outOffset) throws IllegalBlockSizeException {

		if (mode == 3) 
		{
			/* inLen should be a multiple of the segment size */
			while (inLen > 0) 
			{
				/* get current keystream using the feedback register */
				wrapped.encryptBlock (feedback, 0, blockSize, keystream, 0);

				/* update feedback buffer */
				System.arraycopy (feedback, unitSize, feedback, 0, blockSize - unitSize);
				System.arraycopy (inBuffer, inOffset, feedback, blockSize - unitSize, unitSize);

				/* XOR this keystream with the ciphertext */
				CryptoUtils.xorBlock (inBuffer, inOffset, keystream, 0, outBuffer, outOffset, unitSize);

				inLen -= unitSize;
				inOffset += unitSize;
				outOffset += unitSize;
			}
		}
		else
			wrapped.decryptBlock (inBuffer, inOffset, inLen, outBuffer, outOffset);
    }

	
  
	/**
	 * Creates a new SegmentedFeedbackMode to wrap the underlying BlockCipherBase.
	 */
	SegmentedFeedbackMode( BlockCipherBase wrapped) {

		super( wrapped.getAlgorithm(), -1, wrapped.getBlockSize() );
		this.wrapped = wrapped;
  }

}
