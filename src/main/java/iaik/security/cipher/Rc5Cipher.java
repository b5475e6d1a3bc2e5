package iaik.security.cipher;

import iaik.utils.CriticalObject;

import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.spec.RC5ParameterSpec;

/**
 * An implementation of the RC5 symmetric cipher with 32 bit words. Twelve rounds by default.
 */

class Rc5Cipher extends ChainedBlockCipher {

	/**
	 * Magic P-constant.
	 */
	private static final int MAGIC_P = 0xb7e15163;

	/**
	 * Magic Q-constant (golden ratio).
	 */
	private static final int GOLDEN_RATIO = 0x9e3779b9;

	/**
	 * The default number of rounds.
	 */
	private static final int DEFAULT_ROUNDS = 12;

	/**
	 * Sub-keys used for encryption / decryption.
	 */
	private int[] roundKeys;

	/**
	 * Number of rounds.
	 */
	private int rounds;

	/**
	 * Left rotates rotArg the number of positions specified by rotPos.
	 * @param rotArg The argument to be rotated.
	 * @param rotPos The number of positions
	 * @return The rotated argument.
	 */
	private static int rotateLeft (int rotArg, int rotPos) {
		rotPos = rotPos & 0x1f;
		return (rotArg << rotPos) | (rotArg >>> (32 - rotPos));
	}

	/**
	 * Expands the given key into "2 * rounds + 2" round keys.
	 * 
	 * @param key The raw key bytes, 1 to 255 bytes long.
	 */
	@Override
	void expandKey (int keySize, byte[] key) throws InvalidKeyException {
		int unkeyedRoundKeys = 2 * this.rounds + 2;
		int keyLen = key.length;
		if (keyLen < 1 || keyLen > 255)
		  throw new InvalidKeyException ("Key must be between 8 and 2040 bit long!");

		// the length of the key in words,
		// the last word is filled by zeros if necessary
		int numberOfKeyWords = (keyLen + 4 - 1) / 4;

		// pack the key into words
		int[] keyWords = new int[numberOfKeyWords];
		for (int i = 0; i < keyLen; i++) {
			// generate the key word and put it into the right position
			// shift left by 8 * (i mod 4) positions
			int tmpKeyWord = (key[i] & 0xff) << (8 * (i % 4));
			keyWords[i >> 2] += tmpKeyWord;
		}

		// we need to expand (r + 1) * 2 round keys
		// W_0 := P, W_i := W_(i-1) + Q

		roundKeys[0] = MAGIC_P;
		for (int i = 1; i < unkeyedRoundKeys; i++)
			roundKeys[i] = roundKeys[i-1] + GOLDEN_RATIO;

		int j = 0, k = 0, tmp1 = 0, tmp2 = 0, n = 0;
		if (numberOfKeyWords > unkeyedRoundKeys)
			n = 3 * numberOfKeyWords;
		else
			n = 3 * unkeyedRoundKeys;

		// mix the key words into the round keys
		for (int i = 0; i < n; i++) {
			tmp1 = rotateLeft (roundKeys[j] + tmp1 + tmp2, 3);
			roundKeys[j] = tmp1;

			tmp2 = rotateLeft (keyWords[k] + tmp1 + tmp2, tmp1 + tmp2);
			keyWords[k] = tmp2;

			j = (j + 1) % unkeyedRoundKeys;
			k = (k + 1) % numberOfKeyWords;
		}
	}

	/**
	 * Allocate space for the round keys.
	 * Previous round keys are destroyed.
	 */
	private void allocateRoundKeys (int rds) {
		if (roundKeys != null) CriticalObject.destroy (roundKeys);

		rounds = rds;
		roundKeys = new int[2 * rounds + 2];
	}


	/**
	 * Call destroyCriticalData before releasing this object.
	 */
	@Override
	protected void finalize () {
		destroyCriticalData ();
	}



