/*
 * Runs two- or three-key EDE Triple-DES through three DesRound stages, one 8-byte block per call,
 * in ECB (mode 1) or CBC (mode 2). initWithSpec reads the current mode, so setMode must come first
 * for CBC to get an IV. The block methods pack the bytes into two ints in the shared work array,
 * run all three stages between one initial and one final permutation, and in CBC update the
 * chaining words ivWord0/ivWord1 after each block.
 */
package iaik.security.cipher;

import iaik.utils.CryptoUtils;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;

/**
 * EDE-Triple-DES block cipher class. 
 * A specialization of BlockCipherBase that implements the EDE variant of Triple-DES
 * with two (16 byte) or three (24 byte) DES keys, in ECB or CBC mode.
 */
class TripleDesCipher extends BlockCipherBase {

	/**
	 * The key and direction each stage holds are set by initWithSpec and depend on the operation
	 * mode.
	 */
	private DesRound firstDes;
	private DesRound secondDes;
	private DesRound thirdDes;

	/* chaining value for CBC mode */
	private int ivWord0, ivWord1;


	/**
	 * Holds the two data words, plus the saved ciphertext words in CBC decryption.
	 */
	private int[] work = new int[4];

	/**
	 * Accepts the modes 1 (ECB) and 2 (CBC) only.
	 */
	@Override
	boolean setMode (int modeToSet, int bits) {
		if (modeToSet == 1 ||
				modeToSet == 2)
		{
			mode = modeToSet;
			return true;
		}

		// Any mode other than 1 or 2 is rejected and leaves mode at 0.
		mode = 0;
		return false;
	}

	@Override
	void initWithSpec (int opmode, Key key, AlgorithmParameterSpec spec, SecureRandom rnd) 
		throws InvalidKeyException, InvalidAlgorithmParameterException 
	{
		byte[] keyData = key.getEncoded();
		if (!key.getFormat ().equals ("RAW") || 
				(keyData.length != 16 && keyData.length != 24))
			throw new InvalidKeyException ("Key must be RAW and 16 or 24 bytes long!");

		Key firstKey = new SecretKey (keyData, 0, 8, "DES");
		Key secondKey = new SecretKey (keyData, 8, 8, "DES");
		// With a 16-byte key the third stage reuses bytes 0 to 7, so the first and third DES keys
		// are equal.
		Key thirdKey = keyData.length == 16 ? firstKey :
			new SecretKey (keyData, 16, 8, "DES");

		if (opmode == Cipher.ENCRYPT_MODE) 
		{
			firstDes.initWithSpec (Cipher.ENCRYPT_MODE, firstKey, spec, rnd);
			secondDes.initWithSpec (Cipher.DECRYPT_MODE, secondKey, spec, rnd);
			thirdDes.initWithSpec (Cipher.ENCRYPT_MODE, thirdKey, spec, rnd); 
		} 
		else 
		{
			// Decryption reverses the encrypt-decrypt-encrypt chain: the keys run in reverse order
			// and each stage's direction is flipped.
			firstDes.initWithSpec (Cipher.DECRYPT_MODE, thirdKey, spec, rnd);
			secondDes.initWithSpec (Cipher.ENCRYPT_MODE, secondKey, spec, rnd);
			thirdDes.initWithSpec (Cipher.DECRYPT_MODE, firstKey, spec, rnd);
		}

		if (mode == 2) 
		{
			iv = generateIv (opmode, spec, rnd, 8);
			/* get the initial chaining value */
			CryptoUtils.squashBytesToInts (iv, 0, work, 0, 2);
			ivWord0 = work[0];
			ivWord1 = work[1];
		} 

		else 
			iv = null;
			
	}

	@Override
	int effectiveKeyBits (Key key) throws InvalidKeyException {
		byte[] keyData = key.getEncoded();
		// For example, a 16-byte key gives 2 * 56 = 112 bits; 24 bytes, or no encoding at all,
		// gives 168.
		if (keyData != null && keyData.length == 16)
			return 2 * 56;
		return 3 * 56;
	}

	@Override
	void encryptBlock (byte[] inBuffer, 
			int inOffset, 
			int inLen, 
			byte[] outBuffer, 
			int outOffset)
	{
		CryptoUtils.squashBytesToInts (inBuffer, inOffset, work, 0, 2);

		if (mode == 2) 
		{
			work[0] ^= ivWord0;
			work[1] ^= ivWord1;

			DesRound.initialPermutation (work);
			firstDes.cryptWords (work);
			secondDes.cryptWords (work);
			thirdDes.cryptWords (work);
			DesRound.finalPermutation (work);

			// The ciphertext block becomes the chaining value XORed into the next plaintext.
			ivWord0 = work[0];
			ivWord1 = work[1];
		} 
		else 
		{
			DesRound.initialPermutation (work);
			firstDes.cryptWords (work);
			secondDes.cryptWords (work);
			thirdDes.cryptWords (work);
			DesRound.finalPermutation (work);    
		}

		CryptoUtils.spreadIntsToBytes (work, 0, outBuffer, outOffset, 2);
	}


	@Override
	void decryptBlock (byte[] inBuffer, 
			int inOffset, 
			int inLen, 
			byte[] outBuffer, 
			int outOffset)
	{
		CryptoUtils.squashBytesToInts (inBuffer, inOffset, work, 0, 2);

		if (mode == 2) 
		{
			// The ciphertext is saved before work[0] and work[1] are overwritten, because it is
			// the next block's chaining value.
			work[2] = work[0];
			work[3] = work[1];

			DesRound.initialPermutation (work);
			firstDes.cryptWords (work);
			secondDes.cryptWords (work);
			thirdDes.cryptWords (work);
			DesRound.finalPermutation (work);

			work[0] ^= ivWord0;
			work[1] ^= ivWord1;

			ivWord0 = work[2];
			ivWord1 = work[3];
		} 
		else 
		{
			DesRound.initialPermutation (work);
			firstDes.cryptWords (work);
			secondDes.cryptWords (work);
			thirdDes.cryptWords (work);
			DesRound.finalPermutation (work);
		}

		CryptoUtils.spreadIntsToBytes (work, 0, outBuffer, outOffset, 2);
	}


	TripleDesCipher () {
		super ("DESede", 8, 8);

		firstDes = new DesRound ();
		secondDes = new DesRound ();
		thirdDes = new DesRound ();
	}

}