	/**
	 * Initializes the cipher.
	 * If spec is no RC5ParameterSpec - default parameters (number of rounds) will be used.
	 */
	@Override
	void initWithSpec (int opmode, 
			Key key, 
			AlgorithmParameterSpec spec, 
			SecureRandom rnd)
	throws InvalidAlgorithmParameterException, InvalidKeyException 
	{
		if (spec != null && spec instanceof RC5ParameterSpec) 
		{
			RC5ParameterSpec rc5spec = (RC5ParameterSpec)spec;
			if (rc5spec.getWordSize () != 32) 
				throw new InvalidAlgorithmParameterException 
					("Only 32 bit wordsize supported!");

			allocateRoundKeys (rc5spec.getRounds ());
		}
		else
			allocateRoundKeys (DEFAULT_ROUNDS);

		super.initWithSpec (opmode, key, spec, rnd);
	}

	@Override
	void initWithParams (int opmode, 
			Key key, 
			AlgorithmParameters params, 
			SecureRandom rnd)
	throws InvalidAlgorithmParameterException, InvalidKeyException 
	{
		try 
		{
			initWithSpec (opmode, key, params.getParameterSpec (RC5ParameterSpec.class), rnd);
		} 
		catch (InvalidParameterSpecException x) 
		{
			super.initWithParams (opmode, key, params, rnd);
		}
	}

	/**
	 * Creates new AlgorithmParameters for this algorithm
	 * @return Currently used parameters or null if they cannot be created.
	 */
	@Override
	AlgorithmParameters buildParameters () {
		AlgorithmParameterSpec ps;
		if (iv == null) 
			ps = new RC5ParameterSpec (16, this.rounds, 32);
		else 
			ps = new RC5ParameterSpec (16, this.rounds, 32, iv);

		try 
		{
			AlgorithmParameters params = AlgorithmParameters.getInstance (algorithm, "IAIK");
			params.init (ps);
			return params;
		} 
		catch (Exception x) 
		{}

		return null;
	}

	/**
	 * Encrypts the data in the workWords array.
	 * Encrypted data will also be stored in the workWords array.
	 */
	@Override
	void encryptRound () {
		int a = workWords[0] + this.roundKeys[0];
		int b = workWords[1] + this.roundKeys[1];

		int rotAmt = 0;
		int rndKeyIdx = 2;
		for (; rndKeyIdx <= 2 * this.rounds; rndKeyIdx += 2) {
			// left rotate into a
			int tmpNum1 = a ^ b;
			rotAmt = b & 0x1f;
			int tmpNum2 = (tmpNum1 << rotAmt) | (tmpNum1 >>> (32 - rotAmt));
			a = tmpNum2 + this.roundKeys[rndKeyIdx];

			// left rotate into b
			tmpNum1 = b ^ a;
			rotAmt = a & 0x1f;
			tmpNum2 = (tmpNum1 << rotAmt) | (tmpNum1 >>> (32 - rotAmt));
			b = tmpNum2 + this.roundKeys[rndKeyIdx + 1];
		}

		// copy back to memory
		workWords[0] = a;
		workWords[1] = b;
	}

	@Override
	public void destroyCriticalData () {
		CriticalObject.destroy (roundKeys);
		roundKeys = null;
	}

	/**
	 * Decrypts the data in the workWords array.
	 * The decrypted data will also be stored in the workWords array.
	 */
	@Override
	void decryptRound () {
		int a = workWords[0];
		int b = workWords[1];

		int rotAmt = 0;

		/* in this loop each value will be reduced by round key and then
		 * right rotated */
		for (int rndKeyIdx = 2 * this.rounds; rndKeyIdx >= 2; rndKeyIdx -= 2) {
			// subtract b by round key
			int tmpNum1 = b - this.roundKeys[rndKeyIdx + 1];
			// right rotate in b
			rotAmt = a & 0x1f;
			int tmpNum2 = (tmpNum1 >>> rotAmt) | (tmpNum1 << (32 - rotAmt));
			b = tmpNum2 ^ a;

			// subtract a by round key
			tmpNum1 = a - this.roundKeys[rndKeyIdx];

			// right rotate in a
			rotAmt = b & 0x1f;
			tmpNum2 = (tmpNum1 >>> rotAmt) | (tmpNum1 << (32 - rotAmt));
			a = tmpNum2 ^ b;
		}
		// copy the result back to memory
		workWords[0] = a - this.roundKeys[0];
		workWords[1] = b - this.roundKeys[1];
	}

	Rc5Cipher () {
		super ("RC5", 2);
		allocateRoundKeys (DEFAULT_ROUNDS);
	}
}
